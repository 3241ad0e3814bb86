/*
 * Builds and runs the setup form where a user connects either an Xtream service or an M3U playlist
 * link. buildLayout creates every view and only then stores them in the view fields the other
 * methods read, which is why setStatus, showLoading, setM3uMode and styleTab tolerate those fields
 * being null. connect and connectM3u check the input, show the loading state, keep a LoadProgress
 * in pendingProgress while refreshRunnable is posted, and hand the actual load to the shared
 * loadExecutor. onConnectFailed and resetProgress undo that state. A rebuilt layout restarts the
 * progress refresh if a load is still pending.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import app.service.ServiceContext;
import app.ui.DeferredAction;
import listeners.BackClickListener;
import tasks.UiTask;
import tv.nova.player.MainActivity;

public final class SourceSetupScreen {
    public final MainActivity activity;
    public final ChannelListState playlistState;
    public final ServiceContext credentialStore;
    public final LivePlaybackController playerController;

    /**
     * Decides which panel connect reads: true uses only the M3U link, and false uses the server,
     * username and password fields.
     */
    public boolean m3uMode;

    public EditText serverField;
    public EditText usernameField;
    public EditText passwordField;
    public EditText m3uField;
    public LinearLayout xtreamPanel;
    public LinearLayout m3uPanel;
    public TextView xtreamTab;
    public TextView m3uTab;
    public TextView connectButton;
    public TextView statusText;
    public ProgressBar progressBar;
    /**
     * Non-null while a load is in flight. It is replaced on every new connect and set back to null
     * by resetProgress.
     */
    public LoadProgress pendingProgress;
    /**
     * Together with pendingRetry, lets onConnectFailed rebuild the form and refill it from this
     * service after a failed attempt.
     */
    public ServiceEntry pendingService;
    public boolean pendingRetry = false;
    /**
     * Copied into each PlaylistLoader as its reloading flag. It also lets showPlaylistUpdated show
     * its toast once before clearing it.
     */
    public boolean messagePending = false;
    // True when the server was typed without a scheme, so https was only the first guess.
    public boolean httpsAssumed;
    // Posted to the main handler while a load is pending.
    public final UiTask refreshRunnable = new UiTask(this, 5);

    public SourceSetupScreen(
            MainActivity activity,
            ChannelListState playlistState,
            ServiceContext credentialStore,
            LivePlaybackController playerController
    ) {
        this.m3uMode = false;
        this.activity = activity;
        this.playlistState = playlistState;
        this.credentialStore = credentialStore;
        this.playerController = playerController;
    }

    public void onSavedService(ServiceEntry entry) {
        // Marks this screen's page on the shared state before the form replaces the content view.
        playlistState.pageIndex = 4;
        buildLayout();
        boolean isM3u = entry.isM3u;
        // setM3uMode must run after buildLayout, because buildLayout always resets the form to
        // Xtream mode.
        setM3uMode(isM3u);
        // When the entry is flagged, its fields are not filled and no connect is queued. The user
        // is left on the empty field that matches the entry's mode.
        if (entry.hasEncrypted) {
            setStatus("Saved credentials could not be decrypted. Enter the service details again.", true);
            if (isM3u) {
                m3uField.requestFocus();
            } else {
                serverField.requestFocus();
            }
            return;
        }
        fillFields(entry);
        // Queued through the button's post, so it runs after the content view set in buildLayout
        // is attached.
        connectButton.post(new DeferredAction(this, 8));
    }

    public void fillFields(ServiceEntry entry) {
        boolean entryIsM3u = entry.isM3u;
        String url = entry.server;
        // An M3U entry keeps its playlist link in server. Username and password are used only for
        // Xtream entries.
        if (entryIsM3u) {
            m3uField.setText(url);
        } else {
            serverField.setText(url);
            usernameField.setText(entry.username);
            passwordField.setText(entry.password);
        }
    }

    public void setM3uMode(boolean enabled) {
        m3uMode = enabled;
        if (xtreamPanel != null) {
            int xtreamVisibility = enabled ? View.GONE : View.VISIBLE;
            xtreamPanel.setVisibility(xtreamVisibility);
        }
        if (m3uPanel != null) {
            int m3uVisibility = enabled ? View.VISIBLE : View.GONE;
            m3uPanel.setVisibility(m3uVisibility);
        }
        styleTab(xtreamTab, !m3uMode);
        styleTab(m3uTab, m3uMode);
    }

    public void buildLayout() {
        // Playback is stopped first because the form replaces the whole content view.
        playerController.stopPlayback();
        playlistState.viewMode = 1;
        MainActivity host = activity;
        TileBuilder builder = new TileBuilder(host);
        LinearLayout root = ProviderHelper.createPanel(host);
        root.setPaddingRelative(
                ProviderHelper.dpToPx(host, 32.0f),
                ProviderHelper.dpToPx(host, 10.0f),
                ProviderHelper.dpToPx(host, 32.0f),
                ProviderHelper.dpToPx(host, 10.0f)
        );
        View header = ProviderHelper.buildHeader(host, host.state, "A more comfortable way to watch");
        root.addView(header);
        // Screen width in dp chooses the layout. For example, 1920 px at density 2.0 is 960 dp, so
        // the info column and the form sit side by side. 1280 px at density 2.0 is 640 dp, so they
        // are stacked.
        boolean wide = (int) (host.getResources().getDisplayMetrics().widthPixels / host.getResources().getDisplayMetrics().density) >= 900;
        ScrollView scrollView = new ScrollView(host);
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        // Height 0 with weight 1 lets the scroll area take whatever height the header leaves.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        scrollParams.topMargin = ProviderHelper.dpToPx(host, 8.0f);
        root.addView(scrollView, scrollParams);
        LinearLayout content = new LinearLayout(host);
        content.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        content.setGravity(48);
        content.setPaddingRelative(0, 0, 0, ProviderHelper.dpToPx(host, 18.0f));
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(-1, -2);
        scrollView.addView(content, contentParams);
        LinearLayout infoColumn = new LinearLayout(host);
        infoColumn.setOrientation(1);
        infoColumn.setGravity(48);
        if (wide) {
            infoColumn.setPaddingRelative(0, ProviderHelper.dpToPx(host, 16.0f), 0, 0);
        }
        // In the wide layout the two columns share the row by weights 0.95 and 1.05. In the
        // stacked layout each takes the full width.
        LinearLayout.LayoutParams infoParams = wide
                ? new LinearLayout.LayoutParams(0, -2, 0.95f)
                : new LinearLayout.LayoutParams(-1, -2);
        content.addView(infoColumn, infoParams);
        TextView introTitle = ProviderHelper.createTextView(
                host,
                "LIVE TV  \u2022  MADE FOR YOUR REMOTE",
                14,
                ThemePalette.accentColor,
                true
        );
        infoColumn.addView(introTitle);
        TextView heading = ProviderHelper.createTextView(host, "Your screen.\nYour channels.", wide ? 34 : 30, ThemePalette.textColor, true);
        heading.setLineSpacing((float) ProviderHelper.dpToPx(host, 2.0f), 1.0f);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(-1, -2);
        headingParams.topMargin = ProviderHelper.dpToPx(host, wide ? 12.0f : 7.0f);
        infoColumn.addView(heading, headingParams);
        TextView description = ProviderHelper.createTextView(
                host,
                "A clean, simple player designed for the big screen.\nConnect an Xtream service or paste an M3U playlist link.",
                15,
                ThemePalette.textMutedColor,
                false
        );
        description.setLineSpacing((float) ProviderHelper.dpToPx(host, 5.0f), 1.0f);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(-1, -2);
        descParams.topMargin = ProviderHelper.dpToPx(host, wide ? 12.0f : 6.0f);
        infoColumn.addView(description, descParams);
        TextView manageHint = ProviderHelper.createTextView(
                host,
                "Saved services reconnect automatically. Manage them in Settings, under Saved Services.",
                13,
                ThemePalette.textMutedColor,
                false
        );
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.topMargin = ProviderHelper.dpToPx(host, wide ? 18.0f : 8.0f);
        infoColumn.addView(manageHint, hintParams);
        LinearLayout formPanel = new LinearLayout(host);
        formPanel.setOrientation(1);
        int paddingDp = wide ? 20 : 14;
        formPanel.setPaddingRelative(
                ProviderHelper.dpToPx(host, paddingDp),
                ProviderHelper.dpToPx(host, 16.0f),
                ProviderHelper.dpToPx(host, paddingDp),
                ProviderHelper.dpToPx(host, 8.0f)
        );
        Drawable formBackground = ProviderHelper.buildBorderedBackground(
                ThemePalette.surfaceColor,
                ProviderHelper.dpToPx(host, 22.0f),
                0,
                0
        );
        formPanel.setBackground(formBackground);
        LinearLayout.LayoutParams formParams = wide
                ? new LinearLayout.LayoutParams(0, -2, 1.05f)
                : new LinearLayout.LayoutParams(-1, -2);
        if (wide) {
            formParams.setMarginStart(ProviderHelper.dpToPx(host, 24.0f));
        } else {
            formParams.topMargin = ProviderHelper.dpToPx(host, 18.0f);
        }
        content.addView(formPanel, formParams);
        TextView formTitle = ProviderHelper.createTextView(
                host,
                "Connect your service",
                wide ? 22 : 20,
                ThemePalette.textColor,
                true
        );
        formPanel.addView(formTitle);
        TextView formHint = ProviderHelper.createTextView(
                host,
                "Enter Xtream credentials or paste a direct M3U playlist link.",
                13,
                ThemePalette.textMutedColor,
                false
        );
        LinearLayout.LayoutParams formHintParams = new LinearLayout.LayoutParams(-1, -2);
        formHintParams.topMargin = ProviderHelper.dpToPx(host, 4.0f);
        formPanel.addView(formHint, formHintParams);
        LinearLayout tabs = new LinearLayout(host);
        tabs.setOrientation(0);
        LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(-1, ProviderHelper.dpToPx(host, 40.0f));
        tabsParams.topMargin = ProviderHelper.dpToPx(host, 8.0f);
        formPanel.addView(tabs, tabsParams);
        TextView xtreamTabView = host.createMenuButton("XTREAM LOGIN", false);
        TextView m3uTabView = host.createMenuButton("M3U PLAYLIST", true);

        tabs.addView(xtreamTabView, new LinearLayout.LayoutParams(0, -1, 1.0f));
        LinearLayout.LayoutParams m3uTabParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        m3uTabParams.setMarginStart(ProviderHelper.dpToPx(host, 8.0f));
        tabs.addView(m3uTabView, m3uTabParams);

        int serverType = 17;
        EditText serverInput = ProviderHelper.createEditText(host, "e.g. http://example.com:8080", serverType);
        int usernameType = 145;
        EditText usernameInput = ProviderHelper.createEditText(host, "e.g. user123", usernameType);
        int passwordType = 129;
        EditText passwordInput = ProviderHelper.createEditText(host, "Case-sensitive", passwordType);
        EditText m3uInput = ProviderHelper.createEditText(host, "e.g. http://example.com/playlist.m3u", serverType);

        LinearLayout xtreamContent = new LinearLayout(host);
        xtreamContent.setOrientation(1);
        host.addLabeledRow(xtreamContent, "XTREAM URL / SERVER", serverInput);
        host.addLabeledRow(xtreamContent, "USERNAME", usernameInput);

        LinearLayout passwordRow = new LinearLayout(host);
        passwordRow.setOrientation(0);
        passwordRow.addView(passwordInput, new LinearLayout.LayoutParams(0, -1, 1.0f));

        LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(ProviderHelper.dpToPx(host, 48.0f), -1);
        toggleParams.setMarginStart(ProviderHelper.dpToPx(host, 8.0f));
        EyeToggleView passwordToggle = new EyeToggleView(host);
        passwordToggle.setFocusable(true);
        passwordToggle.setClickable(true);
        passwordToggle.setContentDescription("Show password");
        int toggleRadius = ProviderHelper.dpToPx(host, 11.0f);
        passwordToggle.setBackground(
                ProviderHelper.buildBorderedBackground(
                        ThemePalette.borderColor,
                        toggleRadius,
                        ProviderHelper.dpToPx(host, 1.0f),
                        ThemePalette.overlayColor
                )
        );
        passwordToggle.setOnFocusChangeListener(new FocusBorderListener(host, toggleRadius, passwordToggle));
        passwordToggle.setOnClickListener(new ViewClickHandler(passwordToggle, passwordInput, 6));
        passwordRow.addView(passwordToggle, toggleParams);
        host.addLabeledRow(xtreamContent, "PASSWORD", passwordRow);
        formPanel.addView(xtreamContent, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout m3uContent = new LinearLayout(host);
        m3uContent.setOrientation(1);
        host.addLabeledRow(m3uContent, "M3U PLAYLIST LINK", m3uInput);
        formPanel.addView(m3uContent, new LinearLayout.LayoutParams(-1, -2));
        XtreamUrlWatcher urlWatcher = new XtreamUrlWatcher(builder);
        // Every edit of the server field goes through an XtreamUrlWatcher built on the TileBuilder
        // created at the start of this method.
        serverInput.addTextChangedListener(new SimpleTextWatcher(urlWatcher, 0));
        TextView connectChip = ProviderHelper.createFocusChip(host, "CONNECT  \u2192", true);
        LinearLayout.LayoutParams connectParams = new LinearLayout.LayoutParams(-1, ProviderHelper.dpToPx(host, 48.0f));
        connectParams.topMargin = ProviderHelper.dpToPx(host, 8.0f);
        formPanel.addView(connectChip, connectParams);
        connectChip.setOnClickListener(new BackClickListener(builder, 5));
        // The password field gets a generated id so that moving up from the connect button lands
        // on it.
        int nextFocusId = View.generateViewId();
        passwordInput.setId(nextFocusId);
        connectChip.setNextFocusUpId(nextFocusId);
        ProgressBar progressView = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        // Progress uses a 0 to 1000 scale, and the bar stays hidden until a load shows it.
        progressView.setMax(1000);
        progressView.setVisibility(View.GONE);
        progressView.setFocusable(false);
        progressView.setProgressTintList(ColorStateList.valueOf(ThemePalette.accentColor));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, ProviderHelper.dpToPx(host, 8.0f));
        progressParams.topMargin = ProviderHelper.dpToPx(host, 10.0f);
        formPanel.addView(progressView, progressParams);
        TextView statusView = ProviderHelper.createTextView(host, "Use the Fire TV remote to move between fields.", 12, ThemePalette.textMutedColor, false);
        statusView.setGravity(17);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = ProviderHelper.dpToPx(host, 6.0f);
        formPanel.addView(statusView, statusParams);
        // The fields are assigned only after every view exists, so no other method reads a
        // half-built form through them.
        serverField = serverInput;
        usernameField = usernameInput;
        passwordField = passwordInput;
        m3uField = m3uInput;
        xtreamPanel = xtreamContent;
        m3uPanel = m3uContent;
        xtreamTab = xtreamTabView;
        m3uTab = m3uTabView;
        connectButton = connectChip;
        statusText = statusView;
        progressBar = progressView;
        // A load still pending from before the rebuild resumes driving the new progress bar.
        if (pendingProgress != null) {
            playlistState.mainHandler.post(refreshRunnable);
        }
        // Every build starts in Xtream mode, and callers that need M3U mode set it afterwards.
        setM3uMode(false);
        host.setContentView(root);
        connectButton.requestFocus();
    }

    public void connect() {
        String server = serverField.getText().toString().trim();
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        // The M3U link is read only in M3U mode, so a leftover link is ignored while the Xtream
        // tab is active.
        String m3uUrl = m3uMode ? m3uField.getText().toString().trim() : "";
        if (m3uMode && !m3uUrl.isEmpty()) {
            // The link doubles as the display name. false marks this as a fresh load rather than a
            // refresh.
            connectM3u(m3uUrl, m3uUrl, false);
            return;
        }
        if (m3uMode) {
            setStatus("Enter your M3U playlist link.", true);
            m3uField.requestFocus();
            return;
        }
        if (server.isEmpty()) {
            setStatus("Enter your Xtream URL or server address.", true);
            serverField.requestFocus();
            return;
        }
        Uri uri;
        try {
            String input = server.contains("://") ? server : "https://" + server;
            httpsAssumed = !server.contains("://");
            uri = Uri.parse(input);
        } catch (Exception e) {
            setStatus("That server address doesn't look right.", true);
            return;
        }
        String scheme = uri.getScheme();
        if (scheme == null || uri.getAuthority() == null) {
            setStatus("Enter a full server address, including its port if provided.", true);
            return;
        }
        String path = uri.getPath();
        if (path != null && path.toLowerCase(Locale.ROOT).endsWith("get.php")) {
            if (username.isEmpty()) {
                String queryUser = uri.getQueryParameter("username");
                username = queryUser == null ? "" : queryUser;
            }
            if (password.isEmpty()) {
                String queryPassword = uri.getQueryParameter("password");
                password = queryPassword == null ? "" : queryPassword;
            }
            uri = Uri.parse(uri.getScheme() + "://" + uri.getAuthority());
        }
        if (username.isEmpty() || password.isEmpty()) {
            setStatus("Enter your username and password, or paste the full get.php link.", true);
            usernameField.requestFocus();
            return;
        }
        String baseUrl = uri.toString().replaceAll("/+$", "");
        ChannelListState state = playlistState;
        // The base URL, the username (in currentQuery) and the password (in currentCategory) are
        // written to the shared state before the background load starts.
        state.currentServiceKey = baseUrl;
        state.isRefreshing = true;
        state.currentQuery = username;
        state.currentCategory = password;
        state.isLoading = false;
        showLoading();
        long start = SystemClock.elapsedRealtime();
        // Four stages weighted 0.1, 0.1, 0.3 and 0.5, which sum to 1.0, all timed from the same
        // start.
        pendingProgress = new LoadProgress(
                start,
                new int[] {0, 1, 2, 3},
                new double[] {0.1d, 0.1d, 0.3d, 0.5d}
        );
        ChannelListState state2 = playlistState;
        // Removing before posting keeps a single refreshRunnable in the queue when connect is
        // pressed again.
        state2.mainHandler.removeCallbacks(refreshRunnable);
        state2.mainHandler.post(refreshRunnable);
        state2.loadExecutor.execute(
                new BackgroundTask(this, baseUrl, username, password, pendingProgress, 1)
        );
    }

    public void connectM3u(String m3uUrl, String displayName, boolean isRefresh) {
        boolean isValidM3u = false;
        Uri uri = Uri.parse(m3uUrl);
        if (uri.getScheme() != null && uri.getAuthority() != null) {
            String scheme = uri.getScheme();
            if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                isValidM3u = true;
            }
        }
        if (!isValidM3u) {
            onConnectFailed("Enter a full http:// or https:// M3U link.");
            return;
        }
        showLoading();
        // The reload flag is read now, before the loader runs, so later changes to messagePending
        // do not affect this load.
        boolean isReloadingSelected = messagePending;
        LoadProgress progress;
        // A refresh reuses the progress already running. Otherwise a single stage carrying the
        // whole weight is started.
        if (isRefresh && pendingProgress != null) {
            progress = pendingProgress;
        } else {
            long now = SystemClock.elapsedRealtime();
            progress = new LoadProgress(now, new int[] {4}, new double[] {1.0d});
        }
        boolean isNewProgress = progress != pendingProgress;
        pendingProgress = progress;
        ChannelListState state = playlistState;
        // refreshRunnable is reposted only for a new progress. A reused progress had it posted
        // when that progress was first set.
        if (isNewProgress) {
            state.mainHandler.removeCallbacks(refreshRunnable);
            state.mainHandler.post(refreshRunnable);
        }
        state.loadExecutor.execute(
                new PlaylistLoader(this, m3uUrl, isRefresh, displayName, isReloadingSelected, progress)
        );
    }

    public void onConnectFailed(String message) {
        resetProgress();
        messagePending = false;
        // After a failed retry of a saved service, the form is rebuilt and refilled from that
        // service. The mode is set after buildLayout for the same reason as in onSavedService.
        if (pendingRetry) {
            ServiceEntry service = pendingService;
            pendingRetry = false;
            pendingService = null;
            buildLayout();
            if (service != null) {
                setM3uMode(service.isM3u);
                fillFields(service);
            }
        }
        // The button is re-enabled in every case, undoing what showLoading did.
        connectButton.setEnabled(true);
        connectButton.setText("CONNECT  \u2192");
        setStatus(message, true);
    }

    public void showLoading() {
        TextView button = connectButton;
        if (button != null) {
            button.setEnabled(false);
            connectButton.setText("LOADING PLAYLIST…");
        }
        setStatus("Loading your playlist…", false);
    }

    public void setStatus(String message, boolean isError) {
        TextView text = statusText;
        if (text != null) {
            text.setText(message);
            // Errors use a fixed light red, and other messages use the muted theme colour.
            int color = isError ? Color.rgb(255, 155, 150) : ThemePalette.textMutedColor;
            statusText.setTextColor(color);
        }
    }

    public void resetProgress() {
        pendingProgress = null;
        ChannelListState state = playlistState;
        // Stops the periodic refresh so it no longer updates a finished or failed load.
        state.mainHandler.removeCallbacks(refreshRunnable);
        View bar = progressBar;
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
    }

    public void styleTab(TextView tab, boolean selected) {
        if (tab == null) {
            return;
        }
        boolean focused = tab.hasFocus();
        int border;
        // A selected tab keeps the accent border even when focused. An unselected tab shows the
        // side colour only while it has focus.
        if (selected) {
            border = ThemePalette.accentColor;
        } else {
            border = focused ? ThemePalette.sideColor : ThemePalette.borderColor;
        }
        int text = selected ? ThemePalette.backgroundColor : ThemePalette.textColor;
        tab.setTextColor(text);
        int radius = ProviderHelper.dpToPx(activity, 10.0f);
        MainActivity host = activity;
        Drawable bg;
        // A focused tab gets the layered background over the surface colour. An unfocused tab gets
        // a 1 dp border over the panel colour.
        if (focused) {
            bg = ProviderHelper.buildLayeredBackground(host, border, radius, ThemePalette.surfaceColor);
        } else {
            int strokeWidth = ProviderHelper.dpToPx(host, 1.0f);
            bg = ProviderHelper.buildBorderedBackground(border, radius, strokeWidth, ThemePalette.panelColor);
        }
        tab.setBackground(bg);
    }

    // Waits for the result and rethrows the task's failure without declaring it.
    public static Object awaitResult(Future future) {
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw rethrow(cause);
            }
            throw rethrow(new Exception(cause == null ? "Could not connect." : cause.getMessage()));
        } catch (Throwable t) {
            // Covers interruption and anything else thrown while waiting, rethrown as it is.
            throw rethrow(t);
        }
    }

    public void showPlaylistUpdated(String name) {
        // The toast is shown at most once each time the flag is set.
        if (!messagePending) {
            return;
        }
        messagePending = false;
        Toast.makeText(activity, "Playlist updated  \u00b7  " + name, Toast.LENGTH_LONG).show();
    }

    /**
     * Because T is erased, the cast goes unchecked at runtime, so a checked exception escapes from
     * a method that declares none. The RuntimeException return type lets callers write throw
     * rethrow(...) so the compiler sees the branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
