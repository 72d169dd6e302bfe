/*
 * Wires EditImageBasicActivity: onCreate copies seven intent extras into fields before the parent
 * creates itself; each setContentView then binds thirteen views, attaches click handlers to seven
 * views and calls init(). handleImage is replaced by a version that queues the parent's rendering
 * on BackgroundExecutor and returns at once, and setIntent copies the extras again.
 */
package cn.valtafen.build.ui;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.valtafen.R;
import cn.valtafen.build.entity.spliter.PXSpliterMaker;
import cn.valtafen.build.widget.EditPageView;
import cn.valtafen.build.widget.PageLayout;

import com.googlecode.androidannotations.api.BackgroundExecutor;

/**
 * What AndroidAnnotations generates for EditImageBasicActivity: extras injected, the editor's
 * views bound and its clicks wired once a leaf sets its layout, then init(); the photo is
 * rendered (handleImage) in the background.
 */
public abstract class EditImageBasicActivity_ extends EditImageBasicActivity {

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras first, so type, pager and the others are set before anything the parent does in
        // onCreate.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        // All views are looked up before init(), so init can use any of them; an id missing from
        // the layout leaves its field null.
        effect = ((ImageView) findViewById(R.id.effect));
        pattern = ((ImageView) findViewById(R.id.pattern));
        change = ((ImageView) findViewById(R.id.change));
        selectedScoller = ((HorizontalScrollView) findViewById(R.id.selected_scoller));
        select = ((LinearLayout) findViewById(R.id.select));
        root = ((RelativeLayout) findViewById(R.id.root));
        // container is a PageLayout, which calls its listener with its width and height after a
        // layout pass.
        container = ((PageLayout) findViewById(R.id.container));
        pageView = ((EditPageView) findViewById(R.id.page_view));
        fillLayout = ((RelativeLayout) findViewById(R.id.fill_layout));
        fill = ((SeekBar) findViewById(R.id.fill));
        rotateSeekBar = ((SeekBar) findViewById(R.id.rotate_seek_bar));
        overLayout = ((RelativeLayout) findViewById(R.id.over_layout));
        tips = ((TextView) findViewById(R.id.tips));
        {
            // The ids are looked up again for the listeners; a view absent from the layout simply
            // gets no handler instead of throwing.
            View view = findViewById(R.id.change);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each click calls the parent's method of the same name with no argument.
                        change();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.adjust);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adjust();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.effect);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        effect();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.pattern);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pattern();
                    }
                });
            }
        }
        {
            // adjust and rotate have no field of their own and are reached only through these
            // listeners.
            View view = findViewById(R.id.rotate);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rotate();
                    }
                });
            }
        }
        {
            // One listener serves both overlay layouts and passes on the tapped view, so
            // layoutHidden can tell fill_layout from over_layout.
            View.OnClickListener layoutHidden = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    layoutHidden(view);
                }
            };
            View view = findViewById(R.id.fill_layout);
            if (view != null) {
                view.setOnClickListener(layoutHidden);
            }
            view = findViewById(R.id.over_layout);
            if (view != null) {
                view.setOnClickListener(layoutHidden);
            }
        }
        // Runs last, after every view and listener is in place.
        init();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Called after the parent's setContentView, so the views exist when they are looked up; a
        // second call rebinds them and runs init() again.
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
        // Without extras every field keeps its default.
        if (extras_!= null) {
            if (extras_.containsKey("type")) {
                try {
                    type = ((Integer) extras_.get("type"));
                } catch (ClassCastException e) {
                    Log.e("EditImageBasicActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("category")) {
                try {
                    // category and pos are unboxed from Integer; a value of another class is
                    // logged and the field left as it was.
                    category = ((Integer) extras_.get("category"));
                } catch (ClassCastException e) {
                    Log.e("EditImageBasicActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("pos")) {
                try {
                    pos = ((Integer) extras_.get("pos"));
                } catch (ClassCastException e) {
                    Log.e("EditImageBasicActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("pager")) {
                try {
                    // pager, album and selectPaths take whatever type their fields declare via
                    // cast_; a mismatch in the field's class is caught here.
                    pager = cast_(extras_.get("pager"));
                } catch (ClassCastException e) {
                    Log.e("EditImageBasicActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("album")) {
                try {
                    album = cast_(extras_.get("album"));
                } catch (ClassCastException e) {
                    Log.e("EditImageBasicActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("lastPos")) {
                try {
                    lastPos = ((Integer) extras_.get("lastPos"));
                } catch (ClassCastException e) {
                    Log.e("EditImageBasicActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("selectPaths")) {
                try {
                    selectPaths = cast_(extras_.get("selectPaths"));
                } catch (ClassCastException e) {
                    Log.e("EditImageBasicActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Stores the new intent then re-reads it, so its extras replace the fields; keys it lacks
        // keep the old values.
        injectExtras_();
    }

    @SuppressWarnings("unchecked")
    private<T >T cast_(Object object) {
        return ((T) object);
    }

    @Override
    void handleImage(final Matrix matrix, final Matrix fixMatrix, final ColorMatrix colorMatrix, final PXSpliterMaker maker, final int srcOutWidth, final int srcOutHeight) {
        // The parent's rendering runs on the executor, so the caller is not blocked and gets
        // nothing back from this call; the Matrix and ColorMatrix arguments are captured by
        // reference, so changing them afterwards can change what the pending render sees.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EditImageBasicActivity_.super.handleImage(matrix, fixMatrix, colorMatrix, maker, srcOutWidth, srcOutHeight);
                } catch (RuntimeException e) {
                    // A RuntimeException from rendering is logged and dropped, not thrown to the
                    // caller.
                    Log.e("EditImageBasicActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }
}
