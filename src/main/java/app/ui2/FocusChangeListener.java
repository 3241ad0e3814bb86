/*
 * Focus listener whose kind picks the effect: kind 0 repaints the view's background, and any other
 * kind makes the settings view refresh its menu states.
 */
package app.ui2;

import android.view.View;

public final class FocusChangeListener implements View.OnFocusChangeListener {

    public final SettingsView settings;
    public final int kind;

    public FocusChangeListener(SettingsView settings, int kind) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        switch (kind) {
            case 0:
                // Gaining focus uses the focus ring fill, 2 and the accent color; losing it uses
                // surface, 1 and the card color, with 14 passed in both cases.
                v.setBackground(settings.buildBackground(
                        hasFocus ? ThemePalette.focusRingColor : ThemePalette.surfaceColor, 14,
                        hasFocus ? 2 : 1,
                        hasFocus ? ThemePalette.accentColor : ThemePalette.cardColor));
                break;
            default:
                // Runs on both gain and loss of focus, because hasFocus is not checked here.
                settings.updateMenuStates();
                break;
        }
    }
}
