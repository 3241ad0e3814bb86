/*
 * Handles focus changes for several screens through one class, with kind choosing the branch and
 * target cast to the screen type that branch needs. Kinds 0 to 3 expect SourceSetupScreen,
 * LicenseActivation, ChannelListController and MovieBrowserView in turn; any other kind expects a
 * MainActivity. A target of the wrong type throws ClassCastException only on the first focus
 * change, not at construction.
 */
package app.ui2;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import app.license.LicenseActivation;
import tv.nova.player.MainActivity;

public final class FocusHighlighter implements View.OnFocusChangeListener {
    public final int kind;
    public final Object target;

    public FocusHighlighter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        switch (kind) {
            case 0: {
                SourceSetupScreen host = (SourceSetupScreen) target;

                // This branch ignores the focused flag and restyles both tabs from m3uMode, so
                // exactly one tab is passed true.
                host.styleTab(host.xtreamTab, !host.m3uMode);
                host.styleTab(host.m3uTab, host.m3uMode);
                break;
            }

            case 1: {
                LicenseActivation host = (LicenseActivation) target;

                host.updateButtonStyle((TextView) view);
                // The button is restyled first, then scaled to 1.02 over 120ms on focus and back
                // to 1.0 on blur.
                view.animate().scaleX(focused ? 1.02F : 1.0F).scaleY(focused ? 1.02F : 1.0F).setDuration(120L).start();
                break;
            }

            case 2: {
                ChannelListController host = (ChannelListController) target;
                GradientDrawable background = null;

                if (focused) {
                    int fill = ThemePalette.accentWithAlpha(80);

                    background = ProviderHelper.buildRoundedBackground(
                            fill,
                            ProviderHelper.dpToPx(host.activity, 20.0F),
                            ProviderHelper.dpToPx(host.activity, 2.0F),
                            ThemePalette.accentColor
                    );
                }

                // On blur the background becomes null, which removes the highlight and does not
                // restore any earlier background.
                view.setBackground(background);
                break;
            }

            case 3: {
                MovieBrowserView host = (MovieBrowserView) target;
                MainActivity activity = host.activity;
                GradientDrawable background = null;

                if (focused) {
                    background = ProviderHelper.buildRoundedBackground(
                            ThemePalette.focusRingColor,
                            ProviderHelper.dpToPx(activity, 14.0F),
                            ProviderHelper.dpToPx(activity, 3.0F),
                            ThemePalette.accentColor
                    );
                }

                view.setBackground(background);
                // Elevation is set at once but scale is animated over 140ms; ContentAdapter
                // cancels this animation when it rebinds a card.
                view.setTranslationZ(focused ? ProviderHelper.dpToPx(activity, 8.0F) : 0.0F);
                view.animate()
                        .scaleX(focused ? 1.05F : 1.0F)
                        .scaleY(focused ? 1.05F : 1.0F)
                        .setDuration(140L)
                        .start();
                break;
            }

            default: {
                MainActivity activity = (MainActivity) target;

                // A background is set in both states; on blur the third and fourth arguments
                // become 0 and transparent, leaving a plain accent shape.
                view.setBackground(ProviderHelper.buildRoundedBackground(
                        ThemePalette.accentColor,
                        ProviderHelper.dpToPx(activity, 12.0F),
                        focused ? ProviderHelper.dpToPx(activity, 3.0F) : 0,
                        focused ? ThemePalette.textColor : Color.TRANSPARENT
                ));
                // The pivot at the left edge and vertical centre makes the view grow to the right
                // only; before layout getHeight is 0, which puts the pivot at the top.
                view.setPivotX(0.0F);
                view.setPivotY(view.getHeight() / 2.0F);
                view.setScaleX(focused ? 1.06F : 1.0F);
                view.setScaleY(focused ? 1.06F : 1.0F);
                break;
            }
        }
    }
}
