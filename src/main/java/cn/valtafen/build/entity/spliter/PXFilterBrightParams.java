/*
 * Holds brightness ("light") and contrast settings for the red, green and blue channels, and
 * copies them to and from JSON. setJson reads each channel key as a string, parses it again
 * through ChannelParams, and creates the channel object the first time it is needed. getJson
 * writes only the channels that exist, each as a nested object. The constructor passes the name
 * "colorFilter" to the superclass.
 */
package cn.valtafen.build.entity.spliter;

import org.json.JSONException;
import org.json.JSONObject;

public class PXFilterBrightParams extends PXFilterParams {

	private ChannelParams red;
	private ChannelParams green;
	private ChannelParams blue;

	public PXFilterBrightParams() {
		setName("colorFilter");
	}

	@Override
	public void setJson(JSONObject json) throws JSONException {
		// A null input is ignored, so every channel keeps its current state.
		if (json == null) {
			return;
		}
		// A missing or JSON-null key leaves the channel unchanged. An existing channel object is
		// reused, so only the fields present in the nested JSON are overwritten.
		if (!json.isNull("red")) {
			if (red == null) {
				red = new ChannelParams();
			}
			red.setJson(json.getString("red"));
		}
		if (!json.isNull("green")) {
			if (green == null) {
				green = new ChannelParams();
			}
			green.setJson(json.getString("green"));
		}
		if (!json.isNull("blue")) {
			if (blue == null) {
				blue = new ChannelParams();
			}
			blue.setJson(json.getString("blue"));
		}
	}

	@Override
	public void getJson(JSONObject json) throws JSONException {
		// Channels that were never set are left out, so the output holds from zero to three keys.
		if (red != null) {
			json.put("red", red.getJson());
		}
		if (green != null) {
			json.put("green", green.getJson());
		}
		if (blue != null) {
			json.put("blue", blue.getJson());
		}
	}

	public ChannelParams getRed() {
		return red;
	}

	public void setRed(ChannelParams red) {
		this.red = red;
	}

	/**
	 * Creates the channel if it does not exist yet, then overwrites both of its fields.
	 */
	public void setRed(int light, float contrast) {
		if (red == null) {
			red = new ChannelParams();
		}
		red.light = light;
		red.contrast = contrast;
	}

	public ChannelParams getGreen() {
		return green;
	}

	public void setGreen(ChannelParams green) {
		this.green = green;
	}

	public void setGreen(int light, float contrast) {
		if (green == null) {
			green = new ChannelParams();
		}
		green.light = light;
		green.contrast = contrast;
	}

	public ChannelParams getBlue() {
		return blue;
	}

	public void setBlue(ChannelParams blue) {
		this.blue = blue;
	}

	public void setBlue(int light, float contrast) {
		if (blue == null) {
			blue = new ChannelParams();
		}
		blue.light = light;
		blue.contrast = contrast;
	}

	/**
	 * Non-static inner class, so each instance is tied to an enclosing PXFilterBrightParams.
	 */
	public class ChannelParams {
		public int light;
		public float contrast;

		/**
		 * Parses the string as a JSON object, and a malformed string throws JSONException. Each
		 * field is overwritten only when its key is present and not null.
		 */
		public void setJson(String jsonStr) throws JSONException {
			JSONObject json = new JSONObject(jsonStr);
			if (!json.isNull("light")) {
				light = json.getInt("light");
			}
			if (!json.isNull("contrast")) {
				contrast = (float) json.getDouble("contrast");
			}
		}

		public JSONObject getJson() throws JSONException {
			JSONObject json = new JSONObject();
			// Both fields are always written, including default zeros for a channel that was only
			// created.
			json.put("light", light);
			json.put("contrast", contrast);
			return json;
		}
	}

}
