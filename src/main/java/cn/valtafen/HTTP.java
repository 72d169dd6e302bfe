/*
 * Builds each server endpoint as a constant prefixed by SERVER (https) or WS_SERVER (ws) on one
 * HOST, and WS_EVENTS() fills the push-event address with the current user's id. Constants
 * containing %s or %d are patterns for String.format, while those ending in uuid= or oid= expect a
 * value appended. Changing HOST changes every derived address, since all of them are built from
 * it.
 */
package cn.valtafen;

import android.text.TextUtils;

import cn.valtafen.my.entity.User;

public class HTTP {

	public static final String HOST = "www.photobook.example";//host
	public static final String SERVER = "https://" + HOST;
	public static final String WS_SERVER = "ws://" + HOST;

	public static final String LOGIN = SERVER + "/m/user/login/uuid";
	public static final String LOGIN_SIMPLE = SERVER + "/m/user/simple_login";
	public static final String LOGIN_WEIBO = SERVER + "/m/user/login_weibo_c";
	/**
	 * These login addresses end with uuid= and expect the id value appended by the caller.
	 */
	public static final String LOGIN_SINA = SERVER + "/m/weibo/login?uuid=";
	public static final String LOGIN_QQWEIBO = SERVER + "/m/qq/weibo/login?uuid=";
	public static final String LOGIN_QQ_WEIBO_CLIENT = SERVER + "/m/user/login_qqweibo_c";
	public static final String LOGIN_QQ = SERVER + "/m/qq/login?uuid=";
	public static final String LOGIN_QQ_CLIENT = SERVER + "/m/user/login_qq_c";
	public static final String USER_HEAD = SERVER + "/m/user/change_head";// 修改头像
	public static final String USER_INVITE_CODE = SERVER + "/m/user/invite_code";// 验证邀请码
	public static final String USER_INVITE_CODE_DESC = SERVER + "/m/user/invite_code_desc";// 说明
	/**
	 * One %d fills the path segment before /category.
	 */
	public static final String ANDROID_TEMPLATE = SERVER + "/public/template/android/%d/category" ;// 模板分类


	public static final String DUANYU_CLASS = SERVER + "/m/duanyu/classifications";// 端语分类
	public static final String DUANYU_KEY = SERVER + "/m/duanyu/get_key";// 端语查询
	public static final String FEEDBACK_ADD = SERVER + "/m/feedback/add";// 反馈
	public static final String ORDER_GET_FREE_PHOTO = SERVER + "/m/order/get_free";// 免费照片
	public static final String ORDER_GET_FREE_V2 = SERVER + "/m/order/v2/get_free";// 免费书
	public static final String SUBJECT_RECORD_ADD = SERVER + "/m/order/subject_record/add";// 上传免费主题、购买历史
	public static final String SUBJECT_RECORD_ALL = SERVER + "/m/order/subject_record/all";// 查询后创建草稿
	public static final String ORDER_DALLANEX = SERVER + "/order/dallanex/get_trade_no";// 联动订单
	public static final String ORDER_ALIPAY_RAS = SERVER + "/order/alipay/rsa_sign";// 支付宝订单
	public static final String FILE_APPEND = SERVER + "/m/file/pd/append";// 追加
	public static final String FILE_CHECK = SERVER + "/m/file/pd/check_upload_finished";// 是否上传
	public static final String FILE_ADD = SERVER + "/m/file/pd/add";// 添加文件
	public static final String ORDER_READY_V3 = SERVER + "/m/order/v3/ready";
	public static final String ORDER_DETAIL_V2 = SERVER + "/m/order/v2/detail";// 订单详情
	public static final String ORDER_ADD_V2 = SERVER + "/m/order/v2/add";// 新增订单
	public static final String ORDER_MY_V2 = SERVER + "/m/order/v2/user/view";
	public static final String ORDER_DEL = SERVER + "/m/order/sign_after_del";// 删除
	public static final String ORDER_CANCEL = SERVER + "/m/order/cancel";// 取消订单
	public static final String ORDER_EASY_BUY_LIST = SERVER + "/m/easybuy/list/my";// 我的微信订单
	public static final String ORDER_EASY_BUY_ADD = SERVER + "/m/easybuy/add";// 添加微信订单
	/**
	 * Ends with oid= so an order id is appended directly.
	 */
	public static final String ORDER_LOGISTIC = SERVER + "/w/trade/order/logistic_view?oid=";// 物流信息
	public static final String GUIDES_LAST = SERVER + "/m/guide/index/get_last";// 获取最后更新指南
	public static final String GUIDES_CLICK = SERVER + "/m/guide/pic/click";// 添加指南的点击量
	/**
	 * Takes four arguments in order, two strings (userId, upwd) and two ints; passing a
	 * non-integer for a %d makes String.format throw IllegalFormatConversionException.
	 */
	public static final String USER_SCORE = SERVER + "/w/user/score/view?userId=%s&upwd=%s&osId=%d&ver=%d";// 积分
	public static final String USER_TALKS = SERVER + "/w/talks/user_view?userId=%s&upwd=%s&app=%d&ver=%d";// 吐槽
	public static final String USER_EVENT = SERVER + "/w/event/user/view?userId=%s&upwd=%s&app=%d&ver=%d";// 我的活动 参加
	public static final String BROWSER_HELP = SERVER + "/w/user/help";// 帮助
	public static final String BROWSER_ABOUT = SERVER + "/w/app/about";// 关于
	/**
	 * Same four-argument pattern as USER_TALKS and USER_EVENT.
	 */
	public static final String BROWSER_INTRODUCE = SERVER + "/w/subject/introduce?userId=%s&upwd=%s&app=%d&ver=%d";// 如何创作
	/**
	 * Takes two string arguments only.
	 */
	public static final String USER_UPDATE = SERVER + "/w/user/update/view?userId=%s&upwd=%s";// 升级公告
	public static final String USER_UNREAD_COUNT = SERVER + "/m/remind/unread_count";// 未读消息
	public static final String USER_MY_VALTAFEN = SERVER + "/m/user/my_valtafen";
	public static final String SNS_SHARE_ADD = SERVER + "/m/sns/share/add";// 分享

	public static final String VISIT = SERVER + "/m/user/visit/record/add";
	public static final String VISIT_V2 = SERVER + "/m/user/v2/visit/record/add";// 用户访问

	/**
	 * One %s for the user id; WS_EVENTS() fills it.
	 */
	public static final String WS_EVENTS = WS_SERVER + "/ws/events/push?userId=%s";

	/**
	 * getUser_2 never returns null but may return a blank User after removeUser or expiry, and an
	 * empty or null user id yields null instead of an address. Example: user id 42 gives the
	 * pattern with %s replaced, ending in /ws/events/push?userId=42.
	 */
	public static String WS_EVENTS() {
		App app = App.getInstance();
		User user = app.getUser_2();
		String userId = user.getUserId();
		if (!TextUtils.isEmpty(userId)) {
			return String.format(WS_EVENTS, user.getUserId());
		}
		return null;
	}

}
