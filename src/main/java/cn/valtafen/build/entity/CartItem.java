/*
 * Holds one book placed in the cart by its folder path, with copy count, a new flag and the
 * last-added time; coverToBook rebuilds the full Book from that folder's XML only when asked. The
 * subjectDiscounts flag is transient, so after serialization it comes back false and has to be set
 * again when pricing.
 */
package cn.valtafen.build.entity;

import cn.valtafen.Const;
import cn.valtafen.util.AppUtils;

import java.io.File;
import java.io.Serializable;

/**
 * 购物车里的一本书
 */
public class CartItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bookPath;// 书的文件夹
	private int count;// 份数
	private boolean isNew;
	private long time;// 最后加入的时间
	private transient boolean subjectDiscounts;// 本次计价时享受了业务折扣

	/**
	 * 读出书的 book.xml，不存在或读不出时为 null
	 */
	public Book coverToBook() {
		if (bookPath == null) {
			return null;
		}
		File file = new File(bookPath, Const.XML_BOOK);
		if (!file.exists()) {
			return null;
		}
		Book book = AppUtils.readFromXML(file, Book.class);
		// A book.xml that lacks its own path is given the cart's folder, so callers can still find
		// the book's files; a path already in the XML is kept.
		if (book != null && book.getPath() == null) {
			book.setPath(bookPath);
		}
		return book;
	}

	public String getBookPath() {
		return bookPath;
	}

	public void setBookPath(String bookPath) {
		this.bookPath = bookPath;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isSubjectDiscounts() {
		return subjectDiscounts;
	}

	public void setSubjectDiscounts(boolean subjectDiscounts) {
		this.subjectDiscounts = subjectDiscounts;
	}

}
