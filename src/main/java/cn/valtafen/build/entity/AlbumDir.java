/*
 * Serializable record of one image folder: its name, path, modification time, picture count and
 * first picture, plus a list of MediaImage entries. The add methods fill that list and
 * findMediaImage searches it.
 */
package cn.valtafen.build.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class AlbumDir implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public String folderName = null;
	
	public String path;
	
	public long lastModifyTime = 0L;
	
	public int picNum;
	
	public String firstPic;
	
	public String file;
	
	public ArrayList<MediaImage> imageList = new ArrayList<MediaImage>();

	/**
	 * Marked transient, so it is not serialized; a deserialized instance holds false, because
	 * field initializers do not run on deserialization.
	 */
	public transient boolean check = true;
	
	/**
	 * Both add methods recreate the list first if it has been set to null.
	 */
	public void addImage(MediaImage image){
		if(imageList == null)
			imageList = new ArrayList<MediaImage>();
		imageList.add(image);
	}
	
	
	public void addAllImage(ArrayList<MediaImage> images){
		if(imageList == null)
			imageList = new ArrayList<MediaImage>();
		imageList.addAll(images);
	}
	
	/**
	 * Linear scan returning the first image whose data string equals the argument, or null when
	 * the list is null or has no match.
	 */
	public MediaImage findMediaImage(String data){
		if(imageList != null){
			for(MediaImage mediaImage : imageList){
				if(mediaImage.getData().equals(data)){
					return mediaImage;
				}
			}
		}
		return null;
	}
}
