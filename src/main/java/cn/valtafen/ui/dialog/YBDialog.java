/*
 * Shows a caller-supplied view as a title-less dialog stretched to the screen width and anchored
 * at the bottom, with the dialogWindowAnim animation, and lets a touch outside close it.
 */
package cn.valtafen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.valtafen.R;

/**
 * Android 自绘dialog
 */
public class YBDialog extends Dialog {

    private Window window;

    public YBDialog(Context context) {
        super(context);

    }

    /**
     * 显示dialog
     *
     * @param view
     */
    public void showDialog(View view) {
        // The window field is null only before the first showDialog, and the no-title feature must
        // be requested before content is first set, since requesting it later throws.
        if (window == null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(view);
        window = getWindow();
        window.setWindowAnimations(R.style.dialogWindowAnim);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = window.getWindowManager().getDefaultDisplay().getWidth();
        wl.gravity = Gravity.BOTTOM;
        window.setAttributes(wl);
        this.setCanceledOnTouchOutside(true);
        show();
    }


}
