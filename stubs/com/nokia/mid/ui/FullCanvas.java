/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is a MIDP 2.0
 * Canvas that turns full-screen mode on, nothing more; the soft keys reach keyPressed as -6/-7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas also defines the soft key constants; this stub defines none.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
