/*
 * Stores the four corners of a quadrilateral, all starting at (0,0), and tests whether a point
 * lies inside it by the even-odd ray-crossing rule.
 */
package com.dralato.hobot;

import android.graphics.Point;

public class CurvePoints {
	public Point[] curveLastPoints = new Point[4];
	public CurvePoints() {
		this.initPoints();
	}
	public void initPoints() {
		int index = 0;
		while(index < this.curveLastPoints.length){
			this.curveLastPoints[index] = new Point();
			index++;
		}
		for(int i=0;i<4;i++) {
			this.curveLastPoints[i].x = 0;
			this.curveLastPoints[i].y = 0;
		}
	}
	//isPointInPoly
	public boolean ptInPolygon(Point pt) {
		boolean bInside = false;
		// Each edge from corner j to corner i flips bInside when it straddles pt.y and crosses
		// that row to the right of pt.x. Edges with equal y fail the first test, so the division
		// never sees zero, and integer division truncates the crossing x.
		for(int i=0,j=3;i<4;j=i++) {
			if((this.curveLastPoints[i].y>pt.y) !=(this.curveLastPoints[j].y>pt.y) &&
				(pt.x<(this.curveLastPoints[j].x-this.curveLastPoints[i].x)*(pt.y-this.curveLastPoints[i].y)/(this.curveLastPoints[j].y-this.curveLastPoints[i].y) +
				this.curveLastPoints[i].x)) {
				bInside = !bInside;
			}
		}
		return bInside;
	}
}
