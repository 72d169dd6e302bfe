/*
 * Shows the error layout, then one second later starts the main tab screen in a new task with an
 * "exit" extra set to true and finishes itself.
 */
package cn.valtafen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import cn.valtafen.R;
import cn.valtafen.ui.basic.BasicActivity;

public class ErrActivity extends BasicActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error);
		Log.d("EXCEPTION", "ErrActivity create");
		// The Handler is created in onCreate on the main thread, so the delayed runnable also runs
		// there.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent mainIntent = new Intent(ErrActivity.this, MainTabActivity_.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mainIntent.putExtra("exit", true);
				ErrActivity.this.startActivity(mainIntent);
				ErrActivity.this.finish();
			}
		}, 1000);
	}
}
