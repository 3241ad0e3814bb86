/*
 * Focus-change listener that restyles a view's rounded background for one of three screens, chosen
 * by kind, using ThemePalette colours and dp sizes converted through the target. Kind 0 expects a
 * MovieBrowserView target, kind 1 a MainActivity, and any other kind a plain Context; the target
 * is cast to match, so a target of the wrong type fails at the first focus change. Kinds 0 and 1
 * also scale the view up by 6% over 120 ms while it is focused.
 */
package app.ui2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import tv.nova.player.MainActivity;

public final class FocusStyler implements View.OnFocusChangeListener {
    public final Object target;
    public final boolean selected;
    public final int kind;

    public FocusStyler(Object target, boolean selected, int kind) {
        this.kind = kind;
        this.target = target;
        this.selected = selected;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.kind) {
            case 0: {
                MovieBrowserView movieBrowserView = (MovieBrowserView)this.target;
                // Selection wins over focus: a selected card keeps accentColor whether or not it
                // is focused.
                int color = selected
                        ? ThemePalette.accentColor
                        : hasFocus
                                ? ThemePalette.focusRingColor
                                : ThemePalette.surfaceColor;

                view.setBackground(ProviderHelper.roundedBackground(color, ProviderHelper.dpToPx(movieBrowserView.activity, 17), ProviderHelper.dpToPx(movieBrowserView.activity, hasFocus ? 2 : 1), hasFocus ? ThemePalette.textColor : ThemePalette.cardColor));
                view.animate().scaleX(hasFocus ? 1.06f : 1.0f).scaleY(hasFocus ? 1.06f : 1.0f).setDuration(120).start();
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity)this.target;
                if (hasFocus) {
                    Drawable glow = ProviderHelper.roundedBackground(ThemePalette.focusRingColor, ProviderHelper.dpToPx(mainActivity, 17), ProviderHelper.dpToPx(mainActivity, 2), ThemePalette.accentColor);

                    view.setBackground(glow);
                } else {
                    // Unfocused, only a selected view keeps a fill, accentColor blended 10% into
                    // surfaceColor with no border; otherwise the background is removed.
                    Drawable drawable = this.selected ? ProviderHelper.roundedBackground(ThemePalette.blendColor(0.10f, ThemePalette.surfaceColor, ThemePalette.accentColor), ProviderHelper.dpToPx(mainActivity, 17), 0, 0) : null;

                    view.setBackground(drawable);
                }
                view.animate().scaleX(hasFocus ? 1.06f : 1.0f).scaleY(hasFocus ? 1.06f : 1.0f).setDuration(120).start();
                return;
            }
            default: {
                // The fill depends on both flags, e.g. selected and focused gives accentSoftColor,
                // while unselected and unfocused gives borderColor.
                int fill = this.selected ? (hasFocus ? ThemePalette.accentSoftColor : ThemePalette.accentColor) : (hasFocus ? ThemePalette.sideColor : ThemePalette.borderColor);
                Context context = (Context)this.target;
                view.setBackground(hasFocus ? ProviderHelper.buildLayeredBackground(context, fill, ProviderHelper.dpToPx(context, 12), ThemePalette.surfaceColor) : ProviderHelper.roundedBackground(fill, ProviderHelper.dpToPx(context, 12), ProviderHelper.dpToPx(context, 1), ThemePalette.panelColor));
                return;
            }
        }
    }

    /**
     * Always sets kind 2, so the default branch applies.
     */
    public FocusStyler(boolean selected, Context target) {
        this.kind = 2;
        this.selected = selected;
        this.target = target;
    }
}
