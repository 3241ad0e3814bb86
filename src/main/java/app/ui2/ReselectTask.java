/*
 * Deferred callback that reports a connection failure to a SourceSetupScreen only if the
 * LoadProgress it was created with is still the screen's pendingProgress. A failure from an
 * attempt that has since been replaced or cleared is dropped. Mode 0 and every other mode run the
 * same check and call.
 */
package app.ui2;

public final class ReselectTask implements Runnable {
    public final SourceSetupScreen owner;
    public final LoadProgress expected;
    public final String text;
    public final int mode;

    public ReselectTask(SourceSetupScreen owner, LoadProgress expected, String text, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.expected = expected;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                SourceSetupScreen setupScreen = this.owner;
                LoadProgress pendingProgress = setupScreen.pendingProgress;
                // The comparison is by identity, so a new LoadProgress object counts as a
                // different attempt even if its contents are equal.
                if (expected != pendingProgress) break;
                setupScreen.onConnectFailed(this.text);
                break;
            }
            default: {
                SourceSetupScreen setupScreen = this.owner;
                LoadProgress pendingProgress = setupScreen.pendingProgress;
                if (expected != pendingProgress) break;
                setupScreen.onConnectFailed(this.text);
                break;
            }
        }
    }
}
