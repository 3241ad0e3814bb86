/*
 * Draws a filled gear centred in the view. onSizeChanged rebuilds the gear's outline for each new
 * size, while onDraw only picks a colour and fills it. The outline is a disc joined with eight
 * teeth, with a centre hole cut out. It is built around the origin and then moved to the view's
 * centre. The active flag chooses between two theme colours, and a change to it shows only after
 * invalidate.
 */
package app.ui2;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import tv.nova.player.MainActivity;

/**
 * View that draws a filled gear icon, highlighted when active.
 */
public final class GearIconView extends View {
    public boolean active;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path gearPath = new Path();

    public GearIconView(MainActivity activity) {
        super(activity);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        fillPaint.setColor(active ? ThemePalette.textColor : ThemePalette.textMutedColor);
        canvas.drawPath(gearPath, fillPaint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        gearPath.reset();
        // Same mapping as the eye icon, a 24-unit grid onto dpToPx(20), so the two icons come out
        // the same size.
        float scale = ProviderHelper.dpToPx(getContext(), 20f) / 24f;
        // Build gear by union of a center disc + 8 rounded-rectangle teeth.
        Path body = new Path();
        body.addCircle(0, 0, 7.6f * scale, Path.Direction.CW);
        for (int i = 0; i < 8; i++) {
            Path tooth = new Path();
            // Each tooth is 4.2 units wide and spans radius 6 to 11. It overlaps the 7.6-unit
            // disc, so the union joins them into one outline. Rotating by i*45 degrees spaces the
            // eight teeth evenly.
            RectF r = new RectF(-2.1f * scale, -11f * scale, 2.1f * scale, -6f * scale);
            tooth.addRoundRect(r, 0.9f * scale, 0.9f * scale, Path.Direction.CW);
            Matrix m = new Matrix();
            m.setRotate(i * 45f);
            tooth.transform(m);
            body.op(tooth, Path.Op.UNION);
        }
        // Subtract center hole
        Path inner = new Path();
        inner.addCircle(0, 0, 3.3f * scale, Path.Direction.CW);
        body.op(inner, Path.Op.DIFFERENCE);

        gearPath.set(body);
        // The offset comes last because the teeth rotate about the origin; centring first would
        // swing them around the wrong point.
        gearPath.offset(w / 2f, h / 2f);
    }
}
