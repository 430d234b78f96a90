package com.elberio.qmdg.custom.photoselector.model;

/**
 * 照片
 */
public class PhotoModel {
}
