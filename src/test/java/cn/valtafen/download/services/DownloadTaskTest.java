/*
 * Runs a DownloadTask for type 3, category 99, which the server lacks. It then checks that the
 * listener's error callback fired, that no build folder was made, and that type 3 still lists one
 * category.
 */
package cn.valtafen.download.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.valtafen.TestSupport;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.uploader.utils.StorageUtils;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;

/** A template package the server does not have fails and registers nothing. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

	/**
	 * A one-element array, so the anonymous listener can set a flag that the test reads after run
	 * returns.
	 */
	private final boolean[] failed = new boolean[1];

	private void download(int type, int categoryId) throws Exception {
		// run is called directly rather than on a thread, so every callback has happened by the
		// time download returns.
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
