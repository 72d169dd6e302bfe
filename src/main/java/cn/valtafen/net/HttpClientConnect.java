/*
 * Sends form, query-string and multipart requests through one lazily built HttpClient and returns
 * the body text of 200 responses. The Map overloads turn entries into name/value pairs, the list
 * overloads append the appId, channelId, appVer and appType fields, and every path ends in
 * doRequest. doRequest executes the request, retries a connect timeout once and returns null for
 * any other status code. getHttpClient builds the client on first use, and every later call reuses
 * it.
 */
package cn.valtafen.net;

import android.util.Log;

import cn.valtafen.App;
import cn.valtafen.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpClientConnect {
	/**
	 * Guards every Log.d call; while false, no URLs, parameters, status codes or bodies are
	 * logged.
	 */
	private static boolean DEBUG = false;
	private static HttpClient httpClient;
	/**
	 * Charset for the text parts of multipart uploads.
	 */
	private static final Charset charset = Charset.forName("UTF-8");

	public static String doGet(String url, Map<String, Object> param) throws ClientProtocolException, IOException {
		if (DEBUG) {
			Log.d("HTTP_URL", "HttpClientConnect - doGet: " + url);
		}

		// 加载URL参数参数
		StringBuilder httpParams = new StringBuilder();
		// A null or empty map adds no '?' and requests the URL unchanged.
		if (param != null && param.size() > 0) {
			httpParams.append("?");

			Set<Map.Entry<String, Object>> set = param.entrySet();
			Iterator<Map.Entry<String, Object>> httpIterator = set.iterator();
			// The first pair is written without '&' and the loop prefixes each later one. A map
			// holding a="x y" and b=1 gives ?a=x+y&b=1, in the map's iteration order, since
			// URLEncoder turns a space into '+'. Only values are encoded; keys go in as given.
			if (httpIterator.hasNext()) {
				Map.Entry<String, Object> itr = httpIterator.next();
				httpParams.append(itr.getKey()).append("=").append(URLEncoder.encode(itr.getValue().toString(), "UTF-8"));
			}

			while (httpIterator.hasNext()) {
				Map.Entry<String, Object> itr = httpIterator.next();
				httpParams.append("&").append(itr.getKey()).append("=").append(URLEncoder.encode(itr.getValue().toString(), "UTF-8"));
			}

			if (DEBUG) {
				Log.d("HTTP_PARAMS", "HTTP_PARAMS: " + httpParams.toString());
			}
		}

		// 拼装URL
		return doRequest(new HttpGet(url.concat(httpParams.toString())), 1);
	}

	/**
	 * Entries with a null value are dropped. This entity is replaced once doPost(HttpPost, Map)
	 * rebuilds the pairs from the same map.
	 */
	public static String doPost(String url, Map<String, Object> param) throws IOException {
		org.apache.http.client.methods.HttpPost httpPost = new org.apache.http.client.methods.HttpPost(url);
		ArrayList<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		if (param != null && param.size() > 0) {
			Set<Map.Entry<String, Object>> set = param.entrySet();
			Iterator<Map.Entry<String, Object>> httpIterator = set.iterator();
			while (httpIterator.hasNext()) {
				Map.Entry<String, Object> itr = httpIterator.next();
				if (itr.getValue() != null) {
					httpParams.add(new BasicNameValuePair(itr.getKey(), itr.getValue().toString()));
				}
			}
		}
		HttpEntity entity = new UrlEncodedFormEntity(httpParams, "UTF-8");
		httpPost.setEntity(entity);

		return doPost(httpPost, param);
	}

	/**
	 * The callee appends the app fields to httpParams itself.
	 */
	public static String doPost(String url, ArrayList<NameValuePair> httpParams) throws IOException {
		org.apache.http.client.methods.HttpPost httpPost = new org.apache.http.client.methods.HttpPost(url);
		return doPost(httpPost, httpParams);
	}

	public static String doPost(org.apache.http.client.methods.HttpPost httpPost, Map<String, Object> param) throws IOException {
		ArrayList<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		if (param != null && param.size() > 0) {
			Set<Map.Entry<String, Object>> set = param.entrySet();
			Iterator<Map.Entry<String, Object>> httpIterator = set.iterator();
			while (httpIterator.hasNext()) {
				Map.Entry<String, Object> itr = httpIterator.next();
				if (itr.getValue() != null) {
					httpParams.add(new BasicNameValuePair(itr.getKey(), itr.getValue().toString()));
				}
			}
		}
		return doPost(httpPost, httpParams);
	}

	/**
	 * appId is added only when App.APP_ID is set, so the caller's list grows by three or four
	 * entries on each call; reusing one list for two requests sends these fields twice.
	 */
	public static String doPost(org.apache.http.client.methods.HttpPost httpPost, ArrayList<NameValuePair> httpParams) throws IOException {
		if (App.APP_ID != null) {
			httpParams.add(new BasicNameValuePair("appId", String.valueOf(App.APP_ID)));
		}
		httpParams.add(new BasicNameValuePair("channelId", String.valueOf(App.CHANNEL_ID)));
		int appVersion = AppUtils.getAppVersionCode(App.getInstance());
		httpParams.add(new BasicNameValuePair("appVer", String.valueOf(appVersion)));
		httpParams.add(new BasicNameValuePair("appType", "1"));

		if (DEBUG) {
			Log.d("HTTP_URL", "HttpClientConnect - doPost: " + httpPost.getURI());
			Log.d("HTTP_PARAMS", "HTTP_PARAMS: " + httpParams.toString());
		}
		HttpEntity entity = new UrlEncodedFormEntity(httpParams, "UTF-8");
		httpPost.setEntity(entity);
		return doRequest(httpPost, 1);
	}

	public static String doUpload(String url, File file, Map<String, Object> httpParams) throws IOException {
		org.apache.http.client.methods.HttpPost httpPost = new org.apache.http.client.methods.HttpPost(url);
		return doUpload(httpPost, file, "file", httpParams);
	}

	public static String doUpload(org.apache.http.client.methods.HttpPost httpPost, File file, String fileParamName, Map<String, Object> param) throws IOException {
		ArrayList<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		if (param != null && param.size() > 0) {
			Set<Map.Entry<String, Object>> set = param.entrySet();
			Iterator<Map.Entry<String, Object>> httpIterator = set.iterator();
			while (httpIterator.hasNext()) {
				Map.Entry<String, Object> itr = httpIterator.next();
				if (itr.getValue() != null) {
					httpParams.add(new BasicNameValuePair(itr.getKey(), itr.getValue().toString()));
				}
			}
		}
		return doUpload(httpPost, file, fileParamName, httpParams);
	}

	public static String doUpload(org.apache.http.client.methods.HttpPost httpPost, File file, String fileParamName, ArrayList<NameValuePair> httpParams) throws IOException {
		MultipartEntity reqEntity = new MultipartEntity();

		// A null or missing file is left out, and the request still goes out with only the text
		// parts.
		if (file != null && file.exists()) {
			reqEntity.addPart(fileParamName, new FileBody(file));
		}

		// The app fields are added only when at least one parameter was given, so an upload with a
		// null or empty list carries no appId, channelId, appVer or appType.
		if (httpParams != null && httpParams.size() > 0) {
			if (App.APP_ID != null) {
				httpParams.add(new BasicNameValuePair("appId", String.valueOf(App.APP_ID)));
			}
			httpParams.add(new BasicNameValuePair("channelId", String.valueOf(App.CHANNEL_ID)));
			httpParams.add(new BasicNameValuePair("appVer", String.valueOf(App.APP_VERSION_CODE)));
			httpParams.add(new BasicNameValuePair("appType", "1"));

			Iterator<NameValuePair> iterator = httpParams.iterator();
			while (iterator.hasNext()) {
				NameValuePair nameValuePair = iterator.next();
				// Each pair becomes its own UTF-8 text part; pairs with a null value are skipped.
				if (nameValuePair.getValue() != null) {
					StringBody stringBody = new StringBody(nameValuePair.getValue(), charset);
					reqEntity.addPart(nameValuePair.getName(), stringBody);
				}
			}
		}

		httpPost.setEntity(reqEntity);

		return doRequest(httpPost, 1);
	}

	/**
	 * time counts attempts and callers start it at 1; the retry is allowed only while time < 2, so
	 * a request runs at most twice.
	 */
	public static String doRequest(HttpUriRequest request, int time) throws IOException{
		String result = null;
		try {
			HttpClient httpClient = getHttpClient();
			HttpResponse response = httpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();

			if (DEBUG)
				Log.d("STATUS_CODE", request.getURI() + " : " + statusCode);

			// Only status 200 produces a result; any other code returns null after its entity is
			// consumed.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity(); 
				if (entity != null) {
					result = EntityUtils.toString(response.getEntity());
					entity.consumeContent();
				}
			} else if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
		} catch (IOException e) {
			// connect timeouts are retried once after a short pause
			if(e instanceof ConnectTimeoutException && time < 2){
				time = time + 1;
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {}
				if (DEBUG)
					Log.d("HTTP_URL", "HttpClientConnect - Try Time: " + time);
				return doRequest(request, time);
			}else{
				// Other I/O errors, and a second connect timeout, are rethrown as a plain
				// IOException carrying only the message, so callers cannot tell timeouts apart by
				// type.
				throw new IOException(e.getMessage());
			}
		}
		if (DEBUG)
			Log.d("HTTP_RESPONSE", "Result: " + result);
		return result;
	}
	
	/**
	 * Builds the client once and keeps it in the static field; the thread-safe connection manager
	 * lets several threads share it. Waits are 10 s for a pooled connection, 10 s to connect and
	 * 20 s between reads. Expect: 100-continue is off, so bodies go out without waiting for an
	 * interim reply.
	 */
	public static HttpClient getHttpClient(){
		if(httpClient == null){
			BasicHttpParams params = new BasicHttpParams();

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUseExpectContinue(params, false);

			ConnManagerParams.setTimeout(params, 10000);
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 20000);

			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

			httpClient = new DefaultHttpClient(conMgr, params);
		}
		return httpClient;
	}
	
	private HttpClientConnect(){}
}
