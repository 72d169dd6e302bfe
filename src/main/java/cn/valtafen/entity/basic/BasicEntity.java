/*
 * Parses server JSON replies into entity fields. setJson(String) or setJson(String, tag) parses
 * the text, reads the shared "code" and "msg" values through setBasic, then calls the protected
 * setJson(JSONObject) that subclasses override. The protected getString, getInt and similar
 * helpers read the json field. That field is set only while that call runs and is cleared in a
 * finally block, so the helpers work only from inside setJson(JSONObject) and what it calls. Parse
 * errors are caught and printed, and any fields already set keep their values.
 */
package cn.valtafen.entity.basic;

import android.util.Log;
import android.widget.Toast;

import cn.valtafen.App;
import cn.valtafen.R;

import java.io.Serializable;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasicEntity implements Serializable
{

	protected static final String CODE = "code";
	protected static final String MESSAGE = "msg";
	protected static final String ID = "id";
	
	
	/**
	 * http错误码
	 */
	private int code;

	/**
	 * http错误消息
	 */
	private String message;

	private String id;

	/**
	 * Parsed object the protected helpers read; non-null only while a setJson(String...) call is
	 * running.
	 */
	private JSONObject json;

	private static final long serialVersionUID = 1L;

	/**
	 * 默认的无参构造函数，子类要调用
	 */
	public BasicEntity()
	{

	}

	/**
	 * Parses the whole text as the entity; a null argument or invalid JSON is caught and printed
	 * here, not rethrown to the caller.
	 */
	public void setJson(String json)
	{
		try
		{
			this.json = new JSONObject(json);
			setBasic(this.json);
			setJson(this.json);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Cleared on every exit path, so the helpers can't read a stale object after parsing
			// ends.
			this.json = null;
		}
	}

	/**
	 * Reads code and msg from the root but the entity fields from the object under tag, e.g.
	 * {"code":200,"data":{"id":"7"}} with tag "data" gives code 200 and id "7".
	 */
	public void setJson(String json ,String tag)
	{
		try
		{
			JSONObject root = new JSONObject(json);
			this.json = root.optJSONObject(tag);
			// A missing key, a JSON null or a non-object value under tag all give null here, so
			// the whole text is parsed as the entity instead.
			if (this.json == null)
			{
				//有可能没有tag，直接传，重新调用下
				setJson(json);
				return;
			}
			setBasic(root);
			setJson(this.json);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			// Unlike the one-argument form, a null text or a NullPointerException from a subclass
			// also shows the no-data toast.
			Toast.makeText(App.getInstance(), R.string.error_nodata, Toast.LENGTH_SHORT).show();
			Log.d("EXCEPTION", this.getClass().getName().concat(" setJson: ").concat(e.toString()));
			e.printStackTrace();
		}
		finally
		{
			this.json = null;
		}
	}

	public void reset()
	{

	}

	public int getCode()
	{
		return code;
	}

	public String getMessage()
	{
		return message;
	}

	public boolean hasMessage()
	{
		return message != null && !message.equals("");
	}

	public boolean isSuccess()
	{
		// True only for a code of 200; a reply without a "code" key leaves code at 0, so it counts
		// as not successful.
		return code == HttpURLConnection.HTTP_OK;
	}

	/**
	 * The base step sets only the id; getString reads the json field, not this argument, but both
	 * hold the same object at this point.
	 */
	protected void setJson(JSONObject json) throws NullPointerException, JSONException
	{

		this.setId(getString(ID));
	}

	protected void setBasic(JSONObject json) throws JSONException
	{
		// isNull is true for a missing key and for an explicit JSON null, so either case leaves
		// the previous code untouched.
		if (!json.isNull(CODE))
		{
			this.setCode(json.getInt(CODE));
		}

		if (!json.isNull(MESSAGE))
		{
			this.setMessage(json.getString(MESSAGE));
		}
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	protected void setMessage(String message)
	{
		this.message = message;
	}



	/**
	 * Each helper returns a default (null, 0 or false) when the key is missing or JSON null. A
	 * present value that can't be coerced to the type throws JSONException, and a call outside
	 * setJson throws NullPointerException because json is null.
	 */
	protected String getString(String key) throws NullPointerException, JSONException
	{
		if (!json.isNull(key))
		{
			return json.getString(key);
		}

		return null;
	}

	protected int getInt(String key) throws NullPointerException, JSONException
	{

		if (!json.isNull(key))
		{
			return json.getInt(key);
		}

		return 0;
	}

	protected long getLong(String key) throws NullPointerException, JSONException
	{

		if (!json.isNull(key))
		{
			return json.getLong(key);
		}

		return 0;
	}

	protected double getDouble(String key) throws NullPointerException, JSONException
	{

		if (!json.isNull(key))
		{
			return json.getDouble(key);
		}

		return 0;
	}

	protected boolean getBoolean(String key) throws NullPointerException, JSONException
	{
		if (!json.isNull(key))
		{
			return json.getBoolean(key);
		}

		return false;
	}

	protected JSONArray getJSONArray(String key) throws NullPointerException, JSONException
	{
		if (!json.isNull(key))
		{
			return json.getJSONArray(key);
		}

		return null;
	}

	protected JSONObject getJSONObject(String key) throws NullPointerException, JSONException
	{
		if (!json.isNull(key))
		{
			return json.getJSONObject(key);
		}

		return null;
	}

}
