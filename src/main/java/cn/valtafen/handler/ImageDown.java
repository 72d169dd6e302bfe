/*
 * Loads a bitmap from the URL passed to execute on a background thread, decoded to a target width
 * and height, and shows it in an ImageView when done. The view is held weakly, so a view that is
 * gone by then is skipped. A null bitmap shows the fallback drawable instead, if one is set.
 */
package cn.valtafen.handler;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import cn.valtafen.R;
import cn.valtafen.image.util.BitmapUtils;

import java.lang.ref.WeakReference;

public class ImageDown extends AsyncTask<String, Integer, Bitmap>
{

	private WeakReference<ImageView> reference;

	private int width;
	private int height;

	private int nopicRes;

	public ImageDown(ImageView view)
	{

		reference = new WeakReference<ImageView>(view);

		width = 80;
		height = 80;
		nopicRes = R.drawable.nopic;
	}

	/**
	 * Leaves nopicRes at 0, so a failed load leaves the view unchanged.
	 */
	public ImageDown(ImageView view, int width, int height)
	{

		reference = new WeakReference<ImageView>(view);

		this.width = width;
		this.height = height;
	}

	public ImageDown(ImageView view, int nopicRes)
	{
		reference = new WeakReference<ImageView>(view);

		width = 80;
		height = 80;

		this.nopicRes = nopicRes;
	}

	@Override
	protected Bitmap doInBackground(String... params)
	{
		// Only the first URL is used; the other constructors default the target to 80 by 80.
		return BitmapUtils.decodeSampledBitmapFromHTTP(params[0], width, height);
	}

	@Override
	protected void onPostExecute(Bitmap result)
	{
		if (reference != null)
		{
			ImageView view = reference.get();

			if (view != null)
			{
				if (result != null)
				{
					view.setImageBitmap(result);
				}
				else if (nopicRes != 0)
				{
					view.setImageResource(nopicRes);
				}
			}
		}
	}

}
