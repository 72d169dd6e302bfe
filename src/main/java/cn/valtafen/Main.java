/*
 * Acts as the launch screen. onCreate stores the display size and scale on the App singleton and
 * shows the layout. onStart starts an anonymous login when no bound user exists, starts background
 * tasks and a service, and schedules one step two seconds later. That step compares the installed
 * version code with the one stored in the "appstart" preferences, runs one-off folder migrations
 * and asset copies keyed on the stored code, then opens Appstart or the main tab screen and
 * finishes. onStop cancels the pending step, so returning to the screen runs onStart and schedules
 * it again.
 */
package cn.valtafen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;

import cn.valtafen.authorize.AnonymousAuthorize;
import cn.valtafen.build.entity.Book;
import cn.valtafen.my.entity.User;
import cn.valtafen.service.InitTaskService;
import cn.valtafen.task.FirstFreeSubjectTask;
import cn.valtafen.task.SubjectRecordTask;
import cn.valtafen.ui.MainTabActivity_;
import cn.valtafen.ui.basic.BasicActivity;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.CopyAssert;
import cn.valtafen.util.DensityUtil;
import cn.valtafen.util.IOUtils;

import java.io.File;

public class Main extends BasicActivity {
	/**
	 * Created with the activity on the main thread, so the posted step runs on the main thread;
	 * onStop clears anything still pending.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Metrics are read before setContentView, so width, height and scale are already on App
		// when the layout is inflated.
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		App app = App.getInstance();
		app.screenWidth = metric.widthPixels;
		app.screenHeight = metric.heightPixels;

		DensityUtil densityUtil = new DensityUtil(metric);
		app.scale = densityUtil.getScale();
		setContentView(R.layout.main);
	}

	@Override
	protected void onStart() {
		super.onStart();

		User user = App.getInstance().getUser_2();
		// A null user or one without a binding gets an anonymous login; the null listener means no
		// caller is told when it completes.
		if (user == null || !user.hasBind()) {
			new AnonymousAuthorize(this, null).authorize();
		}

		// 获取最新专题的阅读信息
		new SubjectRecordTask().execute();
		new FirstFreeSubjectTask().start();

		Intent intent = new Intent(this, InitTaskService.class);
		this.startService(intent);

		
		// Runs 2000 ms later; if onStop removes it first, that pass skips the migrations and the
		// navigation.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				PackageManager pManager = Main.this.getPackageManager();
				// Stays 0 when the package lookup fails; then none of the version < versionCode
				// branches fire, and the else branch at the end stores 0.
				int versionCode = 0;
				try {
					PackageInfo pinfo = pManager.getPackageInfo(
							Main.this.getPackageName(), 0);
					versionCode = pinfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
				}
				
				App.APP_VERSION_CODE = versionCode;

				// 0 is the default when nothing was stored, so every "version < N" branch applies.
				// Example: stored 0 and installed 210 copies guides, regenerates thumbnails,
				// deletes build folders 1, 7, 8/0 and 12, copies build, and opens Appstart.
				int version = Main.this.getSharedPreferences("appstart",
						Context.MODE_PRIVATE)
						.getInt("VersionCode", 0);
				//152版本迁移旧的根目录
				if (version == 152) {
					File folder = new File(Environment.getExternalStorageDirectory(), ".app.example");
					if(folder != null && folder.exists() && folder.isDirectory()){
						folder.renameTo(new File(IOUtils.getRootPath()));
					}
				}
				
				//170到171版本删除根目录
				if(version >= 170 && version < 172){
					File rootFolder = IOUtils.getFolder("");
					IOUtils.deleteFolder(rootFolder);
				}
				
				// 是否新版本
				if (version < versionCode) {
					CopyAssert copyAssert = new CopyAssert();
					copyAssert.setFolder("guides");
					copyAssert.run();
				}

				// 重新生成书的缩略图
				if(version < 200){
					// Thumbnails are rebuilt on a separate thread while this step continues to
					// navigation; subfolders without book.xml, or whose XML does not parse to a
					// Book, are skipped.
					new Thread(new Runnable() {
						@Override
						public void run() {
							File bookRootFolder = IOUtils.getFolder("/book");
							File[] bookFolderes = bookRootFolder.listFiles();
							if(bookFolderes != null && bookFolderes.length > 0){
								for(int i = 0; i < bookFolderes.length; i++){
									File bookFolder = bookFolderes[i];
									File bookfile = new File(bookFolder, "book.xml");
									if (bookfile != null && bookfile.exists()) {
										Book book = AppUtils
												.readFromXML(bookfile,
														Book.class);
										if (book != null) {
											AppUtils.createThumbnailView(book.getType(), book.getCoverImageName());
										}
									}
								}
							}
						}
					}).start();
				}

				
				// The build copy also runs when the build folder is missing, even with no upgrade,
				// but the deletions inside depend only on the stored code. Example: stored 140
				// deletes 8/0 and 12 but keeps 1 and 7.
				File buildRootFolder = IOUtils.getPath("build");
				// 是否新版本
				if (versionCode > version || !buildRootFolder.exists()) {
					//130以前版本删除部分文件夹
					if (version < 130) {
						File errorFolder = IOUtils.getFolder("/build", "1");
						IOUtils.deleteFolder(errorFolder);
						errorFolder = IOUtils.getFolder("/build", "7");
						IOUtils.deleteFolder(errorFolder);
					}
					//150以前版本删除部分文件夹
					if(version < 150){
						File errorFolder = IOUtils.getFolder("/build", "8", "0");
						IOUtils.deleteFolder(errorFolder);
					}
					//200以前版本删除部分文件夹
					if(version < 200){
						File errorFolder = IOUtils.getFolder("/build", "12");
						IOUtils.deleteFolder(errorFolder);
					}
						
					if(version == 200){
						File errorFolder = IOUtils.getFolder("/build", "20", "1");
						IOUtils.deleteFolder(errorFolder);
					}
					CopyAssert copyAssert = new CopyAssert();
					copyAssert.setFolder("build");
					copyAssert.start();
				}

				Intent intent = null;
				// 是否新版本
				if (versionCode > version) {
					intent = new Intent(Main.this, Appstart.class);
				} else {
					Main.this
							.getSharedPreferences("appstart",
									Context.MODE_PRIVATE).edit()
							.putInt("VersionCode", versionCode).commit();
					intent = new Intent(Main.this, MainTabActivity_.class);

				}
				Main.this.startActivity(intent);
				// Finishing removes the launch screen from the back stack, so Back from the next
				// screen does not return to it.
				Main.this.finish();
			}
		}, 2000);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStart posts the delayed step again when the screen returns.
		handler.removeCallbacksAndMessages(null);
	}
}
