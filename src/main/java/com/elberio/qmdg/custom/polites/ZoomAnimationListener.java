package com.elberio.qmdg.custom.polites;

/**
 * Callback used to apply zoom changes to the view.
 */
public interface ZoomAnimationListener {

    /**
     * Called periodically for the zoom.  After each animation cycle, the zoom
     * factor should be applied to the view.
     * @param zoom The zoom factor to be applied
     * @param x The X coordinate of the zoom focal point
     * @param y the Y coordinate of the zoom focal point
     */
    public void onZoom(float zoom, float x, float y);

    /**
     * Whenever the zoom animation is complete, this method is called.  Use
     * this to perform some action after the animation is complete.
     */
    public void onComplete();
}
