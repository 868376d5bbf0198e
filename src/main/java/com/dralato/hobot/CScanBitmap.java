package com.dralato.hobot;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

/**
 * Layer of the scanned area: each scan step sets the four corners of the area the laser swept
 * and fills that quadrilateral.
 */
public class CScanBitmap extends CBitmap {
    private CurvePoints curvePoints = new CurvePoints();

    public CScanBitmap(int width, int height) {
        super(width, height);
    }

    public void initPoints() {
        curvePoints.initPoints();
    }

    public void setCurvePoints(Point[] points) {
        for (int i = 0; i < curvePoints.curveLastPoints.length; i++) {
            curvePoints.curveLastPoints[i].x = points[i].x;
            curvePoints.curveLastPoints[i].y = points[i].y;
        }
    }

    public void FillPolygonPoint(int color) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawPath(getPath(curvePoints), paint);
    }

    static Path getPath(CurvePoints points) {
        Path path = new Path();
        Point[] p = points.curveLastPoints;
        path.moveTo(p[0].x, p[0].y);
        for (int i = 1; i < p.length; i++) {
            path.lineTo(p[i].x, p[i].y);
        }
        path.close();
        return path;
    }
}
