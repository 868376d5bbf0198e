/*
 * Draws a polyline through points supplied as parallel X and Y lists, using a 10-pixel stroke in
 * the chosen colour. setCoordinates keeps the lists and schedules a redraw; onDraw rebuilds the
 * paint each frame, keeping only its colour, and joins the points in order.
 */
package com.dralato.hobot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class LineView extends View {
    //画笔
    private Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    //点的集合
    private List<Float> mCoordinatesX;
    private List<Float> mCoordinatesY;

    public LineView(Context context) {
        super(context);
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置线条颜色
     */
    public void setLineColor(int lineColor) {
        mLinePaint.setColor(lineColor);
        invalidate();
    }

    /**
     * Lists are kept by reference, so later changes appear on the next draw; Y must have at least
     * as many entries as X.
     */
    public void setCoordinates(List<Float> coordinatesX, List<Float> coordinatesY) {
        ensureCoordinates();
        mCoordinatesX = coordinatesX;
        mCoordinatesY = coordinatesY;
        invalidate();
    }

    private void ensureCoordinates() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCoordinatesX != null) {
            int lineColor = mLinePaint.getColor();
            // A fresh paint keeps only the colour, so stroke style and width are always reset
            // here.
            mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mLinePaint.setColor(lineColor);
            mLinePaint.setStyle(Paint.Style.STROKE);//只描边
            mLinePaint.setStrokeWidth(10f);
            //利用Path绘制路线
            Path path = new Path();
            for (int i = 0; i < mCoordinatesX.size(); i++) {
                // The first point uses moveTo so the line does not start at the origin; with a
                // single point nothing visible is drawn.
                if (i == 0) path.moveTo(mCoordinatesX.get(i), mCoordinatesY.get(i));
                else path.lineTo(mCoordinatesX.get(i), mCoordinatesY.get(i));
            }
            //绘制路径
            canvas.drawPath(path, mLinePaint);
        }

    }
}
