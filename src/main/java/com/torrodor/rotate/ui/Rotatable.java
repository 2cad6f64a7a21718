package com.torrodor.rotate.ui;

/** Common interface to rotate a view. */
public interface Rotatable {
    /**
     * Sets the orientation of the view.
     *
     * @param orientation angle in degrees
     */
    void setOrientation(int orientation);
}
