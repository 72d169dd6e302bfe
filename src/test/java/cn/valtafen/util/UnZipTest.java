/*
 * Checks UnZip.unzip on a zip built in a temporary folder. An entry in a subfolder must be written
 * under the target with its content intact, while an entry whose name climbs out of the target
 * with "../" must not be written outside it.
 */
package cn.valtafen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnZipTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unzipsNestedEntriesAndSkipsThoseOutsideTheTarget() throws Exception {
		File zip = tmp.newFile("t.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("a/desc"));
			out.write("hello".getBytes(StandardCharsets.UTF_8));
			// Resolved against the target folder, this name would land in tmp/out2/evil, beside
			// the target rather than in it.
			out.putNextEntry(new ZipEntry("../out2/evil"));
			out.write("x".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		File dir = new File(tmp.getRoot(), "out");
		UnZip.unzip(zip, dir);
		assertEquals("hello", new String(Files.readAllBytes(new File(dir, "a/desc").toPath()), StandardCharsets.UTF_8));
		// The escaping entry must not exist at the spot its name points to outside the target.
		assertFalse(new File(tmp.getRoot(), "out2/evil").exists());
	}
}
