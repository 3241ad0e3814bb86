/*
 * Redirects D-pad presses on the view it is attached to. Right always moves focus to the list.
 * Left moves focus to the first non-null of leftTarget, rightTarget, then the list. Only key-down
 * events are consumed, so key-ups and all other keys fall through to default handling.
 */
package app.ui2;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

public final class DpadFocusListener implements View.OnKeyListener {

    public final ListView list;
    public final View leftTarget;
    public final View rightTarget;

    public DpadFocusListener(ListView list, View leftTarget, View rightTarget) {
        this.list = list;
        this.leftTarget = leftTarget;
        this.rightTarget = rightTarget;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false for key-up stops one physical press from moving focus twice.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            list.requestFocus();
            return true;
        }
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
            return false;
        }
        if (leftTarget != null) {
            leftTarget.requestFocus();
        } else if (rightTarget != null) {
            rightTarget.requestFocus();
        } else {
            list.requestFocus();
        }
        return true;
    }
}
