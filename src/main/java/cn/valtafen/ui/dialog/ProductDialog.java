/*
 * Shows six product images in a dimmed, blurred dialog, arranged in a RelativeLayout from a 640 px
 * wide design scaled to the screen. onCreate sets the window effects and content. Every onStart
 * decodes each drawable at its scaled size and adds it with placement rules.
 */
package cn.valtafen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.image.util.BitmapUtils;

public class ProductDialog extends Dialog {

	private RelativeLayout productContainer;
	private RelativeLayout productLayout;

	public ProductDialog(Context context) {
		super(context, R.style.introduce_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.dimAmount = 0.5f;
		this.getWindow().setAttributes(lp);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		this.setContentView(R.layout.tz_dialog_product);
		productContainer = (RelativeLayout) this.findViewById(R.id.product_container);
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.drawProductLayout();
	}

	private void drawProductLayout() {
		// resId, w and h are parallel arrays, so index i gives one drawable and its design width
		// and height. Each drawable id is also its ImageView's id, so later rules can refer to
		// earlier images.
		int[] resId = new int[] { R.drawable.tz_jingzhuangpingzhuangxiaofangshu, R.drawable.tz_lomoka, R.drawable.tz_mingxinpian, R.drawable.tz_haibao, R.drawable.tz_yinzhaopian, R.drawable.tz_taili };
		int[] w = new int[] { 382, 238, 238, 192, 190, 238 };
		int[] h = new int[] { 456, 228, 228, 300, 300, 300 };

		// Scales from the 640-wide design; for example, a 1080 px screen gives 1.6875, so the
		// first image becomes 644 x 769 after truncation.
		float ratio = App.getInstance().screenWidth / 640f;
		Context context = this.getContext();
		Resources res = context.getResources();
		for (int i = 0; i < resId.length; i++) {
			int id = resId[i];
			ImageView imageView = new ImageView(context);
			imageView.setId(id);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			int width = (int) (w[i] * ratio);
			int height = (int) (h[i] * ratio);
			Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromResource(res, id, width, height);
			imageView.setImageBitmap(bitmap);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
			// The first image sits top left, with the next two stacked to its right; the fourth
			// goes below it, and the last two follow to the fourth's right, aligned to its top.
			switch (id) {
			case R.drawable.tz_jingzhuangpingzhuangxiaofangshu:
				break;
			case R.drawable.tz_lomoka:
				layoutParams.addRule(RelativeLayout.RIGHT_OF, R.drawable.tz_jingzhuangpingzhuangxiaofangshu);
				break;
			case R.drawable.tz_mingxinpian:
				layoutParams.addRule(RelativeLayout.RIGHT_OF, R.drawable.tz_jingzhuangpingzhuangxiaofangshu);
				layoutParams.addRule(RelativeLayout.BELOW, R.drawable.tz_lomoka);
				break;
			case R.drawable.tz_haibao:
				layoutParams.addRule(RelativeLayout.BELOW, R.drawable.tz_jingzhuangpingzhuangxiaofangshu);
				break;
			case R.drawable.tz_yinzhaopian:
				layoutParams.addRule(RelativeLayout.RIGHT_OF, R.drawable.tz_haibao);
				layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.drawable.tz_haibao);
				break;
			case R.drawable.tz_taili:
				layoutParams.addRule(RelativeLayout.RIGHT_OF, R.drawable.tz_yinzhaopian);
				layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.drawable.tz_haibao);
				break;
			}

			productContainer.addView(imageView, layoutParams);
		}
	}

}
