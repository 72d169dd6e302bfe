/*
 * Lets the user pick templates of one type from an expandable list, then either builds a new book
 * or returns pages to the caller. init wires the list adapter, a header button that opens the
 * download list, the click handler that adds or removes templates in the shared SelectedTemplates
 * store, and a receiver that refreshes the list when a download completes. When images come back
 * through onActivityResult, build or append runs in the background and pairs each image with the
 * selected templates in rotation via buildPagers. The handler turns per-image progress messages
 * into a percentage on the dialog, while the Next button's BuildAsyncTask creates one page per
 * selected template.
 */
package cn.valtafen.build.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.MediaImage;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.SelectedTemplates;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.build.widget.ExpandableListAdapter;
import cn.valtafen.download.services.DownloadService;
import cn.valtafen.image.AsyncImageLoader;
import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.CopyAssetsCallBack;
import cn.valtafen.util.DensityUtil;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

@EActivity(R.layout.build_select_template)
public class SelectTemplateActivity extends BaseActivity_ {

    /**
     * Progress dialog opened by showProgress while build or append runs; the handler writes to it
     * only while it is showing.
     */
    private Dialog appendDialog;

    /**
     * Views inside appendDialog, rebound each time showProgress inflates a new layout.
     */
    private ProgressBar progress;
    private TextView label;

    /**
     * Next button returned by setNextClick; hidden while the selection is empty.
     */
    private View nextBtn;

    /**
     * When true, Next only reports RESULT_OK, and images from onActivityResult become pagers for
     * the existing book at path instead of a new book.
     */
    @Extra("append")
    boolean append;
    @Extra("path")
    String path;

    @ViewById(R.id.list)
    ExpandableListView list;

    private ExpandableListAdapter adapter;

    private DownloadBroadcastReceiver broadcastReceiver;

    @Extra("type")
    int type;
    @Extra("pos")
    int pos;
    @Extra("album")
    String album;

    @Extra("category")
    int category;

    /**
     * Templates the caller already uses; added to the current selection size when checking the
     * per-type limit from App.getMaxSize.
     */
    @Extra("selectedNums")
    int selectedNums;

    /**
     * The null check covers an activity destroyed before init registered the receiver.
     */
    @Override
    protected void onDestroy() {
        clear();
        super.onDestroy();
        appendDialog = null;

        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = null;
    }

    /**
     * Resyncs the Next button with SelectedTemplates each time the activity becomes visible;
     * nextBtn is null until init has run.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (nextBtn != null) {
            if (SelectedTemplates.size() == 0) {
                nextBtn.setVisibility(View.GONE);
            } else {
                nextBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Can be called more than once, since adapter is nulled after release.
     */
    private void clear() {
        if (adapter != null) {
            adapter.release();
        }
        adapter = null;
    }

    /**
     * Leaving by back also empties the shared selection, so a later visit starts with nothing
     * chosen.
     */
    @Override
    protected void onBackEvent() {
        clear();
        SelectedTemplates.clear();
        super.onBackEvent();
    }

    @AfterViews
    void init() {
        nextBtn = setNextClick(R.drawable.tz_dingbutonglan_huisebeijing_xiayibu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (append) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    new BuildAsyncTask().execute(type);
                }
            }
        });
        // Starts hidden; it becomes visible once the first template is selected.
        nextBtn.setVisibility(View.GONE);

        setTitleText();

        Context context = getApplicationContext();
        adapter = new ExpandableListAdapter(context, type);

        // Photo templates get no download header; every other type gets a header button that opens
        // DownloadTemplateListActivity for this type.
        if (type != Templates.TYPE_PIC) {
            RelativeLayout headLayout = new RelativeLayout(context);

            ImageView btn = new ImageView(context);
            btn.setImageResource(R.drawable.btn_download_template_list);
            btn.setAdjustViewBounds(true);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SelectTemplateActivity.this, DownloadTemplateListActivity_.class);
                    intent.putExtra("type", type);
                    startActivity(intent);
                }
            });
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, DensityUtil.px(40));
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.setMargins(0, DensityUtil.px(20), 0, DensityUtil.px(20));

            headLayout.addView(btn, params);
            // Added as not selectable so taps on the header are not handled as list items; this
            // runs before setAdapter below.
            list.addHeaderView(headLayout, null, false);
        }

        // With no templates yet for this type and category, handleNoTemplate copies them from
        // assets and fills the list when done; otherwise the tree is built and every group
        // expanded now.
        Templates t = Templates.get(type, category);
        ArrayList<Template> templates = t.getAllTemplate();
        if (templates == null || templates.isEmpty()) {
            handleNoTemplate();
        } else {
            adapter.updateTreeNode();
            list.setAdapter(adapter);
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                list.expandGroup(i);
            }
        }

        // Bitmaps arrive asynchronously, so each goes only to the view still tagged with its URL;
        // if no such view is in the list, findViewWithTag returns null and the bitmap is dropped.
        adapter.setImageCallBack(new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoader(Bitmap bm, int what, String imageUrl) {
                ImageView iv = (ImageView) list.findViewWithTag(imageUrl);
                if (iv != null) {
                    iv.setImageBitmap(bm);
                }
            }
        });

        adapter.setTemplateClick(new ExpandableListAdapter.TemplateClick() {
            @Override
            public void templateClick(View v, Template template) {
                // the second child of the item layout is the "selected" marker
                int type = View.GONE;
                ImageView iv = null;
                if (v instanceof RelativeLayout) {
                    RelativeLayout view = (RelativeLayout) v;
                    if (view.getChildCount() == 2) {
                        iv = (ImageView) view.getChildAt(1);
                        type = iv.getVisibility();
                    }
                }

                // type here is the marker's visibility, shadowing the field; the outer type is
                // reached as SelectTemplateActivity.this.type. If the marker is not found it stays
                // GONE, so the click is handled as a selection.
                if (type == View.GONE) {
                    // Example: with 2 selected here and selectedNums 3, count is 5; if getMaxSize
                    // returns 5 the click is refused with a toast and nothing changes.
                    int count = SelectedTemplates.size();
                    count += selectedNums;
                    int max = App.getMaxSize(SelectTemplateActivity.this.type);
                    if (count >= max) {
                        AppUtils.showText("超出模板数量限制！");
                        return;
                    }

                    // Marker and button change only when add returns true.
                    if (SelectedTemplates.add(template)) {
                        if (iv != null) {
                            iv.setVisibility(View.VISIBLE);
                        }

                        nextBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (SelectedTemplates.remove(template)) {
                        if (iv != null) {
                            iv.setVisibility(View.GONE);
                        }

                        // Next is hidden once the last selected template is removed.
                        if (SelectedTemplates.size() == 0) {
                            nextBtn.setVisibility(View.GONE);
                        }
                    }
                }

                // The title shows the running selection count.
                setTitleText();
            }
        });

        // Returning true consumes group clicks, so the groups expanded above cannot be collapsed.
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // groups stay expanded
                return true;
            }
        });

        // Listens for download-service broadcasts so new templates appear without reopening the
        // screen; unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadService.FILTER_COMPLATE);
        broadcastReceiver = new DownloadBroadcastReceiver();
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Copies the asset folder for this type on a worker thread behind a non-cancelable progress
     * dialog, then fills the list; on error only a toast is shown and the list stays empty.
     */
    private void handleNoTemplate() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("初始化模板数据...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Resources resources = getResources();
                // Local path names the asset folder, e.g. build/2 for type 2, and hides the path
                // extra.
                String path = "build/" + type;
                AppUtils.copyAssets(resources, path, true, new CopyAssetsCallBack() {
                    @Override
                    public void onFinish() {
                        progressDialog.cancel();
                        // List and adapter changes are posted with runOnUiThread because the
                        // callback runs off the main thread and views must be changed on it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.updateTreeNode();
                                list.setAdapter(adapter);
                                for (int i = 0; i < adapter.getGroupCount(); i++) {
                                    list.expandGroup(i);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        progressDialog.cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showText("没有相应的模板！");
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * A successful result carries the chosen images, the last browse position and the album; the
     * adapter is released before the image work, a progress dialog opens, and the images go to
     * append or build by mode. A non-OK result from request 1 with exit set closes this screen
     * too, after 50 ms, through onBackEvent, which also clears the selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data != null) {
                pos = data.getIntExtra("lastPos", 0);
                album = data.getStringExtra("album");
                ArrayList<MediaImage> mediaImages = (ArrayList<MediaImage>) data
                        .getSerializableExtra("selectedImages");
                clear();
                System.gc();

                showProgress(R.string.dialog_build_add_wait);
                if (append) {
                    append(mediaImages);
                } else {
                    build(mediaImages);
                }
            }
        } else {
            if (requestCode == 1) {
                if (data != null) {
                    boolean exit = data.getBooleanExtra("exit", false);
                    if (exit) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onBackEvent();
                            }
                        }, 50);

                    }
                }
            }
        }
    }

    /**
     * Inflates a fresh progress layout and rebinds progress and label for the handler; show is
     * wrapped in a try because Dialog.show can throw when the activity's window is gone.
     */
    void showProgress(int res) {
        View view = getLayoutInflater().inflate(R.layout.progress, null);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        label = (TextView) view.findViewById(R.id.label);
        appendDialog = new AlertDialog.Builder(this).setTitle(res).setView(view).create();
        appendDialog.setCancelable(false);
        appendDialog.setCanceledOnTouchOutside(false);
        try {
            appendDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a background thread: fills a new Book with a name from AppUtils.getName(type), its
     * build path, type, last position and album, converts the images to pages, writes book.xml
     * into the book folder and through outputXML, and opens the preview. With an empty image list
     * nothing is written or opened.
     */
    @Background
    void build(ArrayList<MediaImage> mediaImages) {
        // 准备
        Book book = new Book();
        String folder = AppUtils.getName(type);
        book.setBookName(folder);// 书名称
        String buildPath = book.buildPath();
        Log.d("BUILD", "create book: " + buildPath);
        File bookDirectory = new File(buildPath);
        String folderPath = bookDirectory.getAbsolutePath();

        book.setPath(buildPath);// 书路径
        Log.d("BUILD", "book path: " + book.getPath());
        book.setType(type);// 书类型
        book.setLastPos(pos);// 书最后浏览图片位置
        book.setLastAlbum(album);// 书最后浏览相册
        Log.d("BUILD", "book album: " + album);

        if (!mediaImages.isEmpty()) {
            ArrayList<Pager> pagers = buildPagers(mediaImages, folderPath);
            book.setPagers(pagers);

            AppUtils.output(new File(bookDirectory, "book.xml"), book);
            AppUtils.outputXML("book.xml", book, false);

            startBuildBook();
        }
    }

    /**
     * Uses the image's data path, falling back to a lookup by id through BitmapUtils when it is
     * null or empty; only with a non-empty source are orientation, book path and template set and
     * the image cropped. Returns null when no image was produced, and callers skip it.
     */
    private Pager createPager(MediaImage mediaImage, Template template, String bookPath, int i) {
        Pager pager = new Pager();
        pager.setPage(i + 1);

        if (!(mediaImage.getData() == null || mediaImage.getData().equals(""))) {
            pager.setSrc(mediaImage.getData());
        } else {
            pager.setSrc(BitmapUtils.queryImagePathById(SelectTemplateActivity.this, mediaImage.getId()));
        }
        if (pager.getSrc() != null && !pager.getSrc().equals("")) {
            float degree = AppUtils.getOrientation(pager.getSrc());
            pager.setBookPath(bookPath);
            pager.setTemplate(template.id);
            AppUtils.cropImage(pager, template, degree);
        }

        if (pager.getImage() == null) {
            pager = null;
        }

        return pager;
    }

    /**
     * Runs on the UI thread: closes the progress dialog, opens the preview and finishes this
     * activity.
     */
    @UiThread
    void startBuildBook() {
        if (appendDialog != null) {
            if (appendDialog.isShowing()) {
                appendDialog.cancel();
            }
        }
        appendDialog = null;
        Intent intent = new Intent(this, PicPreviewActivity_.class);
        startActivity(intent);

        finish();
    }

    /**
     * Pairs images with selected templates round-robin: with 3 templates and 5 images the
     * templates used are 0,1,2,0,1. Page numbers count every image, including ones whose pager
     * came back null. After each image it sends (done, total) to handler, e.g. 2 of 5 shows 40%.
     * With no selected templates it returns an empty list.
     */
    private ArrayList<Pager> buildPagers(ArrayList<MediaImage> mediaImages, String bookPath) {

        ArrayList<Pager> pagers = new ArrayList<Pager>();

        ArrayList<Template> templates = SelectedTemplates.getList();
        Iterator<MediaImage> iterator = mediaImages.iterator();
        int i = 0;
        int size = mediaImages.size();
        int index = 0;

        int templateSize = templates.size();
        if (!templates.isEmpty()) {
            while (iterator.hasNext()) {
                // cycle through the selected templates
                if (index > templateSize - 1) {
                    index = 0;
                }
                Template template = templates.get(index);
                index++;

                MediaImage mediaImage = iterator.next();
                int j = i + 1;
                Pager pager = createPager(mediaImage, template, bookPath, i);
                if (pager != null) {
                    pagers.add(pager);
                }

                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.arg1 = j;
                    msg.arg2 = size;
                    handler.sendMessage(msg);
                }

                i = j;
            }
        }

        return pagers;
    }

    /**
     * Builds pages into the existing book folder from the path extra on a background thread, then
     * on the UI thread closes the dialog and returns the pages, album and last position to the
     * caller with RESULT_OK.
     */
    @Background
    void append(ArrayList<MediaImage> mediaImages) {
        final String bookPath = path;
        final ArrayList<Pager> pagers = buildPagers(mediaImages, bookPath);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appendDialog != null) {
                    if (appendDialog.isShowing()) {
                        appendDialog.cancel();
                    }
                }
                appendDialog = null;
                Intent intent = new Intent();
                intent.putExtra("pagers", pagers);
                intent.putExtra("album", album);
                intent.putExtra("lastPos", pos);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Picks a heading per type via Templates.fixType and appends the selection count, e.g. with 3
     * photo templates selected the title is the photo heading followed by a space and 3.
     */
    private void setTitleText() {
        String base = "";
        switch (Templates.fixType(type)) {
            case Templates.TYPE_PIC:
                base = "选择照片模板";
                break;
            case Templates.TYPE_LOMO:
                base = "选择lomo卡模板";
                break;
            case Templates.TYPE_POSTER:
                base = "选择海报模板";
                break;
            case Templates.TYPE_YEAR_CALENDAR:
                base = "选择年历模板";
                break;
            case Templates.TYPE_CARD:
                base = "选择明信片模板";
                break;
            default:
                setTitleName(R.string.title_select_template);
                break;
        }

        int size = SelectedTemplates.size();
        if (size > 0) {
            setTitleName(String.format("%s %d", base, size));
        } else {
            setTitleName(base);
        }
    }

    /**
     * Created with the activity on the main thread, so messages sent by buildPagers from the
     * background are handled on the UI thread; arg1 is images done and arg2 the total, e.g. 3 of 4
     * gives 75.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int progressVal = msg.arg1;
            int max = msg.arg2;
            if (appendDialog != null && appendDialog.isShowing()) {
                int progressVal2 = progressVal * 100 / max;
                progress.setProgress(progressVal2);
                label.setText(progressVal2 + "%");
            }
        }
    };

    /**
     * Builds a new book from the selected templates alone, one imageless page per template, behind
     * its own dialog whose fields shadow the activity's fields of the same names. The result is
     * written to book.xml, the selection cleared, and the preview opened before this activity
     * finishes with RESULT_OK.
     */
    final class BuildAsyncTask extends AsyncTask<Integer, Integer, Book> {

        private Dialog appendDialog;
        private ProgressBar progress;
        private TextView label;
        protected Category mCategory;
        private int type;

        @Override
        protected void onPreExecute() {
            View view = getLayoutInflater().inflate(R.layout.progress, null);
            progress = (ProgressBar) view.findViewById(R.id.progress);
            label = (TextView) view.findViewById(R.id.label);
            appendDialog = new AlertDialog.Builder(SelectTemplateActivity.this).setTitle(R.string.dialog_build_book)
                    .setView(view).create();
            appendDialog.setCancelable(false);
            appendDialog.setCanceledOnTouchOutside(false);
            try {
                appendDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Book book) {
            if (appendDialog != null) {
                if (appendDialog.isShowing()) {
                    try {
                        appendDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            appendDialog = null;
            mCategory = null;

            AppUtils.output(new File(book.getPath(), "book.xml"), book);
            AppUtils.outputXML("book.xml", book, false);

            SelectedTemplates.clear();

            Intent intent = new Intent(SelectTemplateActivity.this, PicPreviewActivity_.class);
            startActivity(intent);
            setResult(RESULT_OK);
            finish();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            final int progressVal = values[0];

            if (appendDialog != null) {
                if (appendDialog.isShowing()) {
                    progress.setProgress(progressVal);
                    label.setText(progressVal + "%");
                }
            }
        }

        @Override
        protected Book doInBackground(Integer... params) {

            // params[0] is the type passed to execute; category comes from the outer activity's
            // extra.
            type = params[0];
            Book book = new Book();
            book.setType(type);
            book.setCategory(category);
            String bookPath = book.buildPath();
            book.setPath(bookPath);
            Log.d("BUILD", "create book path: " + book.getPath());

            ArrayList<Template> templates = SelectedTemplates.getList();
            final int size = templates.size();
            for (int i = 0; i < size; i++) {
                Template t = templates.get(i);
                Pager pager = createPager(bookPath, i);
                if (pager != null) {

                    pager.setTemplate(t.id);
                    book.add(pager);
                }
                // Percentage after each template: with 4 templates the updates are 25, 50, 75 and
                // 100.
                publishProgress((i + 1) * 100 / size);
            }

            return book;
        }

        /**
         * Page numbers start at 1; the template id is set by the caller.
         */
        private Pager createPager(String bookPath, int i) {
            Pager pager = new Pager();
            pager.setPage(i + 1);
            pager.setBookPath(bookPath);

            return pager;
        }

    }

    /**
     * On a COMPLETE broadcast the cached templates and the current selection are dropped, the
     * title reset, and the tree rebuilt and expanded so new downloads appear; other type values
     * are ignored.
     */
    class DownloadBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int t = intent.getIntExtra("type", 0);
                if (t == DownloadService.COMPLETE) {
                    Templates.clear();
                    SelectedTemplates.clear();
                    setTitleText();

                    if (adapter != null && list != null) {
                        adapter.updateTreeNode();
                        for (int i = 0; i < adapter.getGroupCount(); i++) {
                            list.expandGroup(i);
                        }
                        AppUtils.showText("已添加新的模板");
                    }

                }
            }
        }

    }

}
