/*
 * Binds the layout to the base fragment and changes which thread runs five of its methods.
 * updateGuides and checkUpload go to BackgroundExecutor, so file and database reads happen off the
 * calling thread. showUploadView, updateViews and checkRemote are posted to a Handler on the
 * looper of the thread that created the fragment, which lets the background work reach the views
 * there. Each wrapped call logs a RuntimeException instead of rethrowing it.
 */
package cn.valtafen.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.valtafen.entity.Guides;
import cn.valtafen.upload.TaskInfo;

import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class AdSplashFragment_ extends AdSplashFragment {

    private View contentView_;

    private Handler handler_ = new Handler();

    /**
     * init_ runs before super.onCreate so inflater is already set when any base-class code runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_();
        super.onCreate(savedInstanceState);
    }

    private void init_() {
        inflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    /**
     * Binds every view field, routes banner clicks to uploadLayout() and only then calls
     * _afterViews, which needs those fields set.
     */
    private void afterSetContentView_() {
        uploadPercent = ((TextView) findViewById(cn.valtafen.R.id.upload_percent));
        pageNo = ((LinearLayout) findViewById(cn.valtafen.R.id.page_no));
        uploadName = ((TextView) findViewById(cn.valtafen.R.id.upload_name));
        viewFlipper = ((ViewFlipper) findViewById(cn.valtafen.R.id.view_flipper));
        uploadCover = ((ImageView) findViewById(cn.valtafen.R.id.upload_cover));
        uploadLayout = ((RelativeLayout) findViewById(cn.valtafen.R.id.upload_layout));
        viewpager = ((ViewPager) findViewById(cn.valtafen.R.id.viewpager));
        uploadProgressBar = ((ProgressBar) findViewById(cn.valtafen.R.id.upload_progress_bar));
        viewpagerLayout = ((RelativeLayout) findViewById(cn.valtafen.R.id.viewpager_layout));
        invitationLayout = ((LinearLayout) findViewById(cn.valtafen.R.id.invitation_layout));
        {
            View view = findViewById(cn.valtafen.R.id.upload_layout);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        uploadLayout();
                    }
                });
            }
        }
        _afterViews();
    }

    /**
     * Uses the base class's view if it returns one, otherwise inflates tz_tab_fragment_ad without
     * attaching it. Views are bound before the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(cn.valtafen.R.layout.tz_tab_fragment_ad, container, false);
        }
        afterSetContentView_();
        return contentView_;
    }

    /**
     * Searches only inside this fragment's content view and returns null until onCreateView has
     * set it.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public void showUploadView(final TaskInfo taskInfo) {
        // Posting means a call from the background checkUpload touches the views only on the
        // handler's thread.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AdSplashFragment_.super.showUploadView(taskInfo);
                } catch (RuntimeException e) {
                    // The exception is logged under this class's name and the queued call is
                    // simply dropped.
                    Log.e("AdSplashFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void checkRemote(final int localKeyId) {
        // Posted as well, so the throttle fields and the request start on the handler's thread
        // whether updateGuides or updateViews made the call.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AdSplashFragment_.super.checkRemote(localKeyId);
                } catch (RuntimeException e) {
                    Log.e("AdSplashFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void updateViews(final Guides guides) {
        // updateGuides calls this from the background executor; posting moves the rebuild of views
        // and adapter to the handler's thread.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AdSplashFragment_.super.updateViews(guides);
                } catch (RuntimeException e) {
                    Log.e("AdSplashFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void updateGuides() {
        // Returns at once, so onStart does not wait for the cached guides to be read.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdSplashFragment_.super.updateGuides();
                } catch (RuntimeException e) {
                    Log.e("AdSplashFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void checkUpload() {
        // The query for uploading tasks runs in the background, and showUploadView then hops back
        // through the handler.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdSplashFragment_.super.checkUpload();
                } catch (RuntimeException e) {
                    Log.e("AdSplashFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }
}
