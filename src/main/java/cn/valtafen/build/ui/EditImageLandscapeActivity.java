/*
 * Uses the build_edit_image_landscape layout on top of EditImageBasicActivity_ and switches the
 * window to fullscreen once views are injected.
 */
package cn.valtafen.build.ui;

import android.view.WindowManager;

import cn.valtafen.R;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;

@EActivity(R.layout.build_edit_image_landscape)
public class EditImageLandscapeActivity extends EditImageBasicActivity_ {

	@AfterViews
	void _afterViews() {
		// This runs after view injection, and the flag hides the status bar for this window.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

}
