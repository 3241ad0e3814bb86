package app.ui2;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Gives a view a rounded-rectangle outline over its full bounds. With setClipToOutline(true) the
 * poster images are clipped to the same corners as their card, e.g. a 10dp radius for grid cards
 * and 16dp for the banner.
 */
public final class RoundedOutlineProvider extends ViewOutlineProvider {
    public final int radius;

    public RoundedOutlineProvider(int radius) {
        this.radius = radius;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
