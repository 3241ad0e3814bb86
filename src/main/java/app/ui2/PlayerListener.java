/*
 * Turns ExoPlayer callbacks into recovery and bookkeeping on a shared LivePlaybackController and
 * its LivePlaybackManager session, for both live channels and on-demand items. Playback-state
 * changes count rebuffers, reset retry state when the player becomes ready, and restart or
 * reconnect when a stream ends. Errors pass through a fixed order of handlers: TS fallback before
 * the first ready state, the auto-start failure hook before the first frame, in-place recovery
 * from behind the live window, HTTP and network reconnects for live items, and finally up to two
 * local retries before a message is shown. The controller fields paused, retries,
 * lastPlaybackState and pendingStart, plus session.reachedReady, carry state between callbacks;
 * READY sets reachedReady and the first rendered frame clears pendingStart, and both of these gate
 * later error handling.
 */
package app.ui2;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.EOFException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import androidx.media3.exoplayer.ExoPlayer;

import app.ui.DeferredAction;
import tv.nova.player.MainActivity;
import app.util.FileNames;

public final class PlayerListener implements Player.Listener {
    /**
     * Shared playback state that every callback reads and writes: the screen, session, handlers,
     * retry counters and pause flag.
     */
    public final LivePlaybackController controller;
    /**
     * The player that these callbacks act on. Recovery steps call prepare, play and seek on this
     * instance, not on the Player passed to onEvents.
     */
    public final ExoPlayer player;

    /**
     * Holds both references as given. Events only reach these methods once the listener has been
     * added to the player elsewhere.
     */
    public PlayerListener(LivePlaybackController livePlaybackController, ExoPlayer exoPlayer) {
        this.controller = livePlaybackController;
        this.player = exoPlayer;
    }

    @Override
    public final void onCues(List<Cue> list) {
    }

    @Override
    public final void onDeviceVolumeChanged(int volume, boolean muted) {
    }

    /**
     * In Media3, reason 1 is a user request and states 2 and 3 are buffering and ready. So only
     * system-initiated pauses are reversed, and only while media is loading or playable.
     */
    @Override
    public final void onPlayWhenReadyChanged(boolean on, int reason) {
        LivePlaybackController controller = this.controller;
        ExoPlayer player = this.player;
        // A pause that the user did not ask for is undone while buffering or ready
        if (!on && reason != 1) {
            int status = player.getPlaybackState();
            if (status == 2 || status == 3) {
                player.play();
                return;
            } else {
                controller.paused = true;
                return;
            }
        }
        // When the flag is on, paused stays true only while the player buffers. When it is off,
        // paused is cleared.
        controller.paused = on && player.getPlaybackState() == 2;
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int value) {
    }

    /**
     * Handles buffering (2), ready (3), ended (4) and idle (1). The status work at the end runs
     * for every state, after lastPlaybackState has been updated.
     */
    @Override
    public final void onPlaybackStateChanged(int state) {
        LivePlaybackController controller = this.controller;
        // lastPlaybackState is the state passed to the previous call, as it is written at the end of
        // this method. So this branch runs only on a move from state 3 back to 2, never on the
        // first 2 after a start.
        if (state == 2 && controller.lastPlaybackState == 3) {
            ChannelListState stateBuffer = controller.screen;
            MovieItem buffered = stateBuffer.currentPlaylist;
            // Rebuffers are counted only for live items; on-demand stalls are not tracked here.
            if (buffered != null && !LivePlaybackController.isOnDemand(buffered)) {
                controller.rebuffers++;
                MovieItem bufferedItem = stateBuffer.currentPlaylist;
                MainActivity activity = controller.activity;
                // The adaptive step runs only under smoothness profile 3. Despite their names,
                // sessionScrubIntervalMs holds the current stall time and sessionScrubTimestamps
                // is the controller's stall list.
                if (PlaybackUtils.getSmoothnessProfile(activity) == 3) {
                    long sessionScrubIntervalMs = SystemClock.elapsedRealtime();
                    List<Long> sessionScrubTimestamps = controller.stallTimes;
                    sessionScrubTimestamps.add(Long.valueOf(sessionScrubIntervalMs));
                    int idx = sessionScrubTimestamps.size() - 1;
                    // The loop walks backward so that List.remove(int) removes by position without
                    // shifting entries not yet visited. idx is an int, so this removes by index,
                    // not by value.
                    while (idx >= 0) {
                        if (sessionScrubIntervalMs - sessionScrubTimestamps.get(idx).longValue() > 180000) {
                            sessionScrubTimestamps.remove(idx);
                        }
                        idx--;
                    }
                    // Two stalls within 180 s raise fallbackFormat by one, to at most 2. For
                    // example, stalls at 0 s and 100 s leave both entries, so 0 becomes 1 and the
                    // list is cleared, so a further raise needs two new stalls.
                    if (sessionScrubTimestamps.size() >= 2 && controller.fallbackFormat < 2) {
                        controller.fallbackFormat++;
                        sessionScrubTimestamps.clear();
                        // fallbackFormat indexes smoothnessProfiles, so that array needs at least
                        // three entries for index 2.
                        String label = PlaybackUtils.smoothnessProfiles[controller.fallbackFormat].name;
                        // A duration argument of 1 is Toast.LENGTH_LONG.
                        Toast.makeText(activity, "Auto smoothness raised to " + label + " for this session; applies on the next channel.", 1).show();
                        Log.d("NovaLivePlayback", "autoSmoothness=" + label + " after repeated stalls on " + bufferedItem.name);
                    }
                }
            }
        }
        ChannelListState stateReady = controller.screen;
        ExoPlayer player = this.player;
        // While buffering, paused mirrors playWhenReady, so a buffering wait with play requested
        // is marked paused. READY later uses that flag to resume.
        if (state == 2) {
            controller.session.cancelStallCheck();
            controller.paused = player.getPlayWhenReady();
        } else {
            if (state == 3) {
                // Reaching READY resets the local retry budget used at the end of onPlayerError,
                // so each stream gets two fresh retries.
                controller.retries = 0;
                LivePlaybackManager session = controller.session;
                // Once reachedReady is set here, onError skips the TS fallback for the rest of this
                // stream.
                session.reachedReady = true;
                // Any pending retry timeout is dropped because playback has recovered. The field
                // is nulled even when no callback was posted.
                if (session.retryTimeout != null) {
                    session.handler.removeCallbacks(session.retryTimeout);
                }
                session.retryTimeout = null;
                session.cancelStallCheck();
                // The 15 s watchdog is armed only after recovery from a retry or reconnect, which
                // is shown by a nonzero retryAttempts or retryStartTime.
                if (session.retryAttempts != 0 || session.retryStartTime != 0) {
                    session.playbackWatchdog = new DeferredAction(session, 11);
                    session.handler.postDelayed(session.playbackWatchdog, 15000);
                }
                // The URL that reached READY is recorded for the current item before the VLC
                // timeout and reconnect tasks are cancelled.
                LivePlaybackController.rememberFormat(controller, stateReady.currentPlaylist, session.currentUrl);
                controller.handler.removeCallbacks(controller.vlcTimeoutTask);
                controller.handler.removeCallbacks(controller.reconnectTask);
                // Resumes when a buffering phase had recorded a pause and playWhenReady is now
                // false. paused is cleared in either case.
                if (controller.paused && !player.getPlayWhenReady()) {
                    player.play();
                }
                controller.paused = false;
            } else {
                // The ended state is only acted on while an item is loaded. With no item, the
                // later branch just clears stall and pause state.
                if (state == 4 && stateReady.currentPlaylist != null) {
                    controller.session.cancelStallCheck();
                    controller.paused = false;
                    MovieItem ended = stateReady.currentPlaylist;
                    long endedPosMs = player.getCurrentPosition();
                    LivePlaybackManager sessionEnd = controller.session;
                    boolean isVod = LivePlaybackController.isOnDemand(ended);
                    long now = SystemClock.elapsedRealtime();
                    // An on-demand end reported again within 10 s at about the same position is ignored
                    boolean isDuplicate = true;
                    // Example: an on-demand item ends at 3,600,000 ms, then ends again 5 s later
                    // at 3,601,000 ms. Both the time and position tests fail, so it stays a
                    // duplicate and is ignored. Live items are never treated as duplicates.
                    if (!isVod || now - controller.lastUpdateTime >= 10000 || Math.abs(endedPosMs - controller.lastPosition) >= 3000) {
                        isDuplicate = false;
                    }
                    // The time and position are stored even for a duplicate, so each repeat
                    // restarts the 10 s window.
                    controller.lastUpdateTime = now;
                    controller.lastPosition = endedPosMs;
                    if (!isDuplicate) {
                        if (isVod) {
                            // On-demand items are restarted at the position where they ended, not
                            // from the start.
                            player.seekTo(endedPosMs);
                            player.prepare();
                            player.play();
                        } else {
                            MovieItem liveItem;
                            // A live HLS stream that ends within its first 60 s switches to the
                            // item's TS URL if it has one. Any later end, and any end on a non-HLS
                            // URL, reconnects instead.
                            if (sessionEnd.currentUrl.equals(stateReady.currentPlaylist.hlsUrl) && (liveItem = stateReady.currentPlaylist).tsUrl != null && endedPosMs < 60000) {
                                sessionEnd.fallbackToTs(liveItem, player, stateReady.isRefreshing,
                                        controller.reconnectTask,
                                        new PlaybackEventForwarder(controller, 2),
                                        new PlaybackWatchdog(controller, 8));
                            } else {
                                MovieItem endedItem = stateReady.currentPlaylist;
                                boolean isRefreshing = stateReady.isRefreshing;
                                // The reconnect reason is built from the end position, for example
                                // for a stream that ended at 125000 ms.
                                String endedPosMsGreater1MinReason = FileNames.withPosition("live_stream_ended_pos_", endedPosMs);
                                sessionEnd.scheduleReconnect(endedItem, player, isRefreshing, endedPosMsGreater1MinReason, true,
                                        new PlayerCallbackCleaner(this, 0),
                                        new PlaybackWatchdog(controller, 3));
                            }
                        }
                    }
                } else if (state == 1 || state == 4) {
                    controller.session.cancelStallCheck();
                    controller.paused = false;
                }
            }
        }
        // Written last so that the next call can detect a 3-to-2 move, and after all branches have
        // read the previous value.
        controller.lastPlaybackState = state;
        controller.updateSeekControl(player);
        LivePlaybackController.logPlaybackStats(controller, player);
        controller.updateDebugOverlay();
    }

    @Override
    public final void onRepeatModeChanged(int value) {
    }

    @Override
    public final void onCues(CueGroup cueGroup) {
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
    }

    /**
     * Each stage either hands over and returns or falls through to the next. Non-live items skip
     * the HTTP and network reconnect stage and go straight to the local retries.
     */
    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        LivePlaybackController controller = this.controller;
        // The stall check and pause flag are reset first, whatever path the error then takes.
        controller.session.cancelStallCheck();
        controller.paused = false;
        LivePlaybackManager sessionError = controller.session;
        // reachedReady is set once state 3 is reached, so the fallback is attempted only for errors
        // before playback first became ready. A true return means the fallback has taken over.
        if (!sessionError.reachedReady) {
            if (sessionError.fallbackToTs(controller.screen.currentPlaylist,
                    this.player,
                    controller.screen.isRefreshing,
                    controller.reconnectTask,
                    new PlaybackEventForwarder(controller, 1),
                    new PlaybackWatchdog(controller, 4))) {
                return;
            }
        }
        // The first frame clears pendingStart: only errors before it go to onAutoStartFailed. Codes
        // at or above 1000000 are labelled custom, and any other unlisted value is labelled
        // invalid. A true return ends handling.
        if (controller.pendingStart != null) {
            String code;
            code = playbackException.getErrorCodeName();
            if (controller.onAutoStartFailed("error " + code)) {
                return;
            }
        }
        ExoPlayer player = this.player;
        // 1002 is Media3's behind-live-window error. It is handled for any item by jumping to the
        // default position instead of reconnecting.
        if (playbackException.errorCode == 1002) {
            Log.i("NovaLivePlayback", "Recovering in-place from behind live window");
            // Seek to the default position of the current item, then restart
            player.seekToDefaultPosition();
            player.prepare();
            player.play();
            return;
        }
        MovieItem item = controller.screen.currentPlaylist;
        MainActivity activity = controller.activity;
        // HTTP status, message text and cause types are examined only for live items.
        if (item != null && !LivePlaybackController.isOnDemand(item)) {
            // status is -1 without an InvalidResponseCodeException in the chain; -1 fails each HTTP
            // range test below, which leaves the decision to the error code.
            Throwable cause = playbackException;
            int status = -1;
            while (true) {
                if (cause == null) {
                    break;
                }
                if (cause instanceof InvalidResponseCodeException) {
                    status = ((InvalidResponseCodeException) cause).responseCode;
                    break;
                }
                cause = cause.getCause();
            }
            // This collects every message in the chain. Each InvalidResponseCodeException adds its
            // responseMessage and at most the first 4096 bytes of responseBody decoded as UTF-8. A
            // cut through a multi-byte character decodes to a replacement character.
            StringBuilder sb2 = new StringBuilder();
            Throwable vpnAware = playbackException;
            while (vpnAware != null) {
                if (vpnAware.getMessage() != null) {
                    sb2.append(vpnAware.getMessage()).append(' ');
                }
                if (vpnAware instanceof InvalidResponseCodeException) {
                    InvalidResponseCodeException phe = (InvalidResponseCodeException) vpnAware;
                    if (phe.responseMessage != null) {
                        sb2.append(phe.responseMessage).append(' ');
                    }
                    if (phe.responseBody != null) {
                        sb2.append(new String(phe.responseBody, 0, Math.min(phe.responseBody.length, 4096), StandardCharsets.UTF_8)).append(' ');
                    }
                }
                vpnAware = vpnAware.getCause();
            }
            // The current query and category are removed from the collected text in both raw and
            // URI-encoded form. The result is lowercased with Locale.ROOT so that the phrase
            // checks are case-insensitive.
            String redactCurrentMaterial = LivePlaybackController.redact(
                    LivePlaybackController.redact(sb2.toString(), controller.screen.currentQuery),
                    controller.screen.currentCategory);
            ChannelListState screen = controller.screen;
            String safe = redactCurrentMaterial;
            String currentQuery = screen.currentQuery;
            safe = LivePlaybackController.redact(safe, Uri.encode(currentQuery == null ? "" : currentQuery));
            String currentCategory = controller.screen.currentCategory;
            String connectionText = LivePlaybackController.redact(safe, Uri.encode(currentCategory != null ? currentCategory : "")).toLowerCase(Locale.ROOT);
            // HTTP 429 or any listed phrase in the redacted text is treated as a provider
            // connection limit, even when the status is -1.
            if (status == 429 || connectionText.contains("max connection")
                    || connectionText.contains("maximum connection")
                    || connectionText.contains("too many connection")
                    || connectionText.contains("connection limit")
                    || connectionText.contains("maximum clients")
                    || connectionText.contains("max clients")
                    || connectionText.contains("concurrent connection")
                    || connectionText.contains("limit exceeded")) {
                Toast.makeText(activity,
                        "The provider has reached its connection limit. Retrying shortly.", Toast.LENGTH_LONG).show();
                // The session's retry delay is set to 2500 ms before this reconnect is scheduled.
                controller.session.retryDelay = Math.max(0L, 2500L);
                controller.session.scheduleReconnect(controller.screen.currentPlaylist,
                        player,
                        controller.screen.isRefreshing,
                        FileNames.withCode(status, "connection_limit_http_"),
                        false,
                        new PlayerCallbackCleaner(this, 1),
                        new PlaybackWatchdog(controller, 5));
                return;
            }
            // Any 5xx or 408 reconnects. -1 (no InvalidResponseCodeException) never matches.
            if (status >= 500 && status <= 599 || status == 408) {
                controller.session.scheduleReconnect(controller.screen.currentPlaylist,
                        player,
                        controller.screen.isRefreshing,
                        FileNames.withCode(status, "http_"),
                        false,
                        new PlayerCallbackCleaner(this, 2),
                        new PlaybackWatchdog(controller, 6));
                return;
            }
            // Media3 codes used here: 2001 is connection failed, 2002 is connection timeout, 2004
            // is bad HTTP status.
            int errCode = playbackException.errorCode;
            boolean isNetworkExc;
            // Under 2004 only statuses 408, 429 and 5xx count as network errors, and those have
            // already returned above. So other HTTP statuses go on to the local retry stage.
            if (errCode == 2004) {
                isNetworkExc = status == 408 || status == 429 || (status >= 500 && status <= 599);
            } else if (errCode == 2001 || errCode == 2002) {
                isNetworkExc = true;
            } else {
                isNetworkExc = false;
                // Other IO codes from 2000 to 2999 count as network failures only when the cause
                // chain has a socket/DNS/TLS/EOF/HttpDataSourceException. Codes outside 2000–2999
                // never reconnect here.
                if (errCode >= 2000 && errCode < 3000) {
                    Throwable networkException = playbackException;
                    while (networkException != null) {
                        if (networkException instanceof SocketTimeoutException
                                || networkException instanceof SocketException
                                || networkException instanceof UnknownHostException
                                || networkException instanceof SSLException
                                || networkException instanceof EOFException
                                || networkException instanceof HttpDataSource.HttpDataSourceException) {
                            isNetworkExc = true;
                            break;
                        }
                        networkException = networkException.getCause();
                    }
                }
            }
            // Network failures reconnect through the session rather than retrying in place, with a
            // reason label chosen below.
            if (isNetworkExc) {
                MovieItem retryItem = controller.screen.currentPlaylist;
                boolean jitter = controller.screen.isRefreshing;
                String retryReason;
                // A positive status labels the reason with the HTTP code. Otherwise the error code
                // or the first matching cause type names it.
                if (status > 0) {
                    retryReason = FileNames.withCode(status, "http_");
                } else if (errCode == 2002) {
                    retryReason = "network_timeout";
                } else if (errCode == 2001) {
                    retryReason = "network_failed";
                } else {
                    // The first exception in the chain that matches any listed type names the
                    // reason. An HttpDataSourceException counts as a network failure above but has
                    // no label here, so it ends as "io_error_" with the code.
                    retryReason = null;
                    Throwable exc = playbackException;
                    while (exc != null) {
                        if (exc instanceof SocketTimeoutException) {
                            retryReason = "socket_timeout";
                            break;
                        }
                        if (exc instanceof UnknownHostException) {
                            retryReason = "dns_unresolved";
                            break;
                        }
                        if (exc instanceof SSLException) {
                            retryReason = "tls_failure";
                            break;
                        }
                        if (exc instanceof EOFException) {
                            retryReason = "stream_eof";
                            break;
                        }
                        if (exc instanceof SocketException) {
                            retryReason = "socket_error";
                            break;
                        }
                        exc = exc.getCause();
                    }
                    if (retryReason == null) {
                        retryReason = FileNames.withCode(errCode, "io_error_");
                    }
                }
                controller.session.scheduleReconnect(retryItem,
                        player,
                        jitter,
                        retryReason,
                        false,
                        new PlayerCallbackCleaner(this, 3),
                        new PlaybackWatchdog(controller, 7));
                return;
            }
        }
        // Past this point no session reconnect has been scheduled, so the pending VLC timeout is
        // cancelled before the local retry or the final message.
        controller.handler.removeCallbacks(controller.vlcTimeoutTask);
        // Decoding errors (4000–4999) are never retried locally. Other errors are retried twice:
        // on the third, with retries at 2, the message branch runs unless READY has reset the
        // count in between.
        if (controller.retries < 2 && (playbackException.errorCode < 4000 || playbackException.errorCode >= 5000)) {
            controller.retries++;
            Toast.makeText(activity, "Playback problem, retrying (" + controller.retries + "/2)...", Toast.LENGTH_SHORT).show();
            player.prepare();
            player.play();
        } else {
            // The on-demand flag only changes the wording of the two format messages.
            boolean onDemandError = LivePlaybackController.isOnDemand(controller.screen.currentPlaylist);
            boolean connectionFailed = playbackException.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
            boolean connectionTimedOut = playbackException.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
            boolean formatExceedsCapabilities = playbackException.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES;
            // Precedence: bad HTTP status, then connection failure or timeout, then format exceeds
            // capabilities, then unsupported format, then any other decoding error, then a generic
            // message.
            String message = playbackException.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ? "The server refused this video (not available or login limit reached)." : (connectionFailed || connectionTimedOut) ? "Network problem. Check your internet connection." : formatExceedsCapabilities ? onDemandError ? "This movie's video format exceeds this device's capabilities. Try a lower-resolution version, if available." : "This video's format exceeds this device's capabilities." : playbackException.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ? onDemandError ? "This movie uses a video format this device cannot play. Try another version, if available." : "This video uses a format this device cannot play." : (playbackException.errorCode >= 4000 && playbackException.errorCode < 5000) ? "This video could not be decoded on this device." : "This video could not be played.";
            Toast.makeText(activity, message + " Press Back and try another title.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
    }

    @Override
    public final void onPlayerErrorChanged(PlaybackException playbackException) {
    }

    @Override
    public final void onShuffleModeEnabledChanged(boolean enabled) {
    }

    /**
     * Called once per batch of events, so the seek control is refreshed after every change,
     * including those with no dedicated handler here.
     */
    @Override
    public final void onEvents(Player eventPlayer, Player.Events value) {
        this.controller.updateSeekControl(this.player);
    }

    @Override
    public final void onSurfaceSizeChanged(int width, int height) {
    }

    @Override
    public final void onAudioSessionIdChanged(int value) {
    }

    /**
     * Runs on each change of the track list. At most one toast is shown per call, and only when
     * video exists but none of it is both selected and decodable.
     */
    @Override
    public final void onTracksChanged(Tracks tracks) {
        LivePlaybackController controller = this.controller;
        // Only groups of type 2 (video) are considered. The detail string comes from the first such
        // group with length > 0, even when a later group is the supported one. It is shown only when
        // no such group passes both isSelected() and isSupported().
        Iterator<Tracks.Group> iterator = tracks.getGroups().iterator();
        String videoDetail = "";
        boolean hasVideo = false;
        boolean videoSupported = false;
        while (iterator.hasNext()) {
            Tracks.Group group = iterator.next();
            if (group.getType() != 2) {
                continue;
            }
            if (group.isSelected() && group.isSupported()) {
                videoSupported = true;
            }
            if (videoDetail.isEmpty() && group.length > 0) {
                Format format = group.getTrackFormat(0);
                videoDetail = format.width + "x" + format.height + " " + format.sampleMimeType;
            }
            hasVideo = true;
        }
        // With no video groups at all, as for audio-only streams, no message is shown.
        if (hasVideo && !videoSupported) {
            Toast.makeText(controller.activity, "This device cannot decode the video (" + videoDetail + "). Audio only.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onAvailableCommandsChanged(Player.Commands value) {
    }

    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters value) {
    }

    /**
     * The overlay and stats are refreshed whenever loading starts or stops.
     */
    @Override
    public final void onIsLoadingChanged(boolean isLoading) {
        LivePlaybackController controller = this.controller;
        controller.updateDebugOverlay();
        LivePlaybackController.logPlaybackStats(controller, this.player);
    }

    @Override
    public final void onMetadata(Metadata value) {
    }

    /**
     * The first rendered frame marks a successful start, and that moves later errors past the
     * auto-start failure stage in onPlayerError.
     */
    @Override
    public final void onRenderedFirstFrame() {
        LivePlaybackController controller = this.controller;
        // pendingStart is cleared and the start timeout is cancelled together, so neither the
        // timeout nor onAutoStartFailed runs for this start.
        controller.pendingStart = null;
        controller.handler.removeCallbacks(controller.startTimeout);
        MovieItem mi = controller.screen.currentPlaylist;
        // Only live channels are added to the resume store, and only when a store exists.
        if (mi != null && !LivePlaybackController.isOnDemand(mi) && controller.resumeStore != null) {
            controller.resumeStore.addEntry(mi.id, mi.name, mi.url, controller.activity.getLastService(), mi.imageUrl, mi.category, false);
        }
        // lastStartTime is reset to 0 after logging, so the tap-to-first-frame time is logged once
        // per start even if later frames trigger this callback again.
        if (controller.lastStartTime > 0L) {
            Log.i("NovaPerformance", "channel_tap_to_first_frame_ms=" + (SystemClock.elapsedRealtime() - controller.lastStartTime));
            controller.lastStartTime = 0L;
        }
    }

    @Override
    public final void onSkipSilenceEnabledChanged(boolean enabled) {
    }

    @Override
    public final void onMediaMetadataChanged(MediaMetadata value) {
    }
}
