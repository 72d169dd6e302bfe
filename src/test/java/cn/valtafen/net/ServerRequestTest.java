package cn.valtafen.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valtafen.TestSupport;
import cn.valtafen.handler.PostHandler;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {

	/** doRequest gives null for a reply other than 200, and PostHandler hands that to onHandleNoData (the category list as DownloadTemplateActivity gets it). */
	@Test
	public void aReplyOtherThan200IsNoData() throws IOException {
		TestSupport.startServer();
		String missing = "http://www.templates.example/public/template/android/999/category";
		final String[] reply = new String[1];
		new PostHandler() {
			@Override
			public String excute(String url) {
				try {
					return HttpClientConnect.doRequest(new HttpGet(url), 1);
				} catch (IOException e) {
					return "failed";
				}
			}

			@Override
			protected void onHandleData(String result) {
				reply[0] = result;
			}

			@Override
			protected void onHandleNoData() {
				reply[0] = "no data";
			}
		}.doWork(missing);
		for (int i = 0; i < 100 && reply[0] == null; i++) {
			TestSupport.idle(50);
		}
		assertEquals("no data", reply[0]);
		// each such reply gives its connection back to the pool, which holds two a host
		for (int i = 0; i < 3; i++) {
			assertNull(HttpClientConnect.doRequest(new HttpGet(missing), 1));
		}
	}
}
