/*
 * Draws an eye icon centred in the view: an outline made of two quadratic curves, a round iris,
 * and a diagonal slash when crossed is set. The selected flag only picks the stroke colour.
 * Nothing here watches either flag, so whoever changes one must call invalidate to redraw.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * View that draws the eye icon used by the password-visibility toggle,
 * optionally crossed out.
 */
public final class EyeToggleView extends View {
    public boolean crossed;
    public boolean selected;
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path eyePath = new Path();

    public EyeToggleView(Context context) {
        super(context);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // The icon is laid out on a 24-unit grid mapped onto dpToPx(20), so every coordinate and
        // the stroke width are multiplied by scale.
        float scale = ProviderHelper.dpToPx(getContext(), 20f) / 24f;
        float originX = w / 2f;
        float originY = h / 2f;
        strokePaint.setStrokeWidth(2f * scale);
        strokePaint.setColor(selected ? ThemePalette.textColor : ThemePalette.textMutedColor);

        // Eye shape (outer outline + iris)
        eyePath.reset();
        eyePath.moveTo(originX - 10f * scale, originY);
        // Control points 11 units above and below the centre bow the outline between the tips at
        // ±10 units, giving the almond shape.
        eyePath.quadTo(originX, originY - 11f * scale, originX + 10f * scale, originY);
        eyePath.quadTo(originX, originY + 11f * scale, originX - 10f * scale, originY);
        eyePath.close();
        canvas.drawPath(eyePath, strokePaint);

        canvas.drawCircle(originX, originY, 3f * scale, strokePaint);
        if (crossed) {
            canvas.drawLine(originX - 9f * scale, originY - 8f * scale,
                    originX + 9f * scale, originY + 8f * scale, strokePaint);
        }
    }
}
