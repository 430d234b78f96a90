package com.elberio.qmdg.custom.polites;

/**
 * The view the animations act on; nothing here calls a member of it.
 */
public class GestureImageView {
}
