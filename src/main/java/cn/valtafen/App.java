/*
 * Holds process-wide state for the app: a static singleton, the logged-in user mirrored in the
 * private "user" preferences, a lazily loaded cart saved as XML, and size limits and layout
 * lookups per product type. onCreate must run, or setApp be called, before getInstance is used,
 * because static callers such as appResume and HTTP.WS_EVENTS reach the single instance. The user
 * moves from preferences through checkUser into the user field. getUser_2 serves it and swaps in a
 * blank User once it has expired, setUser writes it back, and removeUser wipes it. The cart is
 * read once by getCart and written back only by flushCart or clearCart.
 */
package cn.valtafen;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.valtafen.build.entity.Cart;
import cn.valtafen.build.entity.FirstFreeSubject;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.entity.AddVisitRecord;
import cn.valtafen.entity.Banner;
import cn.valtafen.handler.UncaughtExceptionHandler;
import cn.valtafen.my.entity.User;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;
import cn.valtafen.util.NotificationHelper;

import org.apache.http.HttpStatus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class App extends Application {

	public static final int CHANNEL_ID = 20007;
	public static final Integer APP_ID = null;
	public static final boolean DEBUG = false;
	public static boolean running = false;
	public static String LAST_ACTIVITY = null;

	/**
	 * Stays 0 if the package lookup in onCreate fails.
	 */
	public static int APP_VERSION_CODE = 0;

	private static final String USER = "user";
	/**
	 * Reset by setUser, so a newly stored login can show the expiry toast again.
	 */
	private boolean expiredTips = false;// 登录用户过期提示 ( 只提示一次防止多个线程同时提示)

	/**
	 * When non-null, removeUser resets its unread count and broadcasts Filter.UNREAD_COUNT.
	 */
	public AddVisitRecord record;

	private User user;// 用户信息
	private Cart cart;// 购物车
	private FirstFreeSubject firstFreeSubject;// 第一次买书免费
	private String uuid;
	public static ArrayList<Banner> banners;

	public int screenWidth;// 屏幕宽度(px)
	public int screenHeight;// 屏幕高度(px)
	public float scale = 0;// 屏幕密度

	private static App instance;

	public boolean askWifi = false;// 不在wifi提示
	public boolean refreshMedia = true;// 刷新媒体目录
	/**
	 * Indexed by Templates type constants, so each constant used below must be under 17 or class
	 * initialization throws ArrayIndexOutOfBoundsException. Slots never assigned keep 0. Several
	 * types share one layout: every album variant listed maps to index_style_book, and the LOMO
	 * and VIP card types map to index_style_card.
	 */
	public static int[] TYPE_LAYOUT = new int[17];
	static {
		TYPE_LAYOUT[Templates.TYPE_ALBUM] = R.layout.index_style_book;
		TYPE_LAYOUT[Templates.TYPE_CARD] = R.layout.index_style_card;
		TYPE_LAYOUT[Templates.TYPE_POSTER] = R.layout.index_style_poster;
		TYPE_LAYOUT[Templates.TYPE_PIC_OLD] = R.layout.index_style_pic;
		TYPE_LAYOUT[Templates.TYPE_PIC_160] = R.layout.index_style_pic;
		TYPE_LAYOUT[Templates.TYPE_YEAR_CALENDAR] = R.layout.index_style_year_calendar;
		TYPE_LAYOUT[Templates.TYPE_CALENDAR] = R.layout.index_style_calendar;
		TYPE_LAYOUT[Templates.TYPE_LOMO] = R.layout.index_style_card;
		TYPE_LAYOUT[Templates.TYPE_LOMO_35] = R.layout.index_style_card;
		TYPE_LAYOUT[Templates.TYPE_ALBUM_SQUARE_SIMPLE] = R.layout.index_style_book;
		TYPE_LAYOUT[Templates.TYPE_ALBUM_SQUARE_FINE] = R.layout.index_style_book;
		TYPE_LAYOUT[Templates.TYPE_ALBUM_VERTICAL_SIMPLE] = R.layout.index_style_book;
		TYPE_LAYOUT[Templates.TYPE_ALBUM_VERTICAL_FINE] = R.layout.index_style_book;
		TYPE_LAYOUT[Templates.TYPE_LOMO_VIP_16] = R.layout.index_style_card;
		TYPE_LAYOUT[Templates.TYPE_LOMO_VIP_35] = R.layout.index_style_card;
		TYPE_LAYOUT[Templates.TYPE_CARD_VIP] = R.layout.index_style_card;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before checkUser and the rest, so getInstance already works for any code
		// reached from here.
		instance = this;
		// Installed before user loading, so exceptions thrown from checkUser onward reach this
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());

		// Restores any saved login from preferences; afterwards user is non-null.
		checkUser();

		PackageManager packageManager = getPackageManager();
		// A failed lookup is swallowed and leaves APP_VERSION_CODE at 0.
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			APP_VERSION_CODE = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public static App getInstance() {
		return instance;
	}

	/**
	 * Builds an App outside the framework when none exists yet and binds it to the given context.
	 * onCreate does not run for such an instance, so user stays null until getUser_2 loads it
	 * through checkUser.
	 */
	public static App setApp(Context context) {
		if (instance == null) {
			instance = new App();
			instance.attachBaseContext(context);
		}
		return instance;
	}

	public static void appResume() {
		// Notifications are cleared only when running goes from false to true, not on every
		// resume.
		if (!running) {
			NotificationHelper.clearNotification(getInstance());
		}
		running = true;
	}

	/**
	 * Album types are settled first with their own minimums: TYPE_ALBUM 31, TYPE_ALBUM_140x140 37,
	 * TYPE_ALBUM_140x140_FINE 25 and any other album 33. Any calendar then gives 13. Only the
	 * remaining types reach the switch on Templates.fixType's normalized type, where an unlisted
	 * type gives 1. Example: a type that fixType maps to TYPE_LOMO returns 16.
	 */
	public static int getMinSize(int bookType) {
		if (Templates.isAlbum(bookType)) {
			if (Templates.TYPE_ALBUM == bookType) {
				return 31;
			} else if (Templates.TYPE_ALBUM_140x140 == bookType) {
				return 37;
			} else if (Templates.TYPE_ALBUM_140x140_FINE == bookType) {
				return 25;
			}
			return 33;
		}
		if (Templates.isCalendar(bookType)) {
			return 13;
		}
		switch (Templates.fixType(bookType)) {
		case Templates.TYPE_ALBUM:
			return 31;
		case Templates.TYPE_CALENDAR:
			return 13;
		case Templates.TYPE_LOMO:
			return 16;
		default:
			return 1;
		}
	}

	/**
	 * The switch is reached only for types that are neither album nor calendar, and it compares
	 * the raw type, not fixType's result; every other path returns 1.
	 */
	public static int getSelectMinSize(int bookType) {
		if (!Templates.isAlbum(bookType) && !Templates.isCalendar(bookType)) {
			switch (bookType) {
			case Templates.TYPE_ALBUM:
				return 3;
			case Templates.TYPE_CALENDAR:
				return 13;
			default:
				break;
			}
		}
		return 1;
	}

	/**
	 * The checks run in order: album (49), calendar (13), poster (8), then the normalized type.
	 * The first match wins, and an unlisted normalized type gets 48.
	 */
	public static int getMaxSize(int bookType) {
		if (Templates.isAlbum(bookType)) {
			return 49;
		}
		if (Templates.isCalendar(bookType)) {
			return 13;
		}
		if (Templates.isPoster(bookType)) {
			return 8;
		}
		switch (Templates.fixType(bookType)) {
		case Templates.TYPE_ALBUM:
			return 47;
		case Templates.TYPE_CARD:
			return 72;
		case Templates.TYPE_POSTER:
			return 8;
		case Templates.TYPE_YEAR_CALENDAR:
			return 8;
		case Templates.TYPE_CALENDAR:
			return 13;
		case Templates.TYPE_LOMO:
			return 35;
		case Templates.TYPE_PIC:
			return 72;
		default:
			return 48;
		}
	}

	public String getDir() {
		return getCacheDir().getAbsolutePath();
	}

	/**
	 * Never returns null. A missing user is reloaded from preferences, and an expired one is
	 * replaced by a blank User in memory only; the stored preferences stay untouched.
	 */
	public User getUser_2() {
		if (user == null) {
			checkUser();
		}
		if (user.expired()) {
			Log.w("USER", "user has expired! date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(user.getLostTime())));
			// A Toast may only be shown from the main thread, and expiredTips limits it to one
			// toast until setUser resets the flag.
			if (Thread.currentThread() == getMainLooper().getThread() && !expiredTips) {
				Toast.makeText(getApplicationContext(), R.string.user_expired, Toast.LENGTH_SHORT).show();
				expiredTips = true;
			}
			user = new User();
		}
		return user;
	}

	public void setUser(User user) {
		this.user = new User(user);
		expiredTips = false;
		// Each field is turned into a string, numbers through + "", so checkUser can read it back
		// with Integer.parseInt or Long.parseLong. The Bundle only gathers key-value pairs for the
		// loop below.
		Bundle extras = new Bundle();
		extras.putString("userId", user.getUserId());
		extras.putString("authorizedCode", user.getAuthorizedCode());
		extras.putString("nick", user.getNick());
		extras.putString("head", user.getHead());
		extras.putString("sinaBind", user.getSinaBind() + "");
		extras.putString("qqBind", user.getQqBind() + "");
		extras.putString("qqWeiboBind", user.getQqWeiboBind() + "");
		extras.putString("lostTime", user.getLostTime() + "");
		extras.putString("userInviteCodeLimitTime",user.getUserInviteCodeLimitTime()+"");
		SharedPreferences share = getSharedPreferences(USER, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = share.edit();
		for (String key : extras.keySet()) {
			edit.putString(key, extras.getString(key));
		}
		// commit writes synchronously on the calling thread, so the login is on disk before this
		// method returns.
		edit.commit();
	}

	public void removeUser() {
		// Setting null makes the next getUser_2 call reload from the now-empty preferences and get
		// a blank User.
		user = null;
		SharedPreferences sp = getSharedPreferences(USER, MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.clear();
		edit.commit();

		// Listeners of Filter.UNREAD_COUNT are notified only when a visit record exists.
		if (record != null) {
			record.setUnreadCount(null);
			Intent intent = new Intent(Filter.UNREAD_COUNT);
			sendBroadcast(intent);
		}
	}

	/**
	 * Loaded from XML_CART under DIR_CACHE at most once per process. If the file is missing or
	 * reading yields null, an empty Cart is used instead, and this in-memory object is what
	 * flushCart writes later.
	 */
	public Cart getCart() {
		if (cart == null) {
			File file = IOUtils.createFile(Const.DIR_CACHE, Const.XML_CART);
			if (file.exists()) {
				cart = AppUtils.readFromXML(file, Cart.class);
			}
		}
		if (cart == null) {
			cart = new Cart();
		}
		return cart;
	}

	/**
	 * Empties the cached cart, then persists it through flushCart.
	 */
	public void clearCart() {
		if (cart != null) {
			cart.clear();
		}
		flushCart();
	}

	/**
	 * Writes to Const.XML_CART, and only once a cart has been obtained through getCart.
	 */
	public void flushCart() {
		if (cart != null) {
			AppUtils.outputXML(Const.XML_CART, cart);
		}
	}

	public FirstFreeSubject getFirstFreeSubject() {
		return firstFreeSubject;
	}

	public void setFirstFreeSubject(FirstFreeSubject firstFreeSubject) {
		this.firstFreeSubject = firstFreeSubject;
	}

	/**
	 * Generated on first use and kept only in memory, so each new process gets a new value.
	 */
	public String getUuid() {
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
		}
		return uuid;
	}

	/**
	 * A saved login is restored only when both userId and authorizedCode are stored; the other
	 * keys are optional. Number fields are parsed from the strings setUser wrote, so a non-numeric
	 * value throws NumberFormatException. Without a saved login the existing user is kept, or a
	 * blank User is created.
	 */
	private void checkUser() {
		SharedPreferences share = getSharedPreferences(USER, MODE_PRIVATE);
		Map<String, ?> extras = readShared(share);
		if (extras != null && extras.containsKey("userId") && extras.get("userId") != null && extras.get("authorizedCode") != null) {
			User user = new User();
			user.setUserId(extras.get("userId").toString());
			user.setAuthorizedCode(extras.get("authorizedCode").toString());
			if (extras.get("nick") != null) {
				user.setNick(extras.get("nick").toString());
			}
			if (extras.get("head") != null) {
				user.setHead(extras.get("head").toString());
			}
			if (extras.get("sinaBind") != null) {
				user.setSinaBind(Integer.parseInt(extras.get("sinaBind").toString()));
			}
			if (extras.get("qqBind") != null) {
				user.setQqBind(Integer.parseInt(extras.get("qqBind").toString()));
			}
			if (extras.get("qqWeiboBind") != null) {
				user.setQqWeiboBind(Integer.parseInt(extras.get("qqWeiboBind").toString()));
			}
			if (extras.get("lostTime") != null) {
				user.setLostTime(Long.parseLong(extras.get("lostTime").toString()));
			}
			if (extras.get("userInviteCodeLimitTime") != null) {
				user.setUserInviteCodeLimitTime(Long.parseLong(extras.get("userInviteCodeLimitTime").toString()));
			}
			// Marks the restored user with status code 200 (HttpStatus.SC_OK).
			user.setCode(HttpStatus.SC_OK);
			this.user = user;
		}
		if (this.user == null) {
			this.user = new User();
		}
	}

	private Map<String, ?> readShared(SharedPreferences share) {
		// A null result from getAll becomes an empty map, so callers always get a map.
		Map<String, ?> maps = share.getAll();
		if (maps == null) {
			maps = new HashMap<String, Object>();
		}
		return maps;
	}

}
