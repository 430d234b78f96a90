/*
 * Single-method callback that hands a list of AlbumModel objects to onAlbumLoaded.
 */
package com.elberio.qmdg.custom.photoselector.listener;

import com.elberio.qmdg.custom.photoselector.model.AlbumModel;

import java.util.List;

/**
 * 本地相册回调
 */
public interface OnLocalAlbumListener {
    public void onAlbumLoaded(List<AlbumModel> albums);
}
