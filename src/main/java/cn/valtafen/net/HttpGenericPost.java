/*
 * Turns a response string into an entity of the subclass's type argument and hands it to
 * onComplate.
 */
package cn.valtafen.net;

import android.content.Context;
import android.widget.Toast;

import cn.valtafen.entity.basic.BasicEntity;

import java.lang.reflect.ParameterizedType;

public abstract class HttpGenericPost<T extends BasicEntity> extends HttpPost {
	private T entity;
	protected abstract void onComplate(T entity);

	public HttpGenericPost() {
		super();
	}

	public HttpGenericPost(Context context) {
		super(context);
	}

	public HttpGenericPost(Context context, int waitDialogMsg) {
		super(context, waitDialogMsg);
	}

	public HttpGenericPost(Context context, String waitDialogMsg) {
		super(context, waitDialogMsg);
	}

	@Override
	protected void onHandleData(String sendResult) {
		try {
			// The entity is created once by reflection and then reused, so later responses are
			// read into the same object.
			if(entity == null){
				entity = getClassType().newInstance();
			}
			if(entity != null){
				String jsonKey = jsonKey();
				// With no key from jsonKey the whole response is parsed; otherwise setJson also
				// gets the key.
				if(jsonKey == null){
					entity.setJson(sendResult);
				}else{
					entity.setJson(sendResult, jsonKey);
				}
				onComplate(getEntity());
			}
		} catch (IllegalAccessException e) {
			// If the type cannot be instantiated, the error message is shown as a toast and
			// onComplate is not called.
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		} catch (InstantiationException e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	protected String jsonKey(){
		return null;
	}

	protected T getEntity(){
		return entity;
	}

	@SuppressWarnings("unchecked")
	protected Class<T> getClassType() {
		// Reads the first type argument of the direct generic superclass, so getClass() must
		// itself extend HttpGenericPost with a concrete class, such as an anonymous new
		// HttpGenericPost<Foo>(context){...}; otherwise the cast fails.
		return ((Class<T>) ((ParameterizedType) getClass()
				.getGenericSuperclass()).getActualTypeArguments()[0]);
	}
}
