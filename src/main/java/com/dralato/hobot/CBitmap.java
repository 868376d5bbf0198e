package com.dralato.hobot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

/**
 * An ARGB_8888 bitmap with the drawing calls Hobot uses. A new bitmap is transparent, so layers
 * drawn onto another with DrawImage blend over it.
 */
public class CBitmap {
    public int width;
    public int height;
    public Bitmap bitmap;
    protected Canvas canvas;

    public CBitmap(int width, int height) {
        this.width = width;
        this.height = height;
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);
    }

    public void fillColor(int color) {
        bitmap.eraseColor(color);
    }

    public void FillRectangle(float left, float top, float right, float bottom, int color) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    public void DrawImage(CBitmap src, Rect srcRect, Rect dstRect) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(src.bitmap, srcRect, dstRect, paint);
    }

    /**
     * radii: width is the horizontal radius, height the vertical one.
     */
    public void FillEllipse(PointF centre, Size radii, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        RectF oval = new RectF(centre.x - radii.getWidth(), centre.y - radii.getHeight(),
                centre.x + radii.getWidth(), centre.y + radii.getHeight());
        canvas.drawOval(oval, paint);
    }

    public void freeBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        canvas = null;
    }
}
