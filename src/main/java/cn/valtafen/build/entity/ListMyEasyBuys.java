/*
 * Keeps an ordered list of EasyBuy entries filled from the "easyBuys" array of the parsed JSON. It
 * offers size, indexed lookup and positional insert over that list.
 */
package cn.valtafen.build.entity;

import cn.valtafen.entity.basic.BasicEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 随便购买列表
 */
public class ListMyEasyBuys extends BasicEntity {

	private List<EasyBuy> easyBuys = new ArrayList<EasyBuy>();

	public int size() {
		return easyBuys == null ? 0 : easyBuys.size();
	}

	public EasyBuy get(int location) {
		return easyBuys == null ? null : easyBuys.get(location);
	}

	/**
	 * location must lie between 0 and size(), or ArrayList throws; entries at and after it shift
	 * right.
	 */
	public void add(EasyBuy buy, int location) {
		easyBuys.add(location, buy);
	}

	@Override
	protected void setJson(JSONObject json) throws NullPointerException, JSONException {
		JSONArray array = getJSONArray("easyBuys");
		int length = array.length();
		// Entries are appended, so a second parse adds to the ones already held.
		for (int i = 0; i < length; i++) {
			JSONObject js = array.getJSONObject(i);
			EasyBuy easyBuy = new EasyBuy();
			easyBuy.setJson(js.toString());
			easyBuys.add(easyBuy);
		}

	}

}
