/*
 * Download error for a lack of memory, carrying only a message.
 */
package cn.valtafen.download.error;

public class NoMemoryException extends DownloadException {
	private static final long serialVersionUID = 1L;

	public NoMemoryException(String message) {
		super(message);
	}

}
