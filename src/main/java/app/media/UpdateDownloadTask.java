/*
 * One class implements many callback, factory and encoder interfaces. The kind value picks what
 * each constructor puts into payload and which branch create and createSession take. Most
 * interface methods cast payload to the one type they need: StreamingPeriod for the prepare
 * callbacks, TimeSyncTask for the load callbacks, VideoRenderer for the surface methods,
 * BufferPool for encode and SharedPreferences for saveServices. A method called on an instance
 * whose payload has another type fails with ClassCastException. Static helpers build service cache
 * keys and remove a service entry by name. Several index-source methods return fixed values.
 */
package app.media;

import app.analytics.EventAction;
import app.analytics.JobArgs;
import app.buffers.BufferPool;
import app.caps.RendererSupport;
import app.codec.DecoderDescriptor;
import app.common.Constants;
import app.common.MediaEntry;
import app.common.MimeTypeUtil;
import app.common.TrackFormat;
import app.common.TrackGroupEntry;
import app.context.ContextStore;
import app.drm.DrmEventInfo;
import app.drm.DrmHandle;
import app.drm.DrmManager;
import app.encode.DataEncoder;
import app.encode.EncodeOptions;
import app.engine.CacheProvider;
import app.engine.DecodeTask;
import app.engine.EngineListener;
import app.engine.EngineTask;
import app.engine.ServiceContext;
import app.executor.TaskExecutor;
import app.fetch.FetchLoader;
import app.images.DecoderFactory;
import app.index.IndexSource;
import app.loaders.DataLoader;
import app.loaders.KeyedLoader;
import app.loaders.LoaderCache;
import app.loaders.LoaderFactory;
import app.loaders.LoaderSpec;
import app.loaders.MultiLoaderFactory;
import app.loading.LoadCallback;
import app.loading.LoadTask;
import app.loading.TaskLoader;
import app.net.ConnectionRoute;
import app.ntp.NtpClock;
import app.pool.InstanceFactory;
import app.requests.RequestConfig;
import app.retry.RetryDecision;
import app.segment.RangedLocation;
import app.source.OnDoneCallback;
import app.source.PreparedListener;
import app.source.TrackGroupList;
import app.store.SizedStore;
import app.streaming.StreamWrapper;
import app.streaming.StreamingPeriod;
import app.streaming.TuningParams;
import app.sync.SyncCallback;
import app.sync.TimeSyncTask;
import app.threads.WorkerThreadFactory;
import app.ui2.EventsFetchTask;
import app.ui2.ProviderHelper;
import app.ui2.ServiceEntry;
import app.util.Logger;
import app.util.Platform;
import app.video.FrameListener;
import app.video.VideoRenderer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateDownloadTask implements SyncCallback, PreparedListener, IndexSource, DecoderFactory, InstanceFactory, LoaderFactory, DataEncoder, LoadCallback, FrameListener {
    /**
     * Set once in the constructor and read by the kind-based constructor, create and
     * createSession.
     */
    public final int kind;
    /**
     * Its type depends on the constructor and kind used. The kind-only constructor leaves it null
     * for any kind it does not list.
     */
    public Object payload;

    /**
     * Kind 4 keeps no core threads, has no practical upper limit, and lets idle threads go after
     * 60 seconds. With a SynchronousQueue each task is handed straight to a thread, and a new
     * thread is made when none is idle.
     */
    public UpdateDownloadTask(WorkerThreadFactory factory) {
        this.kind = 4;
        payload = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), factory);
    }
    /**
     * Kind 27 nests an instance of kind 23, whose payload is LoaderCache(500L). createSession's
     * default branch then wraps that nested instance in a FetchLoader.
     */
    public UpdateDownloadTask(int kindValue) {
        this.kind = kindValue;
        switch (kindValue) {
            case 6:
                payload = new LinkedHashSet();
                break;
            case 7:
                payload = new Object();
                break;
            case 11:
                payload = new TuningParams(5, 1.0f, false, 0);
                break;
            case 13:
                payload = new SparseArray();
                break;
            case 15:
                payload = new EventAction(21);
                break;
            case 21:
                payload = new SizedStore(19);
                break;
            case 22:
                payload = new LoaderSpec(7);
                break;
            case 23:
                payload = new LoaderCache(500L);
                break;
            case 26:
                payload = new CopyOnWriteArrayList();
                break;
            case 27:
                payload = new UpdateDownloadTask(23);
                break;
        }
    }

    /**
     * Kind 25 opens the preferences file named "nova_services" in mode 0, which saveServices later
     * writes to. Every other kind wraps the context in a ContextStore.
     */
    public UpdateDownloadTask(Context context, int kindValue) {
        this.kind = kindValue;
        switch (kindValue) {
            case 25:
                this.payload = context.getSharedPreferences("nova_services", 0);
                break;
            default:
                this.payload = new ContextStore(context, 1);
                break;
        }
    }
    public UpdateDownloadTask(Object obj, int kindValue) {
        this.kind = kindValue;
        this.payload = obj;
    }

    /**
     * Removes only the first entry whose name equals targetName. Returning right after the removal
     * avoids reading indexes that have just shifted. The list must be mutable, and an entry with a
     * null name throws NullPointerException.
     */
    public static void removeServiceByName(String targetName, List<ServiceEntry> list) {
        for (int index = 0; index < list.size(); index++) {
            if (((ServiceEntry) list.get(index)).name.equals(targetName)) {
                list.remove(index);
                return;
            }
        }
    }

    public static String buildCacheKey(String serviceType, String baseUrl) {
        // m3u sources are keyed by a hash of their host and path
        if ("m3u".equalsIgnoreCase(serviceType)) {
            String stableUrl = baseUrl != null ? baseUrl : "";
            try {
                URI uri = URI.create(stableUrl);
                StringBuilder keyBuilder = new StringBuilder();
                keyBuilder.append(uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "");
                keyBuilder.append(uri.getRawPath() != null ? uri.getRawPath() : "");
                stableUrl = keyBuilder.toString();
            } catch (IllegalArgumentException ignored) {
            }
            try {
                // SHA-256 gives 32 bytes, and each becomes two hex digits, so the key is "m3u:"
                // plus 64 characters.
                byte[] hashBytes = MessageDigest.getInstance("SHA-256").digest(stableUrl.getBytes(StandardCharsets.UTF_8));
                StringBuilder hashBuilder = new StringBuilder(64);
                for (byte b : hashBytes) {
                    // Masking with 255 turns a signed byte into 0 to 255, so -1 becomes "ff"
                    // rather than a negative value.
                    hashBuilder.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(b & 255)));
                }
                return "m3u:" + hashBuilder;
            } catch (Exception ignored) {
                // If the digest fails, String.hashCode is used instead. That key is shorter and
                // never matches the SHA-256 form for the same URL.
                return "m3u:" + Integer.toHexString(stableUrl.hashCode());
            }
        }
        String type = serviceType != null ? serviceType.trim().toLowerCase(Locale.ROOT) : "";
        String url = baseUrl != null ? baseUrl.trim() : "";
        return type + "|" + url;
    }

    public static RequestConfig buildRequestOptions(com.bumptech.glide.c_2 glide) {
        new AppModel(28, (byte) 0);
        glide.getClass();
        new HashMap();
        throw null;
    }

    public UUID getPlaceholderUuid() {
        return Constants.NIL_UUID;
    }

    public int getConstantOne() {
        return 1;
    }

    @Override
    public Object create() {
        switch (kind) {
            case 17:
                JobArgs jobArgs = (JobArgs) payload;
                return new DecodeTask((CacheProvider) jobArgs.cacheProvider, (InstancePool) jobArgs.pool);
            default:
                Object defaults = EngineTask.DEFAULTS;
                ServiceContext serviceContext = (ServiceContext) payload;
                return new EngineTask((TaskExecutor) serviceContext.cacheExecutor, (TaskExecutor) serviceContext.sourceExecutor, (TaskExecutor) serviceContext.unlimitedExecutor, (TaskExecutor) serviceContext.animationExecutor, (EngineListener) serviceContext.jobListener, (EngineListener) serviceContext.resourceListener, (InstancePool) serviceContext.pool);
        }
    }

    /**
     * Always logs the error. It posts an EventDispatchTask with stage 4 to the renderer's
     * dispatcher, which later sends analytics event 1014, but only when that dispatcher has a
     * handler.
     */
    public void onAudioSinkError(Exception error) {
        Logger.error("MediaCodecAudioRenderer", "Audio sink error", error);
        ViewModelHolder dispatcher = ((CodecAudioRenderer) payload).eventDispatcher;
        Handler handler = dispatcher.handler;
        if (handler != null) {
            handler.post(new EventDispatchTask(dispatcher, error, 4));
        }
    }

    /**
     * Each call decrements pendingPrepareCount, and only the call that brings it to zero or below
     * goes on. A first pass sums the group counts, then a second pass fills the array in wrapper
     * order. With two wrappers holding 2 and 3 groups, indexes 0 to 1 come from the first and 2 to
     * 4 from the second. The callback is then told the period is prepared.
     */
    public void finishPreparing() {
        StreamingPeriod period = (StreamingPeriod) payload;
        int remaining = period.pendingPrepareCount - 1;
        period.pendingPrepareCount = remaining;
        if (remaining > 0) {
            return;
        }
        int groupCount = 0;
        for (StreamWrapper wrapper : period.streamWrappers) {
            // ensurePrepared is called before each read of trackGroups.
            wrapper.ensurePrepared();
            groupCount += wrapper.trackGroups.length;
        }
        TrackGroupEntry[] groups = new TrackGroupEntry[groupCount];
        int groupIndex = 0;
        for (StreamWrapper wrapper : period.streamWrappers) {
            wrapper.ensurePrepared();
            int wrapperGroupCount = wrapper.trackGroups.length;
            for (int index = 0; index < wrapperGroupCount; index++) {
                wrapper.ensurePrepared();
                groups[groupIndex] = wrapper.trackGroups.get(index);
                groupIndex++;
            }
        }
        period.trackGroups = new TrackGroupList(groups);
        period.callback.onPeriodPrepared(period);
    }

    public void onEventIgnored(DrmEventInfo eventInfo) {
    }

    public boolean supportsRenderer(String name) {
        return false;
    }

    /**
     * A null or non-image MIME type gives RendererSupport.of(0,0,0,0). AVIF gets code 4 only on
     * SDK 34 or later, and HEIC or HEIF on SDK 26 or later, otherwise code 1. JPEG, WebP, BMP and
     * PNG always get code 4, and any other image type gets code 1.
     */
    public int getImageDecoderSupport(TrackFormat format) {
        String mimeType = format.mimeType;
        if (mimeType == null || !MimeTypeUtil.isImage(mimeType)) {
            return RendererSupport.of(0, 0, 0, 0);
        }
        String imageMimeType = format.mimeType;
        imageMimeType.getClass();
        int sdkInt = Platform.SDK_INT;
        int formatIndex = -1;
        // A string switch on null would throw, but null was already turned away above. A type not
        // listed keeps formatIndex -1 and reaches the default branch.
        switch (imageMimeType) {
            case "image/avif":
                formatIndex = 0;
                break;
            case "image/heic":
                formatIndex = 1;
                break;
            case "image/heif":
                formatIndex = 2;
                break;
            case "image/jpeg":
                formatIndex = 3;
                break;
            case "image/webp":
                formatIndex = 4;
                break;
            case "image/bmp":
                formatIndex = 5;
                break;
            case "image/png":
                formatIndex = 6;
                break;
        }
        switch (formatIndex) {
            case 0:
                return sdkInt >= 34 ? RendererSupport.of(4, 0, 0, 0) : RendererSupport.of(1, 0, 0, 0);
            case 1:
            case 2:
                return sdkInt >= 26 ? RendererSupport.of(4, 0, 0, 0) : RendererSupport.of(1, 0, 0, 0);
            case 3:
            case 4:
            case 5:
            case 6:
                return RendererSupport.of(4, 0, 0, 0);
            default:
                return RendererSupport.of(1, 0, 0, 0);
        }
    }

    /**
     * Writes the whole list as one JSON array under "services", replacing any earlier value.
     * Stored encrypted values are used when hasEncrypted is set and the value is non-null.
     * Otherwise the plain value is encrypted. If any value comes out null or any step throws, it
     * returns false before writing, so the saved list stays as it was. commit() writes
     * synchronously and its result is returned.
     */
    public boolean saveServices(List<ServiceEntry> list) {
        JSONArray serviceArray = new JSONArray();
        for (ServiceEntry serviceEntry : list) {
            JSONObject serviceObject = new JSONObject();
            try {
                String encryptedServer = serviceEntry.hasEncrypted && serviceEntry.encryptedServer != null ? serviceEntry.encryptedServer : ProviderHelper.encryptValue(serviceEntry.server);
                String encryptedUser = serviceEntry.hasEncrypted && serviceEntry.encryptedUsername != null ? serviceEntry.encryptedUsername : ProviderHelper.encryptValue(serviceEntry.username);
                String encryptedPass = serviceEntry.hasEncrypted && serviceEntry.encryptedPassword != null ? serviceEntry.encryptedPassword : ProviderHelper.encryptValue(serviceEntry.password);
                if (encryptedServer != null && encryptedUser != null && encryptedPass != null) {
                    serviceObject.put("server", encryptedServer);
                    serviceObject.put("username", encryptedUser);
                    serviceObject.put("password", encryptedPass);
                    serviceObject.put("type", serviceEntry.isM3u ? "m3u" : "xtream");
                    serviceObject.put("allowInsecureHttp", serviceEntry.allowInsecureHttp);
                    serviceArray.put(serviceObject);
                } else {
                    return false;
                }
            } catch (Exception ignored) {
                return false;
            }
        }
        return ((SharedPreferences) payload).edit().putString("services", serviceArray.toString()).commit();
    }

    @Override
    public long getAdjustedTimeUs(long segmentNum) {
        return 0L;
    }

    @Override
    public long getPeriodOffset(long timeUs, long periodDurationUs) {
        return 0L;
    }

    @Override
    public RetryDecision onLoadError(LoadTask loadTask, long elapsedMs, long loadDurationMs, IOException error, int errorCount) {
        ((TimeSyncTask) payload).listener.onSyncError(error);
        return TaskLoader.DONT_RETRY;
    }

    @Override
    public void onPrepared(OnDoneCallback loader) {
        StreamingPeriod period = (StreamingPeriod) payload;
        // The period reports itself prepared to its callback, and the loader argument is ignored.
        period.callback.onPrepared(period);
    }

    @Override
    public boolean canSkip() {
        return true;
    }

    @Override
    public DataLoader createSession(MultiLoaderFactory factory) {
        switch (kind) {
            case 22:
                return new KeyedLoader((LoaderSpec) payload, 1);
            default:
                return new FetchLoader((UpdateDownloadTask) payload);
        }
    }

    /**
     * Nothing happens while displaySurface is null. The timestamp is taken now, not when the
     * handler runs. renderedFirstFrame is set even when there is no handler to post to.
     */
    @Override
    public void onVideoSurfaceReady() {
        VideoRenderer renderer = (VideoRenderer) payload;
        Surface surface = renderer.displaySurface;
        if (surface != null) {
            ViewModelHolder dispatcher = renderer.eventDispatcher;
            Handler handler = dispatcher.handler;
            if (handler != null) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                handler.post(new EventsFetchTask(dispatcher, surface, elapsedRealtime));
            }
            renderer.renderedFirstFrame = true;
        }
    }

    @Override
    public long getRealTime(long segmentNum, long periodDurationUs) {
        // Returns periodDurationUs unchanged, whatever the segment number.
        return periodDurationUs;
    }

    public void onMetadata(DrmEventInfo eventInfo) {
    }

    @Override
    public long getBufferedPosition() {
        return 0L;
    }

    /**
     * Synchronized on this instance. It expects the LinkedHashSet payload that kind 6 creates.
     */
    public synchronized void removeRoute(ConnectionRoute route) {
        ((LinkedHashSet) payload).remove(route);
    }

    @Override
    public void onLoadCompleted(LoadTask loadTask, long elapsedMs, long loadDurationMs) {
        boolean initialized;
        TimeSyncTask syncTask = (TimeSyncTask) payload;
        // The initialized flag is read under NtpClock.LOCK, so it is seen consistently across
        // threads.
        synchronized (NtpClock.LOCK) {
            initialized = NtpClock.initialized;
        }
        if (!initialized) {
            // If the clock is not initialized, this is reported as a sync error, an IOException
            // wrapping a ConcurrentModificationException, and finish() is not called.
            syncTask.listener.onSyncError(new IOException(new ConcurrentModificationException()));
        } else {
            syncTask.finish();
        }
    }

    @Override
    public long getSpeedFactor(long periodDurationUs) {
        return 1L;
    }

    @Override
    public long getMultiplier(long periodDurationUs, long nowUnixTimeUs) {
        return 1L;
    }

    @Override
    public long getDelayUs(long periodDurationUs, long nowUnixTimeUs) {
        return 0L;
    }

    @Override
    public void clearSurface() {
        VideoRenderer renderer = (VideoRenderer) payload;
        // Calls updateDroppedCounters(0, 1) only when a display surface is set.
        if (renderer.displaySurface != null) {
            renderer.updateDroppedCounters(0, 1);
        }
    }

    public DrmManager getEmptyTrackInfo(MediaEntry mediaEntry) {
        mediaEntry.localConfig.getClass();
        mediaEntry.localConfig.getClass();
        return DrmManager.UNSUPPORTED;
    }

    @Override
    public void onLoadCanceled(LoadTask loadTask, long elapsedMs, long loadDurationMs, boolean released) {
    }

    public DecoderDescriptor getDecoderInfo() {
        return null;
    }

    public DrmHandle getSeekMap() {
        return (DrmHandle) payload;
    }

    /**
     * Copies the input stream into the file through a pooled 64 KiB buffer. It returns true only
     * once the end of the stream is reached and the file is closed without error. An IOException
     * is logged at debug level (3) and gives false, which may leave a partial file. The input
     * stream is not closed here.
     */
    @Override
    public boolean encode(Object data, File file, EncodeOptions options) {
        InputStream inputStream = (InputStream) data;
        BufferPool byteArrayPool = (BufferPool) payload;
        byte[] buffer = (byte[]) byteArrayPool.acquire(65536, byte[].class);

        // Copies the stream into the file through a pooled buffer.
        boolean success = false;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            while (true) {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead != -1) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                } else {
                    // Closing inside the try means a close failure counts as a failed encode. The
                    // second close in finally has its exception swallowed.
                    fileOutputStream.close();
                    success = true;
                    break;
                }
            }
        } catch (IOException exception) {
            if (Log.isLoggable("StreamEncoder", 3)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", exception);
            }
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
            // The buffer goes back to the pool on every path, success or failure.
            byteArrayPool.release(buffer);
        }
        return success;
    }

    @Override
    public long getUnsetTime(long segmentNum, long nowUnixTimeUs) {
        // Returns Long.MIN_VALUE + 1 whatever the arguments are.
        return -9223372036854775807L;
    }

    @Override
    public RangedLocation getPositionSource(long segmentNum) {
        // Returns the payload as a RangedLocation for any segment number.
        return (RangedLocation) payload;
    }
}
