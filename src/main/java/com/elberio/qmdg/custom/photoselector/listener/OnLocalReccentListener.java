/*
 * Single-method callback that hands a list of PhotoModel objects to onPhotoLoaded.
 */
package com.elberio.qmdg.custom.photoselector.listener;

import com.elberio.qmdg.custom.photoselector.model.PhotoModel;

import java.util.List;

/**
 * 最近照片监听
 */
public interface OnLocalReccentListener {
    public void onPhotoLoaded(List<PhotoModel> list);
}
