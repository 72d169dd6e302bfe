package cn.valtafen.download.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.build.entity.Categories;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.ui.DownloadTemplateListActivity_;
import cn.valtafen.uploader.utils.StorageUtils;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;

/** Rules under the template downloads: where a package goes, how its category is registered, when it counts as downloaded. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

	private final boolean[] failed = new boolean[1];

	private void download(int type, int categoryId) throws Exception {
		new DownloadTask(RuntimeEnvironment.getApplication(), AppUtils.formatTempateUrl(type, categoryId), StorageUtils.FILE_ROOT,
				new DownloadTaskListener() {
					public void updateProcess(DownloadTask task) {
					}

					public void preDownload(DownloadTask task) {
					}

					public void finishDownload(DownloadTask task) {
					}

					public void errorDownload(DownloadTask task, Throwable error) {
						failed[0] = true;
					}
				}).run();
	}

	/** The poster download list: the row of a category offering a download has the category id as its button's tag. */
	private static Activity posterDownloads() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadTemplateListActivity_.class).putExtra("type", 3);
		Activity screen = Robolectric.buildActivity(DownloadTemplateListActivity_.class, intent).setup().get();
		TestSupport.idle(500);
		return screen;
	}

	@Test
	public void variantPackageUnpacksIntoTheFixTypeFolderAndRegistersTheServerEntry() throws Exception {
		TestSupport.startServer();
		TestSupport.emptySdCard();
		Templates.clear();
		AppUtils.readCategories(3);
		// the server's list, as the download screens save it
		IOUtils.copyURLToFile(new URL("http://www.templates.example/public/template/android/3/category"),
				IOUtils.createFile("/download", "cateogry_3.json"));
		download(30, 2);

		assertFalse(failed[0]);
		assertTrue(IOUtils.getPath("build/3/2/desc").isFile());
		assertTrue(IOUtils.getPath("build/3/2/mode/201.png").isFile());
		assertFalse(IOUtils.getPath("build/30").exists());
		Categories local = AppUtils.readCategories(3);
		assertEquals(2, local.getCategories().size());
		Category registered = local.getCategories().get(0);
		assertEquals(2, registered.getCategoryId());
		assertEquals("海报·留白", registered.getName());
		assertEquals(2, Templates.get(3, 0).getTemplate(201).category);

		// downloaded means the local entry has the server's ver (and its templates are there)
		assertTrue(posterDownloads().getWindow().getDecorView().findViewWithTag(2) == null);
		registered.setVer(0);
		AppUtils.write2File(IOUtils.getPath("build/3/category"), local.toJSONObject().toString());
		ImageView button = (ImageView) posterDownloads().getWindow().getDecorView().findViewWithTag(2);
		assertEquals(R.drawable.btn_download, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void unknownPackageFailsAndRegistersNothing() throws Exception {
		TestSupport.startServer();
		TestSupport.emptySdCard();
		Templates.clear();
		download(3, 99);

		assertTrue(failed[0]);
		assertFalse(IOUtils.getPath("build/3/99").exists());
		assertEquals(1, AppUtils.readCategories(3).getCategories().size());
	}
}
