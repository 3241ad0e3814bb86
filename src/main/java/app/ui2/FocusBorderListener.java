package app.ui2;

import android.content.Context;
import android.view.View;

/**
 * Focus listener that swaps a control's background between its focused and
 * unfocused look and updates the highlight of an eye toggle.
 */
public final class FocusBorderListener implements View.OnFocusChangeListener {

    public final Context context;
    public final int radius;
    public final EyeToggleView toggleView;

    public FocusBorderListener(Context context, int radius, EyeToggleView toggleView) {
        this.context = context;
        this.radius = radius;
        this.toggleView = toggleView;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        Context ct = context;
        int r = radius;
        view.setBackground(hasFocus
                ? ProviderHelper.buildLayeredBackground(ct, ThemePalette.sideColor, r, ThemePalette.surfaceColor)
                : ProviderHelper.buildBorderBackground(ThemePalette.borderColor, r, ProviderHelper.dpToPx(ct, 1), ThemePalette.overlayColor));
        toggleView.selected = hasFocus;
        // Setting selected does not redraw the view by itself, so the new colour needs invalidate.
        toggleView.invalidate();
    }
}
