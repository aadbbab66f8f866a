package com.ixbevex.tech;

import android.graphics.Bitmap;

/**
 * Result of the last RenderText call; the same instance is reused every time.
 */
public class SystemTextRenderer$JavaRenderedData {
    Bitmap bottomBitmap;
    int height;
    Bitmap topBitmap;
    int width;

    Bitmap getBottomBitmap() {
        return bottomBitmap;
    }

    int getHeight() {
        return height;
    }

    Bitmap getTopBitmap() {
        return topBitmap;
    }

    int getWidth() {
        return width;
    }
}
