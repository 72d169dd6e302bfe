/*
 * Builds a three-column province, city and county picker from the JSON array in assets. The array
 * is parsed once per instance and kept for later run calls. Choosing a row refills the columns to
 * its right and selects their first rows, so the three name fields match what is shown. Each run
 * inflates fresh lists, so the listeners and list fields point at the dialog shown last.
 */
package cn.valtafen.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.valtafen.R;
import cn.valtafen.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * run() 显示省、市、县三级选择框，数据来自 assets/area.json，
 * 格式 [{"name":省,"city":[{"name":市,"area":[县…]}]}]。确定时把所选的三级名称交给 OnOK
 */
public class AreaDialog implements Runnable {

	private Context context;
	private OnOK onOK;
	private JSONArray provinces;
	/**
	 * Cities of the selected province. selectCity indexes into it, so selectProvince must set it
	 * first.
	 */
	private JSONArray cities;
	private ListView provinceList, cityList, countyList;
	/**
	 * The selection passed to OnOK. city and county become "" when their level is empty, while
	 * province is null only when no province exists at the position.
	 */
	private String province, city, county;

	public AreaDialog(Context context) {
		this.context = context;
	}

	public void run() {
		if (provinces == null) {
			provinces = readAreas();
		}
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_select_area, null);
		provinceList = (ListView) dialogView.findViewById(R.id.province);
		cityList = (ListView) dialogView.findViewById(R.id.city);
		countyList = (ListView) dialogView.findViewById(R.id.county);

		provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectProvince(position);
			}
		});
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectCity(position);
			}
		});
		countyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a county changes only the county; the province and city stay.
				county = (String) countyList.getItemAtPosition(position);
			}
		});

		List<String> names = new ArrayList<String>();
		for (int i = 0; i < provinces.length(); i++) {
			names.add(provinces.optJSONObject(i).optString("name"));
		}
		provinceList.setAdapter(adapter(names));
		// Selecting the first province fills the city and county columns before the dialog shows.
		// With an empty area list, province stays null.
		selectProvince(0);

		new AlertDialog.Builder(context)
				.setTitle(R.string.label_easy_buy_area)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// With no province, as with empty area data, OK reports nothing and only
						// closes the dialog.
						if (onOK != null && province != null) {
							onOK.ok(province, city, county);
						}
						dialog.dismiss();
					}
				}).setView(dialogView).show();
	}

	/** 选中省，列出它的市并选中第一个 */
	private void selectProvince(int position) {
		JSONObject p = provinces.optJSONObject(position);
		province = p == null ? null : p.optString("name");
		cities = p == null ? null : p.optJSONArray("city");
		provinceList.setItemChecked(position, true);
		List<String> names = new ArrayList<String>();
		if (cities != null) {
			for (int i = 0; i < cities.length(); i++) {
				names.add(cities.optJSONObject(i).optString("name"));
			}
		}
		cityList.setAdapter(adapter(names));
		selectCity(0);
	}

	/** 选中市，列出它的县并选中第一个 */
	private void selectCity(int position) {
		JSONObject c = cities == null ? null : cities.optJSONObject(position);
		city = c == null ? "" : c.optString("name");
		cityList.setItemChecked(position, true);
		List<String> names = new ArrayList<String>();
		JSONArray areas = c == null ? null : c.optJSONArray("area");
		if (areas != null) {
			for (int i = 0; i < areas.length(); i++) {
				names.add(areas.optString(i));
			}
		}
		countyList.setAdapter(adapter(names));
		county = names.isEmpty() ? "" : names.get(0);
		// county mirrors the checked row: it is the first name, or "" with nothing checked when
		// the city has no counties.
		countyList.setItemChecked(0, !names.isEmpty());
	}

	private ArrayAdapter<String> adapter(List<String> names) {
		return new ArrayAdapter<String>(context, R.layout.item_easy_buy_area, names);
	}

	private JSONArray readAreas() {
		String json = AppUtils.readFromAsset("area.json");
		try {
			// A missing asset reads as an empty array, and malformed JSON also falls back to an
			// empty one, so the dialog shows empty lists instead of failing.
			return new JSONArray(json == null ? "[]" : json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONArray();
	}

	public void setOnOK(OnOK onOK) {
		this.onOK = onOK;
	}

	public interface OnOK {
		void ok(String province, String city, String county);
	}
}
