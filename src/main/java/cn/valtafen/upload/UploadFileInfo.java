/*
 * An immutable record of one upload log row: an id, a file name and a status, each set once by the
 * constructor.
 */
package cn.valtafen.upload;

/**
 * upload_log 的一行
 */
public class UploadFileInfo {

	private int id;
	private String fileName;
	private int status;// 0-待上传，1-已上传

	public UploadFileInfo(int id, String fileName, int status) {
		this.id = id;
		this.fileName = fileName;
		this.status = status;
	}

	public int getId() {
		return id;
	}

	public String getFileName() {
		return fileName;
	}

	public int getStatus() {
		return status;
	}

}
