/*
 * Draws one of seven simple line icons, chosen by type, in a single paint color scaled to fit the
 * drawable bounds. draw maps a 24x24 design grid onto the largest centered square in the bounds,
 * then strokes or fills the shapes for the type; alpha and color filter go straight to the shared
 * paint, so they affect every type alike.
 */
package app.launcher;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class IconDrawable extends Drawable {
    public final int type;
    /**
     * Anti-aliased paint shared by all shapes; draw switches its style between stroke and fill.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();

    public IconDrawable(int type, int color) {
        this.type = type;
        this.paint.setColor(color);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public final void draw(Canvas c) {
        float w = (float) getBounds().width();
        float h = (float) getBounds().height();
        c.save();
        c.translate((float) getBounds().left, (float) getBounds().top);
        // Icons are drawn on a 24x24 grid, scaled and centered in the bounds.
        float s = Math.min(w, h) / 24.0f;
        c.scale(s, s);
        c.translate(((w / s) - 24.0f) / 2.0f, ((h / s) - 24.0f) / 2.0f);
        // Style is set on every draw because types 1, 3 and 4 leave the paint in fill style, and
        // the reused path is reset.
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(2.0f);
        this.path.reset();
        switch (this.type) {
            case 0:
                // House outline: roof peak at (12,4), walls, and a door cut between x 10 and 14.
                this.path.moveTo(3.5f, 11.5f);
                this.path.lineTo(12.0f, 4.0f);
                this.path.lineTo(20.5f, 11.5f);
                this.path.moveTo(6.0f, 10.0f);
                this.path.lineTo(6.0f, 20.0f);
                this.path.lineTo(10.0f, 20.0f);
                this.path.lineTo(10.0f, 14.5f);
                this.path.lineTo(14.0f, 14.5f);
                this.path.lineTo(14.0f, 20.0f);
                this.path.lineTo(18.0f, 20.0f);
                this.path.lineTo(18.0f, 10.0f);
                c.drawPath(this.path, this.paint);
                break;
            case 1:
                this.paint.setStyle(Paint.Style.FILL);
                // 3x3 dots with centers at 5.5, 12 and 18.5 on each axis.
                for (int col = 0; col < 3; col++) {
                    for (int row = 0; row < 3; row++) {
                        c.drawCircle(5.5f + ((float) col * 6.5f), 5.5f + ((float) row * 6.5f), 1.9f, this.paint);
                    }
                }
                break;
            case 2:
                // Microphone: rounded capsule, curved cradle below it, stem and base line.
                RectF body = new RectF(9.0f, 3.0f, 15.0f, 14.0f);
                c.drawRoundRect(body, 3.0f, 3.0f, this.paint);
                this.path.moveTo(5.5f, 11.0f);
                this.path.quadTo(5.5f, 17.5f, 12.0f, 17.5f);
                this.path.quadTo(18.5f, 17.5f, 18.5f, 11.0f);
                this.path.moveTo(12.0f, 17.5f);
                this.path.lineTo(12.0f, 21.0f);
                this.path.moveTo(8.5f, 21.0f);
                this.path.lineTo(15.5f, 21.0f);
                c.drawPath(this.path, this.paint);
                break;
            case 3:
                // Three horizontal tracks, each given a filled knob after the switch to fill.
                c.drawLine(4.0f, 7.0f, 20.0f, 7.0f, this.paint);
                c.drawLine(4.0f, 12.0f, 20.0f, 12.0f, this.paint);
                c.drawLine(4.0f, 17.0f, 20.0f, 17.0f, this.paint);
                this.paint.setStyle(Paint.Style.FILL);
                c.drawCircle(9.0f, 7.0f, 2.6f, this.paint);
                c.drawCircle(15.0f, 12.0f, 2.6f, this.paint);
                c.drawCircle(8.0f, 17.0f, 2.6f, this.paint);
                break;
            case 4:
                this.paint.setStyle(Paint.Style.FILL);
                this.path.moveTo(9.0f, 6.5f);
                this.path.lineTo(18.0f, 12.0f);
                this.path.lineTo(9.0f, 17.5f);
                this.path.close();
                c.drawPath(this.path, this.paint);
                break;
            case 5:
                c.drawLine(12.0f, 5.0f, 12.0f, 19.0f, this.paint);
                c.drawLine(5.0f, 12.0f, 19.0f, 12.0f, this.paint);
                break;
            default:
                // Any other type draws a right-pointing arrow.
                c.drawLine(4.0f, 12.0f, 19.0f, 12.0f, this.paint);
                this.path.moveTo(13.0f, 6.0f);
                this.path.lineTo(19.0f, 12.0f);
                this.path.lineTo(13.0f, 18.0f);
                c.drawPath(this.path, this.paint);
                break;
        }
        c.restore();
    }

    @Override
    public final int getOpacity() {
        // Only the shapes are painted and the rest of the bounds stays clear.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void setAlpha(int a) {
        this.paint.setAlpha(a);
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
    }
}
