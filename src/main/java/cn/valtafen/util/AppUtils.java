/*
 * Collects the app's shared static helpers. Toasts are throttled to one every two seconds. Request
 * parameters are built from the current user and a device sign picked through a chain of
 * fallbacks. Objects are cached on disk with Kryo, falling back to Java serialization when Kryo
 * fails. The image code rotates and scales a page's source photo into its template's output box
 * and saves a JPEG; it also composes thumbnails and merged auto-template pages on canvases.
 * Template and category JSON from assets or storage is parsed, merged with the copy already on
 * disk and written back by the recursive copyAssets walk. The toast timestamp is the only mutable
 * static field, and several read and merge methods are synchronized on the class.
 */
package cn.valtafen.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.Categories;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Subject;
import cn.valtafen.build.entity.SubjectDiscount;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.template.ImageTemplate;
import cn.valtafen.build.entity.template.MixTemplate;
import cn.valtafen.build.entity.template.ResourcesTemplate;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.build.entity.template.TextTemplate;
import cn.valtafen.camera.Util;
import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.my.entity.User;
import cn.valtafen.net.HttpClientConnect;
import cn.valtafen.uploader.utils.NetworkUtils;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public final class AppUtils {

	/**
	 * Epoch milliseconds until which further showText calls are dropped; starting at 0 lets the
	 * first call show.
	 */
	private static long toastDelayed = 0;
	
	/**
	 * 显示Toast 提示信息
	 * 在 2秒内 Toast 信息只会显示一次
	 * @param text
	 */
	public static void showText(final String text) {
		final long systime = System.currentTimeMillis();
		// Strict comparison: a call at t=10000 sets the gate to 12000, so calls up to and
		// including t=12000 are dropped. The next later call shows. Dropped texts are discarded,
		// not queued.
		if(toastDelayed < systime) {
			toastDelayed = systime + 2000;
			// Uses the application instance as context, so callers need no Activity reference.
			final Toast toast = Toast.makeText(App.getInstance(),
					text, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	public static void showText(final int resId){
		// Resolves the resource string first and then passes through the same two-second throttle.
		showText(App.getInstance().getString(resId));
	}	
	
	/**
	 * 提供公用参数
	 * @param url
	 * @return
	 */
	public static String formatURL(final String url){
		final App app = App.getInstance();
		// The user object is dereferenced without a check, so a user must exist before any URL is
		// built.
		final User user = app.getUser_2();
		final StringBuilder builder = new StringBuilder();
		// Formatter ignores surplus arguments, so a url with fewer than four specifiers still
		// formats. A specifier whose type does not match its argument throws instead.
		builder.append(String.format(
				url,
				user.getUserId(),
				user.getAuthorizedCode(),
				1,
				getAppVersionCode(app)));
		
		// appId is added only when set, while channelId and appType are appended on every call.
		if (App.APP_ID != null)
			builder.append("&appId=").append(App.APP_ID);// AppId
		
		builder.append("&channelId=").append(App.CHANNEL_ID); // 渠道号
		builder.append("&appType=").append("1");
		return builder.toString();
	}
	
	public static String formatTempateUrl(int type , int categoryId){
		// Builds the template archive path from type and category, e.g. type 10 and category 3
		// give ".../public/template/android/10/3.zip".
		return String.format("%s/public/template/android/%d/%d.zip", "http://www.photobook.example",type,categoryId);
	}
	
	/**
	 * 获取缩略图保存路径
	 * @param pager
	 * @return
	 */
	public static String image2thumbnail(final Pager pager) {
		// A pager with no uuid uses its own image path as the thumbnail. Otherwise the path is
		// <bookPath>/thumbnail/<uuid>.
		final String uuid = pager.getUuid();
		return TextUtils.isEmpty(uuid) ? pager.getImage() : new StringBuilder(String.valueOf(pager.getBookPath())).append(File.separator).append("thumbnail").append(File.separator).append(uuid).toString();
	}
	
	public static ArrayList<NameValuePair> getHttpParamsNeed(){
		// Builds the base parameter list for requests. userId and upwd are added only when
		// non-empty, while mobileSign and mobileAppType are added on every call.
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		final User user = App.getInstance().getUser_2();
		final String userId = user.getUserId();
		if(!TextUtils.isEmpty(userId))
			params.add(new BasicNameValuePair("userId", userId));

		final String pwd = user.getAuthorizedCode();
		if(!TextUtils.isEmpty(pwd))
			params.add(new BasicNameValuePair("upwd", pwd));

		// The sign is recomputed on each call, which queries the telephony service again each
		// time.
		params.add(new BasicNameValuePair("mobileSign", getSign()));
		params.add(new BasicNameValuePair("mobileAppType", "1"));
		return params;
	}
	
	/**
	 * 获取设备id 信息
	 * @return
	 */
	public static String getSign() {
		// Looks up the telephony service on each call and delegates to the fallback chain in
		// getSign(TelephonyManager).
		final TelephonyManager telManager = (TelephonyManager)App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		 return getSign(telManager);
	}    
	
	/**
	 * Picks the first acceptable value from four sources: device id, then SIM serial, then an MD5
	 * of the Wi-Fi MAC plus build fields, then a UUID built from hashes. Each stage runs only when
	 * isVailSign rejects the value so far.
	 */
	public static String getSign(TelephonyManager telManager){
		// 获取IMEI imei
         String sign = telManager.getDeviceId();
         if(!isVailSign(sign))
 			// SIM 卡序列号
 			sign = telManager.getSimSerialNumber();
         
		if(!isVailSign(sign)){
			// A missing or empty MAC address skips the MD5 stage and leaves the previous, rejected
			// value in place.
			final String macAddress = getWifiMacAddress(App.getInstance());
			if(!TextUtils.isEmpty(macAddress)){
				//Mac 地址+手机制造商模型
				//手机的编号
				//手机设备的基本信息
				sign = StringUtils.toMD5(new StringBuilder(macAddress).append(Build.MODEL)
						 .append(Build.MANUFACTURER).append(android.os.Build.ID)
						 .append(android.os.Build.DEVICE).toString());
			}
		}
         
		// Last resort. getUniqueId reads the same telephony values again and combines them with
		// ANDROID_ID.
		if(!isVailSign(sign))
			sign = getUniqueId(telManager);
		
         return sign;
	}
	
	/**
	 * 取得uniqueID
	 * @param telManager
	 * @return
	 */
	private static String getUniqueId(TelephonyManager telManager){
		final App app = App.getInstance();
		final String tmDevice, tmSerial, androidId;
		// Prefixing "" turns a null result into the text "null", so hashCode below can be called
		// on every value.
		tmDevice = "" + telManager.getDeviceId();
		tmSerial = "" + telManager.getSimSerialNumber();
		androidId = "" + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The ANDROID_ID hash becomes the high 64 bits. The low 64 bits are the device id hash
		// shifted left 32 and ORed with the SIM serial hash.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}	

	/**
	 * Returns the MAC string from the current connection info, or null when it is empty or when
	 * any step throws, such as a missing service or connection info.
	 */
	public static String getWifiMacAddress(final Context context) {
		try {
			final WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo wifiinfo = wifimanager.getConnectionInfo();
			final String address = wifiinfo.getMacAddress();
			if (!TextUtils.isEmpty(address))
				return address;
			return null;
		} catch (final Exception e) {
			return null;
		}
	}
	
	private static boolean isVailSign(final String sign){
		// Rejects null, "", "0" and any value in the fixed list below, so only a value that passes
		// all four checks is used as the sign.
		return sign != null && !sign.equals("") && !sign.equals("0") && !vailSigns(sign);
	}

	private static boolean vailSigns(final String sign) {
		// The list is rebuilt on each call and compared by exact string equality. A sign matching
		// any entry is treated as unusable.
		final ArrayList<String> arr = new ArrayList<String>();
		arr.add("353163056681595");
		arr.add("358673013795895");
		arr.add("004999010640000");
		arr.add("00000000000000");
		arr.add("000000000000000");
		return arr.contains(sign);
	}	
	
	/**
	 * 获取App 应用信息
	 * @return 应用及设备状态参数
	 */
	public static Map<String, Object> readState(){
		final App app = App.getInstance();
		final Map<String,Object> map = new HashMap<String, Object>();
		map.put("ci.mobileAppType", "1");
		map.put("ci.mobileBrand", Build.BRAND);
		map.put("ci.mobileType", Build.MODEL	);
		final TelephonyManager telManager = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNum;
		try {
			 // Reading the line number can throw SecurityException without phone permission; an
			 // empty string is stored instead.
			 phoneNum = telManager.getLine1Number();
		} catch (SecurityException e) {
			phoneNum = "";
		}
		map.put("ci.mobileNumber", phoneNum);
		// Reuses the telephony manager fetched above rather than looking it up again through
		// getSign().
		final String sign = getSign(telManager);
		map.put("ci.mobileSign", sign);
		// Version code and SDK level are stored as Integer objects and become strings only when
		// copied into request parameters.
		map.put("ci.mobileAppVer", getAppVersionCode(app));
		map.put("ci.osVer", android.os.Build.VERSION.SDK_INT);
		map.put("ci.networkType", NetworkUtils.getNetworkType(app));
		return map;
	}
	
	/**
	 * 将App 应用信息加入请求参数
	 * @param params
	 */
	public static void readState(final ArrayList<NameValuePair> params){
		// Copies every non-null state value as its toString() text. The order follows HashMap
		// iteration, so it can differ from the order of the put calls above.
		final Map<String, Object> ciMap = readState();
		final Set<Map.Entry<String, Object>> entrySet = ciMap.entrySet();
		for (final Iterator<Map.Entry<String, Object>> iterator = entrySet.iterator(); iterator.hasNext();) {
			final Map.Entry<String, Object> entry = iterator.next();
			if(entry.getValue() != null){
				params.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
			}
		}
	}	
	
	/**
	 * 获取App 版本号
	 * 
	 * @return 获取失败则返回0
	 */
	public static int getAppVersionCode(final Context contetx) {
		// Returns 0 when the package cannot be found, so callers cannot tell a failure from a real
		// version code of 0.
		int versionCode = 0;
		final PackageManager packageManager = contetx.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(
					contetx.getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}
	
	public static void subjectRecord(final int subjectKeyId,final int category){
		// Runs off the calling thread with nothing returned. The record is posted first; then the
		// full record list is fetched and cached, even if the post failed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Map<String, Object> ciMap = readState();
				// Pads the key id to three digits, e.g. 7 becomes "007" and 1234 stays "1234".
				ciMap.put("subjectKeyId", String.format("%03d", subjectKeyId));
				ciMap.put("groupId", String.valueOf(category));
				try {
					HttpClientConnect.doPost("https://www.photobook.example/m/order/subject_record/add", ciMap);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				final HashMap<String, Object> paramsMap = new HashMap<String, Object>();
				try {
					// The GET is sent with an empty parameter map.
					String json = HttpClientConnect.doGet("http://www.photobook.example/m/order/subject_record/all", paramsMap);
					// Only a non-null response replaces /cache/subject_record.json, so a failed
					// fetch leaves the previous cache in place.
					if(json != null)
						write2File(IOUtils.createFile("/cache", "subject_record.json"), json);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public static int calculateSubject(final ArrayList<Subject> subjectsList,final String keyId,final int sheets){
		// Returns 0 when no subject matches keyId; otherwise it returns the fee that the subject
		// computes for the given sheet count.
		int count = 0;
		final Subject subject = getCalculateSubject(subjectsList, keyId);
		if(subject != null){
			count = subject.getSingleFee(sheets);
		}
		return count;
	}
	
	public static Subject getCalculateSubject(final ArrayList<Subject> subjectsList,final String keyId){
		// Linear scan that returns the first match. Each subject's key id is dereferenced, so none
		// may be null, while a null keyId argument simply never matches.
		for (final Subject subject : subjectsList){
			if(subject.getKeyId().equals(keyId))
				return subject;
		}
		return null;
	}
	
	public static int calculateSubjectDiscount(final ArrayList<SubjectDiscount> subjectDiscounts,final String keyId){
		final SubjectDiscount subjectDiscount = getCalculateSubjectDiscount(subjectDiscounts, keyId);
		// 100 is the fallback value when no discount lists this key id.
		return subjectDiscount == null ? 100 : subjectDiscount.getDiscount();
	}
	
	/**
	 * Returns the first discount, in list order, whose key-id list contains keyId, so an earlier
	 * entry wins when several list the same key.
	 */
	public static SubjectDiscount getCalculateSubjectDiscount(final ArrayList<SubjectDiscount> subjectDiscounts,final String keyId){
		for (final SubjectDiscount discount : subjectDiscounts){
			final ArrayList<String> subjectKeyIds = discount.getSubjectKeyIds();
			for (final Iterator<String> iterator = subjectKeyIds.iterator(); iterator.hasNext();) {
				final String subjectKeyId = iterator.next();
				if(subjectKeyId.equals(keyId)){
					return discount;
				}
			}
		}
		
		return null;
	}
	
	/**
	  * 　　* 动态设置ListView的高度
	  * 　　* @param listView
	  *
	  */
	public static void setListViewHeightBasedOnChildren(final ListView listView) {
		// Sets the ListView height to the sum of its row heights plus dividers, so the list can
		// sit unscrolled inside another scrolling container. A null adapter leaves the height
		// unchanged.
		final ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// Passing a null convertView makes the adapter build a fresh row for every position,
			// so each row is measured on its own.
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) is an UNSPECIFIED spec of size 0 in both directions, so each row
			// reports its natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// There is one divider between each pair of rows: 3 rows of 100 px with a 2 px divider
		// give 300 + 2×2 = 304. The list must already have layout params, or this line throws.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);

	}
	
	/**
	 * 判断SD卡是否存在
	 * 
	 * @return
	 */
	public static boolean isSDEnable() {
		// True only for the exact MEDIA_MOUNTED state; a read-only mount or a missing card gives
		// false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 从xml 文件中读取Object 缓存文件
	 * @param fileName
	 * @return
	 */
	public synchronized static <T> T readFromXML(final String fileName , Class<T> toValueType) {
		// Resolves <cache>/<fileName> through IOUtils. A missing file returns null without
		// attempting a read. The file content is Kryo or Java-serialized binary, not XML.
		final File file = IOUtils.createFile("/cache", fileName);
		return  file.exists() ? readFromXML(file  , toValueType) : null;
	}
	
	/**
	 * 从xml 文件中读取Object 缓存文件
	 * @param file
	 * @return
	 */
	public synchronized static<T> T readFromXML(final File file, Class<T> toValueType) {
		// Tries Kryo first with the requested class. Any exception falls through to Java
		// deserialization, which covers files that output wrote through its output4java fallback.
		Object obj = null;
		Log.i("XML", "readForXML(): " + file);
		Input kryo = null;
		try {
			kryo = new Input(new FileInputStream(file));
			// A new Kryo instance is created per call, so no Kryo state is shared between threads
			// or calls.
			Kryo k = new Kryo();
			obj = k.readObject(kryo, toValueType);
		} catch (Exception e) {
			e.printStackTrace();
			obj = readFromXML4Old(file, toValueType);
		} finally {
			if (kryo != null) {
				kryo.close();
				kryo = null;
			}
		}
		// The cast is unchecked, so a stored object of another class surfaces as a
		// ClassCastException only at the caller's use site.
		return obj != null ? (T)obj : null;
	}
	
	/**
	 * 从xml 文件中读取Object 缓存文件
	 * @param file
	 * @return
	 */
	public synchronized static<T> T readFromXML4Old(final File file, Class<T> toValueType) {
		// Java-serialization reader used as the fallback. Any exception is logged and null is
		// returned.
		Object obj = null;
		Log.i("XML", "readForXML(): " + file);
		ObjectInputStream ois = null;
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			ois = new ObjectInputStream(is);
			obj = (Object) ois.readObject();
			if (obj != null)
				return (T)obj;

			// A file that deserializes to null is read again after one second through the full
			// Kryo-then-Java path.
			Thread.sleep(1000);
			return readFromXML(file  , toValueType);
		} catch (final Exception e) {
			Log.w("EXCEPTION", "readFromXML(): " + e.getMessage() + " name: "	+ file.getAbsolutePath());
			e.printStackTrace();
		} finally {
			// Closing the ObjectInputStream also closes the file stream beneath it. The raw stream
			// is closed directly only when the ObjectInputStream could not be built.
			if (ois != null) {
				try {
					ois.close();
				} catch (final IOException e2) {
				}
				ois = null;
			} else if (is != null) {
				try {
					is.close();
				} catch (final IOException e2) {
				}
			}
		}
		return null;
	}	
	
	/**
	 * 输出到XML 缓存文件
	 * @param name
	 * @param obj
	 * @param useThread
	 */
	public static String outputXML(final String name, final Object obj, final boolean useThread) {
		// Writes synchronously on the caller's thread into the cache folder. It returns the
		// absolute path, or null when the write fails.
		return output("/cache", name, obj);
	}
	
	public static void outputXML(final String name, final Object obj) {
		// Convenience overload that discards the returned path.
		outputXML(name, obj, true);
	}
	
	public static String output(final String path, final String name, final Object object) {
		// Resolves <path>/<name> through IOUtils before writing.
		final File file = IOUtils.createFile(path, name);
		return output(file, object);
	}
	
	/**
	 * Creates the file if needed and returns null if it is not writable. On success it returns the
	 * absolute path of the Kryo-written file.
	 */
	public static String output(final File file, final Object object) {
		Output kryo = null;
		try {
			if (!file.exists())
				file.createNewFile();
			if (!file.canWrite()) {
				return null;
			}
			kryo = new Output(new FileOutputStream(file));
			Kryo k = new Kryo();
			k.writeObject(kryo, object);
			kryo.flush();
			return file.getAbsolutePath();
		} catch (final Exception e1) {
			e1.printStackTrace();
			// Clearing the Kryo buffer matters because the finally block still closes this stream
			// after the Java fallback has written. Without the clear, buffered Kryo bytes would be
			// flushed into the same file at that point.
			if (kryo != null)
				kryo.clear();
			// Rewrites the file with Java serialization, but null is still returned, so callers
			// see null whenever the Kryo write failed.
			output4java( file,   object);
			return null;
		} finally {
			if (kryo != null) {
				kryo.close();
			}
		}
	}
	
	/**
	 * Java-serialization writer. The object must be Serializable; otherwise the exception is
	 * printed and null is returned.
	 */
	private static String output4java(final File file, final Object object){
		ObjectOutputStream kryo = null;
		try {
			if (!file.exists())
				file.createNewFile();
			if (!file.canWrite()) {
				return null;
			}
			kryo = new ObjectOutputStream(new FileOutputStream(file));
			kryo.writeObject(object);
			kryo.flush();
			return file.getAbsolutePath();
		} catch (final Exception e1) {
			e1.printStackTrace();
		} finally {
			if (kryo != null) {
				try {
					kryo.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}
	
	/**
	 * showSelectMinSize
	 * @param tempateID
	 */
	public static void showSelectMin(final int tempateID){
		String text;
		if(Templates.isAlbum(tempateID)){
			text = "至少要%d张图片才能开始制作相册";
		}else{
			switch (tempateID) {
			case Templates.TYPE_ALBUM:
				text = "至少要%d张图片才能开始制作相册";
				break;
			case Templates.TYPE_PIC:
				text = "批量印刷照片至少要%d张";
				break;
			default:
				text = "每套至少%d张，无法印刷";
				break;
			}
		}
		showText(String.format(text, App.getSelectMinSize(tempateID)));
	}
	
	/**
	 * 显示页数达到最大
	 * @param tempateID
	 */
	public static void showSelectMax(final int tempateID){
		String text;
		int photoSize = App.getMaxSize(tempateID);
		
		if(Templates.isAlbum(tempateID)){
			text =  "每本"+getName(tempateID)+"，最多%d内页，无法再添加";
			// Album messages show one less than the maximum size, e.g. a max of 21 reads "最多20内页".
			showText(String.format(text, (photoSize - 1)));
			return;
		}else if(Templates.isLomo(tempateID)){
			text = "每套lomo卡片，最多%d张，无法再添加";
			showText(String.format(text, photoSize));
			return;
		}else if(Templates.isCard(tempateID)){
			text = "每套明信片，最多%d张，无法再添加";
			showText(String.format(text, photoSize));
			return;
		}else if(Templates.isPoster(tempateID)){
			text = "每套海报，最多%d张，无法再添加";
			showText(String.format(text, photoSize));
			return;
		}else if(Templates.isCalendar(tempateID)){
			text = "该台历已选满，无法再添加";
			showText(text);
			return;
		}else{
			switch (tempateID) {
			case Templates.TYPE_ALBUM:
				// TYPE_ALBUM applies the same minus-one adjustment as the album family branch
				// above.
				photoSize -= 1;
				text = "每本相册，最多%d页，无法再添加";
				break;
			case Templates.TYPE_CARD:
				text = "每套明信片，最多%d张，无法再添加";
				break;
			case Templates.TYPE_POSTER:
				text = "每套海报，最多%d张，无法再添加";
				break;
			case Templates.TYPE_LOMO:
				text = "每套lomo卡片，最多%d张，无法再添加";
				break;
			case Templates.TYPE_PIC:
				text = "每次批印照片，最多%d张，无法再添加";
				break;	
			default:
				text = "每套最多%d张，无法再添加";
				break;
			}
			showText(String.format(text, photoSize));
			return;
		}
	}	
	
	/**
	 * 根据模板类型获取名称
	 */
	public static String getName(final int type){
		// Unmatched types outside the album and calendar families return "", so callers may
		// receive an empty name.
		String name = "";
		if(Templates.isAlbum(type)){
			switch (type) {
			case Templates.TYPE_ALBUM_SQUARE_SIMPLE:
				name = "方款简装相册";
				break;
			case Templates.TYPE_ALBUM_SQUARE_FINE:
				name = "方款精装相册";
				break;
			case Templates.TYPE_ALBUM_VERTICAL_SIMPLE:
				name = "竖款简装相册";
				break;
			case Templates.TYPE_ALBUM_VERTICAL_FINE:
				name = "竖款精装相册";
				break;
			case Templates.TYPE_ALBUM_140x140:
				name = "简装小方书";
				break;
			case Templates.TYPE_ALBUM_140x140_FINE:
				name = "精装小方书";
				break;
			// Id 201 has its own label inside the album family; any other album id falls to the
			// generic "相册".
			case 201:
				name = "照片书";
				break;
			default:
				name = "相册";
				break;
			}	
		}else if(Templates.isCalendar(type)){
			name = "台历";
		}else{
			switch (type) {
			case Templates.TYPE_ALBUM:
				name ="相册";
				break;
			case Templates.TYPE_CARD:
				name = "标准明信片";
				break;
			case Templates.TYPE_POSTER:
				name = "海报";
				break;
			case Templates.TYPE_PIC_OLD:
			case Templates.TYPE_PIC_160:
				name = "照片";
				break;
			case Templates.TYPE_YEAR_CALENDAR:
				name = "年历";
				break;
			case Templates.TYPE_CALENDAR:
				name = "台历";
				break;
			case Templates.TYPE_LOMO:
			case Templates.TYPE_LOMO_35:
				name = "标准lomo卡";
				break;
			case Templates.TYPE_LOMO_VIP_16:
			case Templates.TYPE_LOMO_VIP_35:
				name = "尊享lomo卡";
				break;
			case Templates.TYPE_CARD_VIP:
				name = "尊享明信片";
				break;
			case Templates.TYPE_POSTER_DIGIT:
				name = "尊享海报";
				break;
			case Templates.TYPE_PIC:
				name = "照片";
				break;
			}	
		}
		return name;
	}
	
	/**
	 * 根据模板类型和数量获取名称
	 */
	public static String getName(final int type , final int count){
		// Same layout as getName(int) but embeds the count. For example, an album-family id that
		// has no case of its own, with count 24, gives "相册24页". Calendar types give "台历" with no
		// count.
		String name = "";
		if(Templates.isAlbum(type)){
			switch (type) {
			case Templates.TYPE_ALBUM_SQUARE_SIMPLE:
				name = String.format("方款简装%d页", count);
				break;
			case Templates.TYPE_ALBUM_SQUARE_FINE:
				name = String.format("方款精装%d页", count);
				break;
			case Templates.TYPE_ALBUM_VERTICAL_SIMPLE:
				name = String.format("竖款简装%d页", count);
				break;
			case Templates.TYPE_ALBUM_VERTICAL_FINE:
				name = String.format("竖款精装%d页", count);
				break;
			case Templates.TYPE_ALBUM_140x140:
				name = String.format("平装小方书%d页", count);
				break;
			case Templates.TYPE_ALBUM_140x140_FINE:
				name = String.format("精装小方书%d页", count);
				break;
			case 201:
				name = String.format("照片书%d页", count);
				break;
			default:
				name = String.format("相册%d页", count);
				break;
			}	
		}else if(Templates.isLomo(type)){
			switch (type) {
			case Templates.TYPE_LOMO:
			case Templates.TYPE_LOMO_35:
				name = String.format("标准lomo%d张", count);
				break;
			case Templates.TYPE_LOMO_VIP_16:
			case Templates.TYPE_LOMO_VIP_35:
				name = String.format("尊享lomo%d张", count);
				break;
			default:
				name = String.format("Lomo卡%d张", count);
				break;
			}			
		}else if(Templates.isCard(type)){
			switch (type) {
			case Templates.TYPE_CARD:
				name =String.format("标准明信片%d张", count);
				break;
			case Templates.TYPE_CARD_VIP:
				name =String.format("尊享明信片%d张", count);
				break;
			default:
				name = String.format("明信片%d张", count);
				break;
			}	
		}else if(Templates.isCalendar(type)){
			name = "台历";
		}else{
			switch (type) {
			case Templates.TYPE_ALBUM:
				name = String.format("%s%d页", "相册", count);
				break;
			case Templates.TYPE_CARD:
				name = String.format("明信片%d张", count);
				break;
			case Templates.TYPE_POSTER:
				name = String.format("海报%d张", count);
				break;
			case Templates.TYPE_PIC_OLD:
				name = String.format("照片 %d张", count);
				break;
			case Templates.TYPE_YEAR_CALENDAR:
				name = String.format("年历%d张", count);
				break;
			case Templates.TYPE_CALENDAR:
				name = "台历";
				break;
			case Templates.TYPE_LOMO:
			case Templates.TYPE_LOMO_35:
				name = String.format("Lomo卡%d张", count);
				break;
			case Templates.TYPE_PIC:
				name = String.format("照片%d张", count);
				break;	
			}	
		}
		return name;
	}
	
	/**
	 * 返回旋转角度
	 * @param path
	 * @return
	 */
	public static float getOrientation(String path){
		float degrees  = 0;
		try {
			final ExifInterface exif = new ExifInterface(path);
			final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				switch(orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						degrees  = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						degrees  = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						degrees  = 270;
						break;
				}
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return degrees;
	}
	
	public static void cropImage(final Pager pager, final int type, int category) {
		// Crops with no extra rotation; pass -1 to the next overload to let crop choose a rotation
		// automatically.
		cropImage(pager, type, category, 0);
	}
	
	public static void cropImage(final Pager pager, final int type, int category, float degrees) {
		// Pages are 1-based while the template lookup is 0-based, so page 1 asks for index 0 with
		// the pager's template id.
		Template template = Templates.get(type, category).getTemplate(pager.getPage() - 1, pager.getTemplate());
		// The id is read before the try, so a null template from the first lookup throws here
		// without the retry below.
		int id = template.id;
		try{
			cropImage(pager, template, degrees);
		}catch(NullPointerException e){
			template = Templates.get(type, category).getTemplate(id);
			cropImage(pager, template, degrees);
		}
	}
	
	public static void cropImage(final Pager pager, final Template template, float degrees) {
		// CROP fills the whole output box and trims any overflow. The default warn threshold comes
		// from the next overload.
		crop(pager, template, degrees, BitmapUtils.ScalingLogic.CROP);
	}
	
	/**
	 * 压缩图片
	 * @param pager
	 * @param template
	 * @param degrees
	 * @param scalingLogic
	 */
	public static void crop(final Pager pager, final Template template, float degrees, BitmapUtils.ScalingLogic scalingLogic) {
		// With a threshold of 1.002, only upscaling beyond 0.2% sets the pager's warn flag.
		crop(pager, template, degrees, scalingLogic, 1.002f);
	}
	
	/**
	 * @param warnScale 预警的缩放值
	 */
	public static void crop(final Pager pager, final Template template, float degrees, BitmapUtils.ScalingLogic scalingLogic, float warnScale) {
		// Output size in pixels comes straight from the template, so the saved image has exactly
		// these dimensions, except in FIT mode.
		int outputWidth = template.image.outputWidth;
		int outputHeight = template.image.outputHeight;

		final String source = pager.getSrc();

		Bitmap bitmap = null;
		BitmapFactory.Options options = Util.createNativeAllocOptions();
		// The decode is given a size hint of outputWidth × outputHeight × 8.
		int saveBufferHint = outputWidth * outputHeight * 8;
		try {
			bitmap = Util.makeBitmap(-1, saveBufferHint, null, null, ParcelFileDescriptor.open(new File(source), ParcelFileDescriptor.MODE_READ_ONLY), options);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		// An unreadable or missing source returns early without touching the pager.
		if (bitmap == null)
			return;
		// Source size is taken from the options filled in during decoding, not from the bitmap
		// object.
		int srcBitmapWidth = options.outWidth;
		int srcBitmapHeight = options.outHeight;	

		final Matrix matrix = new Matrix();
		
		boolean isVertical = false;
		
		// -1 asks for automatic rotation: rotate 90 when the source orientation differs from the
		// box. For example, a 1200×800 box with a 3000×4000 photo gives 90, while a 4000×3000
		// photo keeps 0.
		if (degrees == -1){
			if(outputWidth > outputHeight){
				if(srcBitmapWidth < srcBitmapHeight)
					degrees = 90;
			}else{
				if(srcBitmapWidth > srcBitmapHeight )
					degrees = 90;
			}
		}
		if (degrees == -1) degrees = 0;
		
		// The template's own rotation is added on top, e.g. auto 90 plus a template rotation of
		// 180 gives 270.
		if(template.degrees != 0){
			degrees += template.degrees;
		}

		// Only 90 and 270 swap width and height for the scale calculation; 0, 180 and sums such as
		// 360 do not.
		isVertical = degrees == 90 || degrees == 270;
	
		if (degrees != -1)
			matrix.setRotate(degrees);

		// For CROP with a 4000×3000 source and a 1200×800 box: dstAspect is 1.5 and srcAspect
		// 1.333, so scale = 800 / (4000 / 1.5) = 0.3, and the image becomes 1200×900.
		float scale = getCropScale(scalingLogic, srcBitmapWidth, srcBitmapHeight, outputWidth, outputHeight, isVertical);
		matrix.postScale(scale, scale);
		RectF rect = new RectF(0, 0, srcBitmapWidth, srcBitmapHeight);
		// Mapping the source bounds through rotation and scale gives the transformed size and
		// offset. Rotating about the origin can leave negative left and top values, so the offset
		// is subtracted below.
		matrix.mapRect(rect);

		float w = rect.width();
		float h = rect.height();
		// Centers the transformed image in the box. In the 1200×900 example, py = (800 − 900) / 2
		// = −50, so 50 px are trimmed at the top and at the bottom.
		float px = (outputWidth - w) / 2 - rect.left;
		float py = (outputHeight - h) / 2 - rect.top;
		matrix.postTranslate(px, py);

		// FIT shrinks the canvas to the scaled image instead of adding margins. For a 4000×3000
		// source in a 1200×800 box the scale is 0.2667, giving about 1066.7×800. The shift of
		// −66.7 moves it back to x=0, and the output becomes 1066×800.
		if (scalingLogic == BitmapUtils.ScalingLogic.FIT) {
			RectF temp = new RectF(0, 0, srcBitmapWidth, srcBitmapHeight);
			matrix.mapRect(temp);
			float temp_w = temp.width();
			float temp_h = temp.height();
			float d_w = (temp_w - outputWidth) / 2;
			float d_h = (temp_h - outputHeight) / 2;
			matrix.postTranslate(d_w, d_h);
			outputWidth = (int) temp_w;
			outputHeight = (int) temp_h;
		}

		Bitmap outputBitmap = null;
		try {
			// On OutOfMemoryError the code calls BitmapUtils.gc(), waits five seconds and tries
			// once more; a second failure propagates. Callers should therefore keep this off the
			// UI thread.
			outputBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			BitmapUtils.gc();
			try {
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			outputBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(outputBitmap);
		// A white background fills any pixels the photo does not cover, such as edges lost to
		// rounding.
		canvas.drawColor(Color.WHITE);
		PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.setDrawFilter(pfd);
		
		Paint bitmapPaint = new Paint();
		
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		canvas.drawBitmap(bitmap, matrix, bitmapPaint);	

		canvas.save();

		// The source is recycled as soon as it has been drawn, so only the output bitmap stays in
		// memory while the file is written.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		// The warn flag is true only when the photo was enlarged at least to warnScale. A scale of
		// 0.3 clears it; a scale of 1.5 sets it.
		if( scale < warnScale)
			pager.setWarn(false);
		else
			pager.setWarn(true);
	
		String fileName = pager.getImage();
		
		// Reusing the file name of the existing image makes a repeat crop overwrite the same file
		// in the book folder. A ".jpg" suffix is added when missing, and a random UUID name is
		// used when there is no image yet.
		if(!TextUtils.isEmpty(fileName)){
			fileName = new File(fileName).getName();
			if(!fileName.endsWith(".jpg"))
				fileName += ".jpg";
		}else{
			fileName = UUID.randomUUID().toString() + ".jpg";
		}
		// The output always goes into the pager's book folder, even when the previous image path
		// pointed elsewhere.
		final File folder = new File(pager.getBookPath());
		if (!folder.exists())
			folder.mkdirs();
		final File saveFile = new File(folder, fileName);
		if(!saveFile.exists()){
			try {
				saveFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		final String path = saveFile.getAbsolutePath();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			// The pager's image path is updated only after compress has run without a
			// FileNotFoundException. The boolean result of compress is not checked.
			outputBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			pager.setImage(path);
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (outputBitmap != null && !outputBitmap.isRecycled()) {
			outputBitmap.recycle();
			outputBitmap = null;
		}
		BitmapUtils.gc();
	}
	
	/**
	 * CROP picks the larger of the two fit scales, so the image covers the box, while FIT picks
	 * the smaller, so it fits inside. When isVertical is true, source width and height swap roles
	 * because the image is drawn rotated by 90 or 270 degrees.
	 */
	public static float getCropScale(BitmapUtils.ScalingLogic scalingLogic, int srcBitmapWidth, int srcBitmapHeight, int outputWidth, int outputHeight, boolean isVertical){
		float scale;
		// Division by a float keeps the fraction, e.g. 1200 / 800f gives 1.5 rather than 1.
		float dstAspect = outputWidth / (float) outputHeight;
		if (scalingLogic == BitmapUtils.ScalingLogic.CROP) {
			if (isVertical) {
				// Rotated aspect: a 3000×4000 photo turned 90 degrees is 4000 wide and 3000 tall,
				// so this gives 1.333.
				float srcAspect = srcBitmapHeight / (float) srcBitmapWidth;
				if (srcAspect > dstAspect) {
					// Simplifies to outputHeight / srcBitmapWidth, which fits the rotated height,
					// since after rotation the source width is the vertical extent.
					scale = (outputWidth) / (srcBitmapWidth * dstAspect);
				} else {
					scale = (outputHeight) / (srcBitmapHeight / dstAspect);
				}
			} else {
				float srcAspect = srcBitmapWidth / (float) srcBitmapHeight;
				if (srcAspect > dstAspect) {
					// Simplifies to outputHeight / srcBitmapHeight, which matches the height and
					// lets the wider source overflow left and right.
					scale = (outputWidth) / (srcBitmapHeight * dstAspect);
				} else {
					// Simplifies to outputWidth / srcBitmapWidth, which matches the width and lets
					// the taller source overflow top and bottom.
					scale = (outputHeight) / (srcBitmapWidth / dstAspect);
				}
			}
		} else {
			if (isVertical) {
				float srcAspect = srcBitmapHeight / (float) srcBitmapWidth;
				if (srcAspect > dstAspect) {
					// In FIT mode a wider rotated image is limited by width, and the rotated width
					// is the source height.
					scale = (float) outputWidth / (float) srcBitmapHeight;
				} else {
					scale = (float) outputHeight / (float) srcBitmapWidth;
				}
			} else {
				float srcAspect = srcBitmapWidth / (float) srcBitmapHeight;
				if (srcAspect > dstAspect) {
					// In FIT mode without rotation, a wider source is limited by width and a
					// taller one by height.
					scale = (float) outputWidth / (float) srcBitmapWidth;
				} else {
					scale = (float) outputHeight / (float) srcBitmapHeight;
				}
			}
		}
		return scale;
	}
	
	/**
	 * 创建缩略图
	 * @param tempateID
	 * @param path
	 */
	public static void createThumbnailView(final int tempateID , final String path) {
		// Writes thumbnail.png beside the source file instead of overwriting it.
		createThumbnailView(tempateID, path, false);
	}
		
	/**
	 * 获取缩略图
	 * @param tempateID
	 * @param path
	 * @param override 是否覆盖原图，否则保存为同目录下的 thumbnail.png
	 */
	public static void createThumbnailView(final int tempateID , final String path, final boolean override) {
		if (TextUtils.isEmpty(path))
			return;
	
		final File coverfile = new File(path);
		if (!coverfile.exists())
			return;
	
		// The fixed type picks the frame for the lomo (style 8) and card (style 2) branches. Exact
		// ids are tested before those styles.
		final int style = Templates.fixType(tempateID);
	
		int dstWidth ;
		int dstHeight ;
		int x ;
		int y ;
		int srcWidth ;
		int srcHeight ;
		int res;
		// Each branch sets the frame size (dst), the photo offset (x, y), the photo size (src) and
		// the overlay drawable. The first matching branch wins, and anything unmatched uses the
		// last, plain frame. All sizes are for a 480 px wide screen.
		if(tempateID == 10){
			dstWidth = 168;
			dstHeight = 168;
			x = 6;
			y = 4;
			srcWidth = 150;
			srcHeight = 150;	
			res = R.drawable.tz_style_album_square_simple;
		}else if(tempateID == 11){
			dstWidth = 168;
			dstHeight = 168;
			x = 6;
			y = 4;
			srcWidth = 150;
			srcHeight = 150;	
			res = R.drawable.tz_style_album_square_fine;
		}else if(tempateID == 20){
			dstWidth = 168;
			dstHeight = 168;
			x = 6;
			y = 4;
			srcWidth = 150;
			srcHeight = 150;	
			res = R.drawable.tz_style_album_square_simple;
		}else if(tempateID == 21){
			dstWidth = 168;
			dstHeight = 168;
			x = 6;
			y = 4;
			srcWidth = 150;
			srcHeight = 150;
			res = R.drawable.tz_style_album_square_fine;
		}else if(tempateID == 12){
			dstWidth = 122;
			dstHeight = 172;
			x = 2;
			y = 0;
			srcWidth = 118;
			srcHeight = 164;	
			res = R.drawable.tz_style_album_vertical_simple;
		}else if(tempateID == 13){
			dstWidth = 122;
			dstHeight = 172;
			x = 2;
			y = 0;
			srcWidth = 118;
			srcHeight = 164;	
			res = R.drawable.tz_style_album_vertical_fine;
		}else if (style == 8) {
			dstWidth = 108;
			dstHeight = 158;
			x = 2;
			y = 4;
			srcWidth = 100;
			srcHeight = 146;	
			res = R.drawable.tz_style_lomo;
		} else if (style == 2) {
			dstWidth = 118;
			dstHeight = 172;
			x = 2;
			y = 2;
			srcWidth = 112;
			srcHeight = 162;			
			res = R.drawable.tz_style_card;
		} else if (Templates.isCalendar(tempateID)) {
			// Id 71 gets a portrait calendar frame; every other calendar id gets the landscape
			// one.
			if(tempateID == 71){
				dstWidth = 122;
				dstHeight = 172;
				x = 4;
				y = 8;
				srcWidth = 116;
				srcHeight = 156;	
				res = R.drawable.tz_style_calendar_small;
			}else{
				dstWidth = 160;
				dstHeight = 128;
				x = 4;
				y = 8;
				srcWidth = 152;
				srcHeight = 102;	
				res = R.drawable.tz_style_calendar;
			}	
		} else if (tempateID == 3 || tempateID == 6) {
			dstWidth = 118;
			dstHeight = 170;
			x = 0;
			y = 0;
			srcWidth = 118;
			srcHeight = 170;
			res = R.drawable.tz_style_poster;
		} else {
			dstWidth = 100;
			dstHeight = 146;
			x = 0;
			y = 0;
			srcWidth = 100;
			srcHeight = 146;
			res = R.drawable.tz_style_pic;
		} 
	
		final int screenWidth = App.getInstance().screenWidth;
		// Wider screens scale every size by screenWidth / 480. On a 720 px screen the ratio is
		// 1.5, so 168×168 becomes 252×252, offset (6,4) becomes (9,6) and the 150 px photo becomes
		// 225 px. Narrower screens keep the base sizes.
		if (screenWidth > 480) {
			float ratio = screenWidth / 480f;
			dstWidth = (int) (ratio * dstWidth);
			dstHeight = (int) (ratio * dstHeight);
			x = (int) (ratio * x);
			y = (int) (ratio * y);
			srcWidth = (int) (ratio * srcWidth);
			srcHeight = (int) (ratio * srcHeight);
		}
	
		Bitmap bitmap;
		try {
			// Bitmap.createBitmap reports memory exhaustion with OutOfMemoryError, an Error that
			// this Exception handler does not catch.
			bitmap = Bitmap.createBitmap(dstWidth, dstHeight,
					Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
	
		Bitmap source = null;
		BitmapFactory.Options options = Util.createNativeAllocOptions();
		// The decode size hint is the photo box area times 8, computed after screen scaling.
		int saveBufferHint = srcWidth * srcHeight * 8;
		ParcelFileDescriptor fd;
		try {
			fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
			source = Util.makeBitmap(-1, saveBufferHint, null, null, fd ,options);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// Nothing is drawn or written unless both the frame bitmap and the decoded photo exist.
		if (null != source && bitmap != null) {
			final Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.TRANSPARENT);
			final PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			canvas.setDrawFilter(pfd);
	
			final Paint bitmapPaint = new Paint();
			bitmapPaint.setAntiAlias(true);
			bitmapPaint.setFilterBitmap(true);
	
			// 原始图片
			final Rect src = new Rect(0, 0, source.getWidth(),
					source.getHeight());
			// 目标图片
			final Rect dst = new Rect(x, y, x + srcWidth, y + srcHeight);
			canvas.drawBitmap(source, src, dst, bitmapPaint);
			if (!source.isRecycled()) {
				source.recycle();
				source = null;
			}
	
			// 模板
			final Resources resources = App.getInstance().getResources();
			// The overlay is decoded at frame size and drawn over the photo across the full frame.
			// A decode failure leaves just the photo.
			final Bitmap coverBitmap = BitmapUtils
					.decodeSampledBitmapFromResource(resources, res,
							dstWidth, dstHeight);
	
			if (coverBitmap != null) {
				final Rect srcTemple = new Rect(0, 0, coverBitmap.getWidth(),
						coverBitmap.getHeight());
				final Rect dstTemple = new Rect(0, 0, dstWidth, dstHeight);
				canvas.drawBitmap(coverBitmap, srcTemple, dstTemple, bitmapPaint);
				if (!coverBitmap.isRecycled()) {
					coverBitmap.recycle();
				}
			}
	
			FileOutputStream fos = null;
			// override writes the PNG over the source file itself; otherwise it goes to
			// thumbnail.png in the same folder, replacing any earlier thumbnail.
			final File file = override ? coverfile : new File(coverfile.getParentFile(), "thumbnail.png");
			try {
				fos = new FileOutputStream(file);
				// PNG is lossless, so the quality value of 85 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
	
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					fos = null;
				}
				if (null != bitmap && !bitmap.isRecycled()) {
					bitmap.recycle();
					bitmap = null;
				}
			}
		}
	}
	
	/**
	 * 创建自动模板
	 * 将所有照片合成到一页上面
	 * @return
	 */
	public static String createAutoTempate(final Template tempate ,final Book book){
		Bitmap bitmap = null;
		// Only auto templates with a mix list produce a page; any other template returns null
		// without writing.
		if(tempate.auto && tempate.mixTemplate != null){
			bitmap = Bitmap.createBitmap(tempate.image.outputWidth , tempate.image.outputHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			File dir;
			Bitmap bitmape ;
			Rect src,dst;
			try {
			// For each mix slot in order, the first pager with a matching template id and a
			// non-empty image is drawn into that slot's rectangle. Slots with no matching pager
			// stay empty.
			for (final  Template mixTemplate : tempate.mixTemplate.templates){
				for(final Pager pager : book.getPagers()){
					if(pager.getTemplate() == mixTemplate.id && !TextUtils.isEmpty(pager.getImage())){
						dir = new File(pager.getImage() == null ? pager.getSrc() : pager.getImage());
						// The decode size hint is the slot area times 8, with the slot's output
						// size used as the target.
						bitmape = Util.makeBitmap(-1, mixTemplate.image.outputWidth * mixTemplate.image.outputHeight * 8, ParcelFileDescriptor.open(dir, ParcelFileDescriptor.MODE_READ_ONLY), true);
						src = new Rect(0, 0, bitmape.getWidth(),bitmape.getHeight());
						dst = new Rect(mixTemplate.image.x, mixTemplate.image.y,
								 mixTemplate.image.x + mixTemplate.image.outputWidth
								, mixTemplate.image.y + mixTemplate.image.outputHeight);
						// The photo is stretched into the slot's x/y/output rectangle without
						// keeping its aspect ratio.
						canvas.drawBitmap(bitmape, src, dst, null);
						bitmape.recycle();
						// break stops at the first matching pager, so one slot never receives two
						// photos.
						break;
					}
				}
			}
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
			}
			canvas.save();
		}
		if(bitmap != null){
			// A fresh UUID name means each call creates a new file in the book folder instead of
			// replacing an earlier one.
			final String fileName = UUID.randomUUID().toString() + ".jpg";
			final File output = new File(book.getPath(), fileName);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(output);
				// The JPEG path is returned only when the FileOutputStream opens; the bitmap is
				// recycled in finally in every case.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
				return output.getAbsolutePath();
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
					fos = null;
				}
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
		return null;
	}
	
	/**
	 * 从描述文档中读取模板
	 * @param json
	 * @param ver
	 * @return
	 */
	public static ArrayList<Template> loadFromDesc(final String json , final float ver){
		 // Reads a description from assets. A missing or empty file, an empty array or any
		 // JSONException (including one in a single entry) returns null, so no partial list is
		 // ever returned.
		 final String jsonStr = readFromAsset(json);
		 if(jsonStr != null && !jsonStr.equals("")) {
			 try {
				final  JSONArray jsonArray = new JSONArray(jsonStr);
				 final int size = jsonArray.length();
				if(size > 0){
					 ArrayList<Template> templates = new ArrayList<Template>();
					 JSONObject jsonObject;
					 Template template;
					 for(int i = 0 ; i < size ; i ++){
						 jsonObject = jsonArray.getJSONObject(i);
						 template = createTemplate(jsonObject, json, ver);
						 templates.add(template);
					 }
					 return templates;
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 }
		 return null;	
	}
	
	/**
	 * 从sd 卡中读取模板
	 * @param path
	 * @param ver
	 * @return
	 */
	public static ArrayList<Template> loadFromDesc4sd(final String path, final float ver){
		// Accepts either the folder or the desc file itself, e.g. ".../build/10" is read as
		// ".../build/10/desc". The original path, not jsonPath, is passed on as the resource
		// prefix.
		String jsonPath = path.endsWith("desc") ? path : path + "/desc";
		 final String jsonStr = readFile2json(jsonPath);
		 if(jsonStr != null && !jsonStr.equals("")) {
			 try {
				final  JSONArray jsonArray = new JSONArray(jsonStr);
				 final int size = jsonArray.length();
				if(size > 0){
					 ArrayList<Template> templates = new ArrayList<Template>();
					 JSONObject jsonObject;
					 Template template;
					 for(int i = 0 ; i < size ; i ++){
						 jsonObject = jsonArray.getJSONObject(i);
						 template = createTemplate(jsonObject, path, ver);
						 templates.add(template);
					 }
					 return templates;
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 }
		 return null;	
	}
	
	private static Template createTemplate(final JSONObject jsonObject , final String path , final float ver) throws JSONException{
		final Template tempate = new Template();
		// "id" is required: getInt throws when it is absent, which makes the whole load return
		// null. The fields below are optional and keep their defaults when missing or null.
		tempate.id = jsonObject.getInt("id");
		if(!jsonObject.isNull("hidden"))
			tempate.hidden = jsonObject.getInt("hidden");
		if(!jsonObject.isNull("cover"))
			 tempate.cover = jsonObject.getBoolean("cover");
		 if(!jsonObject.isNull("type"))
			 tempate.type = jsonObject.getInt("type");
		 if(!jsonObject.isNull("category"))
			 tempate.category = jsonObject.getInt("category");
		 if(!jsonObject.isNull("categoryName"))
			 tempate.categoryName = jsonObject.getString("categoryName");
		 if(!jsonObject.isNull("degrees"))
			 tempate.degrees = jsonObject.getInt("degrees");			 
		 if(!jsonObject.isNull("sort"))
			 tempate.sort = jsonObject.getInt("sort");
		 if(!jsonObject.isNull("channel"))
			 tempate.channel = jsonObject.getInt("channel");
		 if(!jsonObject.isNull("timeLimit"))
			 tempate.timeLimit = jsonObject.getLong("timeLimit");
		 
		 // The mix list is read only when "auto" is present, and its entries are parsed
		 // recursively with no path.
		 if(!jsonObject.isNull("auto")){
			 tempate.auto = jsonObject.getBoolean("auto");
			 if(!jsonObject.isNull("mix")){
				 tempate.mixTemplate = new MixTemplate();
				 final JSONArray jsonArray =jsonObject.getJSONArray("mix");
				 final int lengh = jsonArray.length();
				 for(int i = 0 ; i < lengh ; i++){
					 tempate.mixTemplate.templates.add(createTemplate(jsonArray.getJSONObject(i), null, ver));
				 }
			 }
		 }
			 
		 
		 if(!jsonObject.isNull("resources")){
			 final JSONObject json = jsonObject.getJSONObject("resources");
			 tempate.resources = new ResourcesTemplate();
			 // Resource ids are stored as full paths "<path>/res/<resId>". template2json strips
			 // this prefix again when writing.
			 tempate.resources.resId = path + "/res/" + json.getString("resId");
			 // Every resources field is required, and the geometry is scaled by ver through px.
			 tempate.resources.width = px(json.getInt("width"), ver);
			 tempate.resources.height = px(json.getInt("height"), ver);
			 tempate.resources.x = px(json.getInt("x"), ver);
			 tempate.resources.y = px(json.getInt("y"), ver);
			 tempate.resources.bottom = json.getBoolean("bottom");
		 }
		 
		 if(!jsonObject.isNull("image")){
			 final JSONObject json = jsonObject.getJSONObject("image");
			 tempate.image = new ImageTemplate();
			 // usePx defaults to true. When it is true, x and y are scaled by ver; when false,
			 // they are taken as given. Width and height are scaled whenever present.
			 boolean flag = true;
			 if(!json.isNull("usePx")){
				 flag = json.getBoolean("usePx");
				 tempate.image.usePx = flag; 
			 }
			 if(!json.isNull("width")){
				 tempate.image.width = px(json.getInt("width"), ver);
			 }
			 if(!json.isNull("height")){
				 tempate.image.height = px(json.getInt("height"), ver);
			 }		 
			 tempate.image.x = flag ? px(json.getInt("x"), ver) : json.getInt("x");
			 tempate.image.y = flag ? px(json.getInt("y"), ver) : json.getInt("y");
			 // The output size is never scaled, because it is the pixel size of the cropped file
			 // that crop produces.
			 if(!json.isNull("outputWidth"))
				 tempate.image.outputWidth = json.getInt("outputWidth");
			 if(!json.isNull("outputHeight"))
				 tempate.image.outputHeight = json.getInt("outputHeight");
		 }
		 
		 if(!jsonObject.isNull("text")){
			 final JSONObject json = jsonObject.getJSONObject("text");
			 tempate.text = new TextTemplate();
			 // Every text field is required. Only the geometry is scaled; size, lineHeight, bold,
			 // color and align are stored as given.
			 tempate.text.width = px(json.getInt("width"), ver);
			 tempate.text.height = px(json.getInt("height"), ver);
			 tempate.text.x = px(json.getInt("x"), ver);
			 tempate.text.y = px(json.getInt("y"), ver);
			 tempate.text.size = json.getInt("size");
			 tempate.text.lineHeight = json.getInt("lineHeight");
			 tempate.text.bold = json.getInt("bold");
			 tempate.text.color = json.getInt("color");
			 tempate.text.align = json.getInt("align");
		 }
		return tempate;
	}	
	
	/**
	 * 读取每套的分类
	 * @param type
	 * @return
	 */
	public synchronized static Categories readCategories(final int type) {
		final int style = Templates.fixType(type);
		// The fixed style selects the storage folder build/<style>, so several types can share one
		// category file.
		final String dir = IOUtils.getFolder("build",String.valueOf(style)).getAbsolutePath();
		final String path = dir + "/category";
		Categories categories = readCategories(path);
		// When the file is missing or unreadable, the matching asset folder is copied into storage
		// (merging desc and category) and the file is read once more.
		if (categories == null) {
			final App app = App.getInstance();
			final Resources resources = app.getResources();
			copyAssets(resources, "build/" + style, false,
					null);
			categories = readCategories(path);
		}
		if (categories != null) {
			final ArrayList<Category> categoryList = categories.getCategories();
			if (categoryList != null) {
				// The requested type, not the fixed style, is stored on each category so callers
				// can tell which type they asked for.
				for (final Category category : categoryList) {
					category.setType(type);
				}
				return categories;
			}
		}
		return categories;
	}
	
	/**
	 * 读取每套的分类
	 * @param path
	 * @return
	 */
	public static Categories readCategories(final String path) {
		// Returns null only when the file is missing or cannot be read. An empty file still yields
		// a Categories object built from an empty string.
		final String json = readFile2json(path);
		Categories categories = null;
		if(json == null){
			return categories;
		}
		categories = new Categories();
		categories.setJson(json);
		return categories;
	}
	
	/**
	 * 从asset 中读取分类
	 * @param path
	 * @return
	 */
	public static Categories readCategoriesFromAsset(final String path) {
		// Unlike the storage reader, an empty asset file also returns null.
		final String json = readFromAsset(path);
		Categories categories = null;
		if (json != null && !json.equals("")) {
			categories = new Categories();
			categories.setJson(json);
		}
		return categories;
	}
	
	
	/**
	 * 读取指定分类，找不到时返回第一个分类
	 * @param type
	 * @param category
	 * @return
	 */
	public static Category readCategory(final int type , final int category) {
		// Returns the category with this id, or the first category when none matches. It returns
		// null when there is no category file or the list is null or empty.
		final Categories categories = readCategories(type);
		if(categories != null){
			ArrayList<Category> list = categories.getCategories();
			if(list != null && !list.isEmpty()){
				for(final Category cat : list){
					if(cat.getCategoryId() == category){
						return cat;
					}
				}
			}else{
				return null;
			}
		}else{
			return null;
		}
		// Reached only after a non-empty list had no match, so get(0) cannot fail here.
		final ArrayList<Category> list = categories.getCategories();
		return list.get(0);
	}
	
	public static String readFile2json(final File file){
		return readFile2json(file.getAbsolutePath());
	}
	
	/**
	 * 从sd 卡中读取json 文件
	 * @return
	 */
	private static String readFile2json(final String path){
		// Line breaks are dropped while joining, which leaves JSON structure intact but would
		// merge text across lines inside string values. FileReader uses the platform default
		// charset, whereas readFromAsset decodes UTF-8.
		String result = null;
		final File file = new File(path);
		if(file.exists()){
			BufferedReader bufferedReader = null;
			try {
				bufferedReader = new BufferedReader(new FileReader(file));
				String lineTXT = null;
				StringBuffer json = new StringBuffer();
				while ((lineTXT = bufferedReader.readLine()) != null) {
					json.append(lineTXT);
				}
				result = json.toString();
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			}finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
	
	public static void writeJson2File(final ArrayList<Template> templates,
			final File out) {
		final JSONArray array = new JSONArray();
		for (final Template template : templates) {
			JSONObject obj = template2json(template);
			array.put(obj);
		}
		write2File(out, array.toString());
	}
	
	public synchronized static<T> T readJsonFile2Object(final File file, Class<T> toValueType)  {    
		// Returns null on a syntax error, an I/O error or a missing file. Gson also returns null
		// for an empty file.
		Gson gson = new Gson();
		FileReader reader = null;
		try {
			reader = new FileReader(file);
			return gson.fromJson(reader, toValueType);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JsonIOException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	return null;

	}	
	
	public static void writeJson2File(final File out, Object obj) {
		Gson gson = new Gson();
		// Logs the full JSON at debug level on every write.
		String json = gson.toJson(obj);
		Log.d("TEST", "writeJson2File: " + json);
		write2File(out, json);
	}
	public static void write2File(final File out, final String str){
		// Creates the file when absent; FileWriter then truncates it, so the string replaces any
		// earlier content.
		if (out != null && !out.exists()) {
			try {
				out.createNewFile();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(out);
			fileWriter.write(str);
			fileWriter.flush();
			fileWriter.close();
			// Nulling the writer after a successful close keeps the finally block from closing it
			// again.
			fileWriter = null;
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
					fileWriter = null;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 将模板转化为json 文件
	 * @param template
	 * @return
	 */
	private static JSONObject template2json(Template template){
		// Returns null for a null template or on JSONException. Top-level fields are written
		// unconditionally, so defaults are written explicitly too.
		if(template != null){
			final JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("id", template.id);
				jsonObject.put("cover", template.cover);
				jsonObject.put("type", template.type);
				jsonObject.put("channel", template.channel);
				jsonObject.put("category", template.category);
				jsonObject.put("categoryName", template.categoryName);
				jsonObject.put("degrees", template.degrees);
				jsonObject.put("sort", template.sort);
				jsonObject.put("hidden", template.hidden);
				jsonObject.put("timeLimit", template.timeLimit);
				
				// "auto" and "mix" are written only for auto templates, mirroring createTemplate,
				// which reads "mix" only when "auto" is present.
				if(template.auto){
					jsonObject.put("auto", template.auto);
					if(template.mixTemplate != null){
						List<Template> mixs = template.mixTemplate.templates;
						JSONArray jsonArray = new JSONArray();
						for(Template t : mixs){
							jsonArray.put(template2json(t));
						}
						jsonObject.put("mix", jsonArray);
					}
				}
				
				 if(template.resources != null ){
					 JSONObject json = new JSONObject();
					 String name = template.resources.resId;
					 if(name != null){
						 // Turns the stored full path back into a relative resource id.
						 // "build/10/res/cover/a.png" gives "cover/a.png", and
						 // "build/10/res/a.png" gives "a.png". createTemplate adds "<path>/res/"
						 // again.
						 if(name.lastIndexOf("/cover") > 0 ){
							 json.put("resId", name.substring(name.lastIndexOf("/cover") + 1));
						 }else{
							 json.put("resId", name.substring(name.lastIndexOf("/") + 1));
						 }
					 }
					 json.put("width", template.resources.width);
					 json.put("height", template.resources.height);
					 json.put("x", template.resources.x);
					 json.put("y", template.resources.y);
					 json.put("bottom", template.resources.bottom);
					 jsonObject.put("resources", json);
				 }
				 
				 if(template.image != null ){
					 JSONObject json = new JSONObject();
					 // usePx is written only when false, because createTemplate treats a missing
					 // value as true.
					 if(!template.image.usePx)
						 json.put("usePx", false);
					 // Values are written already scaled. Reading them back with ver 1f, as
					 // mergeTemplate does, gives px(v, 1) = (int)(v + 0.5), which returns v
					 // unchanged for non-negative integers.
					 json.put("width", template.image.width);
					 json.put("height", template.image.height);
					 json.put("x", template.image.x);
					 json.put("y", template.image.y);
					 json.put("outputWidth", template.image.outputWidth);
					 json.put("outputHeight", template.image.outputHeight);
					 jsonObject.put("image", json);
				 }
				 
				 if(template.text != null ){
					 JSONObject json = new JSONObject();
					 json.put("width", template.text.width);
					 json.put("height", template.text.height);
					 json.put("x", template.text.x);
					 json.put("y", template.text.y);
					 json.put("size", template.text.size);
					 json.put("lineHeight", template.text.lineHeight);
					 json.put("bold", template.text.bold);
					 json.put("color", template.text.color);
					 json.put("align", template.text.align);
					 jsonObject.put("text", json);
				 }
				return jsonObject;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static String readFromAsset(final String json) {
		final App app = App.getInstance();
		final AssetManager asset = app.getAssets();
		InputStream open = null;
		try {
			open = asset.open(json);
			// available() only sizes the initial buffer; IOUtils.copy reads the stream to its end,
			// so a low estimate does not truncate the content.
			final int size = open.available();
			ByteArrayOutputStream out = new ByteArrayOutputStream(size);
			IOUtils.copy(open, out);
			return new String(out.toByteArray(), "utf-8");
		} catch (final IOException e) {
			Log.i("TEMPLATE", json + " not exits!");
		} finally {
			if (open != null) {
				try {
					open.close();
				} catch (final IOException e) {
				}
			}
		}
		return null;
	}
	
	/**
	 * 合并模板  =》  优先使用assets 中的模板 
	 * 当第二次增加模版时
	 * @param oldJson  
	 * @param newJson
	 * @return
	 */
	@SuppressLint("UseSparseArrays") 
	public static ArrayList<Template> mergeTemplate(final String oldJson, final String newJson) {
		final ArrayList<Template> addTemplates  =	 new ArrayList<Template>();
		final ArrayList<Template> oldTemplates = loadFromDesc4sd(oldJson, 1f);
		final ArrayList<Template> newTemplates = loadFromDesc(newJson, 1f);
		// Returning the null or empty list makes copyAssets fall back to a plain copy of the asset
		// desc.
		if(oldTemplates == null || oldTemplates.isEmpty())
			return oldTemplates;
		for(final Template o : oldTemplates){
			o.hidden = 1 ;
		}
		// 将所有旧模板按类型放入hash 集合中
		final HashMap<Integer, Template> typeMap = new HashMap<Integer, Template>();
		for(Template oldTemplate : oldTemplates){
			// The map only records which types exist among the old templates; for duplicate types
			// the last template wins, but only presence is tested.
			typeMap.put(oldTemplate.type, oldTemplate);
		}
		
		for(Template newTemplate : newTemplates){
			if(typeMap.get(newTemplate.type) != null){
				for(Template oldTemplate : oldTemplates){
					if(oldTemplate.type == newTemplate.type){
						// Breaking right after the remove is required, because continuing the
						// for-each after changing the list would throw
						// ConcurrentModificationException.
						oldTemplates.remove(oldTemplate);
						break;
					}
				}
			}
			addTemplates.add(newTemplate);
		}
		// Removals run first and appends last, so every new template follows all surviving old
		// ones.
		oldTemplates.addAll(addTemplates);
		newTemplates.clear();
		addTemplates.clear();
		return oldTemplates;
	}
	
	/**
	 * 合并分类，优先使用SD 卡中的分类, 
	 * 当第二次增加分类时
	 * @param oldJson
	 * @param newJson
	 * @return
	 */
	public synchronized static Categories mergeCategories(final String oldJson,
			final String newJson) {
		// Reads the existing category file from storage and the new one from assets, then merges
		// them.
		Categories oldcategories = readCategories(oldJson);
		Categories newCategories = readCategoriesFromAsset(newJson);
		
		return mergeCategories(oldcategories, newCategories);
	}	
	
	/**
	 * 合并分类，新增的分类放在最前面, 
	 * 当第二次增加分类时
	 * @param oldcategories
	 * @param newCategories
	 * @return
	 */
	public static Categories mergeCategories(Categories oldcategories, Categories newCategories){
		// Returns null when the old list is missing or empty, so the caller copies the asset file
		// instead. Returns the old categories unchanged when there is nothing new.
		Categories categories =  null;
		if(oldcategories == null || oldcategories.getCategories() == null
				|| oldcategories.getCategories().isEmpty()){
			return categories;
		}
		if(newCategories == null || newCategories.getCategories() == null 
				|| newCategories.getCategories().isEmpty()){
			return oldcategories;
		}
		categories = new Categories();
		ArrayList<Category> addCategoriesList = new ArrayList<Category>();
		ArrayList<Category> oldCategoriesList = oldcategories.getCategories();
		ArrayList<Category> newCategoriesList = newCategories.getCategories();
		
		// Categories already present by id only take the new version number; unseen ones are
		// collected in asset order. For example, old [A1, B2] with new [C3, B2 v5] gives [C3, A1,
		// B2 v5].
		for(final Category newCatetory : newCategoriesList){
			boolean exit = false;
			for(final Category oldCategory : oldCategoriesList){
				if(oldCategory.getCategoryId() == newCatetory.getCategoryId()){
					exit =  true;
					oldCategory.setVer(newCatetory.getVer());
					break;
				}
			}
			if(!exit)
				addCategoriesList.add(newCatetory);
		}
		// Prepending puts the newly added categories first. This mutates the old list in place
		// rather than copying it.
		oldCategoriesList.addAll(0,addCategoriesList);
		addCategoriesList.clear();
		// Clears the list that newCategories holds, so the caller's newCategories object is
		// emptied as a side effect.
		newCategoriesList.clear();
		categories.setCategories(oldCategoriesList);
		// Name and key id come from the asset copy; the order and versions come from the merge
		// above.
		categories.setName(newCategories.getName());
		categories.setKeyId(newCategories.getKeyId());

		return categories;
	}

	public static int px(final float dipValue, final float scale) {
		// Rounds half up for non-negative input, e.g. px(100, 1.5) = (int)(150.5) = 150 and
		// px(101, 1.5) = (int)(152.0) = 152.
		return (int) (dipValue * scale + 0.5f);
	}
	
	/**
	 * 从assets目录中复制整个文件夹内容到对应的工作目录,
	 * desc 与 category 文件会与已有文件合并
	 * 
	 * @param resources
	 * @param oldPath assets 中的目录
	 * @param root 是否为最外层调用, 是则完成后回调
	 * @param copyAssetsCallBack
	 */
	public static void copyAssets(final Resources resources, final String oldPath , final boolean root, final CopyAssetsCallBack copyAssetsCallBack) {
		final AssetManager assetManager = resources.getAssets();
		String[] files;
		try {
			files = assetManager.list(oldPath);
		} catch (final IOException e1) {
			if(copyAssetsCallBack != null)
				copyAssetsCallBack.onError(e1);
			return; 
		}
		// Robolectric lists every file below the folder ("mode/2.png"); Android lists only the folder's own entries.
		files = java.util.Arrays.stream(files).map(name -> name.split("/")[0]).distinct().toArray(String[]::new);
		// The target folder path mirrors the asset path and is resolved through IOUtils.getFolder.
		final File workingPath = IOUtils.getFolder(oldPath);
		for (int i = 0; i < files.length; i++) {
			final String file = files[i];
			// A name without a dot, other than desc and category, is treated as a folder and
			// recursed into with no callback.
			if(!file.contains(".") && !file.equals("desc") && !file.equals("category")){
				String fullPath = oldPath + "/" + file;
				copyAssets(resources, fullPath, false, null) ;
			}else{
				final File outFile = new File(workingPath, file);
				if(file.equals("desc")){
					ArrayList<Template> copyAssetTemplates = null;
					if(outFile.exists()){
						// Merging runs only when a desc file already exists; otherwise the asset
						// desc is copied as is.
						copyAssetTemplates = mergeTemplate(outFile.getAbsolutePath(), oldPath + "/" + file);
					}
					// An empty or null merge result means there is nothing to merge, so the asset
					// file overwrites the stored one.
					if(copyAssetTemplates == null || copyAssetTemplates.isEmpty()){
						copy(assetManager, oldPath, file, outFile);
					}else{
						writeJson2File(copyAssetTemplates, outFile);
						copyAssetTemplates.clear();
					}
				}else if(file.equals("category")){
					Categories copyAssetCategories = null;
					if(outFile.exists())
						copyAssetCategories = mergeCategories(outFile.getAbsolutePath(), oldPath + "/" + file);
					if(copyAssetCategories == null || copyAssetCategories.getCategories() == null || copyAssetCategories.getCategories().isEmpty()){
						copy(assetManager, oldPath, file, outFile);
					}else{
						// The merged categories are serialized with toJSONObject and replace the
						// stored file.
						final String json = copyAssetCategories.toJSONObject().toString();
						write2File(outFile, json);
					}
				}else{
					// Other files are deleted first, so the asset version always replaces whatever
					// was stored.
					if(outFile.exists()){
						outFile.delete();
					}
					copy(assetManager, oldPath, file, outFile);
				}				
			}
		}
		
		// Only the outermost call reports completion, so the callback fires once after the whole
		// tree has been handled.
		if(root){
			if(copyAssetsCallBack != null)
				copyAssetsCallBack.onFinish();
		}
	}
	
	/**
	 * Copies one asset file byte for byte and overwrites outFile. Errors are printed, and a partly
	 * written file may remain.
	 */
	public static void copy(final AssetManager assetManager,  final String oldPath , final String file, final File outFile){
		BufferedInputStream in = null;
		OutputStream out = null;
		try {
			// An empty oldPath means the file sits at the asset root, so no "/" prefix is added.
			if (oldPath.length() != 0) {
				in = new BufferedInputStream(assetManager.open(oldPath + "/" + file));
			}else
				in = new BufferedInputStream(assetManager.open(file));
			
			out = new FileOutputStream(outFile);
			byte[] buf = new byte[4096];
			 int len;
			 // Copies in 4 KB chunks until read returns -1 at end of stream.
			 while ((len = in.read(buf)) >  0) {
				 out.write(buf, 0, len);
				 }
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (final IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) {
				}
			}
		}
	}
	
    /**
     * Null or empty input gives "". Each element is converted with "" + element, so a null element
     * appears as "null"; for example [1, 2, 3] with "," gives "1,2,3".
     */
    public static String join(final Collection<? extends Object> collection, final String separator) {
        // handle null and empty collection
        if(collection == null){
            return "";
        }
        final Iterator<? extends Object> iter = collection.iterator();
        if (!iter.hasNext()) {
            return "";
        }
        // The first element is written without a separator, so separators appear only between
        // elements.
        final StringBuilder stringBuilder = new StringBuilder(""+iter.next());
        while (iter.hasNext()) {
            stringBuilder.append(separator).append(""+iter.next());
        }
        return stringBuilder.toString();
    }
}
