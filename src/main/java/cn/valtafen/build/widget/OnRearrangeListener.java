package cn.valtafen.build.widget;

/**
 * Tells the listener that an item moved from oldIndex to newIndex after the data was reordered.
 */
public interface OnRearrangeListener{

	/**
	 * 数据集发生改变，重新布局回调
	 * 
	 * @param oldIndex 数据改变前原始项
	 * @param newIndex 数据改变后新位置
	 */
	public void onRearrange(int oldIndex, int newIndex);
}
