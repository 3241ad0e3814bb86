/*
 * Restyles a view's background on each focus change, choosing one of three looks by the kind fixed
 * at construction, with colours from ThemePalette and drawables from ProviderHelper. Kind 0 always
 * uses a bordered background with 10 dp corners: a focus-ring stroke 2 dp wide over the accent
 * colour when focused, and a 1 dp border over the card colour when not. Kind 1 and every other
 * kind switch between a layered background when focused and a 1 dp bordered one when not, with 12
 * dp and 11 dp corners respectively.
 */
package app.ui2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class FocusStyleListener2 implements View.OnFocusChangeListener {
    /**
     * Any value other than 0 or 1 selects the default style.
     */
    public final int kind;
    public final Context context;

    public FocusStyleListener2(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.kind) {
            case 0: {
                int strokeColor = hasFocus ? ThemePalette.focusRingColor : ThemePalette.borderColor;
                Context context = this.context;
                view.setBackground(ProviderHelper.buildBorderedBackground(
                        strokeColor,
                        ProviderHelper.dpToPx(context, 10.0F),
                        ProviderHelper.dpToPx(context, hasFocus ? 2f : 1f),
                        hasFocus ? ThemePalette.accentColor : ThemePalette.cardColor
                ));
                return;
            }
            case 1: {
                int strokeColor = hasFocus ? ThemePalette.sideColor : ThemePalette.borderColor;
                Context context = this.context;
                if (hasFocus) {
                    view.setBackground(ProviderHelper.buildLayeredBackground(
                            context,
                            strokeColor,
                            ProviderHelper.dpToPx(context, 12.0F),
                            ThemePalette.surfaceColor
                    ));
                } else {
                    view.setBackground(ProviderHelper.buildBorderedBackground(
                            strokeColor,
                            ProviderHelper.dpToPx(context, 12.0F),
                            ProviderHelper.dpToPx(context, 1f),
                            ThemePalette.panelColor
                    ));
                }
                return;
            }
            default: {
                Context context = this.context;
                Drawable background = hasFocus
                        ? ProviderHelper.buildLayeredBackground(
                        context,
                        ThemePalette.focusRingColor,
                        ProviderHelper.dpToPx(context, 11.0F),
                        ThemePalette.surfaceColor
                )
                        : ProviderHelper.buildBorderedBackground(
                        ThemePalette.borderColor,
                        ProviderHelper.dpToPx(context, 11.0F),
                        ProviderHelper.dpToPx(context, 1f),
                        ThemePalette.overlayColor
                );
                // setBackground can replace the view's padding with the new drawable's own
                // padding, so the relative padding is read first and restored after the swap;
                // kinds 0 and 1 do not do this.
                int paddingStart = view.getPaddingStart();
                int paddingTop = view.getPaddingTop();
                int paddingEnd = view.getPaddingEnd();
                int paddingBottom = view.getPaddingBottom();
                view.setBackground(background);
                view.setPaddingRelative(paddingStart, paddingTop, paddingEnd, paddingBottom);
                return;
            }
        }
    }
}
