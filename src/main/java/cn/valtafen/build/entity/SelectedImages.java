/*
 * Keeps a selection of MediaImage objects, shared across the whole process, in one static list.
 * The list-style helpers all go through getMediaImages.
 */
package cn.valtafen.build.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class SelectedImages implements Serializable {
	private static final long serialVersionUID = 1L;

	public static ArrayList<MediaImage> mediaImages = new ArrayList<MediaImage>();

	/**
	 * Stores the caller's list by reference, so later changes made through this class also change
	 * that list.
	 */
	public static void setMediaImages(ArrayList<MediaImage> _mediaImages) {
		mediaImages = _mediaImages;
	}

	public static ArrayList<MediaImage> getMediaImages() {
		// Recreates an empty list when a null was stored, so the helpers below act on a list
		// instead of throwing.
		if (mediaImages == null) {
			mediaImages = new ArrayList<MediaImage>();
		}
		return mediaImages;
	}

	public static boolean isEmpty() {
		return getMediaImages().isEmpty();
	}

	public static int size() {
		return getMediaImages().size();
	}

	public static boolean add(MediaImage mediaImage) {
		return getMediaImages().add(mediaImage);
	}

	/**
	 * contains and remove match entries by MediaImage's equals.
	 */
	public static boolean contains(MediaImage mediaImage) {
		return getMediaImages().contains(mediaImage);
	}

	public static boolean remove(MediaImage mediaImage) {
		return getMediaImages().remove(mediaImage);
	}

	public static void clear() {
		getMediaImages().clear();
	}

}
