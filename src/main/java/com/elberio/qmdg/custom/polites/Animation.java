package com.elberio.qmdg.custom.polites;

/**
 * Interface for managing zoom/move/fling animations.  Animations are also
 * responsible for applying their animation to the view.
 */
public interface Animation {

    /**
     * Apply an animation update.
     * @param view The view to apply the animation to
     * @param time The time in milliseconds elapsed since the last update.
     * @return <code>true</code> if the animation is still running, and
     *          <code>false</code> if it is complete.
     */
    public abstract boolean update(GestureImageView view, long time);
}
