package cn.valtafen.ui.basic;

import android.app.Activity;
import android.support.v4.app.Fragment;

import cn.valtafen.ui.MainTabActivity;

/**
 * Base of the four tab fragments of MainTabActivity. It returns no view from onCreateView: the
 * generated subclasses inflate their own layout.
 */
public abstract class BasicTabFragment extends Fragment {

	/**
	 * Height of the tab bar, computed by MainTabActivity before the first fragment is added.
	 */
	protected int tabHeight;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MainTabActivity) {
			tabHeight = ((MainTabActivity) activity).getTabHeight();
		}
	}

	protected void switchContent(int id, String tag) {
		if (getActivity() instanceof MainTabActivity) {
			((MainTabActivity) getActivity()).switchContent(id, tag);
		}
	}

	protected void refreshTabViews() {
		if (getActivity() instanceof MainTabActivity) {
			((MainTabActivity) getActivity()).refreshTabViews();
		}
	}
}
