/*
 * Keeps one lazily created, process-wide instance that holds a single background bitmap for
 * callers to set and read.
 */
package com.callaza.horizon;

import android.graphics.Bitmap;

/**
 * Singleton which stores few global variables for the application
 */
public class InitializeApp {
    private static InitializeApp mInstance = null;

    private Bitmap backgroundImage = null;

    protected InitializeApp() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized InitializeApp getInstance() {

        if (null == mInstance) {
            mInstance = new InitializeApp();
        }
        return mInstance;
    }

    public void setImage(Bitmap bitmap) {
        backgroundImage = bitmap;
    }

    public Bitmap getBackgroundImage() {
        return this.backgroundImage;
    }
}
