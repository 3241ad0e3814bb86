/*
 * On focus change, swaps a GearIconView between two backgrounds. When focused it gets a layered
 * background from the side and background colours with the stored corner radius; when not, a 1 dp
 * bordered background from the surface and overlay colours. It then sets the button's active flag
 * and redraws it.
 */
package app.ui2;

import android.view.View;

import tv.nova.player.MainActivity;

public final class FocusHighlightListener2 implements View.OnFocusChangeListener {
    public final MainActivity activity;
    public final int cornerRadius;

    public FocusHighlightListener2(MainActivity activity, int cornerRadius) {
        this.activity = activity;
        this.cornerRadius = cornerRadius;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        MainActivity activity = this.activity;
        int cornerRadius = this.cornerRadius;
        view.setBackground(hasFocus
                ? ProviderHelper.buildLayeredBackground(activity, ThemePalette.sideColor, cornerRadius, ThemePalette.backgroundColor)
                : ProviderHelper.buildBorderedBackground(ThemePalette.surfaceColor, cornerRadius, ProviderHelper.dpToPx(activity, 1f), ThemePalette.overlayColor));
        // The cast fails with ClassCastException if this listener is set on any view that is not a
        // GearIconView.
        GearIconView button = (GearIconView) view;
        button.active = hasFocus;
        button.invalidate();
    }
}
