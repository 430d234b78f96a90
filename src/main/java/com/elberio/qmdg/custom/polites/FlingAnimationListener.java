package com.elberio.qmdg.custom.polites;

/**
 * Callback used to apply movement to the view.
 */
public interface FlingAnimationListener {

    /**
     * Called periodically for the fling animation.  Each move event should be
     * applied to the view in this callback.
     *
     * @param dX The amount of horizontal movement to be applied to the view
     * @param dY The amount of vertical movement to be applied to the view
     */
    public void onMove(float dX, float dY);

    /**
     * Called when the fling has completed.
     */
    public void onComplete();
}
