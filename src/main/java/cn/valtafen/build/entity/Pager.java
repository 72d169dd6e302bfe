/*
 * State of one page of a book being built: the source photo, the generated page image, the text,
 * and the edit state (image matrix, effect and brightness color matrices, effect maker, rotation)
 * needed to reopen the page in the editor. Each page carries a random uuid fixed at construction
 * with no setter, so it stays the same when the page number changes. The class is Serializable, so
 * a maker set here is serialized along with it and has to be serializable itself.
 */
package cn.valtafen.build.entity;

import cn.valtafen.build.entity.spliter.PXSpliterMaker;

import java.io.Serializable;
import java.util.UUID;

/**
 * 书的一页
 */
public class Pager implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uuid;
	private int page;// 页码，从1开始
	private int template = -1;// 模板id，-1 无模板
	private String bookPath;// 书的文件夹
	private String src;// 原图
	private String image;// 生成的页面图片，"null" 表示自动模板
	private String tempImage;
	private String content;// 文字
	/**
	 * The three float arrays are stored as given, not copied, so a caller changing its array
	 * afterwards changes the page too.
	 */
	private float[] matrix;// 编辑时图片的矩阵
	private float[] color;// 特效 ColorMatrix
	private float[] light;// 亮度 ColorMatrix
	private PXSpliterMaker maker;// 特效
	private boolean rotate;// 图片旋转了90/270度
	private boolean warn;// 像素不足
	private boolean newAddImage;// 本次添加的第一页

	public Pager() {
		// A fresh random id per instance; a Pager restored by deserialization skips this
		// constructor and keeps the id it was saved with.
		uuid = UUID.randomUUID().toString();
	}

	public String getUuid() {
		return uuid;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getTemplate() {
		return template;
	}

	public void setTemplate(int template) {
		this.template = template;
	}

	public String getBookPath() {
		return bookPath;
	}

	public void setBookPath(String bookPath) {
		this.bookPath = bookPath;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getTempImage() {
		return tempImage;
	}

	public void setTempImage(String tempImage) {
		this.tempImage = tempImage;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public float[] getMatrix() {
		return matrix;
	}

	public void setMatrix(float[] matrix) {
		this.matrix = matrix;
	}

	public float[] getColor() {
		return color;
	}

	public void setColor(float[] color) {
		this.color = color;
	}

	public float[] getLight() {
		return light;
	}

	public void setLight(float[] light) {
		this.light = light;
	}

	public PXSpliterMaker getMaker() {
		return maker;
	}

	public void setMaker(PXSpliterMaker maker) {
		this.maker = maker;
	}

	public boolean isRotate() {
		return rotate;
	}

	public void setRotate(boolean rotate) {
		this.rotate = rotate;
	}

	public boolean isWarn() {
		return warn;
	}

	public void setWarn(boolean warn) {
		this.warn = warn;
	}

	public boolean isNewAddImage() {
		return newAddImage;
	}

	public void setNewAddImage(boolean newAddImage) {
		this.newAddImage = newAddImage;
	}

}
