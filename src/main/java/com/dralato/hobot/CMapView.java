package com.dralato.hobot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Square view that shows the map bitmap Hobot draws into. Hobot locks this view while it writes
 * the bitmap, so onDraw reads it under the same lock.
 */
public class CMapView extends View {
    public CBitmap bitmap;
    private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public CMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this) {
            if (bitmap != null && bitmap.bitmap != null) {
                Rect srcRect = new Rect(0, 0, bitmap.bitmap.getWidth(), bitmap.bitmap.getHeight());
                Rect dstRect = new Rect(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(bitmap.bitmap, srcRect, dstRect, mPaint);
            }
        }
    }
}
