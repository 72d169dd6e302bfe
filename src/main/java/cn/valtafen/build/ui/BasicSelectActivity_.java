/*
 * Wires BasicSelectActivity to its intent and layout: onCreate first copies the intent extras into
 * the selectPaths, album, pos, click, append, path and type fields, then lets the parent create
 * itself. Whenever a content view is set, list_view is bound and init() runs, and setIntent
 * repeats the extras copy. An extra of the wrong class is logged and its field keeps what it had.
 */
package cn.valtafen.build.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.valtafen.R;

/**
 * Written by hand in the form the AndroidAnnotations processor gives (it generates nothing for an
 * abstract class): injects the extras, binds list_view and runs init() after setContentView.
 */
public abstract class BasicSelectActivity_
    extends BasicSelectActivity
{

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras go in before super.onCreate, so they are already in place if the parent sets its
        // layout, and so runs init(), inside onCreate.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        // Bound before init() so init can use the list; a layout without list_view leaves it null.
        listView = ((ListView) findViewById(R.id.list_view));
        init();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each of the three overloads ends the same way, so init() runs whichever form the
        // subclass uses.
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
        // No extras at all leaves every field at its default.
        if (extras_!= null) {
            if (extras_.containsKey("selectPaths")) {
                try {
                    // The generic cast is unchecked, but assigning the result to the field still
                    // checks its class, so a wrong class lands in the catch; element types of a
                    // collection are not checked here.
                    selectPaths = cast_(extras_.get("selectPaths"));
                } catch (ClassCastException e) {
                    Log.e("BasicSelectActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("album")) {
                try {
                    album = cast_(extras_.get("album"));
                } catch (ClassCastException e) {
                    Log.e("BasicSelectActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("pos")) {
                try {
                    // A missing key keeps the field's current value; only a present key of another
                    // class is logged.
                    pos = ((Integer) extras_.get("pos"));
                } catch (ClassCastException e) {
                    Log.e("BasicSelectActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("click")) {
                try {
                    click = ((Boolean) extras_.get("click"));
                } catch (ClassCastException e) {
                    Log.e("BasicSelectActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("append")) {
                try {
                    append = ((Boolean) extras_.get("append"));
                } catch (ClassCastException e) {
                    Log.e("BasicSelectActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("path")) {
                try {
                    path = cast_(extras_.get("path"));
                } catch (ClassCastException e) {
                    Log.e("BasicSelectActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("type")) {
                try {
                    type = ((Integer) extras_.get("type"));
                } catch (ClassCastException e) {
                    Log.e("BasicSelectActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-injects after the new intent is stored, so its extras overwrite the fields; keys the
        // new intent lacks keep the old values.
        injectExtras_();
    }

    @SuppressWarnings("unchecked")
    private<T >T cast_(Object object) {
        return ((T) object);
    }

}
