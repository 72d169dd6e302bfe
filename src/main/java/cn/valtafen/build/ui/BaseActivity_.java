package cn.valtafen.build.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Written by hand in the style of the AndroidAnnotations classes, since other classes extend it: the
 * title bar views are looked up right after the content view is set, before any subclass binds its
 * own views.
 */
public abstract class BaseActivity_
    extends BaseActivity
{

    private void afterSetContentView_() {
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

}
