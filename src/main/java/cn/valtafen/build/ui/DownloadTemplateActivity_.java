/*
 * Wires DownloadTemplateActivity: onCreate copies the type extra before the parent creates itself,
 * and each setContentView binds adapter_view and then runs init(). setIntent copies type again
 * from the new intent.
 */
package cn.valtafen.build.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.valtafen.R;

/**
 * Written by hand in the form the AndroidAnnotations processor gives (it generates nothing for an
 * abstract class): injects the extras, binds adapter_view (a GridView or an ExpandableListView) and runs init() after setContentView.
 */
public abstract class DownloadTemplateActivity_
    extends DownloadTemplateActivity
{

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // type is set before super.onCreate, so it is already in place if the parent sets its
        // layout, and so runs init(), inside onCreate.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        // Held as the generic AdapterView, so the layout may supply any AdapterView under this id;
        // the cast fails only for a view of another kind.
        adapterView = ((AdapterView) findViewById(R.id.adapter_view));
        init();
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

    private void injectExtras_() {
        Intent intent_ = getIntent();
        Bundle extras_ = intent_.getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("type")) {
                try {
                    // A missing type extra keeps the field's default; one of another class is
                    // logged and ignored.
                    type = ((Integer) extras_.get("type"));
                } catch (ClassCastException e) {
                    Log.e("DownloadTemplateActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A new intent without type leaves the old value.
        injectExtras_();
    }

}
