package listeners;

import android.view.View;

import app.ui2.TileBuilder;

/**
 * Kind 5 is the CONNECT button of the setup screen: it connects with what the fields hold.
 */
public final class BackClickListener implements View.OnClickListener {
    public final Object owner;
    public final int kind;

    public BackClickListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        ((TileBuilder) owner).activity.menuController.connect();
    }
}
