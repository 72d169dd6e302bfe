/*
 * Adds a close button to the selection screen's bar that finishes with RESULT_CANCELED and exit
 * set to true.
 */
package cn.valtafen.build.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import cn.valtafen.R;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;

@EActivity(R.layout.build_select_single)
public class SingleSelectActivity extends BasicSelectActivity_ {
	@AfterViews
	void initSub() {
		ImageView close = new ImageView(getApplicationContext());
		close.setImageResource(R.drawable.tz_dingbutonglan_huisebeijing_guanbi);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// SelectTemplateActivity closes itself when request 1 returns with this exit flag.
				setResult(RESULT_CANCELED, new Intent().putExtra("exit", true));
				finish();
			}
		});
		addNextClick(close);
	}

}
