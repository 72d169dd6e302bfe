/*
 * Tests UploadLogService's static bookkeeping of upload tasks and the files bound to them, run
 * under Robolectric. The first test follows one task through its whole life: its files are saved
 * under an id, the task is added for a path and uuid, one file's status changes, and setting the
 * task's status to 1 takes it out of the unfinished list. The second test adds a task again for
 * the same path and uuid under a new id, then deletes it.
 */
package cn.valtafen.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadLogServiceTest {

	@Test
	public void taskAndItsFilesAreTrackedUntilUploaded() {
		UploadLogService.saveUploadFiles("f1", Arrays.asList(new File("/b/cover"), new File("/b/1.jpg")));
		UploadLogService.addTask("/b", "u1", "f1");
		assertEquals("f1", UploadLogService.getFpdId("/b", "u1"));
		assertEquals(1, UploadLogService.findUnFinishTask().size());
		// The expected entry is the book path followed directly by the uuid.
		assertEquals(Arrays.asList("/bu1"), UploadLogService.findUploadDatas());

		UploadLogService.updateUploadFile("/b/cover", 1);
		List<UploadFileInfo> files = UploadLogService.findUploadFiles("f1");
		assertEquals(2, files.size());
		// The check sums the two statuses, so it holds whatever order the files come back in.
		assertEquals(1, files.get(0).getStatus() + files.get(1).getStatus());
		// The file is looked up by its path and maps back to the id its batch was saved under.
		assertEquals("f1", UploadLogService.getBindId(new File("/b/cover")));

		UploadLogService.updateTask("f1", 1);
		assertTrue(UploadLogService.findUnFinishTask().isEmpty());
	}

	@Test
	public void readdingAPendingBookReplacesItsTaskAndFiles() {
		UploadLogService.saveUploadFiles("f1", Arrays.asList(new File("/b/cover")));
		UploadLogService.addTask("/b", "u1", "f1");
		UploadLogService.addTask("/b", "u1", "f2");
		assertEquals("f2", UploadLogService.getFpdId("/b", "u1"));
		// Replacing the task also drops the files saved under the old id.
		assertTrue(UploadLogService.findUploadFiles("f1").isEmpty());

		UploadLogService.delTask("f2");
		assertNull(UploadLogService.getFpdId("/b", "u1"));
	}
}
