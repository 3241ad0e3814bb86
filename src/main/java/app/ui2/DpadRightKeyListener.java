/*
 * Consumes D-pad right key-down events by returning true, which stops their default handling;
 * key-ups and all other keys pass through.
 */
package app.ui2;

import android.view.KeyEvent;
import android.view.View;

public final class DpadRightKeyListener implements View.OnKeyListener {
    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        return event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }
}
