package com.mt.app.spaces.interfaces;

/**
 * A main block of BlocksLayout. The layout sizes it by its width to height ratio, caps it at the
 * object's own width and height in site units (0 means no cap), and lays the row out again when
 * changed reports that the content changed since the last layout.
 */
public interface BlockView {
    double getRatio();

    double getObjectWidth();

    double getObjectHeight();

    boolean changed();
}
