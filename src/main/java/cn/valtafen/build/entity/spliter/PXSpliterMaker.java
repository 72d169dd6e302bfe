/*
 * Describes one split/overlay effect as a Serializable object. setEffectJson parses a JSON string
 * into int codes (logo, type, split picture, overlay, blend modes, watermark and its location), an
 * overlay contrast, an overlay color array and names. The -1 defaults mean no value was supplied.
 * The *Res fields and the PorterDuff modes are never read from JSON and are filled only through
 * their setters.
 */
package cn.valtafen.build.entity.spliter;

import android.graphics.PorterDuff;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PXSpliterMaker implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * -1 means unset. setEffectJson replaces it only when the key is present and not null.
	 */
	private int logo = -1;
	private int type;
	private String name;
	private int splitpic = -1;

	private int overlay = -1;
	/**
	 * Defaults to 1 when the JSON gives no overlayContrast.
	 */
	private float overlayContrast = 1f;
	private int splistMode = -1;
	private int overlayMode = -1;
	private int waterMark = -1;
	private int waterLocation = 0;

	private int splicpicRes;

	private int overlayRes;

	private PorterDuff.Mode splistModeRes;

	private PorterDuff.Mode overlayModeRes;

	private int[] overlayColor;

	private String tag;
	
	private int waterRes;

	/**
	 * The raw string is stored first, so getJsonStr returns it even when parsing fails. A present,
	 * non-null key overwrites its field, and an absent key keeps the current value. A
	 * JSONException is printed and swallowed, so fields assigned before the failing key keep their
	 * new values while later ones stay as they were.
	 */
	public void setEffectJson(String jsonStr) {
		this.jsonStr = jsonStr;
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);

			if (!json.isNull("name")) {
				name = json.getString("name");
			}
			if (!json.isNull("logo")) {
				logo = json.getInt("logo");
			}
			if (!json.isNull("type")) {
				type = json.getInt("type");
			}

			if (!json.isNull("splitName")) {
				// The JSON key "splitName" fills the spliterName field.
				spliterName = json.getString("splitName");
			}

			if (!json.isNull("splitpic")) {
				splitpic = json.getInt("splitpic");
			}
			if (!json.isNull("overlay")) {
				overlay = json.getInt("overlay");
			}
			if (!json.isNull("overlayContrast")) {
				this.overlayContrast = (float) json.getDouble("overlayContrast");
			}
			if (!json.isNull("overlayColor")) {
				// Throws for a malformed array, which skips every key read after this one.
				setOverlayColor(json.getJSONArray("overlayColor"));
			}
			if (!json.isNull("splistMode")) {
				splistMode = json.getInt("splistMode");
			}
			if (!json.isNull("overlayMode")) {
				overlayMode = json.getInt("overlayMode");
			}
			if (!json.isNull("waterMark")) {
				waterMark = json.getInt("waterMark");
			}
			if (!json.isNull("waterLocation")) {
				waterLocation = json.getInt("waterLocation");
			}
			if (!json.isNull("tag")) {
				tag = json.getString("tag");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSplitpic() {
		return splitpic;
	}

	public void setSplitpic(int splitpic) {
		this.splitpic = splitpic;
	}

	public void setSplitpicRes(int splitpicRes) {
		this.splicpicRes = splitpicRes;
	}

	public int getSplitpicRes() {
		return splicpicRes;
	}

	public int getOverlay() {
		return overlay;
	}

	public void setOverlay(int overlay) {
		this.overlay = overlay;
	}

	public int getSplistMode() {
		return splistMode;
	}

	public void setSplistMode(int splistMode) {
		this.splistMode = splistMode;
	}

	public void setSplistModeRes(PorterDuff.Mode splistModeRes) {
		this.splistModeRes = splistModeRes;
	}

	public PorterDuff.Mode getSplistModeRes() {
		return splistModeRes;
	}

	/**
	 * Returns the internal array itself, so changes to it by the caller change this object.
	 */
	public int[] getOverlayColor() {
		return overlayColor;
	}

	public void setOverlayColor(int[] overlayColor) {
		this.overlayColor = overlayColor;
	}

	/**
	 * Fills a new array with the same length as the JSON array. An empty element becomes "0".
	 * Long.decode accepts decimal, "0x"/"#" hex and octal with a leading zero. Decoding as a long
	 * and then casting keeps the full 32 bits: "0xFF000000" gives 4278190080L, which becomes the
	 * int -16777216. Non-numeric text throws NumberFormatException, and setEffectJson does not
	 * catch it.
	 */
	public void setOverlayColor(JSONArray jsonArray) throws JSONException {
		overlayColor = new int[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			String num = jsonArray.getString(i);
			if (num == null || num.length() == 0) {
				num = "0";
			}
			overlayColor[i] = (int) Long.decode(num).longValue();
		}
	}

	public int getOverlayMode() {
		return overlayMode;
	}

	public void setOverlayMode(int overlayMode) {
		this.overlayMode = overlayMode;
	}

	public int getLogo() {
		return logo;
	}

	public void setLogo(int logo) {
		this.logo = logo;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getWaterMark() {
		return waterMark;
	}

	public void setWaterMark(int waterMark) {
		this.waterMark = waterMark;
	}

	public int getWaterLocation() {
		return waterLocation;
	}

	public void setWaterLocation(int waterLocation) {
		this.waterLocation = waterLocation;
	}

	/** 滤镜名称 */
	private String spliterName;

	public String getSpliterName() {
		return spliterName;
	}

	public void setSpliterName(String spliterName) {
		this.spliterName = spliterName;
	}

	public PorterDuff.Mode getOverlayModeRes() {
		return overlayModeRes;
	}

	public void setOverlayModeRes(PorterDuff.Mode overlayModeRes) {
		this.overlayModeRes = overlayModeRes;
	}

	public int getOverlayRes() {
		return overlayRes;
	}

	public void setOverlayRes(int overlayRes) {
		this.overlayRes = overlayRes;
	}

	public int getWaterRes() {
		return waterRes;
	}

	public void setWaterRes(int waterRes) {
		this.waterRes = waterRes;
	}
	
	/**
	 * Null until setEffectJson is called.
	 */
	private String jsonStr;

	public String getJsonStr() {
		return jsonStr;
	}
	
	public float getOverlayContrast() {
		return overlayContrast;
	}

	public void setOverlayContrast(float overlayContrast) {
		this.overlayContrast = overlayContrast;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
