/*
 * Restyles a list label whenever its view gains or loses focus, replacing its background with a
 * new GradientDrawable from ProviderHelper.createBackground and using the owning controller's
 * activity for dp conversion.
 */
package app.ui2;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

/**
   * Swaps the label's rounded background depending on focus and on whether the item is selected.
   */
 public final class FocusStyleListener implements View.OnFocusChangeListener {

        public final ChoiceAdapter styleHolder;
        public final TextView label;
        public final boolean selected;

        public FocusStyleListener(ChoiceAdapter styleHolder, TextView label, boolean selected) {
            this.styleHolder = styleHolder;
            this.label = label;
            this.selected = selected;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focus takes precedence over selection. Focused uses progressColor and accentColor;
            // selected but unfocused uses DARK_COLOR and ACCENT_COLOR; the plain state uses
            // borderColor and cardColor, and only it drops the third argument from 2dp to 1dp.
            int stroke = hasFocus ? ThemePalette.progressColor
                    : selected ? ChannelListController.DARK_COLOR : ThemePalette.borderColor;
            // The adapter's owner is cast to ChannelListController, so any other owner type throws
            // ClassCastException here.
            ChannelListController owner = (ChannelListController) styleHolder.owner;
            GradientDrawable gd = ProviderHelper.createBackground(stroke, ProviderHelper.dpToPx(owner.activity, 9f),
                    ProviderHelper.dpToPx(owner.activity, (!hasFocus && !selected) ? 1f : 2f),
                    hasFocus ? ThemePalette.accentColor : selected ? ChannelListController.ACCENT_COLOR : ThemePalette.cardColor);
            label.setBackground(gd);
        }
    }
