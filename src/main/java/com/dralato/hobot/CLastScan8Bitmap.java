package com.dralato.hobot;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * Keeps the last 8 scan areas set (oldest overwritten first) and fills them in a highlight colour,
 * so the newest sweep of the robot stands out on the map. clear() erases the pixels only; the
 * areas stay until setupArray().
 */
public class CLastScan8Bitmap extends CBitmap {
    private static final int LAST_SCAN_COUNT = 8;
    private static final int highlightColor = 0xFFA0E6FF;
    private CurvePoints[] lastPoints = new CurvePoints[LAST_SCAN_COUNT];
    private int nextIndex = 0;

    public CLastScan8Bitmap(int width, int height) {
        super(width, height);
    }

    public void setupArray() {
        for (int i = 0; i < LAST_SCAN_COUNT; i++) {
            lastPoints[i] = new CurvePoints();
        }
        nextIndex = 0;
    }

    public void clear() {
        bitmap.eraseColor(Color.TRANSPARENT);
    }

    public void setCurvePoints(Point[] points) {
        Point[] target = lastPoints[nextIndex].curveLastPoints;
        for (int i = 0; i < target.length; i++) {
            target[i].x = points[i].x;
            target[i].y = points[i].y;
        }
        nextIndex = (nextIndex + 1) % LAST_SCAN_COUNT;
    }

    public void FillPolygonPoint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(highlightColor);
        for (int i = 0; i < LAST_SCAN_COUNT; i++) {
            canvas.drawPath(CScanBitmap.getPath(lastPoints[i]), paint);
        }
    }
}
