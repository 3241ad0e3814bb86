/*
 * Builds and runs the license screen on the activity. showLicenseDialog replaces the activity's
 * content with a card holding a code field, clear and optional paste buttons, activate, trial and
 * exit buttons, and a status line. Each button keeps its accent and enabled flags in a boolean[]
 * tag, and updateButtonStyle reads that tag to pick colors. The click and focus listeners are
 * given this instance. requestActivation writes a status message and hands a BackgroundTask to
 * LicenseManager.ioExecutor, which reports to a ResultCallback. messageView and exchange stay null
 * until showLicenseDialog runs.
 */
package app.license;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.WorkTask;
import app.ui.DeferredAction;
import app.ui.ResultCallback;
import app.ui2.BackgroundTask;
import app.ui2.ChannelListState;
import app.ui2.CodeFormatWatcher;
import app.ui2.CodeSubmitListener;
import app.ui2.EditTextActionListener;
import app.ui2.FocusHighlighter;
import app.ui2.LicenseManager;
import app.ui2.ProviderHelper;
import app.ui2.SimpleTextWatcher;
import app.ui2.ThemePalette;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

import tv.nova.player.MainActivity;

/**
 * The license screen; showLicenseDialog fills in exchange and messageView later. The
 * untyped fields are cast back to whatever that constructor stored, so each method only works on
 * an instance built by the matching constructor.
 */
public final class LicenseActivation {
    /**
     * Status TextView assigned by showLicenseDialog; requestActivation does nothing while it is
     * null.
     */
    public Object messageView;
    public final Object call;
    /**
     * Set to true once showLicenseDialog passes its guard; nothing in this class sets it back to
     * false.
     */
    public boolean showing;
    public final Object listState;
    /**
     * Holds the code EditText once showLicenseDialog has run; the dialog code casts it back to
     * EditText each time it uses it.
     */
    public Object exchange;

    /**
     * Screen role: call holds the activity and listState holds the channel list state.
     * showLicenseDialog fills in exchange and messageView later.
     */
    public LicenseActivation(MainActivity activity, ChannelListState stateManager) {
        this.showing = false;
        this.call = activity;
        this.listState = stateManager;
    }

    /**
     * Builds a bold, centered 14sp button on the activity and styles it at once. isAccent picks
     * the accent palette, and the button starts enabled.
     */
    public TextView createButton(String text, boolean isAccent) {
        TextView button = ProviderHelper.createTextView((MainActivity)this.call, text, 14, ThemePalette.textColor, true);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        button.setFocusableInTouchMode(true);
        // Tag layout is {isAccent, isEnabled}. updateButtonStyle reads both entries, so the tag
        // must exist before any restyle.
        button.setTag(new boolean[]{isAccent, true});
        button.setOnFocusChangeListener(new FocusHighlighter(this, 1));
        // Rewrites the same tag, then applies the enabled and focusable flags and the colors
        // together.
        this.setButtonState(button, isAccent, true);
        return button;
    }

    /**
     * Returns the first clip item as text. It returns an empty string when there is no clipboard
     * service, no primary clip, no items, or null text, and also when the clipboard throws a
     * RuntimeException.
     */
    public String readClipboard() {
        Context context = (Context)(MainActivity)this.call;
        String result = "";
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip()) {
                ClipData clip = cm.getPrimaryClip();
                if (clip != null && clip.getItemCount() != 0) {
                    // coerceToText also turns non-text items, such as URIs, into text where it
                    // can.
                    CharSequence text = clip.getItemAt(0).coerceToText(context);
                    result = text != null ? text.toString() : "";
                }
            }
        } catch (RuntimeException ignored) {}
        return result;
    }

    /**
     * Derives the colors from the tag flags and the current focus. Disabled takes priority over
     * accent: a disabled accent button gets the surface and muted colors and 0.6 alpha. Focus
     * raises the border width from 1dp to 3dp and makes the border white instead of the panel
     * color.
     */
    public void updateButtonStyle(TextView button) {
        boolean[] tag = (boolean[]) button.getTag();
        boolean isAccent = tag[0];
        boolean isEnabled = tag[1];
        boolean isFocused = button.isFocused();
        MainActivity activity = (MainActivity) this.call;
        int radius = ProviderHelper.dpToPx(activity, 12.0f);
        int bgColor;
        int textColor;
        if (!isEnabled) {
            bgColor = ThemePalette.surfaceColor;
            textColor = ThemePalette.textMutedColor;
        } else if (isAccent) {
            // Focused accent buttons switch to the softer accent; their text uses the background
            // color on either fill.
            bgColor = isFocused ? ThemePalette.accentSoftColor : ThemePalette.accentColor;
            textColor = ThemePalette.backgroundColor;
        } else {
            bgColor = ThemePalette.borderColor;
            if (isFocused) {
                // Focused plain buttons blend the border color with white at a factor of 0.1.
                bgColor = ThemePalette.blendColor(0.1f, bgColor, Color.WHITE);
            }
            textColor = ThemePalette.textColor;
        }
        button.setBackground(ProviderHelper.roundedBackground(bgColor, radius, ProviderHelper.dpToPx(activity, isFocused ? 3.0f : 1.0f), isFocused ? Color.WHITE : ThemePalette.panelColor));
        button.setTextColor(textColor);
        button.setAlpha(isEnabled ? 1.0f : 0.6f);
    }

    /**
     * Stores the flags in the tag before restyling, because updateButtonStyle reads the tag and
     * not these arguments. A disabled button also stops being focusable, in touch mode as well.
     */
    public void setButtonState(TextView button, boolean isAccent, boolean isEnabled) {
        button.setTag(new boolean[]{isAccent, isEnabled});
        button.setEnabled(isEnabled);
        button.setFocusable(isEnabled);
        button.setFocusableInTouchMode(isEnabled);
        this.updateButtonStyle(button);
    }

    /**
     * Does nothing if the activity is finishing or the list state reports an error. Otherwise it
     * builds the whole view tree, wires the listeners, replaces the activity's content and moves
     * focus. Calling it again builds a fresh tree and points exchange and messageView at the new
     * views.
     */
    public void showLicenseDialog(String message, Runnable onActivatedCallback) {
        MainActivity activity = (MainActivity) this.call;
        if (activity.isFinishing() || ((ChannelListState)this.listState).hasError) return;

        // The screen counts as shown only after the guard passes.
        this.showing = true;
        LinearLayout root = ProviderHelper.createPanel(activity);
        int padding = ProviderHelper.dpToPx(activity, 32.0f);
        root.setPaddingRelative(padding, ProviderHelper.dpToPx(activity, 16.0f), padding, ProviderHelper.dpToPx(activity, 20.0f));
        root.setClipChildren(false);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView brand = ProviderHelper.createTextView(activity, "NOVA", 21, ThemePalette.backgroundColor, true);
        brand.setGravity(Gravity.CENTER);
        brand.setBackground(ProviderHelper.roundedBackground(ThemePalette.accentColor, ProviderHelper.dpToPx(activity, 12.0f), 0, 0));
        header.addView(brand, new LinearLayout.LayoutParams(ProviderHelper.dpToPx(activity, 82.0f), ProviderHelper.dpToPx(activity, 40.0f)));
        TextView label = ProviderHelper.createTextView(activity, "LICENSE", 13, ThemePalette.textMutedColor, true);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
        labelParams.setMarginStart(ProviderHelper.dpToPx(activity, 15.0f));
        header.addView(label, labelParams);
        root.addView(header);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        int cardPadding = ProviderHelper.dpToPx(activity, 22.0f);
        int cardPaddingY = ProviderHelper.dpToPx(activity, 18.0f);
        card.setPaddingRelative(cardPadding, cardPaddingY, cardPadding, cardPaddingY);
        card.setBackground(ProviderHelper.roundedBackground(ThemePalette.surfaceColor, cardPaddingY, 0, 0));
        card.setClipChildren(false);
        card.setClipToPadding(false);

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        // The card width is the smaller of the screen width less 64dp and 520dp. For example, on a
        // 1000px-wide display where 64dp and 520dp come to 128px and 1040px, the width is min(872,
        // 1040) = 872px.
        int maxWidth = Math.min(activity.getResources().getDisplayMetrics().widthPixels - ProviderHelper.dpToPx(activity, 64.0f), ProviderHelper.dpToPx(activity, 520.0f));
        cardParams.width = maxWidth;
        cardParams.gravity = Gravity.CENTER_HORIZONTAL;
        LinearLayout innerLayout = new LinearLayout(activity);
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        innerLayout.setGravity(Gravity.CENTER);
        innerLayout.setClipChildren(false);

        // Zero height with weight 1 lets innerLayout take the space below the header, and its
        // CENTER gravity centers the card in that space.
        root.addView(innerLayout, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        innerLayout.addView(card, cardParams);

        TextView title = ProviderHelper.createTextView(activity, "Unlock Nova TV", 22, ThemePalette.textColor, true);
        card.addView(title);

        TextView subtitle = ProviderHelper.createTextView(activity, "Enter your license code, or start a free 1-day trial without one. Your activation also enables app updates.", 13, ThemePalette.textMutedColor, false);
        subtitle.setLineSpacing(ProviderHelper.dpToPx(activity, 3.0f), 1.0f);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(-1, -2);
        subParams.topMargin = ProviderHelper.dpToPx(activity, 6.0f);
        card.addView(subtitle, subParams);

        TextView codeLabel = ProviderHelper.createTextView(activity, "LICENSE CODE", 12, ThemePalette.textMutedColor, true);
        LinearLayout.LayoutParams codeLabelParams = new LinearLayout.LayoutParams(-1, -2);
        codeLabelParams.topMargin = ProviderHelper.dpToPx(activity, 14.0f);
        card.addView(codeLabel, codeLabelParams);

        LinearLayout inputRow = new LinearLayout(activity);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.setClipChildren(false);

        EditText codeEditText = ProviderHelper.createEditText(activity, "XXXX-XXXX-XXXX", 528385);
        // The code field becomes exchange, which the input row, the state watcher and the final
        // focus choice all read.
        this.exchange = codeEditText;
        codeEditText.addTextChangedListener(new CodeFormatWatcher(codeEditText));
        inputRow.addView((EditText) this.exchange, new LinearLayout.LayoutParams(0, ProviderHelper.dpToPx(activity, 42.0f), 1.0f));

        // Clear, paste and exit all use EditTextActionListener with this instance, and pass modes
        // 0, 1 and 2 in that order.
        TextView clearBtn = this.createButton("\u2715", false);
        clearBtn.setContentDescription("Clear license code");
        clearBtn.setTextSize(16.0f);
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(ProviderHelper.dpToPx(activity, 46.0f), ProviderHelper.dpToPx(activity, 42.0f));
        clearParams.setMarginStart(ProviderHelper.dpToPx(activity, 8.0f));
        inputRow.addView(clearBtn, clearParams);
        clearBtn.setOnClickListener(new EditTextActionListener(this, 0));

        String clipboardText = this.readClipboard();
        // The paste button is added only when toAlphaNumericKey of the clipboard text is
        // non-empty, so the row holds either two or three controls.
        if (!ProviderHelper.toAlphaNumericKey(clipboardText).isEmpty()) {
            TextView pasteBtn = this.createButton("PASTE", false);
            pasteBtn.setContentDescription("Paste license code");
            LinearLayout.LayoutParams pasteParams = new LinearLayout.LayoutParams(ProviderHelper.dpToPx(activity, 76.0f), ProviderHelper.dpToPx(activity, 42.0f));
            pasteParams.setMarginStart(ProviderHelper.dpToPx(activity, 8.0f));
            inputRow.addView(pasteBtn, pasteParams);
            pasteBtn.setOnClickListener(new EditTextActionListener(this, 1));
        }

        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, -2);
        inputParams.topMargin = ProviderHelper.dpToPx(activity, 5.0f);
        card.addView(inputRow, inputParams);

        // This is the only accent button. Activate and trial share onActivatedCallback and differ
        // only by the CodeSubmitListener mode: 0 for activate, 1 for trial.
        View activateBtn = this.createButton("ACTIVATE LICENSE", true);
        LinearLayout.LayoutParams activateParams = new LinearLayout.LayoutParams(-1, ProviderHelper.dpToPx(activity, 44.0f));
        activateParams.topMargin = ProviderHelper.dpToPx(activity, 12.0f);
        card.addView(activateBtn, activateParams);
        activateBtn.setOnClickListener(new CodeSubmitListener(this, onActivatedCallback, 0));

        LinearLayout dividerRow = new LinearLayout(activity);
        dividerRow.setGravity(Gravity.CENTER_VERTICAL);
        int dividerColor = ThemePalette.panelColor;
        View leftLine = new View(activity);
        leftLine.setBackgroundColor(dividerColor);
        dividerRow.addView(leftLine, new LinearLayout.LayoutParams(0, ProviderHelper.dpToPx(activity, 1.0f), 1.0f));
        TextView orText = ProviderHelper.createTextView(activity, "OR", 12, ThemePalette.textMutedColor, true);
        LinearLayout.LayoutParams orParams = new LinearLayout.LayoutParams(-2, -2);
        orParams.setMarginStart(ProviderHelper.dpToPx(activity, 12.0f));
        orParams.setMarginEnd(ProviderHelper.dpToPx(activity, 12.0f));
        dividerRow.addView(orText, orParams);
        View rightLine = new View(activity);
        rightLine.setBackgroundColor(dividerColor);
        dividerRow.addView(rightLine, new LinearLayout.LayoutParams(0, ProviderHelper.dpToPx(activity, 1.0f), 1.0f));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, -2);
        dividerParams.topMargin = ProviderHelper.dpToPx(activity, 12.0f);
        card.addView(dividerRow, dividerParams);

        View trialBtn = this.createButton("START FREE 1-DAY TRIAL", false);
        LinearLayout.LayoutParams trialParams = new LinearLayout.LayoutParams(-1, ProviderHelper.dpToPx(activity, 44.0f));
        trialParams.topMargin = ProviderHelper.dpToPx(activity, 12.0f);
        card.addView(trialBtn, trialParams);
        trialBtn.setOnClickListener(new CodeSubmitListener(this, onActivatedCallback, 1));

        // A null message shows as an empty status line.
        TextView statusText = ProviderHelper.createTextView(activity, message == null ? "" : message, 13, ThemePalette.textMutedColor, false);
        // From here on, requestActivation can write its progress text into this view.
        this.messageView = statusText;
        statusText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = ProviderHelper.dpToPx(activity, 9.0f);
        card.addView(statusText, statusParams);

        LinearLayout footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setClipChildren(false);

        TextView footerText = ProviderHelper.createTextView(activity, "No code? Ask your Nova TV provider for one. Press BACK to exit.", 12, ThemePalette.textMutedColor, false);
        footer.addView(footerText, new LinearLayout.LayoutParams(0, -2, 1.0f));

        TextView exitBtn = this.createButton("EXIT", false);
        exitBtn.setTextSize(13.0f);
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(ProviderHelper.dpToPx(activity, 86.0f), ProviderHelper.dpToPx(activity, 36.0f));
        exitParams.setMarginStart(ProviderHelper.dpToPx(activity, 12.0f));
        footer.addView(exitBtn, exitParams);
        exitBtn.setOnClickListener(new EditTextActionListener(this, 2));

        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(-1, -2);
        footerParams.topMargin = ProviderHelper.dpToPx(activity, 12.0f);
        card.addView(footer, footerParams);

        // WorkTask receives the activate, trial and clear buttons. The code-field watcher is given
        // the same task, and running it directly applies its state before any edit.
        WorkTask updateActivateState = new WorkTask(this, activateBtn, trialBtn, clearBtn, 7);
        ((EditText) this.exchange).addTextChangedListener(new SimpleTextWatcher(updateActivateState, 1));
        updateActivateState.run();

        // Replaces the activity's whole content; the views are attached before focus is requested
        // below.
        activity.setContentView(root);
        // Focus the activate button when a full 12-character code is present, otherwise the trial button
        View target = ProviderHelper.toAlphaNumericKey(((EditText) this.exchange).getText()).length() == 12 ? activateBtn : trialBtn;
        // Posting queues the DeferredAction on the view's message queue instead of running it
        // during this call.
        target.post(new DeferredAction(target, 9));
    }

    /**
     * Returns quietly if showLicenseDialog has not created the status view. Otherwise it shows a
     * progress message in the muted color and queues a BackgroundTask. A trial sends a null code
     * to /v1/trial, and any other request sends licenseCode to /v1/activate. The result goes to a
     * ResultCallback built from this instance and onActivatedCallback.
     */
    public void requestActivation(String licenseCode, boolean isTrial, Runnable onActivatedCallback) {
        TextView statusText = (TextView) this.messageView;
        if (statusText == null) return;

        statusText.setText(isTrial ? "Starting your free trial\u2026" : "Contacting the license server\u2026");
        ((TextView) this.messageView).setTextColor(ThemePalette.textMutedColor);

        ResultCallback callback = new ResultCallback(this, onActivatedCallback, 6);
        MainActivity activity = (MainActivity) this.call;

        ExecutorService executor = LicenseManager.updateExecutor;
        BackgroundTask task;
        if (isTrial) {
            // Only the application context is passed directly; the activity is wrapped in a
            // WeakReference, so the queued task alone does not keep it reachable.
            task = new BackgroundTask(activity.getApplicationContext(), null, "/v1/trial", new WeakReference<>(activity), callback, 0);
        } else {
            task = new BackgroundTask(activity.getApplicationContext(), licenseCode, "/v1/activate", new WeakReference<>(activity), callback, 0);
        }
        // Hands the task to LicenseManager.ioExecutor; this method does not wait for the result.
        LicenseManager.ioExecutor.execute(task);
    }
}
