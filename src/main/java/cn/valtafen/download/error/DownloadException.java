/*
 * Checked exception that carries a message for a failed download.
 */
package cn.valtafen.download.error;

public class DownloadException extends Exception {

	private static final long serialVersionUID = 1L;

	public DownloadException(String message) {
		super(message);
	}

}
