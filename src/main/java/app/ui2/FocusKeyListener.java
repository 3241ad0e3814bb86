/*
 * Moves focus between two parts of the settings view on D-pad presses. Type 0 sends left presses
 * to selectedView, and other types send right presses to firstFocus.
 */
package app.ui2;

import android.view.KeyEvent;
import android.view.View;

public final class FocusKeyListener implements View.OnKeyListener {
    
    public final int type;public final SettingsView owner;

    public FocusKeyListener(SettingsView owner, int type) {
        
        this.type=type;
        this.owner=owner;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (type) {case 0: {
            SettingsView settingsView = owner;
            // Key code 21 is KEYCODE_DPAD_LEFT. Key-up events and other keys return false, so they
            // pass on. A matching press is consumed even when there is no view to focus.
            if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != 21) return false;
            View touchView = settingsView.selectedView;
            if (touchView != null) {
                touchView.requestFocus();
            }
            return true;
}
default: {
            SettingsView settingsView = owner;
            if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            View touchView = settingsView.firstFocus;
            if (touchView != null) {
                touchView.requestFocus();
            }
            return true;
}}
    }
}
