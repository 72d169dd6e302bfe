package cn.valtafen.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.valtafen.App;
import cn.valtafen.TestSupport;
import cn.valtafen.authorize.AnonymousAuthorize;
import cn.valtafen.authorize.WebAuthorize;
import cn.valtafen.build.entity.Categories;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.Delivery;
import cn.valtafen.build.entity.EasyBuy;
import cn.valtafen.build.entity.ListMyEasyBuys;
import cn.valtafen.build.entity.ReadyOrder;
import cn.valtafen.entity.AddVisitRecord;
import cn.valtafen.entity.Guides;
import cn.valtafen.entity.Result;
import cn.valtafen.entity.SubjectRecord;
import cn.valtafen.entity.SubjectRecords;
import cn.valtafen.handler.PostHandler;
import cn.valtafen.my.entity.Order;
import cn.valtafen.my.entity.Orders;
import cn.valtafen.my.entity.User;
import cn.valtafen.my.entity.UserCount;
import cn.valtafen.receiver.BootBroadcast;
import cn.valtafen.service.ValtaFenPushService;
import cn.valtafen.task.FirstFreeSubjectTask;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;
import cn.valtafen.util.UnZip;

/**
 * The app's own request code (HttpClientConnect, HttpPost, HttpGenericPost, PostHandler's callers)
 * against the stand-in server, on the host names and schemes the app's code uses, with each reply
 * parsed by the app's class. One test per group of endpoints.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {
	private Activity activity;

	@Before
	public void setUp() {
		TestSupport.startServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void loginsSendTheDeviceUserAndAppFieldsAndStoreTheUser() throws Exception {
		final int[] result = { 0 };
		new AnonymousAuthorize(activity, r -> result[0] = r).authorize();
		await(() -> result[0] != 0);
		User user = App.getInstance().getUser_2();
		assertTrue(user.isLogin());
		String login = logged("https www.app.example POST /m/user/simple_login");
		for (String field : new String[] { "mobileSign=[" + AppUtils.getSign() + "]", "ci.mobileSign=[", "mobileAppType=[1]",
				"channelId=[20007]", "appVer=[" + AppUtils.getAppVersionCode(activity) + "]", "appType=[1]" }) {
			assertTrue(field, login.contains(field));
		}
		assertFalse(login.contains("userId="));

		// the boot receiver logs an unbound user in again: the same user, now named in the request
		final int before = requests().length();
		new BootBroadcast().onReceive(activity, new Intent("cn.valtafen.receiver.BootBroadcast.start"));
		await(() -> requests().substring(before).contains("https www.app-service.example POST /m/user/simple_login"));
		TestSupport.idle(200);
		assertEquals(user.getUserId(), App.getInstance().getUser_2().getUserId());
		assertTrue(logged("https www.app-service.example POST /m/user/simple_login").contains("userId=[" + user.getUserId() + "]"));
	}

	@Test
	public void visitRecordAccountPagesFeedbackAndInvitationCode() throws Exception {
		User user = newUser("http://www.app.example/m/weibo/login?uuid=");
		Map<String, Object> state = AppUtils.readState();
		state.put("userId", user.getUserId());
		AddVisitRecord record = new AddVisitRecord(HttpClientConnect.doPost("https://www.app-service.example/m/user/v2/visit/record/add", state));
		assertTrue(record.isSuccess());
		assertTrue(record.getVersionInfo().getVersionCode() > 0);
		assertFalse(record.getSubjects().getSubjects().isEmpty());
		assertEquals(0, record.getUnreadCount().getAll());

		Map<String, Object> feedback = new HashMap<String, Object>(AppUtils.readState());
		feedback.put("userId", user.getUserId());
		feedback.put("upwd", user.getAuthorizedCode());
		feedback.put("content", "net feedback " + user.getUserId());
		assertEquals(200, new JSONObject(HttpClientConnect.doPost(new org.apache.http.client.methods.HttpPost("http://www.photoprint.example/m/feedback/add"), feedback)).getInt("code"));
		String talks = HttpClientConnect.doGet(AppUtils.formatURL("http://www.valtafen.example/w/talks/user_view?userId=%s&upwd=%s&app=%d&ver=%d"), null);
		assertTrue(talks.contains("net feedback " + user.getUserId()));
		assertNotNull(HttpClientConnect.doGet(AppUtils.formatURL("http://www.shop.example/w/user/score/view?userId=%s&upwd=%s&osId=%d&ver=%d"), null));

		Result desc = new Result();
		desc.setJson(post("http://www.photoprint.example/m/user/invite_code_desc"));
		assertTrue(desc.isSuccess());
		assertTrue(desc.hasMessage());
		ArrayList<NameValuePair> invite = AppUtils.getHttpParamsNeed();
		invite.add(new BasicNameValuePair("inviteCode", "nosuch"));
		Result wrong = new Result();
		wrong.setJson(HttpClientConnect.doPost("http://www.photoprint.example/m/user/invite_code", invite));
		assertFalse(wrong.isSuccess());
		assertTrue(wrong.hasMessage());
	}

	@Test
	public void subjectRecordsFirstFreeOfferGuidesAndTemplates() throws Exception {
		newUser("http://www.appsite.example/m/weibo/login?uuid=");
		final File cache = IOUtils.createFile("/cache", "subject_record.json");
		cache.delete();
		AppUtils.subjectRecord(5, 2);
		await(cache::exists);
		SubjectRecords records = new SubjectRecords();
		records.setJson(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
		boolean found = false;
		for (SubjectRecord record : records.getSubjectRecords()) {
			found |= record.getKeyId().equals("005") && record.getGroupId() == 2 && Integer.parseInt(record.getCount()) > 0;
		}
		assertTrue(found);
		new FirstFreeSubjectTask().run();
		assertFalse(App.getInstance().getFirstFreeSubject().getSubjectKeyIds().isEmpty());

		JSONObject last = new JSONObject(post("http://www.printshop.example/m/guide/index/get_last"));
		File zip = IOUtils.createFile("/guides", last.getString("path"));
		IOUtils.copyURLToFile(new URL("http://www.printshop.example" + last.getString("path")), zip);
		UnZip.unzip(zip, IOUtils.getFolder("/guides"));
		Guides guides = new Guides();
		guides.setJson(new String(Files.readAllBytes(IOUtils.createFile("/guides", "description.js").toPath()), StandardCharsets.UTF_8));
		assertEquals(last.getInt("keyId"), guides.getKeyId());
		assertTrue(IOUtils.createFile("/guides", guides.get(0).getPic()).exists());
		assertEquals(200, new JSONObject(HttpClientConnect.doPost("http://www.printshop.example/m/guide/pic/click",
				params("id", guides.get(0).getId()))).getInt("code"));

		// the category list as DownloadTemplateActivity gets it; an unknown product type gives no data
		final String[] replies = new String[2];
		class CategoryGet extends PostHandler {
			final int slot;

			CategoryGet(int slot) {
				this.slot = slot;
			}

			@Override
			public String excute(String url) {
				try {
					return HttpClientConnect.doRequest(new HttpGet(url), 1);
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void onHandleData(String result) {
				replies[slot] = result;
			}

			@Override
			protected void onHandleNoData() {
				replies[slot] = "no data";
			}
		}
		new CategoryGet(0).doWork("http://www.templates.example/public/template/android/10/category");
		new CategoryGet(1).doWork("http://www.templates.example/public/template/android/999/category");
		await(() -> replies[0] != null && replies[1] != null);
		assertEquals("no data", replies[1]);
		Categories categories = new Categories();
		categories.setJson(replies[0]);
		Category category = categories.getCategories().get(0);
		assertTrue(IOUtils.copyURLToFile(new URL("http://www.photoprint.example" + category.getThumbnail()), IOUtils.createFile("/download", "t.png")) > 0);
		File templateZip = IOUtils.createFile("/download", "10.zip");
		IOUtils.copyURLToFile(new URL(AppUtils.formatTempateUrl(10, category.getCategoryId())), templateZip);
		File folder = IOUtils.getFolder("build", "10", String.valueOf(category.getCategoryId()));
		UnZip.unzip(templateZip, folder);
		assertEquals(category.getTemplateSize(), AppUtils.loadFromDesc4sd(folder.getAbsolutePath(), category.getVer()).size());
	}

	@Test
	public void uploadsHeadChangeAndShare() throws Exception {
		User user = newUser("http://www.app.example/m/qq/weibo/login?uuid=");
		File book = IOUtils.getFolder("book", "net" + user.getUserId());
		String[] names = { "description.js", "cover", "book.xml", "1.jpg" };
		ArrayList<NameValuePair> add = params("userId", user.getUserId(), "upwd", user.getAuthorizedCode(), "keyId", "001");
		for (String name : names) {
			Files.write(new File(book, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
			add.add(new BasicNameValuePair("fileNames", name));
		}
		JSONObject added = new JSONObject(HttpClientConnect.doPost(new org.apache.http.client.methods.HttpPost("https://www.printshop.example/m/file/pd/add"), add));
		String fpdId = added.getString("fpdId");
		String[] hosts = { "www.photobook.example", "www.upload-host.example" };
		for (int i = 0; i < names.length; i++) {
			Map<String, Object> part = new HashMap<String, Object>();
			part.put("userId", user.getUserId());
			part.put("upwd", user.getAuthorizedCode());
			part.put("fpdId", fpdId);
			String reply = HttpClientConnect.doUpload(new org.apache.http.client.methods.HttpPost("http://" + hosts[i / 2] + "/m/file/pd/append"), new File(book, names[i]), "file", part);
			assertEquals(200, new JSONObject(reply).getInt("code"));
			Map<String, Object> check = new HashMap<String, Object>();
			check.put("fpdId", fpdId);
			JSONObject finished = new JSONObject(HttpClientConnect.doPost("http://" + hosts[i / 2] + "/m/file/pd/check_upload_finished", check));
			assertEquals(i == names.length - 1, finished.isNull("noUploadFileNames"));
			if (i == 0) {
				assertEquals(names.length - 1, new JSONArray(finished.getString("noUploadFileNames")).length());
			}
		}
		assertTrue(new File("target/server/upload/pd/" + fpdId + "/1.jpg").isFile());

		Map<String, Object> head = new HashMap<String, Object>();
		head.put("userId", user.getUserId());
		head.put("upwd", user.getAuthorizedCode());
		User changed = new User();
		changed.setJson(HttpClientConnect.doUpload(new org.apache.http.client.methods.HttpPost("http://www.shop.example/m/user/change_head"), new File(book, "1.jpg"), "file", head));
		assertEquals(user.getUserId(), changed.getUserId());
		assertTrue(IOUtils.copyURLToFile(new URL(changed.getHead()), IOUtils.createFile("/download", "head.jpg")) > 0);

		String shareFpd = new JSONObject(post("http://api.photobook.example/m/file/pd/add", "keyId", "001", "fileNames", "cover")).getString("fpdId");
		assertEquals(200, new JSONObject(post("http://api.photobook.example/m/sns/share/add", "content", "net", "fpdId", shareFpd)).getInt("code"));
		assertNotEquals(200, new JSONObject(post("http://api.photobook.example/m/sns/share/add", "content", "net", "fpdId", "nosuch")).getInt("code"));
	}

	@Test
	public void addressesOrdersPaymentsAndCancel() throws Exception {
		newUser("http://www.appsite.example/m/qq/weibo/login?uuid=");
		final EasyBuy[] saved = new EasyBuy[1];
		new HttpGenericPost<EasyBuy>(activity) {
			@Override
			protected void onComplate(EasyBuy entity) {
				saved[0] = entity;
			}

			@Override
			protected String jsonKey() {
				return "easyBuy";
			}

			@Override
			protected void requestParams(ArrayList<NameValuePair> params) {
				params.addAll(params("name", "Net", "a.province", "P", "a.city", "C", "a.county", "D", "address", "1 Road",
						"postcode", "100000", "mobileNo", "13800000000"));
			}
		}.post("https://www.photobook.example/m/easybuy/add");
		await(() -> saved[0] != null);
		assertTrue(saved[0].isSuccess());
		assertEquals("P", saved[0].getArea().getProvince());
		ListMyEasyBuys easyBuys = new ListMyEasyBuys();
		easyBuys.setJson(post("http://www.photoprint.example/m/easybuy/list/my", "from", "1"));
		assertEquals(saved[0].getId(), easyBuys.get(0).getId());

		String orderId = newOrder(saved[0].getId());
		Orders orders = new Orders();
		orders.setJson(post("http://www.valtafen.example/m/order/v2/user/view"));
		assertEquals(1, orders.size());
		assertEquals(orderId, orders.get(0).getId());
		assertEquals(1, accountCounts().getOrderCount());
		Order order = new Order();
		order.setJson(new JSONObject(post("http://www.photobook.example/m/order/v2/detail", "orderId", orderId)).getString("order"));
		assertEquals(1, order.getStatus());
		assertEquals("001", order.getItems().get(0).getSubject().getKeyId());
		assertNotNull(HttpClientConnect.doGet("http://www.photobook.example/w/trade/order/logistic_view?oid=" + orderId, null));

		JSONObject sign = new JSONObject(HttpClientConnect.doPost("http://www.print-shop.example/order/alipay/rsa_sign", params("orderId", orderId)));
		assertTrue(sign.getString("signData").contains("total_fee") && sign.has("sign"));
		assertFalse(new JSONObject(HttpClientConnect.doPost("http://www.photobook.example/order/dallanex/get_trade_no", params("orderId", orderId))).getString("tradeNo").isEmpty());
		ArrayList<NameValuePair> cancel = AppUtils.getHttpParamsNeed();
		cancel.add(new BasicNameValuePair("orderId", orderId));
		assertEquals(200, new JSONObject(HttpClientConnect.doPost("http://www.photobook.example/m/order/cancel", cancel)).getInt("code"));
		cancel = AppUtils.getHttpParamsNeed();
		cancel.add(new BasicNameValuePair("orderId", orderId));
		JSONObject again = new JSONObject(HttpClientConnect.doPost("http://www.photobook.example/m/order/cancel", cancel));
		assertNotEquals(200, again.getInt("code"));
		assertFalse(again.getString("msg").isEmpty());
	}

	@Test
	public void pushServiceCountsAnOrderEventAndExpiredLoginIsRefused() throws Exception {
		newUser("http://www.shop.example/m/weibo/login?uuid=");
		String orderId = newOrder(null);
		ArrayList<NameValuePair> cancel = AppUtils.getHttpParamsNeed();
		cancel.add(new BasicNameValuePair("orderId", orderId));
		HttpClientConnect.doPost("http://www.photobook.example/m/order/cancel", cancel);
		// the event waits on the server until the push service connects
		Robolectric.buildService(ValtaFenPushService.class, new Intent()).create().startCommand(0, 1);
		await(() -> App.getInstance().record != null);
		assertEquals(1, App.getInstance().record.getUnreadCount().getAll());

		User user = App.getInstance().getUser_2();
		user.setAuthorizedCode("wrong");
		App.getInstance().setUser(user);
		UserCount count = accountCounts();
		assertFalse(count.isSuccess());
		assertEquals(600, count.getCode());
	}

	// ---- helpers

	/** A user of its own: the web login page (as SyncLoginActivity shows it) agreed, then WebAuthorize's login by uuid. */
	private User newUser(String loginPage) throws IOException {
		String page = HttpClientConnect.doGet(loginPage + App.getInstance().getUuid() + "&account=" + UUID.randomUUID(), null);
		assertTrue(page.contains("javascriptCallback.close"));
		final int[] result = { 0 };
		new WebAuthorize(activity, r -> result[0] = r, loginPage, 0).authorizeCallBack(WebAuthorize.WEB_AUTHORIZE_CODE, Activity.RESULT_OK, new Intent());
		await(() -> result[0] != 0);
		return App.getInstance().getUser_2();
	}

	/** The ready order, a file package and an order of one book "001" of 31 pages, priced by the app's rules. */
	private String newOrder(String easyBuyId) throws Exception {
		User user = App.getInstance().getUser_2();
		ReadyOrder ready = new ReadyOrder();
		ready.setJson(post("http://www.print-shop.example/m/order/v3/ready", "from", "1"));
		assertTrue(ready.isSuccess());
		Delivery delivery = ready.getDeliveries().get(0);
		int total = AppUtils.calculateSubject(ready.getSubjects().getSubjects(), "001", 31) + delivery.getPostFee();
		String fpdId = new JSONObject(HttpClientConnect.doPost(new org.apache.http.client.methods.HttpPost("https://www.printshop.example/m/file/pd/add"),
				params("userId", user.getUserId(), "upwd", user.getAuthorizedCode(), "keyId", "001", "fileNames", "cover"))).getString("fpdId");
		ArrayList<NameValuePair> add = params("userId", user.getUserId(), "upwd", user.getAuthorizedCode(), "score", "0",
				"totalFee", String.valueOf(total), "count", "1", "keyId", "001", "pageCount", "31", "fpdId", fpdId, "discountIds", "0",
				"itemNames", "net", "deliveryId", delivery.getKeyId());
		add.addAll(easyBuyId != null ? params("easyBuyId", easyBuyId)
				: params("name", "Net", "a.province", "P", "a.city", "C", "a.county", "D", "address", "1 Road", "postcode", "1", "mobileNo", "1"));
		JSONObject reply = new JSONObject(HttpClientConnect.doPost(new org.apache.http.client.methods.HttpPost("http://www.print-shop.example/m/order/v2/add"), add));
		assertEquals(reply.optString("msg"), 200, reply.getInt("code"));
		assertEquals(1, reply.getInt("skip"));
		return reply.getString("orderId");
	}

	private UserCount accountCounts() {
		final UserCount[] count = new UserCount[1];
		new HttpGenericPost<UserCount>(activity) {
			@Override
			protected void onComplate(UserCount entity) {
				count[0] = entity;
			}

			@Override
			protected String jsonKey() {
				return "user";
			}

			@Override
			protected void requestParams(ArrayList<NameValuePair> params) {
			}
		}.post("http://www.shop.example/m/user/my_valtafen");
		await(() -> count[0] != null);
		return count[0];
	}

	/** Posts through net.HttpPost (the user's and device fields, the given ones, the app's) and returns the reply. */
	private String post(String url, final String... pairs) {
		final String[] reply = new String[1];
		new HttpPost(activity) {
			@Override
			protected void requestParams(ArrayList<NameValuePair> params) {
				params.addAll(params(pairs));
			}

			@Override
			protected void onHandleData(String data) {
				reply[0] = data;
			}
		}.post(url);
		await(() -> reply[0] != null);
		return reply[0];
	}

	private static ArrayList<NameValuePair> params(String... pairs) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		return params;
	}

	private static void await(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			TestSupport.idle(50);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private static String requests() {
		try {
			return new String(Files.readAllBytes(new File("target/server/requests.log").toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/** The last logged request that starts with "scheme host method path". */
	private static String logged(String start) {
		List<String> lines = java.util.Arrays.asList(requests().split("\n"));
		for (int i = lines.size() - 1; i >= 0; i--) {
			if (lines.get(i).startsWith(start + " ")) {
				return lines.get(i);
			}
		}
		throw new AssertionError("not requested: " + start);
	}
}
