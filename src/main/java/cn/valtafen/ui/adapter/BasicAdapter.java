package cn.valtafen.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.valtafen.image.AsyncImageLoader;

/**
 * List adapter that loads its row images sampled through an AsyncImageLoader. A loaded bitmap is
 * set only while the view is still tagged with its path, so recycled rows keep the right image.
 */
public abstract class BasicAdapter extends BaseAdapter {

	protected Context context;
	private AsyncImageLoader imageLoader = new AsyncImageLoader();

	public BasicAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Loads at a third of the screen width, square.
	 */
	protected void loadBitmap(String path, ImageView view) {
		int size = context.getResources().getDisplayMetrics().widthPixels / 3;
		loadBitmap(path, view, size, size);
	}

	protected void loadBitmap(String path, final ImageView view, int width, int height) {
		view.setTag(path);
		Bitmap bitmap = imageLoader.loadBitmap(path, width, height, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoader(Bitmap bitmap, int what, String imageUrl) {
				if (bitmap != null && imageUrl != null && imageUrl.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		});
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		}
	}

	/**
	 * Drops the cached bitmaps.
	 */
	public void reset() {
		imageLoader.clear();
	}
}
