/*
 * Decodes images for AsyncImageLoader through BitmapUtils.decodeSampledBitmapFromAssets, passing
 * each request's path and requested width and height along with the Resources taken from the
 * Context at construction. That Resources reference is held until clear().
 */
package cn.valtafen.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import cn.valtafen.image.util.BitmapUtils;

/**
 * 加载Assets目录下的图片，<br/>
 * 参考 {@link AsyncImageLoader}
 */
 public class ImageLoader4Assets extends AsyncImageLoader {

 private Resources resources;

 public ImageLoader4Assets(Context context) {
     resources = context.getResources();
 }

 public ImageLoader4Assets(Context context, int reqWidth, int reqHeight) {
     super(reqWidth, reqHeight);
     resources = context.getResources();
 }

 /**
  * @param imageUrl 图片路径,有路径
  *
  * @see cn.valtafen.image.AsyncImageLoader#decodeBitmap(java.lang.String, int, int)
  */
 @Override
 protected Bitmap decodeBitmap(String imageUrl, int reqWidth, int reqHeight) {
     return BitmapUtils.decodeSampledBitmapFromAssets(
            resources,
            (imageUrl),
            reqWidth,
            reqHeight
    );
 }

 @Override
 public void clear() {
     // Drops the held Resources reference before the superclass runs its own clear.
     resources = null;
     super.clear();
 }

    }
