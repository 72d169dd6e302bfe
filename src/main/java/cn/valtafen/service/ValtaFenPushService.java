package cn.valtafen.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.TextUtils;

import cn.valtafen.App;
import cn.valtafen.Filter;
import cn.valtafen.HTTP;
import cn.valtafen.R;
import cn.valtafen.entity.AddVisitRecord;
import cn.valtafen.entity.UnreadCount;
import cn.valtafen.my.entity.User;
import cn.valtafen.receiver.BootBroadcast;
import cn.valtafen.uploader.utils.NetworkUtils;
import cn.valtafen.util.NotificationHelper;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;
import de.tavendo.autobahn.WebSocketException;

import org.json.JSONException;
import org.json.JSONObject;

public class ValtaFenPushService extends Service {

	/**
	 * Matched against the incoming intent action.
	 */
	public static String ACTION_DISCONNECTION = "disconnect";
	
	private final WebSocketConnection mConnection = new WebSocketConnection();
	/**
	 * Set by a disconnect command and cleared by the next lost-connection close.
	 */
	private boolean reconnect = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log("ValtaFenPushService: " + intent);
		if (intent != null) {
			String action = intent.getAction();
			if (action == null) {
				// A null action is treated as empty and falls through to startCommand.
				action = "";
			}
			if (action.equals(ACTION_DISCONNECTION)) {
				reconnect = true;
				if (mConnection.isConnected()) {
					mConnection.disconnect();
				}
			} else {
				startCommand();
			}
		} else {
			// 服务被系统重启时，重新发送启动广播
			Intent broadcastIintent = new Intent(this, BootBroadcast.class);
			broadcastIintent.setAction("cn.valtafen.receiver.BootBroadcast.start");
			sendBroadcast(broadcastIintent);
		}
		return START_STICKY;
	}
	
	/**
	 * 已连接时发送用户ID，否则建立WebSocket连接
	 */
	private void startCommand() {
		// Without network nothing happens; the next alarm retries.
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			// While connected, each alarm resends the userId. With no user nothing is sent.
			if (mConnection.isConnected()) {
				App system = App.getInstance();
				User user = system.getUser_2();
				if (user != null) {
					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("userId", user.getUserId());
						mConnection.sendTextMessage(jsonObject.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				final String wsuri = HTTP.WS_EVENTS();
				if (wsuri == null)
					return;
				try {
					mConnection.connect(wsuri, new WebSocketConnectionHandler() {
						
						@Override
						public void onOpen() {
							log("Status: Connected to " + wsuri);
						}
						
						@Override
						public void onTextMessage(String payload) {
							log("onTextMessage: " + payload);
							// Fields are read in order, so a parse failure leaves later fields at
							// their defaults. Code 0 then skips the unread bump.
							int code = 0;
							String orderId = "";
							String msg = "";
							String eventId = "";
							try {
								JSONObject jsonObject = new JSONObject(payload);
								code = jsonObject.getInt("code");
								if (!jsonObject.isNull("orderId")) {
									orderId = jsonObject.getString("orderId");
								}
								if (!jsonObject.isNull("eventId")) {
									eventId = jsonObject.getString("eventId");
								}
								if(!jsonObject.isNull("msg")) {
									msg = jsonObject.getString("msg");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (code == 200) {
								// Not running shows a notification; otherwise the phone vibrates
								// for 200 ms.
								if (!App.running) {
									// 消息推送一下,
									NotificationHelper.showMessageNotification(getApplicationContext(), getResources().getString(R.string.app_name), msg, orderId);
								} else {
									// vibrator
									Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
									vibrator.vibrate(200);
								}
								App system = App.getInstance();
								if (system == null) {
									return;
								}
								AddVisitRecord record = system.record;
								// Missing record or count starts fresh; an existing count of 3
								// becomes 4.
								if(record == null) {
									record = new AddVisitRecord();
								}
								// 添加消息的数量
								UnreadCount unreadCount = record
										.getUnreadCount();
								if (unreadCount == null) {
									unreadCount = new UnreadCount();
								}
								unreadCount.setAll(unreadCount.getAll() + 1);
								record.setUnreadCount(unreadCount);
								system.record = record;
								Intent intent = new Intent(Filter.UNREAD_COUNT);
								getApplicationContext().sendBroadcast(intent);
							}
							// 回执事件ID
							if (!TextUtils.isEmpty(eventId)) {
								try {
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("eventId", eventId);
									mConnection.sendTextMessage(jsonObject.toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						}
						
						@Override
						public void onClose(int code, String reason) {
							// Only a lost connection after a disconnect command reconnects, once.
							// The flag is cleared either way.
							if (code == CLOSE_CONNECTION_LOST) {
								if (reconnect) {
									startCommand();
								}
								reconnect = false;
							}
							log("Connection lost. code: " + code + " - " + reason);
						}
					});
				} catch (WebSocketException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void log(String log) {
	}
}
