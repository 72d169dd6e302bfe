/*
 * Lets the user write a short post about a book, registers the book's files with the server to get
 * an fpdId, and then posts the text together with that id. init sets the title, the 140-character
 * counter, a default text from getContent and the cover, then calls getFpdId. getFpdId either
 * takes a cached id or requests one; when the request succeeds it copies the book folder into a
 * share folder and queues that folder with UploadService. share sends the text and fpdId, and succ
 * closes the screen. sharePath is shared state: while it is set, leaving through onBackEvent asks
 * UploadService to delete the queued upload.
 */
package cn.valtafen.my.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.my.entity.User;
import cn.valtafen.net.HttpPost;
import cn.valtafen.ui.BaseActivity_;
import cn.valtafen.upload.UploadLogService;
import cn.valtafen.uploader.services.UploadManager;
import cn.valtafen.uploader.services.UploadService;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.SystemService;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享
 *
 */
@EActivity(R.layout.build_share_book)
public class ShareActivity extends BaseActivity_ {
	@ViewById(R.id.content_edit)
	EditText contentEdit;
	@ViewById(R.id.nums)
	TextView nums;
	@ViewById(R.id.cover_image)
	ImageView coverImage;
	@Extra("book")
	Book book;

	@SystemService
	InputMethodManager inputMethodManager;
	/**
	 * Id returned by the add request or read from the upload log cache; share sends it as it is,
	 * so it is null if neither source supplied one.
	 */
	private String fpdId;

    /**
     * Absolute path of the share folder copied and queued for upload in this session; null until
     * the add request succeeds, and cleared again whenever a new add request starts.
     */
    private String sharePath;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs the back handling before the base class restores state, so a recreated screen goes
		// through the same cleanup as a back press instead of continuing the share.
		onBackEvent();
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onBackEvent() {
        // Only a session that queued a copy sends DELETE, and the id is looked up by the share
        // folder path, not by the book's own path.
        if(sharePath != null && book != null) {
            Intent intent = new Intent(this, UploadService.class);
            intent.putExtra("type", UploadManager.DELETE);
            intent.putExtra("fpd_id", UploadLogService.getCacheFpdId(sharePath, book.getUuid()));
            ShareActivity.this.startService(intent);
        }
        super.onBackEvent();
    }

    @Override
	protected void onStart() {
		super.onStart();
	}

	@AfterViews
	void init() {
		// 标题
		User user = App.getInstance().getUser_2();
		// The first bind flag equal to 1 decides the title, checked in the order Sina, QQ, QQ
		// Weibo; with none bound the plain 分享 title is used.
		if (user.getSinaBind() == 1) {
			setTitleName("分享到新浪微博");
		} else if (user.getQqBind() == 1) {
			setTitleName("分享到QQ空间");
		} else if (user.getQqWeiboBind() == 1) {
			setTitleName("分享到腾讯微博");
		} else {
			setTitleName("分享");
		}

		// 按钮
		setNextClick(R.drawable.tz_dingbutonglan_chengsebeijing_fenxiang,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						share();
					}
				});
		// 字数限制
		contentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Shows the characters left out of 140; for example, 12 typed characters display
				// 128.
				nums.setText(String.valueOf(140
						- arg0.length()));
			}
		});
		contentEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				140) });

		// 内容
		try {
			// Any failure while building the default text, such as a missing book, is logged and
			// leaves the field empty instead of stopping init before the cover is loaded.
			String content = getContent();
			contentEdit.setText(content);
			nums.setText(String.valueOf(140
					- content.length()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 封面
		String cover = null;
		// A null book only skips the cover, and an empty thumbnail path also leaves the image
		// unset.
		try {
			cover = book.getThumbnail();
		} catch (NullPointerException e) {
		}
		if (cover != null && !cover.equals("")) {
			Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(cover, 140,
					140);
			coverImage.setImageBitmap(bitmap);
		}
		// Puts the cursor after the prefilled text, so typing continues after the comma that
		// getContent ends with.
		contentEdit.setSelection(contentEdit.getText().toString().length());
		getFpdId();
	}

	/**
	 * 获取封面和id
	 */
	private void getFpdId() {
		// A cached id for this path and uuid ends the method with no request and no share copy, so
		// sharePath stays null and succ makes the copy later.
		fpdId = UploadLogService.getCacheFpdId(book.getPath(), book.getUuid());
		if (fpdId != null) {
			return;
		}

		final File path = new File(book.getPath());
		// No request is made when the book folder does not exist, and fpdId then stays null.
		if (!path.exists()) {
			return;
		}

		new HttpPost(this, R.string.dialog_wait) {

			@Override
			protected void requestParams(ArrayList<NameValuePair> httpParams) {
				// The form repeats the fileNames key once per file: description.js, cover,
				// book.xml, then each page image by bare name. For example, /sdcard/x/p1.jpg is
				// sent as p1.jpg, and a page with no image adds nothing.
				httpParams.add(new BasicNameValuePair("keyId", book.keyId()));

				// 描述文件
				File f = new File(path, "description.js");
				httpParams.add(new BasicNameValuePair("fileNames", f.getName()));

				// 封面
				f = new File(path, "cover");
				httpParams.add(new BasicNameValuePair("fileNames", f.getName()));
				
				//书本
				f = new File(path, "book.xml");
				httpParams.add(new BasicNameValuePair("fileNames", f.getName()));

				// 幻灯片
				for (Pager pager : book.getPagers()) {
					String image = pager.getImage();
					if (!TextUtils.isEmpty(image)) {
                        File file = new File(image);
                        httpParams.add(new BasicNameValuePair("fileNames", file
                                .getName()));
                    }
				}
			}

			@Override
			protected void onRefreshStart() {
				super.onRefreshStart();
                // Clears any earlier share path when a request starts, so a back press during this
                // request does not delete an earlier upload.
                sharePath = null;
			}

			@Override
			protected void onPostCancel() {
				super.onPostCancel();
				AppUtils.showText("用户取消分享操作");
				// Cancelling the registration also leaves the screen through the back path.
				onBackEvent();
			}

			@Override
			protected void onHandleData(String jsonstr) {
				try {
					JSONObject json = new JSONObject(jsonstr);
					// A missing code leaves 0, which matches neither branch, so only the server
					// message is shown.
					int code = 0;
					if (!json.isNull("code")) {
						code = json.getInt("code");
					}
					if (code == 200) {
						fpdId = json.getString("fpdId");
                        //copy文件 进入分享队列
                        File bookPath = new File(book.getPath());
                        // The folder name is a name-based UUID of the book folder's name, so the
                        // same book folder always maps to the same share folder; only top-level
                        // regular files are copied into it.
                        File share = IOUtils.getFolder("/book_share", UUID
                                .nameUUIDFromBytes(bookPath.getName().getBytes())
                                .toString());
                        for (File f : bookPath.listFiles()) {
                            if (f.exists() && f.isFile()) {
                                IOUtils.copyFile(f, new File(share, f.getName()));
                            }
                        }
                        sharePath = share.getAbsolutePath();

						Intent intent = new Intent(ShareActivity.this, UploadService.class);
                        intent.putExtra("type", UploadManager.ADD);
                        intent.putExtra("fpd_id", fpdId);
                        // The upload is queued only after the copy loop finishes, so the service
                        // gets the complete folder.
                        intent.putExtra("book_path", sharePath);
                        ShareActivity.this.startService(intent);

						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								// 请求焦点
								contentEdit.requestFocus();
								// 弹出键盘
								inputMethodManager.showSoftInput(contentEdit, 0);
							}
						}, 200);
					} else if (code == 600) {
						// Code 600 removes the local user; the server message, if there is one, is
						// still shown below.
						App.getInstance().removeUser();
					}
					// The server message is shown for every code, including 200.
					if (!json.isNull("msg")) {
						AppUtils.showText(json.getString("msg"));
					}
				} catch (JSONException e) {
					// Malformed JSON is reported as a network error, and nothing is copied or
					// queued.
					AppUtils.showText(R.string.error_network);
					e.printStackTrace();
				}
			}

		}.post("https://api.photobook.example/m/file/pd/add");
	}

	/**
	 * 分享
	 */
	private void share() {
		new HttpPost(this, R.string.dialog_share_add_wait) {

			@Override
			protected void requestParams(ArrayList<NameValuePair> httpParams) {

				// Sends the current text, which the filter limits to 140 characters, and the fpdId
				// obtained by getFpdId.
				httpParams.add(new BasicNameValuePair("content", contentEdit
						.getText().toString()));
				httpParams.add(new BasicNameValuePair("fpdId", fpdId));
			}

			@Override
			protected void onPostCancel() {
				super.onPostCancel();
				AppUtils.showText("用户取消分享操作");
			}

			@Override
			protected void onHandleData(String jsonstr) {
				// With these defaults, a parse failure or a missing code falls to the else branch,
				// which shows msg even when it is empty.
				int code = 0;
				String msg = "";
				try {
					JSONObject jsonObject = new JSONObject(jsonstr);
					if (!jsonObject.isNull("code")) {
						code = jsonObject.getInt("code");
					}
					if (!jsonObject.isNull("msg")) {
						msg = jsonObject.getString("msg");
					}
				} catch (JSONException e) {
					msg = getString(R.string.error_network);
					e.printStackTrace();
				}
				// Only 200 counts as success; 600 also removes the local user before the message
				// is shown.
				if (code == 200) {
					succ();
				} else {
					if (code == 600) {
						App.getInstance().removeUser();
					}
					AppUtils.showText(msg);
				}
			}
		}.post("https://api.photobook.example/m/sns/share/add");
	}

	/**
	 * 获取输入内容
	 */
	private String getContent() {
		StringBuilder contentText = new StringBuilder();
		// Counts pages that have an image. For example, 3 pages of which 2 have images give size
		// 2, so a postcard book yields 我制作了2张明信片 followed by the comma.
		int type = book.getType();
        int size = 0;
        for(Pager pager : book.getPagers()){
            if(!TextUtils.isEmpty(pager.getImage())){
                size ++;
            }
        }

		// 作品类型
		if (Templates.isAlbum(type)) {
			contentText.append("我DIY了一本相册");

			// 作品名称
			String name = book.getName();
			// The book name is added inside 《》 only when it is neither null nor empty.
			if (name != null && !name.equals("")) {
				contentText.append("《").append(name).append("》");
			}
		} else if (Templates.isCard(type)) {
			contentText.append("我制作了").append(size).append("张明信片");
		} else if (Templates.isLomo(type)) {
			contentText.append("我制作了").append(size).append("张lomo卡");
		} else if (Templates.isPoster(type)) {
			contentText.append("我制作了").append(size).append("张海报");
		} else if (Templates.isCalendar(type)) {
			contentText.append("我制作了一本台历");
		} else if (type == Templates.TYPE_YEAR_CALENDAR) {
			contentText.append("我制作了").append(size).append("张年历");
		} else {
			// Any type not matched above gets a generic line with no count.
			contentText.append("用纸张呈现雕刻时光，留存经典画面");
		}
		// Every variant ends with a Chinese comma so the user's own words follow it.
		contentText.append("，");
		return contentText.toString();
	}

	/**
	 * 分享成功后处理
	 */
	private void succ() {
		// Makes a share copy only when none was queued in this session and an id is known, which
		// is the case when getFpdId took the id from the cache.
		if(sharePath == null && fpdId != null) {
            File bookPath = new File(book.getPath());
            File[] files = bookPath.listFiles();
            if (files != null) {
                // This copy uses a random UUID folder and skips files ending in .jpg, unlike the
                // name-based copy in getFpdId; copyTask records it with the book uuid and fpdId.
                File share = IOUtils.getFolder("/book_share", UUID
                        .randomUUID().toString());
                for (File f : files) {
                    if(!f.getName().endsWith(".jpg")) {
                        IOUtils.copyFile(f, new File(share, f.getName()));
                    }
                }
                String path = share.getAbsolutePath();
                UploadLogService.copyTask(path, book.getUuid(), fpdId);
            }
        }
		AppUtils.showText(R.string.share_succ);
		// Closes without going through onBackEvent, so a queued upload is not deleted.
		finish();
	}

}
