/*
 * Click handler that passes its fixed enabled flag to the owner's setM3uMode, so two instances can
 * switch the mode either way.
 */
package app.ui2;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final SourceSetupScreen owner; public final boolean enabled;
    public ActionClickListener(SourceSetupScreen owner, boolean enabled) { this.owner = owner; this.enabled = enabled; }
    @Override public final void onClick(View v) { owner.setM3uMode(enabled); }
}
