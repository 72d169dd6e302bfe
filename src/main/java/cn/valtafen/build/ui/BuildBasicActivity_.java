/*
 * Makes BuildBasicActivity run init() after each setContentView, moves saveBackground onto a
 * background executor and posts saveUi to the handler's thread. A RuntimeException in either is
 * logged and not passed on.
 */
package cn.valtafen.build.ui;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.googlecode.androidannotations.api.BackgroundExecutor;

/**
 * What AndroidAnnotations generates for BuildBasicActivity: the book is loaded (init) once the
 * content view is set; saving runs in the background and its UI part on the UI thread.
 */
public abstract class BuildBasicActivity_ extends BuildBasicActivity {

    /**
     * Created with the activity, so it posts to the looper of the thread that builds it, the main
     * thread for an activity.
     */
    private Handler handler_ = new Handler();

    private void afterSetContentView_() {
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

    @Override
    void saveBackground(final SaveCallBack callBack) {
        // Returns at once; the parent's save, and whatever it does with callBack, runs later on
        // the executor thread.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BuildBasicActivity_.super.saveBackground(callBack);
                } catch (RuntimeException e) {
                    Log.e("BuildBasicActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    void saveUi(final boolean tip) {
        // Posted, so saveUi can be called from the background save and still run its view work on
        // the handler's thread.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    BuildBasicActivity_.super.saveUi(tip);
                } catch (RuntimeException e) {
                    Log.e("BuildBasicActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }
}
