package cn.valtafen.build.ui;

import android.view.WindowManager;

public class EditImageLandscapeActivity extends EditImageBasicActivity_ {

	/**
	 * Sets the window fullscreen, hiding the status bar while editing.
	 */
	void _afterViews() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

}
