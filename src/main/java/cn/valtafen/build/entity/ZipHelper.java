/*
 * Looks up postal codes by place name from a map loaded lazily from the zip.json asset, a JSON
 * array of objects with name and zip fields. get() creates the shared helper and fills the map on
 * first use. The map is created before reading, so a read or parse failure leaves it empty or
 * partly filled, and it is not reloaded until clear() drops it.
 */
package cn.valtafen.build.entity;

import cn.valtafen.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZipHelper {

	private static ZipHelper helper;
	private Map<String, String> zipMap = null;

	public static ZipHelper get() {
		if (helper == null) {
			helper = new ZipHelper();
		}
		if (helper.zipMap == null) {
			helper.zipMap = new HashMap<String, String>();
			InputStream is = null;
			try {
				is = App.getInstance().getAssets().open("zip.json");
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = null;
				StringBuilder json = new StringBuilder();
				// Non-empty lines are joined without separators, and the whole array is then
				// parsed at once.
				while ((line = br.readLine()) != null) {
					if (!line.equals("")) {
						json.append(line);
					}
				}
				try {
					JSONArray array = new JSONArray(json.toString());
					for (int i = 0; i < array.length(); i++) {
						JSONObject ob = array.getJSONObject(i);
						// A repeated name overwrites the earlier code.
						helper.zipMap.put(ob.getString("name"), ob.getString("zip"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		return helper;
	}

	public static void clear() {
		if (helper != null) {
			helper.zipMap = null;
		}
		helper = null;
	}

	/**
	 * An unknown name gives an empty string, whereas the three-part lookup gives null.
	 */
	public static String getZip(String name) {
		ZipHelper helper = get();
		if (helper.zipMap.containsKey(name)) {
			return helper.zipMap.get(name);
		} else {
			return "";
		}
	}

	/**
	 * Tries the most specific name first: area, then city, then province. The first valid name
	 * present in the map wins.
	 */
	public static String getZip(String province, String city, String area) {
		ZipHelper helper = get();
		String zip = null;
		if (helper.zipMap.containsKey(area) && valid(area)) {
			zip = helper.zipMap.get(area);
		}
		if (zip == null && helper.zipMap.containsKey(city) && valid(city)) {
			zip = helper.zipMap.get(city);
		}
		if (zip == null && helper.zipMap.containsKey(province) && valid(province)) {
			zip = helper.zipMap.get(province);
		}
		return zip;
	}

	/**
	 * Rejects null and two generic subdivision names, so the lookup moves on to the next broader
	 * level.
	 */
	private static boolean valid(String name) {
		return name != null && !name.equals("市辖区") && !name.equals("县");
	}

}
