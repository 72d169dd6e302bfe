/*
 * Holds one saturation value for the filter named "saturation". setJson keeps the current value
 * when the key is missing or null, and getJson always writes it.
 */
package cn.valtafen.build.entity.spliter;

import org.json.JSONException;
import org.json.JSONObject;

public class PXFilterSaturationParams extends PXFilterParams {

	private float saturation;

	public PXFilterSaturationParams() {
		setName("saturation");
	}

	@Override
	public void setJson(JSONObject json) throws JSONException {
		// json must not be null here. The value is read as a double and narrowed to float.
		if (!json.isNull("saturation")) {
			saturation = (float) json.getDouble("saturation");
		}
	}

	@Override
	public void getJson(JSONObject json) throws JSONException {
		json.put("saturation", saturation);
	}

	public float getSaturation() {
		return saturation;
	}

	public void setSaturation(float saturation) {
		this.saturation = saturation;
	}

}
