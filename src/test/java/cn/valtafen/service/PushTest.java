package cn.valtafen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.receiver.ValtaFenPushReceiver;
import cn.valtafen.ui.MainTabActivity_;

/** Push: the start broadcast's silent login and alarm, the alarm's push service, the pushed events. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	/** Calls a package-private static of the stand-in server (server.Users.event, server.Server.push) in the class loader that serves. */
	private static void server(String type, String method, String... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = Class.forName("server." + type, true, (ClassLoader) System.getProperties().get("server.loader")).getDeclaredMethod(method, types);
		m.setAccessible(true);
		m.invoke(null, (Object[]) args);
	}

	private static int unread() {
		return App.getInstance().record.getUnreadCount().getAll();
	}

	@Test
	public void bootLoginAlarmServiceAndPushedEvents() throws Exception {
		MainTabActivity_ main = Robolectric.buildActivity(MainTabActivity_.class).setup().get();
		TestSupport.idle(1500);
		String userId = App.getInstance().getUser_2().getUserId();
		assertNotNull(userId); // BootBroadcast's silent login

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(90 * 1000, alarm.getIntervalMs());
		shadowOf(main.getApplication()).clearStartedServices();
		alarm.operation.send();
		TestSupport.idle(100);
		Intent start = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(ValtaFenPushService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(ValtaFenPushService.class, start).create().startCommand(0, 1);
		TestSupport.idle(1000);

		// app in front: the count goes up and the main screen shows it
		server("Users", "event", userId, "o1", "订单已取消");
		TestSupport.idle(1000);
		assertEquals(1, unread());
		assertEquals("1", ((TextView) main.findViewById(R.id.valtafen_num)).getText().toString());

		// not a 200 message, or no JSON at all: nothing counted
		server("Server", "push", userId, "{\"code\":500,\"msg\":\"x\"}");
		server("Server", "push", userId, "not json");
		TestSupport.idle(1000);
		assertEquals(1, unread());

		// app in the background: a notification
		App.running = false;
		server("Users", "event", userId, "o2", "作品已上传完成");
		TestSupport.idle(1000);
		assertEquals(2, unread());
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}
}
