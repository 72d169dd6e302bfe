/*
 * Receives the outcome of an asset copy through onFinish, or onError with the exception.
 */
package cn.valtafen.util;

public interface CopyAssetsCallBack {
	public void onFinish();
	public void onError(Exception e);
}
