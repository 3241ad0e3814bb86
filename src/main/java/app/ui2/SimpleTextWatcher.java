/*
 * Single TextWatcher that forwards edits to one of four receivers, picked by kind, with target
 * cast to that receiver's type. Kinds 0 and 1 act only after an edit has been applied, passing the
 * whole text to an XtreamUrlWatcher or running a WorkTask. Kind 2 and any higher kind act in
 * onTextChanged, feeding a ChannelListController's activity or a MovieBrowserView's search.
 * beforeTextChanged never does anything.
 */
package app.ui2;

import android.text.Editable;
import android.text.TextWatcher;

import app.media.WorkTask;

public final class SimpleTextWatcher implements TextWatcher {
    public final Object target;
    public final int kind;

    public SimpleTextWatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    private final void onInputBeforeA(CharSequence input, int i, int i1, int i2) {}

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
    }

    private final void onInputChangeA(CharSequence input, int i, int i1, int i2) {
        ChannelListController self = (ChannelListController) target;
        String query = input.toString();
        self.activity.scheduleQuery(query);
    }

    private final void onInputBeforeB(CharSequence input, int i, int i1, int i2) {}

    private final void onInputChangeB(CharSequence input, int i, int i1, int i2) {
        MovieBrowserView self = (MovieBrowserView) target;
        String query = input.toString();
        // pendingSearch is set before refreshGrid so that the redraw, and SpanSizeLookup's
        // full-width first-cell check, both see the new query.
        self.state.pendingSearch = query;
        self.refreshGrid();
    }

    private final void onInputChangeC(CharSequence input, int i, int i1, int i2) {}

    private final void onInputChangeD(CharSequence input, int i, int i1, int i2) {}

    private final void onEditableUpdate(Editable editable) {
        XtreamUrlWatcher watcher = (XtreamUrlWatcher) target;
        watcher.accept(editable.toString());
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
        // Kinds 0 and 1 are handled in afterTextChanged instead, so nothing happens here for them.
        switch (this.kind) {
            case 0:
            case 1: {
                break;
            }
            case 2: {
                this.onInputChangeA(charSequence, n, n2, n3);
                break;
            }
            default: {
                this.onInputChangeB(charSequence, n, n2, n3);
                return;
            }
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (this.kind) {
            default: {
                // Kinds 2 and above were already handled in onTextChanged.
                return;
            }
            case 0: {
                this.onEditableUpdate(editable);
                break;
            }
            case 1: {
                this.onEditableSettled(editable);
            }
        }
    }

    private final void onEditableSettled(Editable editable) {
        WorkTask workTask = (WorkTask) target;
        workTask.run();
    }
}
