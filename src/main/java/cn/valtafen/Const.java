/*
 * Collects fixed strings shared across the app. These are directory fragments that each start with
 * a slash for appending to a base path, file names for saved XML and JSON data, tag labels and
 * file suffixes. App.getCart, for example, passes DIR_CACHE and XML_CART to IOUtils.createFile to
 * locate the cart file.
 */
package cn.valtafen;

public class Const {

	public static final String DIR_ROOT = "/.cn.valtafen";

	public static final String DIR_CACHE = "/cache";
	/**
	 * Built from DIR_CACHE, giving /cache/thumbnails.
	 */
	public static final String DIR_CACHE_THUMBNAIL = DIR_CACHE + "/thumbnails";
	public static final String DIR_DOWNLOAD = "/download";// 下载
	public static final String DIR_EXCEPTION = "/exception";
	public static final String DIR_BOOK = "/book";
	public static final String DIR_BOOK_TEMP = "/book_tmp";
	public static final String DIR_BOOK_COVER = "/book_cover";
	public static final String DIR_BOOK_SHARE = "/book_share"; // Share
	public static final String DIR_BUILD = "/build";
	public static final String DIR_CAMERA = "/camera";
	public static final String DIR_TEMP = "/temp";
	public static final String DIR_GUIDES = "/guides";
	public static final String DIR_IMAGE = "/image";

	public static final String SUFFIX_LOG = ".log";

	public static final String XML_BOOK = "book.xml";
	public static final String XML_ALBUM = "album.xml";
	public static final String XML_CART = "cart.xml";
	/**
	 * This file name ends in .js, the same suffix as SUFFIX_JS.
	 */
	public static final String JSON_BOOK = "description.js";
	public static final String XML_FIRST_SUBJECT = "first_subject.xml";
	public static final String XML_EDIT_IMAGE = "editimage.xml";
	public static final String XML_IMAGES = "images.xml";
	/** 编辑界面元素信息 **/
	public static final String XML_PAGER_EDIT_INFO = "pager_edit_info.json";

	public static final String JSON_SUBJECT_RECORD = "subject_record.json";

	public static final String NAME_BUILD = "build";

	public static final String TAG_TIPS = "TIPS";
	public static final String TAG_XML = "XML";
	public static final String TAG_JSON = "JSON";
	public static final String TAG_EXCEPTION = "EXCEPTION";
	public static final String TAG_NEW_INSTANCE = "NEW_INSTANCE";
	public static final String TAG_IMAGE = "IMAGE";
	public static final String TAG_HTTP_URL = "HTTP_URL";
	public static final String TAG_HTTP_PARAMS = "HTTP_PARAMS";
	public static final String TAG_HTTP_RESPONSE = "HTTP_RESPONSE";
	public static final String TAG_HTTP_FILE = "HTTP_FILE";
	public static final String TAG_HTTP_STATUS_CODE = "STATUS_CODE";

	/**
	 * Each suffix includes its leading dot and is lower case, so it can be appended to a base name
	 * directly.
	 */
	public static final String SUFFIX_JS = ".js";
	public static final String SUFFIX_PNG = ".png";
	public static final String SUFFIX_JPG = ".jpg";
	public static final String SUFFIX_JPEG = ".jpeg";
	public static final String SUFFIX_BMP = ".bmp";

}
