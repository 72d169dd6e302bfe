package cn.valtafen.camera.gallery;

import android.net.Uri;

import java.util.HashMap;

// A list of images.
public interface IImageList {
    public int getCount();

    public boolean isEmpty();

    /**
     * Being a map, a repeated key keeps only one entry.
     */
    public HashMap<String, String> getBucketIds();

    // Returns the index-th image.
    public IImage getImageAt(int index);

    // get image by uri
    public IImage getImageForUri(Uri uri);

    // returns index of image in the imagelist
    public int getImageIndex(IImage image);

    // removes an image from the list, returns whether the delete succeeded
    public boolean removeImage(IImage image);

    // removes an image at a certain position.
    public boolean removeImageAt(int i);

    public void close();
}
