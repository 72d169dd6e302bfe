/*
 * Defines broadcast action strings, each being App.APP_ID followed by a fixed .valtafen.filter
 * suffix. APP_ID is an Integer and not a constant expression, so these values are computed when
 * Filter is initialized, which first initializes App. App.removeUser sends UNREAD_COUNT, so
 * receivers must register this same string.
 */
package cn.valtafen;

public class Filter {

	public static final String SYSTEM_VERSION_INFO = App.APP_ID + ".valtafen.filter.SYSTEM_VERSION_INFO";// 版本信息
	public static final String SYSTEM_NOTICE_INFO = App.APP_ID + ".valtafen.filter.SYSTEM_NOTICE_INFO";// 公告信息

	public static final String UNREAD_COUNT = App.APP_ID + ".valtafen.filter.UNREAD_COUNT";// 未读信息
	public static final String NEW_UPLOAD = App.APP_ID + ".valtafen.filter.NEW_UPLOAD";// 新的上传
	public static final String UPLOAD_FINISH = App.APP_ID + ".valtafen.filter.UPLOAD_FINISH";// 支付完成后开始上传
	public static final String CLEAR_NEW = App.APP_ID + ".valtafen.filter.CLEAR_NEW";// 清空新状态
	public static final String GET_FREE_PHOTO = App.APP_ID + ".valtafen.filter.GET_FREE_PHOTO";// 领取免费照片
	public static final String UPLOAD_STATUS = App.APP_ID + ".valtafen.filter.UPLOAD_STATUS";

}
