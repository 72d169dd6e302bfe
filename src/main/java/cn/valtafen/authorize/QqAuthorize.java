/*
 * Logs in through the imported Tencent SDK. authorize creates the SDK instance; when it completes,
 * the token, expiry and openid are posted with the common state and the reply goes to the shared
 * login handler. The instance is kept so authorizeCallBack can pass activity results back to the
 * SDK. Static helpers check one package's installed version and the MD5 of another package's first
 * signing certificate.
 */
package cn.valtafen.authorize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import cn.valtafen.R;
import cn.valtafen.net.HttpPost;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.FileLog;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class QqAuthorize extends Authorize {

	private static final String APP_ID = "YOUR_QQ_APP_ID";
	private static final String SCOPE = "get_simple_userinfo,get_user_info,add_topic";

	/**
	 * Null until authorize runs; authorizeCallBack does nothing before then.
	 */
	private Tencent mTencent;

	public QqAuthorize(Activity activity, AuthCompleteListener completeListener) {
		super(activity, completeListener);
	}

	/**
	 * Takes the first two dot-separated parts of versionName as major and minor and accepts 4.1 or
	 * later. Example: "4.0.9" gives false, "4.2" and "5.0" give true, and "4" or a non-numeric
	 * part throws inside the try and gives false. A missing package also gives false.
	 */
	public static boolean isMobileQqSupported(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo("com.tencent.mobileqq", 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("checkMobileQQ", "error");
			e.printStackTrace();
		}
		if (packageInfo == null)
			return false;
		String qqVersion = packageInfo.versionName;
		try {
			Log.d("MobileQQ verson", qqVersion);
			String[] qq = qqVersion.split("\\.");
			int major = Integer.parseInt(qq[0]);
			int minor = Integer.parseInt(qq[1]);
			if (major > 4 || (major == 4 && minor >= 1)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Scans installed packages with their signatures. Returns false when the package is absent,
	 * its versionCode is below 430450, or the MD5 of its first signature differs from the
	 * constant; NoSuchAlgorithmException also gives false.
	 */
	public static boolean isQqBrowserSignatureValid(Context context) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			// avoid system app
			if ((packageInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) > 0)
				continue;
			if (packageInfo.packageName.equals("com.tencent.mtt")) {
				if (packageInfo.versionCode < 430450)
					continue;
				Signature[] signatures = packageInfo.signatures;
				// 没有签名信息时视为有效
				if (signatures == null)
					return true;
				try {
					MessageDigest digest = MessageDigest.getInstance("MD5");
					digest.update(signatures[0].toByteArray());
					// The 16-byte digest becomes 32 lowercase hex characters, the form the
					// constant is compared in.
					String signatureStr = toHexString(digest.digest());
					digest.reset();
					final String NORMAL_SIGNATURE = "d8391a394d4a179e6fe7bdb8a301258b";
					if (signatureStr.equals(NORMAL_SIGNATURE)) {
						return true;
					}
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Masks each byte to 0–255 and pads single digits, giving two lowercase hex characters per
	 * byte. Example: -1 becomes 255, "ff"; 10 becomes "a", padded to "0a". Null input returns
	 * null.
	 */
	public static String toHexString(byte[] bytes) {
		if (bytes != null) {
			StringBuilder ret = new StringBuilder(2 * bytes.length);
			for (int i = 0; i < bytes.length; i++) {
				String hex = Integer.toString(0xFF & bytes[i], 16);
				if (hex.length() == 1) {
					hex = "0" + hex;
				}
				ret.append(hex);
			}
			return ret.toString();
		}
		return null;
	}

	@Override
	public void authorize() {
		mTencent = Tencent.createInstance(APP_ID, activity.getApplicationContext());

		IUiListener listener = new BaseUiListener() {
			@Override
			protected void doComplete(final JSONObject values) {
				new HttpPost(activity, R.string.dialog_login_wait) {
					@Override
					protected void requestParams(ArrayList<NameValuePair> postParames) {

						// A missing key throws JSONException, which is only printed. Keys added
						// before it stay, later ones are skipped, and the request still goes out.
						try {
							postParames.add(new BasicNameValuePair("accessToken", values.getString("access_token")));
							postParames.add(new BasicNameValuePair("expireIn", values.getString("expires_in")));
							postParames.add(new BasicNameValuePair("openid", values.getString("openid")));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						AppUtils.readState(postParames);
					}

					@Override
					protected void onHandleData(String data) {
						// The one-argument handler shows toasts, both on success and for server
						// messages.
						onHandleLoginData(data);
					}
				}.post("https://www.app.example/m/user/login_qq_c");
			}
		};

		mTencent.login(activity, SCOPE, listener);
	}

	@Override
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Sends onComplete to the doComplete hook, logs errors to FileLog and ignores cancellation, so
	 * the completion listener hears nothing on error or cancel.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}

		protected void doComplete(JSONObject values) {
		}

		@Override
		public void onError(UiError e) {
			FileLog.log("onError: code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {
		}
	}
}
