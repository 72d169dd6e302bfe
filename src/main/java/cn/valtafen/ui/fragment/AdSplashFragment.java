/*
 * Drives the ad tab: guides read from a cached description.js under /guides fill a ViewPager, with
 * one ViewFlipper background image and one page dot per guide. On each start updateGuides loads
 * the cache, or asks the server when there is none. updateViews rebuilds the flipper, dots and
 * adapter, and checkRemote asks whether a newer keyId exists so that DownNewGuide can fetch and
 * unzip it into the same folder. A bottom banner shows either upload progress, fed by checkUpload
 * and by intents passed to updateUploadView, or an invitation-code entry. onStop drops guides and
 * the built views, so the adapter reports zero pages until the next start.
 */
package cn.valtafen.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.valtafen.App;
import cn.valtafen.Filter;
import cn.valtafen.R;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.Cart;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.ui.ProductIntroduceActivity_;
import cn.valtafen.build.ui.SelectCategoryActivity_;
import cn.valtafen.entity.Guide;
import cn.valtafen.entity.Guides;
import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.my.entity.User;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.net.HttpPost;
import cn.valtafen.ui.InvitationCodeActivity_;
import cn.valtafen.ui.UploadListActivity_;
import cn.valtafen.ui.WebActivity_;
import cn.valtafen.ui.basic.BasicTabFragment;
import cn.valtafen.upload.TaskInfo;
import cn.valtafen.upload.UploadLogService;
import cn.valtafen.uploader.services.UploadManager;
import cn.valtafen.uploader.utils.NetworkUtils;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.DensityUtil;
import cn.valtafen.util.IOUtils;
import cn.valtafen.util.UnZip;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AdSplashFragment extends BasicTabFragment {

    /**
     * One background image per guide, in guide order; onPageSelected switches it to the pager's
     * current index.
     */
    ViewFlipper viewFlipper;

    /**
     * Its tag holds the fpdId of the upload task on show; null means no task is bound, and the
     * next PROCESS broadcast binds one.
     */
    RelativeLayout uploadLayout;

    ProgressBar uploadProgressBar;

    TextView uploadPercent;

    /**
     * One dot ImageView per guide; the dot at the selected index uses tz_yuandian_a and the others
     * tz_yuandian.
     */
    LinearLayout pageNo;

    /**
     * Its tag holds the book name set by createBookView, which the progress text repeats.
     */
    TextView uploadName;

    ImageView uploadCover;

    ViewPager viewpager;

    RelativeLayout viewpagerLayout;

    LinearLayout invitationLayout;

    private ViewPagerAdapter pagerAdapter;

    LayoutInflater inflater;

    /**
     * Null while stopped and before the cache has been read; the adapter then reports zero pages
     * and the click listener does nothing.
     */
    private Guides guides;

    /**
     * Time in ms of the last accepted remote check; starting at 0 lets the first checkRemote call
     * through.
     */
    private long checkTime = 0;

    /**
     * Last page the user selected, restored after updateViews replaces the adapter.
     */
    private int currentItem;

    /**
     * Each pager image carries its guide position as tag, set in instantiateItem. A click reports
     * the guide id to the server and then opens either the guide's URL or a product screen.
     */
    private OnClickListener imageClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (guides != null) {
                final Activity activity = getActivity();
                if (activity != null) {
                    int index = (Integer) v.getTag();
                    final Guide guide = guides.get(index);
                    if (guide != null) {
                        // The report runs on its own thread so the network call stays off the UI
                        // thread; a failed report is only printed and does not stop the navigation
                        // below.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 向服务器发送点击统计
                                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                                params.add(new BasicNameValuePair("id", guide.getId()));
                                try {
                                    HttpClientConnect.doPost("http://www.printshop.example/m/guide/pic/click", params);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        Intent intent;
                        if (guide.hasUrl()) {
                            intent = new Intent(getActivity(), WebActivity_.class);
                            intent.putExtra("url", guide.getUrl());
                            intent.putExtra("title", "印品广告");
                        } else {
                            // subjectKeyId and aGroup are parsed as decimal ints; Integer.parseInt
                            // throws NumberFormatException for any other text.
                            int type = Integer.parseInt(guide.getSubjectKeyId());
                            // For albums and calendars only forward == 1 leads to the category
                            // list, with the type passed through Templates.fixType. Any other
                            // forward value opens the product page with the raw type.
                            if (Templates.isAlbum(type)
                                    || Templates.isCalendar(type)) {
                                // 相册或万年历
                                if (guide.getForward() == 1) {// 转向2级
                                    intent = new Intent(activity,
                                            SelectCategoryActivity_.class);
                                    type = Templates.fixType(type);
                                } else { // 转向4级
                                    intent = new Intent(activity,
                                            ProductIntroduceActivity_.class);
                                }
                            } else { //宝宝书和特种证件
                                intent = new Intent(activity, ProductIntroduceActivity_.class);
                            }
                            intent.putExtra("type", type);
                            intent.putExtra("category", Integer.parseInt(guide.getaGroup()));
                        }
                        startActivity(intent);
                    }
                }
            }
        }
    };

    /**
     * Acts only on the Filter.UPLOAD_STATUS action. A PROCESS update shows the banner only while
     * the cart is empty, whereas COMPLETE hides the banner and clears its tag whatever the cart
     * holds, then re-evaluates the invitation banner.
     */
    public void updateUploadView(Intent intent) {

        String action = intent.getAction();
        if (action != null) {
            if (action.equals(Filter.UPLOAD_STATUS)) {

                int type = intent.getIntExtra("type", 0);
                Cart cart = App.getInstance().getCart();

                if (cart.getItems().isEmpty() && type == UploadManager.PROCESS) {
                    String fpdId = intent.getStringExtra("fpd_id");

                    if (uploadLayout.getVisibility() == View.GONE) {
                        invitationLayout.setVisibility(View.GONE);
                        uploadLayout.setVisibility(View.VISIBLE);
                    }
                    // Binding happens once, so broadcasts for other fpdIds leave the banner on
                    // this task. If no stored task is found, the name tag stays unset.
                    if (uploadLayout.getTag() == null) {
                        uploadLayout.setTag(fpdId);

                        // 如果tag为空，则需要从数据库中获取fpdId对应的作品
                        TaskInfo taskInfo = UploadLogService.getTask(fpdId);
                        if (taskInfo != null) {
                            createBookView(taskInfo.getPath());
                        }
                    }
                    String tag = (String) uploadLayout.getTag();
                    // Example: progress 42 with max_count 3 sets the bar to 42, shows 42%, and
                    // prints the book name with the count 3. Missing extras default to 0 and 1.
                    if (tag.equals(fpdId)) {
                        int progress = intent.getIntExtra("process_progress", 0);
                        int max = intent.getIntExtra("max_count", 1);
                        uploadName
                                .setText(String.format("%s》 等%d件作品正在上传",
                                        uploadName.getTag(), max));
                        uploadProgressBar.setProgress(progress);
                        uploadPercent.setText(String.format("%d%%", progress));
                    }
                } else if (type == UploadManager.COMPLETE) {
                    uploadLayout.setVisibility(View.GONE);
                    uploadLayout.setTag(null);
                    refreshInvitationView();
                }
            }
        }
    }

    /**
     * Runs once the views are bound. It lifts the dots above the tab bar by tabHeight plus
     * DensityUtil.px(10) and ends the pager layout tabHeight above the bottom so pages are not
     * drawn under the tabs. It then hooks page selection, evaluates the invitation banner and
     * looks for pending uploads.
     */
    void _afterViews() {

        // 设置 pageNo 布局的样式
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.setMargins(0, 0, 0, tabHeight + DensityUtil.px(10));
        pageNo.setLayoutParams(params);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params1.setMargins(0, 0, 0, tabHeight);
        viewpagerLayout.setLayoutParams(params1);

        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                // Keeps the flipper, the dots and currentItem in step with the pager; the dot
                // count matches the guide count because updateViews adds one dot per guide.
                viewFlipper.setDisplayedChild(index);
                int count = pageNo.getChildCount();
                for (int i = 0; i < count; i++) {
                    ImageView imageView = (ImageView) pageNo.getChildAt(i);
                    if (index == i) {
                        imageView.setImageResource(R.drawable.tz_yuandian_a);
                    } else {
                        imageView.setImageResource(R.drawable.tz_yuandian);
                    }
                }
                currentItem = index;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        refreshInvitationView();

        checkUpload();
    }

    /**
     * Click handler for the upload banner; it opens the upload list screen.
     */
    void uploadLayout() {
        Intent intent = new Intent(getActivity(), UploadListActivity_.class);
        startActivity(intent);
    }

    /**
     * Does nothing when the cart has items or no task is uploading; otherwise it shows the first
     * task with show == 1 and stops looking.
     */
    void checkUpload() {
        // 每次启动时从数据库中取得上传列表，显示上传进度和封面
        List<TaskInfo> workList = UploadLogService.findUploadingTasks();
        Cart cart = App.getInstance().getCart();
        if (workList != null && workList.isEmpty() == false) {
            if (cart.getItems().isEmpty()) {
                for (TaskInfo taskInfo : workList) {
                    if (taskInfo.getShow() == 1) {  // 有等待上传的任务
                        showUploadView(taskInfo);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Swaps the invitation banner for the upload banner and binds it to the task's fpdId before
     * loading the book's name and cover.
     */
    void showUploadView(TaskInfo taskInfo) {
        invitationLayout.setVisibility(View.GONE);
        uploadLayout.setVisibility(View.VISIBLE);
        uploadLayout.setTag(taskInfo.getFpdId());
        createBookView(taskInfo.getPath());
    }

    /**
     * 只显示封面和作品名称
     *
     * @param bookPath
     */
    private void createBookView(String bookPath) {
        // Reads book.xml inside the task folder; when readFromXML returns null, the banner keeps
        // its previous name and cover. A null or empty thumbnail path leaves the cover as it was;
        // otherwise the thumbnail is decoded down to about DensityUtil.px(75) square.
        File file = new File(bookPath, "book.xml");
        Book book = AppUtils.readFromXML(file, Book.class);
        if (book != null) {
            String bookName = book.getBookName();
            uploadName.setText(bookName);
            uploadName.setTag(bookName);

            String thumbnail = book.getThumbnail();
            if (thumbnail != null && !thumbnail.equals("")) {
                Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(
                        thumbnail, DensityUtil.px(75), DensityUtil.px(75));
                uploadCover.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Shows the banner only when the user is logged in, the invite code limit time is still in the
     * future and a network is available, and hides it in every other case.
     */
    private void refreshInvitationView() {
        User user = App.getInstance().getUser_2();
        if (user.isLogin() && (user.getUserInviteCodeLimitTime() > System.currentTimeMillis()) && NetworkUtils.isNetworkAvailable(getActivity())) {
            invitationLayout.setVisibility(View.VISIBLE);
            invitationLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = getActivity();
                    Intent intent = new Intent(activity, InvitationCodeActivity_.class);
                    // Request code 100 is the value onActivityResult checks before re-evaluating
                    // the banner.
                    activity.startActivityForResult(intent, 100);
                }
            });
        } else {
            invitationLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 100 re-evaluates the banner; other results and requests
        // leave it as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            refreshInvitationView();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the guides on every start, because onStop discards them.
        updateGuides();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cleared before notifyDataSetChanged so getCount returns 0 and the pager asks for no
        // stale page.
        guides = null;

        // 释放viewFlipper所占用的空间
        if (viewFlipper != null) {
            viewFlipper.removeAllViews();
        }

        // 释放pageNo所占用的空间
        if (pageNo != null) {
            pageNo.removeAllViews();
        }

        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }

        if (viewpager != null) {
            // Detaching the adapter lets the pager drop its pages; updateViews attaches a fresh
            // adapter on the next start.
            viewpager.setAdapter(null);
        }
    }

    void updateGuides() {
        // description.js in /guides is the local cache. Without it checkRemote(-1) treats any
        // server keyId of 0 or more as newer, so for example keyId 0 > -1 starts a download.
        File file = IOUtils.createFile("/guides", "description.js");
        if (!file.exists()) {
            checkRemote(-1);
        } else {
            guides = new Guides();
            guides.setJson(AppUtils.readFile2json(file));
            updateViews(guides);
        }
    }

    /**
     * Rebuilds everything from the given guides: background images come from each guide's bgPic
     * and pager pages from its pic, both decoded from /guides at about screen size. It ends by
     * asking the server whether a set newer than guides.getKeyId() exists.
     */
    void updateViews(Guides guides) {

        viewFlipper.removeAllViews();
        pageNo.removeAllViews();

        ArrayList<Guide> guideList = guides.getGuides();
        Context context = getActivity().getApplicationContext();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int index = 0;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int px = DensityUtil.px(5);
        params.setMargins(px, 0, 0, 0);
        for (Guide guide : guideList) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ScaleType.CENTER_CROP);

            File dest = IOUtils.createFile("/guides", guide.getBgPic());
            Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(
                    dest.getAbsolutePath(), metrics.widthPixels,
                    metrics.heightPixels);
            imageView.setImageBitmap(bitmap);
            viewFlipper.addView(imageView);

            ImageView view = new ImageView(context);
            // Only the first dot starts highlighted; onPageSelected moves the highlight.
            if (index == 0) {
                view.setImageResource(R.drawable.tz_yuandian_a);
            } else {
                view.setImageResource(R.drawable.tz_yuandian);
            }
            pageNo.addView(view, params);
            ++index;
        }

        pagerAdapter = new ViewPagerAdapter();
        viewpager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        // Restores the page that was selected before the rebuild.
        viewpager.setCurrentItem(currentItem);

        checkRemote(guides.getKeyId());
    }

    // 30秒内访问一次，防止重复访问产生异常
    void checkRemote(final int localKeyId) {
        // Example: with checkTime at t, a call at t + 10 s returns at once, while a call at t + 31
        // s goes through and resets checkTime. The reply must carry code 200 and a keyId; only a
        // keyId above localKeyId starts DownNewGuide with the reply's path, and a malformed reply
        // is only printed.
        if ((System.currentTimeMillis() - checkTime) > 30000L) {
            checkTime = System.currentTimeMillis();

            new HttpPost(getActivity()) {

                @Override
                protected void requestParams(ArrayList<NameValuePair> params) {

                }

                @Override
                protected void onHandleData(String result) {
                    try {
                        JSONObject object = new JSONObject(result);

                        // A missing or null code counts as 0, which skips the update.
                        int code = 0;
                        if (!object.isNull("code")) {
                            code = object.getInt("code");
                        }

                        if (code == 200 && !object.isNull("keyId")) {
                            int keyId = object.getInt("keyId");
                            if (keyId > localKeyId) {
                                String path = object.getString("path");
                                new DownNewGuide().execute(path);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.post("https://www.printshop.example/m/guide/index/get_last");
        }
    }

    /**
     * Downloads the archive at the server-given path into /guides and unzips it there.
     * onPostExecute only calls super, so the extracted files simply sit in the folder that
     * updateGuides reads.
     */
    class DownNewGuide extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }

        @Override
        protected Integer doInBackground(String... params) {
            String path = params[0];
            File folder = new File(String.valueOf(IOUtils.getFolder("/guides")));
            // Rejects a null path or one whose canonical form leaves the guides folder, such as
            // ../x.zip. The same check is repeated on the file that createFile actually returns.
            if (path == null || !isInsideFolder(new File(folder, path), folder)) {
                return null;
            }
            File destination = IOUtils.createFile("/guides", path);
            if (!isInsideFolder(destination, folder)) {
                return null;
            }
            try {
                // The path is appended to the base URL as it is, so it has to begin with a slash.
                // Download and unzip errors are only printed, unzip still runs after a failed
                // download, and the task always returns null.
                IOUtils.copyURLToFile(new URL("http://www.printshop.example" + path),
                        destination);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                UnZip.unzip(destination, IOUtils.getFolder("/guides"));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ArchiveException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * True only when the file's canonical path starts with the folder's canonical path plus a
         * separator: for folder /g, /g/a.zip passes, while /g2/a.zip and /g itself fail. Any
         * IOException counts as outside.
         */
        private boolean isInsideFolder(File file, File folder) {
            try {
                String base = folder.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }
    }

    /*
     * 自定义PagerAdapter
     */
    private class ViewPagerAdapter extends PagerAdapter {

        /**
         * Pages are the ImageViews returned by instantiateItem, so each view matches its page
         * object by identity.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == ((View) arg1);
        }

        @Override
        public int getCount() {
            // Zero while guides is null, which onStop relies on.
            return guides == null ? 0 : guides.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Recycles the page's bitmap before the view is removed. The cast assumes a
            // BitmapDrawable, which setImageBitmap in instantiateItem puts there.
            if (object != null) {
                ImageView imageView = (ImageView) object;
                if (imageView != null) {
                    // 释放图片的占用的空间
                    BitmapDrawable drawable = (BitmapDrawable) imageView
                            .getDrawable();
                    if (drawable != null) {
                        Bitmap bitmap = drawable.getBitmap();
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    imageView.setImageBitmap(null);
                }

                ((ViewPager) container).removeView(imageView);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ImageView pic = new ImageView(container.getContext());
            // The position goes into the tag so imageClickListener can look the guide up again. A
            // null guide still yields an empty page, which keeps the page count consistent.
            Guide guide = guides.get(position);
            if (guide != null) {
                pic.setTag(position);
                pic.setOnClickListener(imageClickListener);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                File dest = IOUtils.createFile("/guides", guide.getPic());
                Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(dest.getAbsolutePath(), metrics.widthPixels, metrics.heightPixels);
                pic.setImageBitmap(bitmap);
            }
            ((ViewPager) container).addView(pic);
            return pic;
        }
    }
}
