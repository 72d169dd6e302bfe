// Stand-in for the app's server (HTTP.java and the app's literal URLs); see Server.java.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD.Response;

/**
 * Stands in for the app's server: the products and their prices, the cart's ready order, orders
 * (add, list, detail, cancel, delete) with the prices worked out again on the server, delivery
 * addresses (easybuy), the first-free offer, the Alipay signing and the card trade number (their
 * data goes to the app's payment stand-ins, which answer unpaid), the order pay and logistics pages,
 * the product popularity records, and the print shop: on its own clock it prints and ships a paid
 * order whose files have all arrived (status 3 or 4 by delivery, with the courier and its number)
 * and has it signed for (status 6) a while later, telling the user of each step.
 */
class Orders {
	static final int EXCHANGE_RATE = 100;
	static final int FREE_SHIPPING = 9900;
	static final int PAGE_SIZE = 10;
	static final String[] STATUS = { "", "待付款", "已付款，制作中", "已发货（快递）", "已发货（平邮）", "分拣中", "已签收", "已退款", "已取消" };

	/** keyId, name, fee per page, baseFee, baseCount (pages the base fee covers). */
	static final Object[][] SUBJECTS = {
			{ "001", "相册", 100, 4900, 31 }, { "010", "方款简装", 100, 4900, 33 }, { "011", "方款精装", 150, 6900, 33 },
			{ "012", "竖款简装", 100, 4900, 33 }, { "013", "竖款精装", 150, 6900, 33 }, { "020", "平装小方书", 60, 2900, 37 },
			{ "021", "精装小方书", 80, 3900, 25 }, { "201", "照片书", 100, 4900, 33 }, { "002", "标准明信片", 150, 150, 1 },
			{ "016", "尊享明信片", 250, 250, 1 }, { "008", "标准lomo卡16张", 100, 100, 1 }, { "009", "标准lomo卡", 100, 100, 1 },
			{ "014", "尊享lomo卡16张", 150, 150, 1 }, { "015", "尊享lomo卡", 150, 150, 1 }, { "003", "海报", 2900, 2900, 1 },
			{ "030", "尊享海报", 3900, 3900, 1 }, { "006", "年历", 3900, 3900, 1 }, { "007", "台历", 0, 3900, 13 },
			{ "070", "台历", 0, 4900, 13 }, { "071", "小台历", 0, 3900, 13 }, { "050", "照片", 50, 50, 1 } };
	static final String DISCOUNT_ID = "1";
	static final int DISCOUNT = 90;
	static final List<String> DISCOUNT_KEYS = Arrays.asList("014", "015", "016");
	/** keyId, name, postFee, the courier that carries it. */
	static final Object[][] DELIVERIES = { { "1", "快递", 1000, "圆通速递" }, { "2", "平邮", 600, "中国邮政" } };
	/** The print shop's times: from paid with all files in to shipped, and from shipped to signed for. */
	static final long PRINT_MS = 1000, DELIVERY_MS = 2000;
	static final List<String> FIRST_FREE_KEYS = Arrays.asList("010", "011", "012", "013", "020", "021");
	static final int FIRST_FREE_PAGES = 20, FIRST_FREE_FEE = 100;

	static class EasyBuy {
		String id, userId, name, mobileNo, address, postcode, province, city, county;
	}

	static class Item {
		String id, keyId, name, fpdId;
		int count, pageCount, discount, fee;
	}

	static class Order {
		String id, userId, orderNo, created, deliveryId, tradeNo, dallanexTradeNo, pendingTradeNo, logistic;
		long since; // when the status last changed
		int status, totalFee, payables, postFee, freeFee, score, scoreFee, freePages, freePrice;
		boolean deleted;
		EasyBuy easyBuy;
		final List<Item> items = new ArrayList<Item>();
	}

	static final Map<String, Order> ORDERS = new LinkedHashMap<String, Order>();
	static final Map<String, EasyBuy> EASY_BUYS = new LinkedHashMap<String, EasyBuy>();
	/** The address a user added or ordered to last. */
	static final Map<String, String> LAST_EASY_BUY = new LinkedHashMap<String, String>();
	static final Map<String, Integer> RECORDS = new LinkedHashMap<String, Integer>();
	static KeyPair alipayKey;

	static void register(Map<String, Server.Route> r) {
		r.put("/m/order/v3/ready", Orders::ready);
		r.put("/m/order/v2/add", Orders::add);
		r.put("/m/order/v2/user/view", Orders::list);
		r.put("/m/order/v2/detail", Orders::detail);
		r.put("/m/order/cancel", Orders::cancel);
		r.put("/m/order/sign_after_del", Orders::delete);
		r.put("/order/alipay/rsa_sign", Orders::alipay);
		r.put("/order/dallanex/get_trade_no", Orders::dallanex);
		r.put("/w/trade/order/pay", Orders::payPage);
		r.put("/w/trade/order/logistic_view", Orders::logisticPage);
		r.put("/m/easybuy/add", Orders::addEasyBuy);
		r.put("/m/easybuy/list/my", Orders::listEasyBuys);
		r.put("/m/order/v2/get_free", Orders::getFree);
		r.put("/m/order/subject_record/add", Orders::addRecord);
		r.put("/m/order/subject_record/all", Orders::allRecords);
	}

	// ---- catalogue

	static Object[] subject(String keyId) {
		for (Object[] subject : SUBJECTS) {
			if (subject[0].equals(keyId)) {
				return subject;
			}
		}
		return null;
	}

	static JsonObject subjectJson(Object[] s) {
		return Server.obj("keyId", s[0], "name", s[1], "fee", s[2], "postFee", 0, "baseFee", s[3], "baseCount", s[4], "correctCount", 0);
	}

	static JsonArray subjects() {
		JsonArray array = new JsonArray();
		for (Object[] subject : SUBJECTS) {
			array.add(subjectJson(subject));
		}
		return array;
	}

	/** The price of one copy, as Subject.getSingleFee in the app. */
	static int singleFee(Object[] s, int pageCount) {
		int extra = pageCount - (Integer) s[4];
		return extra < 0 ? (Integer) s[3] : (Integer) s[3] + (Integer) s[2] * extra;
	}

	static Object[] delivery(String keyId) {
		for (Object[] delivery : DELIVERIES) {
			if (delivery[0].equals(keyId)) {
				return delivery;
			}
		}
		return null;
	}

	static JsonObject deliveryJson(Object[] d) {
		return Server.obj("keyId", d[0], "name", d[1], "postFee", d[2]);
	}

	static List<Order> orders(String userId) {
		List<Order> list = new ArrayList<Order>();
		for (Order order : ORDERS.values()) {
			if (order.userId.equals(userId) && !order.deleted) {
				list.add(0, order);
			}
		}
		return list;
	}

	/** The first-free offer while the user has no order that was not cancelled, else null. */
	static JsonObject firstFree(Users.User user) {
		for (Order order : ORDERS.values()) {
			if (order.userId.equals(user.userId) && order.status != 8) {
				return null;
			}
		}
		return firstFreeJson();
	}

	static JsonObject firstFreeJson() {
		return Server.obj("subjectKeyIds", Users.array(FIRST_FREE_KEYS), "maxPage", FIRST_FREE_PAGES, "fee", FIRST_FREE_FEE,
				"discount", 0, "name", "新手包", "description", "（首单免费%d页）", "adInfo", "首单相册免费" + FIRST_FREE_PAGES + "页");
	}

	// ---- cart and orders

	static Response ready(Server.Req req) {
		Users.User user = Users.auth(req);
		if (user == null) {
			return Users.expired();
		}
		JsonArray deliveries = new JsonArray();
		for (Object[] delivery : DELIVERIES) {
			deliveries.add(deliveryJson(delivery));
		}
		JsonArray discounts = new JsonArray();
		discounts.add(Server.obj("discountId", DISCOUNT_ID, "discount", DISCOUNT, "subjectKeyIds", Users.array(DISCOUNT_KEYS)));
		EasyBuy easyBuy = EASY_BUYS.get(LAST_EASY_BUY.get(user.userId));
		return Server.ok("easyBuy", easyBuy == null ? null : easyBuyJson(easyBuy), "deliveries", deliveries,
				"subjectDiscounts", discounts, "subjects", subjects(), "userScore", user.score, "exchangeRate", EXCHANGE_RATE,
				"unlimitScore", 0, "firstFreeSubject", firstFree(user), "freeShipping", Server.obj("payables", FREE_SHIPPING));
	}

	static Response add(Server.Req req) {
		Users.User user = Users.auth(req);
		if (user == null) {
			return Users.expired();
		}
		String[] keyIds = split(req.get("keyId"), "\\|");
		String[] counts = split(req.get("count"), "\\|");
		String[] pages = split(req.get("pageCount"), "\\|");
		String[] fpdIds = split(req.get("fpdId"), "\\|");
		String[] names = split(req.get("itemNames"), "\n");
		if (keyIds.length == 0 || counts.length != keyIds.length || pages.length != keyIds.length || fpdIds.length != keyIds.length) {
			return Server.error(400, "购物车中没有印品");
		}
		Object[] delivery = delivery(req.get("deliveryId"));
		if (delivery == null) {
			return Server.error(400, "请选择配送方式");
		}
		EasyBuy easyBuy;
		if (req.has("easyBuyId")) {
			easyBuy = EASY_BUYS.get(req.get("easyBuyId"));
			if (easyBuy == null || !easyBuy.userId.equals(user.userId)) {
				return Server.error(400, "收货地址不存在");
			}
		} else {
			easyBuy = easyBuy(user, req);
			if (easyBuy == null) {
				return Server.error(400, "请填写完整的收货地址");
			}
		}
		int score = req.getInt("score", 0);
		if (score < 0 || score > user.score) {
			return Server.error(400, "印豆不足");
		}
		Order order = new Order();
		JsonObject firstFree = firstFree(user);
		int allTotal = 0, freePages = 0;
		for (int i = 0; i < keyIds.length; i++) {
			Object[] subject = subject(keyIds[i]);
			Item item = new Item();
			item.keyId = keyIds[i];
			try {
				item.count = Integer.parseInt(counts[i]);
				item.pageCount = Integer.parseInt(pages[i]);
			} catch (NumberFormatException e) {
				return Server.error(400, "印品数量有误");
			}
			if (subject == null || item.count < 1 || item.pageCount < 1) {
				return Server.error(400, "印品有误，请重新制作");
			}
			if (Content.FPDS.get(fpdIds[i]) == null || !Content.FPDS.get(fpdIds[i]).userId.equals(user.userId)) {
				return Server.error(400, "作品文件不存在，请重新放入购物车");
			}
			item.id = Server.nextId();
			item.fpdId = fpdIds[i];
			item.name = i < names.length && names[i].length() > 0 ? names[i] : (String) subject[1];
			item.fee = singleFee(subject, item.pageCount);
			if (DISCOUNT_KEYS.contains(item.keyId)) {
				item.discount = DISCOUNT;
				item.fee = Math.round(item.fee * (DISCOUNT / 100.0f));
			}
			allTotal += item.fee * item.count;
			if (firstFree != null && FIRST_FREE_KEYS.contains(item.keyId)) {
				freePages += item.pageCount * item.count;
			}
			order.items.add(item);
		}
		order.totalFee = allTotal;
		order.freePages = Math.min(freePages, FIRST_FREE_PAGES);
		order.freePrice = order.freePages * FIRST_FREE_FEE;
		allTotal -= order.freePrice;
		order.postFee = (Integer) delivery[2];
		if (allTotal >= FREE_SHIPPING) {
			order.freeFee = order.postFee;
		}
		order.scoreFee = Math.min(score * 100 / EXCHANGE_RATE, allTotal);
		order.score = score;
		order.payables = allTotal - order.scoreFee + order.postFee - order.freeFee;
		if (String.valueOf(order.payables).equals(req.get("totalFee")) == false) {
			return Server.error(400, "订单金额有误，请刷新购物车后重试");
		}
		order.id = Server.nextId();
		order.userId = user.userId;
		order.orderNo = new SimpleDateFormat("yyyyMMdd").format(new Date()) + order.id;
		order.created = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		order.deliveryId = (String) delivery[0];
		order.easyBuy = easyBuy;
		order.status = order.payables > 0 ? 1 : 2;
		order.since = System.currentTimeMillis();
		ORDERS.put(order.id, order);
		LAST_EASY_BUY.put(user.userId, easyBuy.id);
		if (score > 0) {
			Users.score(user, -score, "订单" + order.orderNo + "抵扣");
		}
		return Server.json(Server.obj("code", 200, "msg", "下单成功", "skip", order.payables > 0 ? 1 : 0, "orderId", order.id,
				"url", Server.HOST + "/w/trade/order/pay?oid=" + order.id));
	}

	static String[] split(String value, String separator) {
		return value == null || value.length() == 0 ? new String[0] : value.split(separator, -1);
	}

	static JsonObject orderJson(Order order, boolean detail) {
		Item first = order.items.get(0);
		int count = 0;
		for (Item item : order.items) {
			count += item.count;
		}
		JsonObject json = Server.obj("id", order.id, "orderName", first.name + (order.items.size() > 1 ? "等" + order.items.size() + "件" : ""),
				"orderNo", order.orderNo, "cover", Content.cover(first.fpdId), "keyId", first.keyId, "singleFee", (double) first.fee,
				"totalFee", order.totalFee, "payables", order.payables, "pageCount", first.pageCount, "count", count,
				"status", order.status, "url", Server.HOST + "/w/trade/order/pay?oid=" + order.id, "create", order.created,
				"uploadStatus", uploaded(order) ? 1 : 0, "easyBuy", easyBuyJson(order.easyBuy), "easyBuyName", order.easyBuy.name);
		if (!detail) {
			return json;
		}
		JsonArray items = new JsonArray();
		for (Item item : order.items) {
			items.add(Server.obj("id", item.id, "name", item.name, "count", item.count, "pageCount", item.pageCount,
					"fpdId", item.fpdId, "cover", Content.cover(item.fpdId), "subject", subjectJson(subject(item.keyId)),
					"discount", item.discount));
		}
		Object[] delivery = delivery(order.deliveryId);
		JsonObject extra = Server.obj("tradeNo", order.tradeNo, "dallanexTradeNo", order.dallanexTradeNo, "postFee", (double) order.postFee,
				"subScore", order.score, "subTotalFee", order.scoreFee, "freePhotoCount", 0, "freePhotoFee", 0, "freePhotoTotalFee", 0,
				"logistic", order.logistic == null ? null : Server.obj("name", delivery[3], "number", order.logistic),
				"delivery", deliveryJson(delivery), "items", items,
				"firstFreeSubjectRecord", order.freePages > 0 ? firstFreeJson() : null,
				"freeShippingRecord", order.freeFee > 0 ? Server.obj("freeFee", order.freeFee, "payables", FREE_SHIPPING) : null);
		for (Map.Entry<String, JsonElement> entry : extra.entrySet()) {
			json.add(entry.getKey(), entry.getValue());
		}
		return json;
	}

	/** True when every file of every item has arrived. */
	static boolean uploaded(Order order) {
		for (Item item : order.items) {
			if (!Content.missing(item.fpdId).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** Called when the last file of a package arrives: tells the owners of its orders. */
	static void packageUploaded(String fpdId) {
		for (Order order : ORDERS.values()) {
			for (Item item : order.items) {
				if (item.fpdId.equals(fpdId) && uploaded(order)) {
					Users.event(order.userId, order.id, "订单" + order.orderNo + "的作品已上传完成");
				}
			}
		}
	}

	/** Starts the print shop: every quarter second it moves the orders on. */
	static void startShop() {
		Thread shop = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (Server.LOCK) {
					work(System.currentTimeMillis());
				}
			}
		}, "print shop");
		shop.setDaemon(true);
		shop.start();
	}

	/** Ships the paid orders whose files have all arrived, and has the shipped ones signed for. */
	static void work(long now) {
		for (Order order : ORDERS.values()) {
			if (order.status == 2 && now - order.since >= PRINT_MS && uploaded(order)) {
				Object[] delivery = delivery(order.deliveryId);
				order.status = delivery[0].equals("1") ? 3 : 4;
				order.logistic = String.format("%012d", Math.floorMod(Server.RANDOM.nextLong(), 1000000000000L));
				order.since = now;
				Users.event(order.userId, order.id, "订单" + order.orderNo + "已发货，" + delivery[3] + " 运单号 " + order.logistic);
			} else if ((order.status == 3 || order.status == 4) && now - order.since >= DELIVERY_MS) {
				order.status = 6;
				order.since = now;
				Users.event(order.userId, order.id, "订单" + order.orderNo + "已签收");
			}
		}
	}

	/** The user's order named by orderId, or null. */
	static Order own(Users.User user, Server.Req req) {
		Order order = ORDERS.get(req.get("orderId"));
		return order == null || order.deleted || !order.userId.equals(user.userId) ? null : order;
	}

	static Response list(Server.Req req) {
		Users.User user = Users.auth(req);
		if (user == null) {
			return Users.expired();
		}
		List<Order> orders = orders(user.userId);
		int page = Math.max(0, req.getInt("pv.currentPage", 0));
		JsonArray array = new JsonArray();
		for (int i = page * PAGE_SIZE; i < orders.size() && i < (page + 1) * PAGE_SIZE; i++) {
			array.add(orderJson(orders.get(i), false));
		}
		return Server.ok("pageView", Server.obj("currentPage", page, "maxResults", PAGE_SIZE, "totalRecords", orders.size(),
				"totalPage", (orders.size() + PAGE_SIZE - 1) / PAGE_SIZE), "orders", array);
	}

	static Response detail(Server.Req req) {
		Users.User user = Users.auth(req);
		if (user == null) {
			return Users.expired();
		}
		Order order = own(user, req);
		if (order == null) {
			return Server.error(404, "订单不存在");
		}
		Users.read(user.userId, order.id);
		return Server.ok("order", orderJson(order, true));
	}

	static Response cancel(Server.Req req) {
		Users.User user = Users.auth(req);
		if (user == null) {
			return Users.expired();
		}
		Order order = own(user, req);
		if (order == null) {
			return Server.error(404, "订单不存在");
		}
		if (order.status != 1) {
			return Server.error(400, "订单已" + STATUS[order.status] + "，不能取消");
		}
		order.status = 8;
		if (order.score > 0) {
			Users.score(user, order.score, "取消订单" + order.orderNo + "退还");
		}
		Users.event(user.userId, order.id, "订单" + order.orderNo + "已取消");
		return Server.json(Server.obj("code", 200, "msg", "订单已取消"));
	}

	static Response delete(Server.Req req) {
		Users.User user = Users.auth(req);
		if (user == null) {
			return Users.expired();
		}
		Order order = own(user, req);
		if (order == null) {
			return Server.error(404, "订单不存在");
		}
		if (order.status != 6) {
			return Server.error(400, "只有已签收的订单可以删除");
		}
		order.deleted = true;
		return Server.json(Server.obj("code", 200, "msg", "订单已删除"));
	}

	/** An order that still waits for payment, or an error reply for the payment calls. */
	static Object payable(Server.Req req) {
		Order order = ORDERS.get(req.get("orderId"));
		if (order == null || order.deleted) {
			return Server.error(404, "订单不存在");
		}
		if (order.status != 1) {
			return Server.error(400, "订单" + STATUS[order.status] + "，无需支付");
		}
		return order;
	}

	static Response alipay(Server.Req req) throws Exception {
		Object found = payable(req);
		if (!(found instanceof Order)) {
			return (Response) found;
		}
		Order order = (Order) found;
		// The key pair is generated here on first use and kept only in memory for the life of the
		// process. Alipay checks a payment request's signature against the public key the merchant
		// registered with it, so a signature made with this generated key would not verify there.
		if (alipayKey == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			alipayKey = generator.generateKeyPair();
		}
		String name = orderJson(order, false).get("orderName").getAsString();
		String signData = "partner=\"2088000000000000\"&seller=\"pay@photobook.example\"&out_trade_no=\"" + order.orderNo
				+ "\"&subject=\"" + name + "\"&body=\"" + name + "\"&total_fee=\"" + String.format("%.2f", order.payables / 100f)
				+ "\"&notify_url=\"" + Server.HOST + "/order/alipay/notify\"";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(alipayKey.getPrivate());
		signature.update(signData.getBytes(StandardCharsets.UTF_8));
		return Server.ok("signData", signData, "sign", Base64.getEncoder().encodeToString(signature.sign()));
	}

	static Response dallanex(Server.Req req) {
		Object found = payable(req);
		if (!(found instanceof Order)) {
			return (Response) found;
		}
		Order order = (Order) found;
		order.pendingTradeNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + order.id;
		return Server.ok("tradeNo", order.pendingTradeNo);
	}

	static Response payPage(Server.Req req) {
		Order order = ORDERS.get(req.get("oid"));
		if (order == null) {
			return Server.html("订单支付", "<p>订单不存在</p>");
		}
		return Server.html("订单支付", "<p>订单号：" + order.orderNo + "</p><p>应付：" + String.format("%.2f", order.payables / 100f)
				+ "元</p><p>状态：" + STATUS[order.status] + "</p><p>网页支付暂不可用，订单未支付。</p>"
				+ "<p><a href=\"javascript:valtafenBrowser.showOrderDetail('" + order.id + "')\">查看订单</a></p>");
	}

	static Response logisticPage(Server.Req req) {
		Order order = ORDERS.get(req.get("oid"));
		if (order == null) {
			return Server.html("物流信息", "<p>订单不存在</p>");
		}
		String text = order.logistic == null ? "订单" + STATUS[order.status] + "，暂无物流信息"
				: STATUS[order.status] + "，" + delivery(order.deliveryId)[3] + " 运单号 " + order.logistic;
		return Server.html("物流信息", "<p>订单号：" + order.orderNo + "</p><p>" + Server.escape(text) + "</p>");
	}

	// ---- addresses

	/** A new address from the request's fields, or null when one is missing. */
	static EasyBuy easyBuy(Users.User user, Server.Req req) {
		for (String field : new String[] { "name", "a.province", "address", "mobileNo" }) {
			if (!req.has(field)) {
				return null;
			}
		}
		EasyBuy easyBuy = new EasyBuy();
		easyBuy.id = Server.nextId();
		easyBuy.userId = user.userId;
		easyBuy.name = req.get("name");
		easyBuy.province = req.get("a.province");
		easyBuy.city = req.has("a.city") ? req.get("a.city") : "";
		easyBuy.county = req.has("a.county") ? req.get("a.county") : "";
		easyBuy.address = req.get("address");
		easyBuy.postcode = req.has("postcode") ? req.get("postcode") : "";
		easyBuy.mobileNo = req.get("mobileNo");
		EASY_BUYS.put(easyBuy.id, easyBuy);
		return easyBuy;
	}

	static JsonObject easyBuyJson(EasyBuy e) {
		return Server.obj("id", e.id, "userId", e.userId, "name", e.name, "mobileNo", e.mobileNo, "address", e.address,
				"postcode", e.postcode, "fullAddress", e.province + e.city + e.county + e.address,
				"area", Server.obj("province", e.province, "city", e.city, "county", e.county));
	}

	static Response addEasyBuy(Server.Req req) {
		Users.User user = Users.auth(req);
		if (user == null) {
			return Users.expired();
		}
		EasyBuy easyBuy = easyBuy(user, req);
		if (easyBuy == null) {
			return Server.error(400, "请填写完整的收货地址");
		}
		LAST_EASY_BUY.put(user.userId, easyBuy.id);
		return Server.ok("msg", "收货地址已保存", "easyBuy", easyBuyJson(easyBuy));
	}

	static Response listEasyBuys(Server.Req req) {
		Users.User user = Users.auth(req);
		if (user == null) {
			return Users.expired();
		}
		JsonArray array = new JsonArray();
		for (EasyBuy easyBuy : EASY_BUYS.values()) {
			if (easyBuy.userId.equals(user.userId)) {
				array.add(easyBuyJson(easyBuy));
			}
		}
		return Server.ok("easyBuys", array);
	}

	// ---- offers and records

	static Response getFree(Server.Req req) {
		Users.User user = Users.auth(req);
		if (user == null) {
			return Users.expired();
		}
		return Server.ok("firstFreeSubject", firstFree(user));
	}

	static Response addRecord(Server.Req req) {
		if (!req.has("subjectKeyId")) {
			return Server.error(400, "缺少印品");
		}
		String key = req.get("subjectKeyId") + "|" + req.getInt("groupId", 0);
		Integer count = RECORDS.get(key);
		RECORDS.put(key, count == null ? 1 : count + 1);
		return Server.ok();
	}

	static Response allRecords(Server.Req req) {
		JsonArray records = new JsonArray();
		for (Map.Entry<String, Integer> record : RECORDS.entrySet()) {
			String[] key = record.getKey().split("\\|");
			records.add(Server.obj("keyId", key[0], "groupId", Integer.parseInt(key[1]), "count", String.valueOf(record.getValue())));
		}
		return Server.ok("records", records);
	}

	private Orders() {
	}
}
