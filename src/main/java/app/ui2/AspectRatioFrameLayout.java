package app.ui2;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that measures itself to a 16:9 box.
 *
 * Behaviour:
 *   1. Re-measure with height = width × 9/16.
 *   2. If that exceeds a bounded parent height, shrink width by the
 *      reverse ratio so the box fits.
 */
public final class AspectRatioFrameLayout extends FrameLayout {
    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = width * 9 / 16;
        // If the desired height exceeds the available space, scale down to fit instead.
        int maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED
                && maxHeight > 0
                && height > maxHeight) {
            // Example: width 1280 gives height 720. With a bounded height of 600, width becomes
            // 1066 (integer division of 9600 / 9) and height 600. An UNSPECIFIED or zero height
            // keeps the 16:9 result.
            width = maxHeight * 16 / 9;
            height = maxHeight;
        }
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
