package com.elberio.qmdg.custom.polites;

/**
 * Interface used to receive callbacks during zoom/pan operations.
 */
public interface GestureImageViewListener {

    /**
     * Called whenever the user zooms in or out.
     * @param scale The current scale factor
     */
    public void onScale(float scale);

    /**
     * Called whenever the user moves the image by scrolling.
     * @param x The current x position
     * @param y The current y position
     */
    public void onPosition(float x, float y);

    /**
     * Called when it is likely that the popup menu should be displayed.
     * @param x The current x position of the image
     * @param y The current y position of the image
     */
    public void onTouch(float x, float y);
}
