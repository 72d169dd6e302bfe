/*
 * Shows the user's account tab, drives the social and web logins, the avatar change and the
 * version check. Each login path stores its authorizer in authorize, and onActivityResult forwards
 * every activity result to it. Every login success and the startup view binding both run
 * handleLogin. handleLogin switches between the logged-in and logged-out layouts, then calls
 * refreshData for the order, score and unread counts. refreshData re-authorizes anonymously and
 * retries once when the server reports failure. Changing the avatar chains three steps: a picker
 * result, a copy and edit in crop, then uploadHead posts the edited file. UpdateHandle compares
 * the server's version code with the installed one.
 */
package cn.valtafen.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.authorize.AnonymousAuthorize;
import cn.valtafen.authorize.Authorize;
import cn.valtafen.authorize.Authorize.AuthCompleteListener;
import cn.valtafen.authorize.QqAuthorize;
import cn.valtafen.authorize.SinaSsoAuthorize;
import cn.valtafen.authorize.TencentWeiboAuthorize;
import cn.valtafen.authorize.WebAuthorize;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.ui.EditImageActivity_;
import cn.valtafen.entity.AddVisitRecord;
import cn.valtafen.entity.UnreadCount;
import cn.valtafen.entity.VersionInfo;
import cn.valtafen.handler.ImageDown;
import cn.valtafen.handler.PostHandler;
import cn.valtafen.my.entity.User;
import cn.valtafen.my.entity.UserCount;
import cn.valtafen.my.ui.MyOrderActivity_;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.net.HttpGenericPost;
import cn.valtafen.ui.AboutActivity_;
import cn.valtafen.ui.FeedbackActivity_;
import cn.valtafen.ui.WebActivity_;
import cn.valtafen.ui.basic.BasicTabFragment;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 我的印吧
 */
@EFragment(R.layout.tz_tab_fragment_my_valtafen)
public class MyValtafenFragment extends BasicTabFragment
{
	/**
	 * Request codes for startActivityForResult. ACTION_IMAGE marks the picker result and
	 * ACTION_CROP marks the image editor result, both matched in onActivityResult.
	 */
	private static final int ACTION_LOGIN = 1;
	private static final int ACTION_IMAGE = 2;
	private static final int ACTION_CROP = 3;
	
	/**
	 * True from the moment the upload request starts until its data or no-data callback; headView
	 * refuses to open the picker while it is set.
	 */
	private boolean uploadHeadState;
	
	/**
	 * Limits refreshData to a single anonymous re-authorization after a failed response, so
	 * repeated failures cannot loop.
	 */
	private boolean reauthorizeRetry;
	
	@ViewById(R.id.login_layout)
	LinearLayout login_layout;
	
	@ViewById(R.id.user_layout)
	RelativeLayout user_layout;
	
	@ViewById(R.id.logout)
	Button logout;
	
	@ViewById(R.id.user_info_layout)
	LinearLayout userInfoLayout;
	
	@ViewById
	TextView order_num, gold_num, msg_num;
	
	/**
	 * 登录信息
	 */
	@ViewById
	TextView login_name, login_order_num, login_gold_num;
	
	@ViewById(R.id.head_view)
	ImageView head_view;
	
	@ViewById(R.id.gold_table)
	TableLayout goldTable;
	
	/**
	 * The latest authorizer; each login tap replaces it, onActivityResult forwards results to it,
	 * and onDestroy drops it.
	 */
	private Authorize authorize;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		authorize = null;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only OK results move the avatar flow forward; a cancelled pick or edit stops here, but
		// the authorizer below still receives every result.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case ACTION_IMAGE:
					if (data != null)
					{
						// The picked content URI goes to crop, which copies it and opens the
						// editor under ACTION_CROP.
						crop(data.getData());
					}
					break;
				case ACTION_CROP:
					if (data != null)
					{
						// The editor returns the edited file's location in the "outputPath" extra;
						// uploadHead ignores a null or empty path.
						String path = data.getStringExtra("outputPath");
						uploadHead(path);
					}
					break;
			}
		}
		
		// sina weibo sso登录，可以没有
		if (authorize != null)
			authorize.authorizeCallBack(requestCode, resultCode, data);
	}
	
	@Click(R.id.login_sina)
	void loginSina()
	{
		try
		{
			// Probes whether the SSO handler class is on the classpath; if it is absent, the
			// ClassNotFoundException leads to the web login instead.
			Class.forName("com.weibo.sdk.android.sso.SsoHandler");
			authorize = new SinaSsoAuthorize(getActivity(), new AuthCompleteListener()
			{
				@Override
				public void onComplete(int resultCode)
				{
					// Only code 200 refreshes the UI; any other result leaves the current state
					// unchanged.
					if (resultCode == 200)
					{
						handleLogin();
					}
				}
			});
			authorize.authorize();
		}
		catch (ClassNotFoundException e)
		{
			login(R.string.login_sina, "https://www.shop.example/m/weibo/login?uuid=");
		}
	}
	
	@Click(R.id.login_qqweibo)
	void loginQqweibo()
	{
		authorize = new TencentWeiboAuthorize(getActivity(), new AuthCompleteListener()
		{
			@Override
			public void onComplete(int resultCode)
			{
				if (resultCode == 200)
				{
					handleLogin();
				}
				else
				{
					// This path alone falls back to the web login when the native authorizer
					// reports any code other than 200.
					login(R.string.login_qqweibo, "https://www.shop.example/m/qq/weibo/login?uuid=");
				}
			}
		});
		authorize.authorize();
	}
	
	@Click(R.id.login_qq)
	void loginQq()
	{
		Activity activity = getActivity();
		if (activity != null)
		{
			// With the mobile client the native authorizer is used, otherwise the web login; with
			// no attached activity the tap does nothing.
			boolean isInstall = QqAuthorize.isMobileQqSupported(activity);
			
			if (isInstall)
			{
				authorize = new QqAuthorize(activity, new AuthCompleteListener()
				{
					@Override
					public void onComplete(int resultCode)
					{
						if (resultCode == 200)
						{
							handleLogin();
						}
					}
				});
				authorize.authorize();
			}
			else
			{
				login(R.string.login_qq, "https://www.shop.example/m/qq/login?uuid=");
			}
		}
	}
	
	@Click(R.id.order)
	void order()
	{
		Intent intent = new Intent(getActivity(), MyOrderActivity_.class);
		startActivity(intent);
	}
	
	@Click(R.id.gold)
	void gold()
	{
		Intent intent = new Intent(getActivity(), WebActivity_.class);
		// 印豆
		intent.putExtra("url", AppUtils.formatURL("https://www.shop.example/w/user/score/view?userId=%s&upwd=%s&osId=%d&ver=%d") + "&shareEvent=1");
		intent.putExtra("title", "我的印豆");
		startActivity(intent);
	}
	
	@Click(R.id.message)
	void message()
	{
		Intent intent = new Intent(getActivity(), WebActivity_.class);
		// 最新消息
		intent.putExtra("url", AppUtils.formatURL("https://www.shop.example/w/event/user/view?userId=%s&upwd=%s&app=%d&ver=%d"));
		intent.putExtra("title", "客服与消息");
		startActivity(intent);
		
		// Clears the cached unread count and refreshes the tabs so the badge disappears at once;
		// the server value returns on the next refreshData.
		App app = App.getInstance();
		if (app != null && app.record != null)
		{
			UnreadCount unreadCount = app.record.getUnreadCount();
			if (unreadCount != null)
				unreadCount.setAll(0);
		}
		// 更新消息数
		refreshTabViews();
		msg_num.setVisibility(View.GONE);
	}
	
	@Click(R.id.update)
	void update()
	{
		UpdateHandle updateHandle = new UpdateHandle();
		updateHandle.doWork();
	}
	
	@Click(R.id.feedback)
	void feedback()
	{
		Intent intent = new Intent(getActivity(), FeedbackActivity_.class);
		startActivity(intent);
	}
	
	@Click(R.id.about)
	void about()
	{
		Intent intent = new Intent(getActivity(), AboutActivity_.class);
		startActivity(intent);
	}
	
	@Click(R.id.head_view)
	void headView()
	{
		// 正在上传头像
		if (!uploadHeadState)
		{
			// Asks any app that can return an openable image; the result arrives in
			// onActivityResult as ACTION_IMAGE.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(intent, ACTION_IMAGE);
		}
		else
		{
			Toast.makeText(getActivity(), R.string.upload_imageing, Toast.LENGTH_LONG).show();
		}
		
	}
	
	@Click(R.id.logout)
	void logout()
	{
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.system_dialog_title)
				.setMessage(R.string.dialog_logout_msg)
				.setPositiveButton(R.string.dialog_btn_exit,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The stored user is removed before anonymous authorization, and
								// handleLogin then runs for any result code to re-render the user
								// as it now stands.
								App.getInstance().removeUser();
								
								AnonymousAuthorize anonymousAuthorize = new AnonymousAuthorize(
										getActivity(), new AuthCompleteListener()
										{
											
											@Override
											public void onComplete(int resultCode)
											{
												handleLogin();
												
											}
										});
								anonymousAuthorize.authorize();
							}
						}).setNegativeButton(R.string.dialog_btn_thanks, null).create().show();
	}
	
	/**
	 * 更新数据
	 */
	public void refreshData()
	{
		// Posts with no extra parameters and reads the response under the "user" key into a
		// UserCount.
		new HttpGenericPost<UserCount>(getActivity())
		{
			@Override
			protected void requestParams(ArrayList<NameValuePair> params)
			{
				
			}
			
			@Override
			protected String jsonKey()
			{
				return "user";
			}
			
			@Override
			protected void onHandleNoData()
			{
				
			}
			
			@Override
			protected void onComplate(UserCount entity)
			{
				if (entity.isSuccess())
				{
					reauthorizeRetry = false;
					// 更新数量
					order_num.setText(String.format("(%d)", entity.getOrderCount()));
					gold_num.setText(String.format("(%d)", entity.getScore()));
					
					int unread = entity.getUnreadCount();
					// The badge shows only a positive count; zero hides it.
					if (unread > 0)
					{
						msg_num.setVisibility(View.VISIBLE);
						msg_num.setText(String.format("%d", entity.getUnreadCount()));
					}
					else
					{
						msg_num.setVisibility(View.GONE);
					}
					
					User user = App.getInstance().getUser_2();
					// The detailed order and score rows appear only for a bound user.
					if (user.hasBind())
					{
						login_order_num.setVisibility(View.VISIBLE);
						login_gold_num.setVisibility(View.VISIBLE);
						
						login_order_num.setText(Html.fromHtml(String.format(
								"<font color='#989898'>我的订单：</font><font color='#414141'>%d</font>",
								entity.getOrderCount())));
						login_gold_num.setText(Html.fromHtml(String.format(
								"<font color='#989898'>印豆：</font><font color='#414141'>%d</font>",
								entity.getScore())));
					}
					else
					{
						login_order_num.setVisibility(View.GONE);
						login_gold_num.setVisibility(View.GONE);
					}
				}
				else if (reauthorizeRetry)
				{
					reauthorizeRetry = false;
				}
				else
				{
					reauthorizeRetry = true;
					AnonymousAuthorize anonymousAuthorize = new AnonymousAuthorize(MyValtafenFragment.this.getActivity(),
							new AuthCompleteListener()
							{
								
								@Override
								public void onComplete(int resultCode)
								{
									// 重新授权后，再次请求
									refreshData();
								}
							});
					anonymousAuthorize.authorize();
				}
			}
		}.post("https://www.shop.example/m/user/my_valtafen");
	}
	
	/**
	 * Web login: sns is the label string resource and requestURL the login address ending in
	 * "uuid="; storing the authorizer lets onActivityResult forward to it.
	 */
	private void login(int sns, String requestURL)
	{
		authorize = new WebAuthorize(getActivity(), new AuthCompleteListener()
		{
			@Override
			public void onComplete(int resultCode)
			{
				if (resultCode == 200)
					handleLogin();
			}
		}, requestURL, sns);
		authorize.authorize();
	}
	
	/**
	 * 登录后的状态
	 */
	@AfterViews
	void handleLogin()
	{
		// Runs once the views are injected and again after each login, logout or avatar upload, so
		// the layout always follows the current user's bind state.
		User user = App.getInstance().getUser_2();
		if (user.hasBind())
		{
			login_layout.setVisibility(View.GONE);
			user_layout.setVisibility(View.VISIBLE);
			logout.setVisibility(View.VISIBLE);
			goldTable.setVisibility(View.VISIBLE);
			
			login_name.setText(user.getNick());
			String head = user.getHead();
			// A null or empty head address shows the placeholder; otherwise ImageDown loads it
			// into head_view asynchronously.
			if (head != null && !head.equals(""))
			{
				new ImageDown(head_view).execute(head);
			}
			else
			{
				head_view.setImageResource(R.drawable.nopic);
			}
			logout.setText(String.format("退出登录(%s)", user.bind()));
		}
		else
		{
			login_layout.setVisibility(View.VISIBLE);
			user_layout.setVisibility(View.GONE);
			logout.setVisibility(View.GONE);
			goldTable.setVisibility(View.GONE);
		}
		// 用户数量
		refreshData();
		// Layout
		userInfoLayout.postInvalidate();
	}
	
	/**
	 * Copies the picked content into a new randomly named .jpg under the temp folder, because the
	 * editor works on a file path. The Pager gets that copy as both source and image, with
	 * template 0 and the head type, and the editor starts under ACTION_CROP. A null URI or a
	 * failed open or copy shows op_error instead.
	 */
	private void crop(Uri uri)
	{
		Activity mActivity = getActivity();
		if (uri != null)
		{
			ContentResolver resolver = mActivity.getContentResolver();
			File file = IOUtils.createFile("/temp", UUID.randomUUID().toString(), ".jpg");
			try
			{
				InputStream input = resolver.openInputStream(uri);
				OutputStream output = IOUtils.openOut(input, file);
				IOUtils.copy(input, output);
				Pager pager = new Pager();
				pager.setBookPath(IOUtils.getFolder("/temp").getAbsolutePath());
				pager.setSrc(file.getAbsolutePath());
				pager.setImage(file.getAbsolutePath());
				pager.setTemplate(0);
				Intent intent = new Intent(getActivity(), EditImageActivity_.class);
				intent.putExtra("category", 0);
				intent.putExtra("pager", pager);
				intent.putExtra("type", Templates.TYPE_HEAD);
				startActivityForResult(intent, ACTION_CROP);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				Toast.makeText(mActivity, R.string.op_error, Toast.LENGTH_SHORT).show();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				Toast.makeText(mActivity, R.string.op_error, Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(mActivity, R.string.op_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void uploadHead(final String path)
	{
		if (path != null && !path.equals(""))
		{
			// onRefreshStart shows the uploading image, excute sends the file, and both result
			// callbacks clear uploadHeadState.
			PostHandler handle = new PostHandler(getActivity(), R.string.dialog_head_wait)
			{
				@Override
				protected void onRefreshStart()
				{
					super.onRefreshStart();
					head_view.setImageBitmap(null);
					head_view.setImageResource(R.drawable.uploading);
				}
				
				@Override
				protected void onHandleNoData()
				{
					super.onHandleNoData();
					uploadHeadState = false;
				}
				
				@Override
				protected void onHandleData(String json)
				{
					User user = new User();
					user.setJson(json);
					// On success the returned user replaces the stored one and handleLogin
					// re-renders the tab; otherwise any server message is shown.
					if (user.isSuccess())
					{
						App.getInstance().setUser(user);
						handleLogin();
						Toast.makeText(MyValtafenFragment.this.getActivity(), R.string.upload_head_finish, Toast.LENGTH_SHORT)
								.show();
					}
					else if (user.hasMessage())
					{
						Toast.makeText(MyValtafenFragment.this.getActivity(), user.getMessage(), Toast.LENGTH_SHORT).show();
					}
					uploadHeadState = false;
				}
				
				@Override
				public String excute(String requestURL)
				{
					// Set before the request so a second tap on the head view is refused during
					// the upload.
					uploadHeadState = true;
					ArrayList<NameValuePair> httpParams = new ArrayList<NameValuePair>();
					User user = App.getInstance().getUser_2();
					httpParams.add(new BasicNameValuePair("userId", user.getUserId()));
					httpParams.add(new BasicNameValuePair("upwd", user.getAuthorizedCode()));
					HttpPost mPost = new HttpPost(requestURL);
					String json = null;
					try
					{
						// The file goes in the "file" part, with userId and upwd as form fields;
						// an IOException leaves json null.
						json = HttpClientConnect.doUpload(mPost, new File(path), "file", httpParams);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					return json;
				}
			};
			handle.doWork("https://www.shop.example/m/user/change_head");
		}
	}
	
	/**
	 * 软件更新
	 */
	private class UpdateHandle extends PostHandler
	{
		/**
		 * Version check: posts the saved app state, reads version info from the response, and
		 * shows either an update dialog or the current-version dialog.
		 */
		UpdateHandle()
		{
			super(MyValtafenFragment.this.getActivity(), R.string.dialog_wait);
		}
		
		@Override
		protected void onHandleData(String json)
		{
			// A null response, such as after an IOException in excute, shows no dialog.
			if (json != null)
			{
				AddVisitRecord visitRecord = new AddVisitRecord(json);
				if (visitRecord != null && visitRecord.getVersionInfo() != null)
				{
					createUpdateDialog(visitRecord.getVersionInfo());
				}
			}
		}
		
		@Override
		public String excute(String obj)
		{
			String json = null;
			try
			{
				// The state map from readState is posted as is; the response carries the latest
				// version info.
				Map<String, Object> params = AppUtils.readState();
				json = HttpClientConnect.doPost("https://www.shop.example/m/user/v2/visit/record/add", params);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return json;
		}
		
		private void createUpdateDialog(final VersionInfo versionInfo)
		{
			Activity activity = MyValtafenFragment.this.getActivity();
			if (versionInfo != null)
			{
				PackageManager pm = activity.getPackageManager();
				
				try
				{
					PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
					int versionCode = packageInfo.versionCode;
					
					// Checking for availability updates
					if (versionInfo != null && versionInfo.getVersionCode() > versionCode)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(getString(R.string.get_new_apk, versionInfo.getName()))
								.setMessage(versionInfo.getContent())
								.setPositiveButton(R.string.update_now,
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												// Opens the download address with ACTION_VIEW, so
												// any app that handles that URI takes over.
												Intent intent = new Intent(Intent.ACTION_VIEW);
												intent.setData(Uri.parse(versionInfo
														.getDownloadURL()));
												startActivity(intent);
											}
										}).setNegativeButton(R.string.not_update, null).create()
								.show();
					}
					else
					{
						new AlertDialog.Builder(activity)
								.setMessage(
										String.format(
												MyValtafenFragment.this
														.getString(R.string.currentVersionLabel),
												packageInfo.versionName))
								.setNeutralButton(R.string.dialog_btn_know, null).create().show();
					}
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				new AlertDialog.Builder(activity).setMessage(R.string.noVersionLabel)
						.setNeutralButton(R.string.dialog_btn_know, null).create().show();
			}
		}
		
	}
	
}
