/*
 * Models one buildable book: its metadata, an ordered list of Pager pages and a transient upload
 * or cart status. The add, remove, insert and transposition methods renumber every page to its
 * 1-based list index after each change, so page numbers follow list order. Templates.get(type,
 * category) drives both toJson, which serializes pages that are not auto and have an image, and
 * getPagerCount. buildPath creates a unique timestamped directory under the book folder and fills
 * in a default name when none is set.
 */
package cn.valtafen.build.entity;

import android.text.TextUtils;

import cn.valtafen.App;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final int STATUS_NORMAL = 0;//普通状态
	
	public static final int STATUS_UPLOAD = 1;//上传中
	
	public static final int STATUS_INCART = 2;//已在购物车中
	
	/**
	 * Transient, like lastModified, so after deserialization both hold their zero defaults; for
	 * status that is STATUS_NORMAL.
	 */
	private transient int status = STATUS_NORMAL;//当前状态
	
	private transient long lastModified = 0L;

	private int curPage;// 当前选择页
	private int lastPos;// 上次阅读位置

	private String lastAlbum;//最后添加的相册
	
	private int type;// 类型

	private int category;//类别ID
	
	private String uuid;
	
	private int maxSize;

	private String coverImageName;

	private String path;// 文件路径
	
	private String bookName;// 书名

	private String author;// 作者名

	private String sysName;
	private ArrayList<Pager> pagers = new ArrayList<Pager>();// 每一页要保存的内容

	public int getCategory() {
		return category;
	}


	public void setCategory(int category) {
		this.category = category;
	}

	public boolean isUploading(){
		return status == STATUS_UPLOAD;
	}
	
	public boolean isInCart(){
		return this.status == STATUS_INCART;
	}
	
	public long getLastModified() {
		return lastModified;
	}


	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}


	public void setStatus(int status) {
		this.status = status;
	}

	
	/**
	 * Maps the normalized type to a three-digit key. Types 4 and 5 become 50. Types 8 and 14 move
	 * up to 9 and 15 when getPagersSize exceeds App.getMinSize for that type, and 9 and 15 move
	 * down to 8 and 14 when it does not. Example: type 8 with more pages than its minimum gives
	 * "009", while type 3 gives "003".
	 */
	public String keyId(){	
		int key = getType();
		if(key == 4 || key == 5){
			key = 50;
		}else if(key == 8){
			int size = getPagersSize();
			if(size > App.getMinSize(key))
				key = 9;
		}else if(key == 14){
			int size = getPagersSize();
			if(size > App.getMinSize(key))
				key = 15;
		}else if(key == 9){
			int size = getPagersSize();
			if(size <= App.getMinSize(key))
				key = 8;
		}else if(key == 15){
			int size = getPagersSize();
			if(size <= App.getMinSize(key))
				key = 14;
		}
		return String.format("%03d", key);
	}

	public int getCurPage() {
		return curPage;
	}


	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}


	public int getLastPos() {
		return lastPos;
	}


	public void setLastPos(int lastPos) {
		this.lastPos = lastPos;
	}


	public String getLastAlbum() {
		return lastAlbum;
	}


	public void setLastAlbum(String lastAlbum) {
		this.lastAlbum = lastAlbum;
	}


	/**
	 * Folds TYPE_PIC_OLD and TYPE_PIC_160 into TYPE_PIC. getBookName, toJson, getPagerCount,
	 * getPagersSize and buildPath still read the raw field.
	 */
	public int getType() {
		return type == Templates.TYPE_PIC_OLD || type == Templates.TYPE_PIC_160 ? Templates.TYPE_PIC : type;
	}


	public void setType(int type) {
		this.type = type;
	}


	public String getUuid() {
		return uuid;
	}


	public void setUuid(String uuid) {
		this.uuid = uuid;
	}


	public String getCoverImageName() {
		return coverImageName;
	}


	public void setCoverImageName(String coverImageName) {
		this.coverImageName = coverImageName;
	}


	public int getMaxSize() {
		return maxSize;
	}


	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}


	public String getPath() {
		return path;
	}


	public void setPath(String path) {
		this.path = path;
	}


	/**
	 * Falls back to the type's default name from AppUtils when the name is null or empty; getName
	 * returns the raw field, which may be null.
	 */
	public String getBookName() {
		return (bookName == null || bookName.equals("")) ? AppUtils.getName(type) : bookName;
	}
	
	public String getName(){
		return bookName;
	}
	

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}


	public String getAuthor() {
		return author;
	}


	public void setAuthor(String author) {
		this.author = author;
	}


	public ArrayList<Pager> getPagers() {
		return pagers;
	}


	public void setPagers(ArrayList<Pager> pagers) {
		this.pagers = pagers;
	}

	/**
	 * Appends, then renumbers all pages so each page number equals its index plus one.
	 */
	public boolean add(Pager pager) {
		boolean result = pagers.add(pager);
		int size = pagers.size();
		for (int i = 0; i < size; i++) {
			Pager p = pagers.get(i);
			p.setPage(i + 1);
		}
		return result;
	}

	public void add(int index, Pager pager) {
		pagers.add(index, pager);
		int size = pagers.size();
		for (int i = 0; i < size; i++) {
			Pager p = pagers.get(i);
			p.setPage(i + 1);
		}
	}
	
	public int size(){
		return pagers != null ? pagers.size() : 0;
	}
	
	public Pager get(int index){
		return pagers != null ? pagers.get(index) : null;
	}
	
	public boolean contains(Pager pager){
		return pagers.contains(pager);
	}
	
	/**
	 * Renumbers even when nothing matched; matching uses equals.
	 */
	public boolean remove(Pager pager){
		boolean result = pagers.remove(pager);
		resetPageNum();
		return result;
	}
	
	public void remove(int index){
		pagers.remove(index);
		int size = pagers.size();
		for (int i = 0; i < size; i++) {
			Pager p = pagers.get(i);
			p.setPage(i + 1);
		}
	}
	
	/**
	 * Moves a page so it sits before the page that was at index to before removal. Moving forward,
	 * the target index shifts down by one once the page is removed. Example: A,B,C,D with from 0
	 * and to 3 gives B,C,A,D.
	 */
	public void insert(int from, int to) {
		Pager fromPager = pagers.get(from);
		pagers.remove(from);
		if (from < to) {
			pagers.add(to - 1, fromPager);
		} else {
			pagers.add(to, fromPager);
		}
		int size = pagers.size();
		for (int i = 0; i < size; i++) {
			Pager p = pagers.get(i);
			p.setPage(i + 1);
		}
	}

	@Deprecated
	public void transposition(int from, int to) {
		Pager fromPager = pagers.get(from);
		Pager toPager = pagers.get(to);
		pagers.remove(from);
		pagers.add(from, toPager);
		pagers.remove(to);
		pagers.add(to, fromPager);
		resetPageNum();
	}

	public void resetPageNum() {
		int size = pagers.size();
		for (int i = 0; i < size; i++) {
			Pager p = pagers.get(i);
			p.setPage(i + 1);
		}
	}

	/**
	 * Writes the name, author and cover file name, then one entry per page whose template is not
	 * auto and whose image is set. The page index and the page's own template value select the
	 * template. Image paths are cut down to file names. Returns an empty string if building the
	 * JSON fails.
	 */
	public String toJson() {
		try {
			JSONObject root = new JSONObject();
			root.put("bookName", bookName);
			root.put("author", author);
			root.put("coverImageName", getName(coverImageName));
			JSONArray array = new JSONArray();
			// Loops over a copy, so the iteration works on a snapshot of the list.
			ArrayList<Pager> pagersList = new ArrayList<Pager>(pagers);
			Templates templates = Templates.get(type, category);
			for (int i = 0; i < pagersList.size(); i++) {
				Pager pager = pagersList.get(i);
				JSONObject s = new JSONObject();				
				Template template = templates.getTemplate(i, pager.getTemplate());
				if(template.auto || TextUtils.isEmpty(pager.getImage()))
					continue;
				s.put("type", template.type);
				s.put("text", pager.getContent());
				
				String image = pager.getImage();
				if(!TextUtils.isEmpty(image))
					s.put("imageName", getName(pager.getImage()));
				array.put(s);
			}
			root.put("pages", array);

			return root.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Album books leave one page out of the count, so an album with 21 pages reports 20.
	 */
	public int getPagersSize(){
		return Templates.isAlbum(type) ? size() - 1 : size();
	}
	
	/**
	 * Counts pages whose template is not auto; returns 0 when the list is null.
	 */
	public int getPagerCount(){
		if(pagers != null){
			ArrayList<Pager> pagersList = new ArrayList<Pager>();
			Templates templates = Templates.get(type, category);
			for (int i = 0; i < pagers.size(); i++) {
				Pager pager = pagers.get(i);
				Template template = templates.getTemplate(i, pager.getTemplate());
				if(!template.auto){
					pagersList.add(pager);
				}
			}
			int size = pagersList.size();
			pagersList.clear();
			return size;
		}
		return 0;
	}
	
	/**
	 * Keeps the text after the last slash; lastIndexOf gives -1 when there is no slash, so such a
	 * path is returned whole.
	 */
	private String getName(String fullPath) {
		return fullPath != null ? fullPath.substring(fullPath.lastIndexOf("/") + 1) : fullPath;
	}
	
	/**
	 * Prefers thumbnail.png inside the book directory and falls back to the cover image name.
	 */
	public String getThumbnail(){
		File file = new File(path, "thumbnail.png");
		return file.exists() ? file.getAbsolutePath() : coverImageName;
	}
	
	public boolean hasThumbnail(){
		File file = new File(path, "thumbnail.png");
		return file.exists();
	}
	
	
	/**
	 * Builds the name as bookName(timestamp) under the book folder. If that directory exists, it
	 * tries (1), (2) and so on until a free name is found, then creates the directory. Example: if
	 * "X(t)" exists, "X(t)(1)" is tried next. Percent signs are doubled so that String.format
	 * keeps them literal. With an empty name, it also sets bookName and sysName on this book.
	 */
	public String buildPath(){
		if (bookName == null || bookName.equals("")) {
			bookName = AppUtils.getName(type);
			sysName = bookName;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH时mm分");
		String name = bookName + "(" + sdf.format(new Date()) + ")";
		File parent = IOUtils.createFile("/book", "");
		File book = new File(parent, name);
		String buildPath = book.getAbsolutePath();
		if (book.exists()) {
			name = name.replace("%", "%%") + "(%d)";
			int idx = 0;
			do {
				idx++;
				book = new File(parent, String.format(name, idx));
			} while (book.exists());
			buildPath = book.getAbsolutePath();
		}
		book = new File(buildPath);
		if (!book.exists()) {
			book.mkdirs();
		}
		return book.getAbsolutePath();
	}
}
