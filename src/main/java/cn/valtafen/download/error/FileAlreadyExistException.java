/*
 * Download error for a file that already exists, carrying only a message.
 */
package cn.valtafen.download.error;

public class FileAlreadyExistException extends DownloadException {
	private static final long serialVersionUID = 1L;

	public FileAlreadyExistException(String message) {
		super(message);
	}

}
