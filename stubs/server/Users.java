// Stand-in for the app's server (HTTP.java and the app's literal URLs); see Server.java.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD.Response;

/**
 * Stands in for the app's server: users and logins (anonymous by device, Sina Weibo, QQ, Tencent
 * Weibo by SDK token or by the web login page), head change, visit records with the version on
 * offer, invitation codes, feedback, the "my account" counts, the push events, and the user's web
 * pages (score, events, talks, help, about, update notes, how to create).
 */
class Users {
	static final int EXPIRED = 600;
	static final int INVITE_BONUS = 100;
	static final long INVITE_DAYS = 7;
	/** The app release the server offers: the installed one (AndroidManifest versionCode), or the one published in target/server/release as "versionCode name". */
	static String[] release() throws IOException {
		File file = new File(Server.DIR, "release");
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim().split("\\s+", 2) : new String[] { "200", "2.0.0" };
	}

	static class User {
		String userId, authorizedCode, nick, head, mobileSign, inviteCode;
		int sinaBind, qqBind, qqWeiboBind, score, headVersion;
		long inviteLimitTime;
		final List<String> scoreLog = new ArrayList<String>();
		final List<String> feedback = new ArrayList<String>();
	}

	static class Event {
		String eventId, orderId, msg;
		boolean acked, read;
	}

	static final Map<String, User> USERS = new LinkedHashMap<String, User>();
	/** Anonymous (unbound) user of each device sign. */
	static final Map<String, String> DEVICES = new LinkedHashMap<String, String>();
	/** "sina:token", "qq:openid", "qqweibo:openid" to userId. */
	static final Map<String, String> SNS = new LinkedHashMap<String, String>();
	/** Web login uuid to the "kind:account" the user agreed to on the login page. */
	static final Map<String, String> WEB_LOGINS = new LinkedHashMap<String, String>();
	static final Map<String, List<Event>> EVENTS = new LinkedHashMap<String, List<Event>>();
	static final Map<String, Integer> VISITS = new LinkedHashMap<String, Integer>();

	static void register(Map<String, Server.Route> r) {
		r.put("/m/user/simple_login", Users::simpleLogin);
		r.put("/m/user/login_weibo_c", req -> snsLogin(req, "sina", req.get("accessToken"), null));
		r.put("/m/user/login_qq_c", req -> snsLogin(req, "qq", req.get("openid"), null));
		r.put("/m/user/login_qqweibo_c", req -> snsLogin(req, "qqweibo", req.get("openid"), req.get("name")));
		r.put("/m/user/login/uuid", Users::uuidLogin);
		r.put("/m/weibo/login", req -> loginPage(req, "sina", "新浪微博"));
		r.put("/m/qq/weibo/login", req -> loginPage(req, "qqweibo", "腾讯微博"));
		r.put("/m/qq/login", req -> loginPage(req, "qq", "QQ"));
		r.put("/m/weibo/success", req -> Server.html("授权完成", "<p>授权完成，请返回应用。</p>"));
		r.put("/m/user/change_head", Users::changeHead);
		r.put("/upload/head/*", req -> Server.file(new File(Server.DIR, req.uri().substring(1))));
		r.put("/m/user/my_valtafen", Users::myValtafen);
		r.put("/m/user/v2/visit/record/add", Users::visit);
		r.put("/m/user/invite_code_desc", Users::inviteDesc);
		r.put("/m/user/invite_code", Users::invite);
		r.put("/m/feedback/add", Users::feedback);
		r.put("/w/user/score/view", Users::scorePage);
		r.put("/w/event/user/view", Users::eventsPage);
		r.put("/w/talks/user_view", Users::talksPage);
		r.put("/w/user/help", req -> Server.html("帮助", "<p>选择印品和模板，挑选照片，编辑预览后放入购物车下单。作品文件在后台上传，上传完成后订单进入制作。</p>"));
		r.put("/w/app/about", req -> Server.html("关于", "<p>照片书 " + release()[1] + "</p>"));
		r.put("/w/user/update/view", req -> Server.html("升级公告", "<p>" + release()[1] + "：" + versionContent() + "</p>"));
		r.put("/w/subject/introduce", req -> Server.html("如何创作", "<p>1. 选择印品和模板；2. 挑选照片；3. 编辑并预览每一页；4. 放入购物车下单。</p>"));
		r.put("/w/app/download", req -> Server.html("下载", "<p>当前版本 " + release()[1] + " 已是最新。</p>"));
	}

	/** The user named by userId and upwd, or null. */
	static User auth(Server.Req req) {
		User user = USERS.get(req.get("userId"));
		if (user == null || !user.authorizedCode.equals(req.get("upwd"))) {
			return null;
		}
		return user;
	}

	static Response expired() {
		return Server.error(EXPIRED, "登录已过期，请重新登录");
	}

	static User create(String nick) {
		User user = new User();
		user.userId = Server.nextId();
		user.authorizedCode = Server.randomHex(16);
		user.nick = nick != null ? nick : "用户" + user.userId;
		// a bijection of the id onto six base-36 digits
		long code = Long.parseLong(user.userId) * 7919L % 2176782336L;
		user.inviteCode = String.format("%6s", Long.toString(code, 36)).replace(' ', '0').toUpperCase();
		user.inviteLimitTime = System.currentTimeMillis() + INVITE_DAYS * 24 * 3600 * 1000;
		USERS.put(user.userId, user);
		return user;
	}

	static JsonObject json(User user) {
		return Server.obj("code", 200, "msg", "登录成功", "id", user.userId, "userId", user.userId, "nick", user.nick,
				"authorizedCode", user.authorizedCode, "head", user.head,
				"snsBind", Server.obj("sinaBind", user.sinaBind, "qqWeiboBind", user.qqWeiboBind, "qqBind", user.qqBind),
				"lostTime", 0, "userInviteCodeLimitTime", user.inviteLimitTime);
	}

	static String sign(Server.Req req) {
		return req.has("mobileSign") ? req.get("mobileSign") : req.get("ci.mobileSign");
	}

	static Response simpleLogin(Server.Req req) {
		User user = auth(req);
		if (user == null) {
			String sign = sign(req);
			if (sign == null || sign.length() == 0) {
				return Server.error(400, "缺少设备标识");
			}
			user = USERS.get(DEVICES.get(sign));
			if (user == null) {
				user = create(null);
				user.mobileSign = sign;
				DEVICES.put(sign, user.userId);
			}
		}
		return Server.json(json(user));
	}

	/**
	 * The user of an sns account: the one bound to it before, else the caller's own user (which
	 * becomes bound and keeps its orders), else a new one.
	 */
	static User bind(Server.Req req, String kind, String account, String nick) {
		String key = kind + ":" + account;
		User user = USERS.get(SNS.get(key));
		if (user == null) {
			user = auth(req);
			if (user == null) {
				user = create(nick);
			}
			SNS.put(key, user.userId);
			if (user.mobileSign != null) {
				DEVICES.remove(user.mobileSign);
			}
		}
		if (nick != null && nick.length() > 0) {
			user.nick = nick;
		}
		if (kind.equals("sina")) {
			user.sinaBind = 1;
		} else if (kind.equals("qq")) {
			user.qqBind = 1;
		} else {
			user.qqWeiboBind = 1;
		}
		return user;
	}

	static Response snsLogin(Server.Req req, String kind, String account, String nick) {
		if (account == null || account.length() == 0 || !req.has("accessToken")) {
			return Server.error(400, "授权信息不完整，请重新授权");
		}
		return Server.json(json(bind(req, kind, account, nick)));
	}

	/** The web login page: asks for the account and, once agreed, binds the uuid to it. */
	static Response loginPage(Server.Req req, String kind, String name) {
		String uuid = req.get("uuid");
		if (uuid == null || uuid.length() == 0) {
			return Server.html(name + "登录", "<p>缺少登录标识</p>");
		}
		String account = req.get("account");
		if (account == null || account.trim().length() == 0) {
			return Server.html(name + "登录", "<form method=\"get\">"
					+ "<input type=\"hidden\" name=\"uuid\" value=\"" + Server.escape(uuid) + "\">"
					+ "<p>帐号 <input name=\"account\" value=\"\"></p>"
					+ "<p><input type=\"submit\" value=\"授权并登录\"></p></form>");
		}
		WEB_LOGINS.put(uuid, kind + ":" + account.trim());
		return Server.html(name + "登录", "<p>授权成功</p><script>window.javascriptCallback.close();</script>");
	}

	static Response uuidLogin(Server.Req req) {
		String login = WEB_LOGINS.remove(req.get("uuid"));
		if (login == null) {
			return Server.error(401, "授权未完成，请重新登录");
		}
		int colon = login.indexOf(':');
		return Server.json(json(bind(req, login.substring(0, colon), login.substring(colon + 1), null)));
	}

	static Response changeHead(Server.Req req) throws IOException {
		User user = auth(req);
		if (user == null) {
			return expired();
		}
		if (!req.saveFile("file", new File(Server.DIR, "upload/head/" + user.userId + ".jpg"))) {
			return Server.error(400, "请选择头像图片");
		}
		user.headVersion++;
		user.head = Server.HOST + "/upload/head/" + user.userId + ".jpg?v=" + user.headVersion;
		return Server.json(json(user));
	}

	static int unread(String userId) {
		int count = 0;
		for (Event event : events(userId)) {
			if (!event.read) {
				count++;
			}
		}
		return count;
	}

	static Response myValtafen(Server.Req req) {
		User user = auth(req);
		if (user == null) {
			return expired();
		}
		return Server.ok("user", Server.obj("orderCount", Orders.orders(user.userId).size(), "score", user.score,
				"unreadCount", unread(user.userId)));
	}

	static String versionContent() {
		return "购物车支持多种印品一起下单；作品后台上传更稳定。";
	}

	static Response visit(Server.Req req) throws IOException {
		String sign = sign(req);
		if (sign != null) {
			Integer count = VISITS.get(sign);
			VISITS.put(sign, count == null ? 1 : count + 1);
		}
		User user = USERS.get(req.get("userId"));
		return Server.ok("systemNotice", Server.obj("content", "满" + Orders.FREE_SHIPPING / 100 + "元包邮"),
				"versionInfo", Server.obj("versionCode", Integer.parseInt(release()[0]), "name", release()[1], "content", versionContent(),
						"downloadURL", Server.HOST + "/w/app/download", "time", 0),
				"subjects", Orders.subjects(),
				"unreadCount", Server.obj("all", user == null ? 0 : unread(user.userId)));
	}

	static Response inviteDesc(Server.Req req) {
		User user = auth(req);
		if (user == null) {
			return expired();
		}
		return Server.json(Server.obj("code", 200, "msg", "您的邀请码：" + user.inviteCode + "。新用户注册" + INVITE_DAYS
				+ "天内填写好友的邀请码，双方各得" + INVITE_BONUS + "印豆（" + Orders.EXCHANGE_RATE + "印豆抵1元）。"));
	}

	static Response invite(Server.Req req) {
		User user = auth(req);
		if (user == null) {
			return expired();
		}
		String code = req.get("inviteCode");
		if (code == null || code.trim().length() == 0) {
			return Server.error(400, "请填写邀请码");
		}
		if (user.inviteLimitTime == 0) {
			return Server.error(400, "您已填写过邀请码");
		}
		if (System.currentTimeMillis() > user.inviteLimitTime) {
			return Server.error(400, "邀请码填写期限已过");
		}
		User inviter = null;
		for (User other : USERS.values()) {
			if (other.inviteCode.equalsIgnoreCase(code.trim())) {
				inviter = other;
			}
		}
		if (inviter == null) {
			return Server.error(400, "邀请码不正确");
		}
		if (inviter == user) {
			return Server.error(400, "不能填写自己的邀请码");
		}
		user.inviteLimitTime = 0;
		score(user, INVITE_BONUS, "填写邀请码");
		score(inviter, INVITE_BONUS, "邀请好友");
		return Server.json(Server.obj("code", 200, "msg", "验证成功，获得" + INVITE_BONUS + "印豆"));
	}

	static void score(User user, int change, String reason) {
		user.score += change;
		user.scoreLog.add(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) + " " + reason + " "
				+ (change > 0 ? "+" : "") + change);
	}

	static Response feedback(Server.Req req) throws IOException {
		String content = req.get("content");
		if (content == null || content.trim().length() == 0) {
			return Server.error(400, "请填写反馈内容");
		}
		User user = auth(req);
		if (user != null) {
			user.feedback.add(content.trim());
		}
		Server.append(new File(Server.DIR, "feedback.log"), new Date() + "\t" + (user == null ? "-" : user.userId) + "\t"
				+ req.get("ci.mobileType") + "\t" + content.trim().replace('\n', ' '));
		return Server.json(Server.obj("code", 200, "msg", "感谢您的反馈"));
	}

	// ---- push events

	static List<Event> events(String userId) {
		List<Event> list = EVENTS.get(userId);
		if (list == null) {
			EVENTS.put(userId, list = new ArrayList<Event>());
		}
		return list;
	}

	/** Records an event about the user's order and pushes it when the user is connected. */
	static void event(String userId, String orderId, String msg) {
		Event event = new Event();
		event.eventId = Server.nextId();
		event.orderId = orderId;
		event.msg = msg;
		events(userId).add(event);
		send(userId, event);
	}

	static void send(String userId, Event event) {
		Server.push(userId, Server.obj("code", 200, "msg", event.msg, "orderId", event.orderId, "eventId", event.eventId).toString());
	}

	/** On connecting and on each {"userId":..} the events not acknowledged yet go out again. */
	static void sendPending(String userId) {
		for (Event event : events(userId)) {
			if (!event.acked) {
				send(userId, event);
			}
		}
	}

	static void ack(String userId, String eventId) {
		for (Event event : events(userId)) {
			if (event.eventId.equals(eventId)) {
				event.acked = true;
			}
		}
	}

	/** Viewing an order reads its events. */
	static void read(String userId, String orderId) {
		for (Event event : events(userId)) {
			if (orderId.equals(event.orderId)) {
				event.read = true;
			}
		}
	}

	// ---- web pages (userId and upwd in the query)

	static String list(List<String> lines, String empty) {
		if (lines.isEmpty()) {
			return "<p>" + empty + "</p>";
		}
		StringBuilder html = new StringBuilder("<ul>");
		for (String line : lines) {
			html.append("<li>").append(Server.escape(line)).append("</li>");
		}
		return html.append("</ul>").toString();
	}

	static Response scorePage(Server.Req req) {
		User user = auth(req);
		if (user == null) {
			return Server.html("我的印豆", "<p>请先登录</p>");
		}
		return Server.html("我的印豆", "<p>当前印豆：" + user.score + "（" + Orders.EXCHANGE_RATE + "印豆抵1元）</p>"
				+ list(user.scoreLog, "还没有印豆记录"));
	}

	static Response eventsPage(Server.Req req) {
		User user = auth(req);
		if (user == null) {
			return Server.html("我的活动", "<p>请先登录</p>");
		}
		List<String> lines = new ArrayList<String>();
		lines.add("首单免费：" + (Orders.firstFree(user) != null ? "可参加" : "已参加"));
		lines.add("邀请好友：您的邀请码 " + user.inviteCode);
		lines.add("满" + Orders.FREE_SHIPPING / 100 + "元包邮");
		for (Event event : events(user.userId)) {
			lines.add(event.msg + (event.read ? "" : "（未读）"));
			// shown to its user: read from now on
			event.read = true;
		}
		return Server.html("我的活动", list(lines, ""));
	}

	static Response talksPage(Server.Req req) {
		User user = auth(req);
		if (user == null) {
			return Server.html("吐槽", "<p>请先登录</p>");
		}
		return Server.html("吐槽", list(user.feedback, "还没有吐槽，欢迎在意见反馈中告诉我们"));
	}

	static JsonArray array(List<?> values) {
		return Server.GSON.toJsonTree(values).getAsJsonArray();
	}

	private Users() {
	}
}
