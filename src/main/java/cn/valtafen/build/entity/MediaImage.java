/*
 * One photo from an album or folder: its MediaStore id, file path, date, list position, the size
 * it is to be decoded to and an optional thumbnail path, all plain fields set by whoever loads the
 * photo.
 */
package cn.valtafen.build.entity;

import java.io.Serializable;

/**
 * 相册或文件夹里的一张照片
 */
public class MediaImage implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;// MediaStore _ID，0 未知
	private String data;// 文件路径
	private long date;// 毫秒
	private int pos;// 列表位置
	private int reqWidth;
	private int reqHeight;
	private String thumbnails;// 缩略图路径

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public int getReqWidth() {
		return reqWidth;
	}

	public void setReqWidth(int reqWidth) {
		this.reqWidth = reqWidth;
	}

	public int getReqHeight() {
		return reqHeight;
	}

	public void setReqHeight(int reqHeight) {
		this.reqHeight = reqHeight;
	}

	/**
	 * 缓存和视图的标记：文件路径
	 */
	public String getTag() {
		// The file path itself is the tag, so two objects for the same file share one cache entry
		// and view tag, and a null path gives a null tag.
		return data;
	}

	public String getThumbnails() {
		return thumbnails;
	}

	public void setThumbnails(String thumbnails) {
		this.thumbnails = thumbnails;
	}

}
