package com.pelvaro.main.pixer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One album (media store bucket): its name and the paths of its pictures. Serializable, as it
 * travels to GridViewActivity in the "imagelist" extra.
 */
public class PhotoUpImageBucket implements Serializable {
    String bucketName;
    List<String> imageList = new ArrayList<String>();

    public String getBucketName() {
        return bucketName;
    }

    public List<String> getImageList() {
        return imageList;
    }
}
