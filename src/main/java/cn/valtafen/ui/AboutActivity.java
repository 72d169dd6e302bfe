/*
 * Shows the about screen. Once the views are bound, it sets the title and fills the version label
 * with the versionName of this app's installed package.
 */
package cn.valtafen.ui;

import android.content.pm.PackageManager;
import android.widget.TextView;

import cn.valtafen.R;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

/**
 * 关于: the app's name and installed version.
 */
@EActivity(R.layout.about)
public class AboutActivity extends BaseActivity_ {

	@ViewById(R.id.version)
	TextView version;

	@AfterViews
	void _afterViews() {
		setTitleName(R.string.title_about);
		// If the package lookup fails, the stack trace is printed and the label keeps its layout
		// text.
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			version.setText(getString(R.string.versionLabel, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
