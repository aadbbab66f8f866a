/*
 * Draws a string into two same-sized ARGB bitmaps, one in the top color and one in the bottom
 * color, and reports the text's measured size. Both the bitmap pair and the returned
 * JavaRenderedData are static and are reused on every call. So each call overwrites the previous
 * result's pixels and fields, and callers must finish with a result before rendering again.
 */
package com.ixbevex.tech;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import unnamed.BitmapCache;

public class SystemTextRenderer {
    private static BitmapCache bitmapCache = null;
    private static JavaRenderedData renderedData = null;

    public static JavaRenderedData RenderText(String text, String fontFamily, float fontSize, int topColor, int bottomColor) {
        Bitmap[] bitmaps = new Bitmap[2];
        Paint paint = new Paint();
        Typeface typeface = Typeface.create(fontFamily, Typeface.NORMAL);

        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        paint.setTextSize(fontSize);
        // Both sizes are rounded up to whole pixels: a measured width of 17.2 gives 18, and the
        // height is the font size rounded up.
        int textWidth = (int)Math.ceil(paint.measureText(text));
        int textHeight = (int)Math.ceil(paint.getTextSize());

        for(int k = 0; k < bitmaps.length; k++) {
            if(bitmapCache == null) {
                bitmapCache = new BitmapCache();
                bitmapCache.bitmaps = new Bitmap[2];
            }

            Bitmap bitmap = bitmapCache.bitmaps[k];
            // A new pair is made when a bitmap is missing or either dimension is too small. The
            // cached size is then set to the current text, so cached 100x20 with text 80x30
            // becomes 80x30. Both bitmaps are replaced together while k is 0, so at k is 1 the
            // fresh bitmap is already there.
            if(bitmapCache.bitmaps[k] == null || textWidth > bitmapCache.width || textHeight > bitmapCache.height) {
                bitmapCache.width = textWidth;
                bitmapCache.height = textHeight;
                bitmapCache.bitmaps[0] = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888); // this is the top color
                bitmapCache.bitmaps[1] = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888); // this is the bottom color
                bitmap = bitmapCache.bitmaps[k];
            }
            bitmaps[k] = bitmap;
            // A reused bitmap still holds the previous text and may be larger than this one, so it
            // is cleared to transparent first.
            bitmaps[k].eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(bitmaps[k]);
            int color = k == 0 ? topColor : bottomColor;
            // The color is unpacked as RGBA, with alpha in the low byte. For example, 0xFF000080
            // gives alpha 0x80, red 0xFF, green 0, blue 0.
            paint.setARGB(color >> 0 & 0xff, color >> 24 & 0xff, color >> 16 & 0xff, color >> 8 & 0xff);
            canvas.drawText(text, 0.0F, textHeight, paint);
        }

        // The same instance is returned every time. Its width and height give the text size, which
        // can be smaller than the reused bitmaps.
        if(renderedData == null) {
            renderedData = new JavaRenderedData();
        }
        renderedData.topBitmap = bitmaps[0];
        renderedData.bottomBitmap = bitmaps[1];
        renderedData.width = textWidth;
        renderedData.height = textHeight;

        return renderedData;
    }

    public static class JavaRenderedData {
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
}
