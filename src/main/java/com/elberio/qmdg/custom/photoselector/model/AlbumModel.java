package com.elberio.qmdg.custom.photoselector.model;

/**
 * 相册
 */
public class AlbumModel {
}
