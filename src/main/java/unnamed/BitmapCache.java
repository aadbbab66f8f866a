package unnamed;

import android.graphics.Bitmap;

/**
 * The bitmaps SystemTextRenderer reuses, and the size they were made for.
 */
public final class BitmapCache {
    public Bitmap[] bitmaps;
    public int width;
    public int height;
}
