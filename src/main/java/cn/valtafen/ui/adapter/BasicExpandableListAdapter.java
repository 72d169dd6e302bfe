package cn.valtafen.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import cn.valtafen.image.AsyncImageLoader;

/**
 * Expandable list adapter that loads its row images sampled through an AsyncImageLoader, like
 * BasicAdapter.
 */
public abstract class BasicExpandableListAdapter extends BaseExpandableListAdapter {

	protected Context context;
	private AsyncImageLoader imageLoader = new AsyncImageLoader();

	public BasicExpandableListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Loads at a third of the screen width, square. The bitmap is set only while the view is still
	 * tagged with its path.
	 */
	protected void loadBitmap(String path, final ImageView view) {
		int size = context.getResources().getDisplayMetrics().widthPixels / 3;
		view.setTag(path);
		Bitmap bitmap = imageLoader.loadBitmap(path, size, size, new AsyncImageLoader.ImageCallback() {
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
}
