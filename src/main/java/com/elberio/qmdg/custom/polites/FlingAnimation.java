package com.elberio.qmdg.custom.polites;

/**
 * FlingAnimation decays over time using a simple physics model.
 */
public class FlingAnimation implements Animation {

    private float factor = 0.95f;
    private float threshold = 10f;
    private FlingAnimationListener listener;
    private float velocityX;
    private float velocityY;

    /**
     * {@inheritDoc}
     */
    public boolean update(GestureImageView view, long time) {
        // Time arrives in milliseconds, so dividing by 1000 turns px/s into pixels for this frame:
        // 1000 px/s over 16 ms moves 16 px.
        float delta = time / 1000f;
        float dX = velocityX * delta;
        float dY = velocityY * delta;
        // Decay is applied once per call, not scaled by elapsed time, and the move above uses the
        // speed before decay. At 0.95, 1000 px/s falls below 10 after about 90 calls.
        velocityX *= factor;
        velocityY *= factor;

        // The fling keeps running while both velocities stay above the threshold.
        boolean running =
            Math.abs(velocityX) > threshold &&
            Math.abs(velocityY) > threshold;

        // Notify the listener to apply the movement to the view.
        if (listener != null) {
            listener.onMove(dX, dY);
        }

        // If the animation is not running then animation is finished.
        if (listener != null && !running) {
            // onComplete comes right after the final onMove, in the same update.
            listener.onComplete();
        }

        return running;
    }

    /**
     * Set the initial velocity along the X-axis.
     * @param velocityX The initial velocity along the X-axis
     *      in pixels per second.
     */
    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    /**
     * Set the initial velocity along the Y-axis.
     * @param velocityY The initial velocity along the Y-axis
     *      in pixels per second.
     */
    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    /**
     * Set a decay factor to control the speed of the fling.  The
     *      default value of 0.95 should be sufficient for most situations.
     * @param factor The decay factor (0..1)
     */
    public void setFactor(float factor) {
        this.factor = factor;
    }

    /**
     * Set the object that will be notified every animation cycle along with the
     * amount of movement that should be applied to the view.
     * @param listener The object to be notified every cycle
     */
    public void setListener(FlingAnimationListener listener) {
        this.listener = listener;
    }
}
