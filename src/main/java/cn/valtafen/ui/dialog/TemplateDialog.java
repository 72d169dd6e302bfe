/*
 * Progress dialog with a fixed initialisation message that can be closed neither by the back key
 * nor by touching outside, so it stays up until code dismisses it. A TemplateCallback with one
 * onFinish method can be stored through the setter. The nested HandleTemplate task holds the
 * AsyncTask hooks, with empty or pass-through bodies.
 */
package cn.valtafen.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class TemplateDialog extends ProgressDialog {

    private TemplateCallback templateCallback;

    public TemplateDialog(Context context) {
        super(context);
        setMessage("初始化模板数据...");
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        super.show();
    }

    public void setTemplateCallback(TemplateCallback templateCallback) {
        this.templateCallback = templateCallback;
    }

    public interface TemplateCallback {
        void onFinish();
    }

    class HandleTemplate extends AsyncTask<Integer,Integer,Integer>{


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer integer) {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return null;
        }
    }

}
