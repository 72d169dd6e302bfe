/*
 * Supplies the orange action bar layout for screens built on this class.
 */
package cn.valtafen.ui;

import cn.valtafen.R;

public abstract class BaseActivity extends cn.valtafen.build.ui.BaseActivity_ {
	@Override
	protected int actionBarLayout() {
		return R.layout.action_bar_orange;
	}
}
