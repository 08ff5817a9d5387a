/*
 * A ColorDrawable that fills its bounds as a pill with fully rounded ends, drawn with
 * anti-aliasing in the drawable's color and alpha.
 */
package app.media4;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

public class PillDrawable extends ColorDrawable {
    private Path path;
    private RectF rect;
    private Paint paint;

    public PillDrawable(int color) {
        super(color);

        path  = new Path();
        rect  = new RectF();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();

        // The end arcs use ovals one height wide, so each end is a semicircle of radius height/2.
        final int rad = r.bottom - r.top;

        path.reset();

        // Example: bounds 0,0,100,20 give rad 20. The top line runs from x 20 to 80. arcTo adds a
        // line to the arc's start at (90,0) and sweeps round the right end to (90,20). The path
        // then lines to (20,20), and the left arc runs from (10,20) to (10,0).
        path.moveTo(r.left + rad, r.top);
        path.lineTo(r.right - rad, r.top);

        rect.top    = r.top;
        rect.right  = r.right;
        rect.bottom = r.bottom;
        rect.left   = r.right - rad;

        // Angle 270 is the top of the oval, and the 180-degree sweep goes clockwise through the
        // right side to the bottom.
        path.arcTo(rect, 270, 180);
        path.lineTo(r.left + rad, r.bottom);

        rect.top    = r.top;
        rect.left   = r.left;
        rect.bottom = r.bottom;
        rect.right  = r.left + rad;

        path.arcTo(rect, 90, 180);

        paint.setColor(getColor());
        paint.setAlpha(getAlpha());

        // The contour is never closed explicitly; the fill style closes it from (10,0) back to the
        // start.
        canvas.drawPath(path, paint);
    }
}
