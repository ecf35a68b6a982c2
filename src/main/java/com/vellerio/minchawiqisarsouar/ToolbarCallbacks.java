/*
 * Groups the two callback interfaces a screen implements to learn its toolbar colours and when it
 * may load ads.
 */
package com.vellerio.minchawiqisarsouar;

/**
 * What a screen hears from its base activity once it is laid out.
 */
public class ToolbarCallbacks {

    /** The toolbar's background and text colours, -1 when there is none. */
    public interface OnSwatchReadyListener {
        void onSwatchReady(int color, int textColor);
    }

    /** The screen may load its ads now. */
    public interface OnAdLoadListener {
        void onDelayedAdLoad();
    }
}
