package app.ui2;

import android.view.View;

import tv.nova.player.R;

/**
 * Deferred focus or event action, selected by kind. The three-argument constructor with a z.D_2
 * always uses kind 4, which is the default branch.
 */
public final class FocusRunnable implements Runnable {

    public final Object owner;
    public final int value;
    public final int kind;

    public FocusRunnable(int value, int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    /**
     * The boolean only gives this constructor its own signature and is never read.
     */
    public FocusRunnable(z.D_2 owner, int value, boolean unused) {
        this.kind = 4;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ChannelListController cv = (ChannelListController) owner;
                ChannelListState s = cv.state;
                View target = s.httpClient.findViewById(value);
                // Falls back to tab_tv when the id is missing, and to the client view itself when
                // neither is found.
                if (target == null) target = s.httpClient.findViewById(R.id.tab_tv);
                // Make the target focusable before requesting focus on it.
                if (target != null) { target.setFocusable(true); target.requestFocus(); }
                else s.httpClient.requestFocus();
                break;
            case 1:
                ProgramListAdapter va = (ProgramListAdapter) owner;
                ChannelListController chx = va.host; // adapter -> controller
                E0.b0_2 ph = chx.recyclerView.C(value);
                // The holder can be null when the row is not laid out yet, and then nothing is
                // focused.
                if (ph != null) ph.a.requestFocus();
                break;
            case 2:
                SettingsView internalSetting = (SettingsView) owner;
                    // The stored index may exceed the number of rebuilt rows, in which case no
                    // focus is requested.
                    if (value < internalSetting.content.getChildCount()) {
                    internalSetting.content.getChildAt(value).requestFocus();
                }
                break;
            case 3:
                z.d_2 internalLoader = ((z.c_2) owner).b;
                // Only -3 and -2 bypass the inner switch. -2 has its own branch, so the final else
                // runs for -3 only.
                if (value != -3 && value != -2) {
                    switch (value) {
                        case -1:
                            z.v_2 internalHolder = internalLoader.c;
                            if (internalHolder != null) {
                                z.y_2 engine = internalHolder.a;
                                engine.W(-1, 2, engine.D());
                            }
                            internalLoader.a();
                            internalLoader.b(1);
                            break;
                        case 1:
                            internalLoader.b(2);
                            z.v_2 bufferHolder = internalLoader.c;
                            if (bufferHolder != null) {
                                z.y_2 engine = bufferHolder.a;
                                engine.W(1, 1, engine.D());
                            }
                            break;
                        default:
                            // Unknown values are logged and otherwise ignored.
                            G1.b_2.n(value, "Unknown focus change type: ", "AudioFocusManager");
                            break;
                    }
                } else if (value == -2) {
                    z.v_2 internalHolder = internalLoader.c;
                    if (internalHolder != null) {
                        z.y_2 engine = internalHolder.a;
                        engine.W(0, 1, engine.D());
                    }
                    internalLoader.b(3);
                } else {
                    internalLoader.b(4);
                }
                break;
            default:
                z.D_2 internalPlayer = (z.D_2) owner;
                int newIndex = internalPlayer.h[value].i;
                A.k_2 internalBus = internalPlayer.E;
                internalBus.L(internalBus.K(), 1033, new A.b_2(15));
        }
    }
}
