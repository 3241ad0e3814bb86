/*
 * Runs one of six background or posted jobs chosen by the mode value, each reading its inputs from
 * the same five untyped slots: license activation, service login with category loading, two ways
 * of refreshing live channels, showing a movie's details, and storing a fetched movie detail.
 * Network work ends by posting a follow-up task with runOnUiThread. The modes are linked through
 * ChannelListState.currentServiceKey: mode 1 sets it after login, and the default mode drops any
 * result whose key no longer matches it.
 */
package app.ui2;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

import tv.nova.player.MainActivity;

/** Runnable whose behavior is selected by {@code mode}. */
public final class BackgroundTask implements Runnable {
    /**
     * The mode picks a branch in run; owner is the context or controller; the meaning and type of
     * first to fourth depend on the mode, and each branch casts them.
     */
    public final int mode; public final Object owner, first, second, third, fourth;

    /**
     * Fixes mode 3 and puts the categories in third and the password in fourth, the slots that
     * branch reads.
     */
    public BackgroundTask(ChannelListController ctx, ArrayList orderedCategories, String baseUrl,
        String username, String password) {
      mode = 3; owner = ctx; third = orderedCategories;
      first = baseUrl; second = username; fourth = password;
    }

    @Override
    public void run() {
      // Arrow cases do not fall through, and any mode other than 0 to 4 takes the default branch.
      switch (mode) {
          case 0 -> {
          Context context = (Context)owner; String url = (String)second;
          WeakReference activityRef = (WeakReference)third;
          SelectionCallback callback = (SelectionCallback)fourth;
          String code = (String)first;
              try {
                  JSONObject status = new JSONObject();
                  // The request body carries the device id, Build.MODEL or an empty string, and
                  // the trimmed code only when one is given.
                  status.put("deviceId", LicenseManager.getDeviceId(context));
                  status.put("deviceName", Build.MODEL == null ? "" : Build.MODEL);
                  if (code != null) status.put("code", code.trim());

                  JSONObject response = LicenseManager.fetchJson(
                      context,
                      url,
                      "POST", status.toString(), null);

                  String token = response.optString("token", "").trim();
                  // A reply without a non-blank token counts as a failure and lands in the catch
                  // below.
                  if (token.isEmpty()) throw new Exception("The license service did not approve this device.");
                  // The reply's licenseCode wins; otherwise the trimmed code is stored, or the
                  // trial label when no code was sent.
                  String storedCode = response.optString("licenseCode", code == null ? "Free 1-day trial" : code.trim());
                  // The server time defaults to 0 when the reply omits it.
                  LicenseManager.saveLicense(context, token, LicenseManager.getExpiresAt(response),
                      storedCode, response.optLong("_server_time", 0));
                  // The callback gets success plus a message that depends on the reply's trial
                  // flag; the activity is reached through the weak reference.
                  LicenseManager.postOnActivity(activityRef, callback, true,
                      response.optBoolean("trial", false)
                          ? "Your 1-day free trial is active."
                          : "License activated.");
              } catch (Exception error) {
                  // Any failure, including a missing token, reports false with the error's message
                  // or the default text.
                  LicenseManager.postOnActivity(activityRef, callback, false,
                      LicenseManager.errorMessage(error, "Could not activate this license."));
              }
          }
          case 1 -> {
            String url = (String)first, username = (String)second, password = (String)third;
          LoadProgress progress = (LoadProgress)fourth;
          SourceSetupScreen controller = (SourceSetupScreen)owner;
          ChannelListState state = controller.playlistState;
          MainActivity activity = controller.activity;
          try {
            JSONObject account;
            try {
              account = ProviderHelper.fetchAccountInfo(url, username, password);
            } catch (Exception loginError) {
              // Retry over plain http when the https connection itself failed, but only for an
              // address typed without a scheme: a typed https:// is never sent over plain http.
              String fallbackUrl = null;
              if (url.startsWith("https://") && controller.httpsAssumed) {
                // The whole cause chain is checked, so a connect or TLS error wrapped by the
                // helper still allows the retry; a timeout matches none of these types.
                for (Throwable cause = loginError; cause != null; cause = cause.getCause()) {
                  if (cause instanceof ConnectException || cause instanceof SSLException
                      || cause instanceof SocketException && !(cause instanceof SocketTimeoutException)) {
                    fallbackUrl = "http://" + url.substring(8);
                    break;
                  }
                }
              }
              // When no retry applies, the original login error goes to the outer catch.
              if (fallbackUrl == null) throw loginError;
              url = fallbackUrl;
              account = ProviderHelper.fetchAccountInfo(url, username, password);
            }
            progress.setStage(0);
            // The key is the address that actually worked, possibly the http fallback, so later
            // results from any earlier service are rejected.
            state.currentServiceKey = url;
            ExecutorService executor = state.parallelExecutor;
            // Live (0) and movie (1) categories load at the same time while the account check
            // below runs on this thread.
            Future liveFuture = executor.submit(new CategoryLoadTask(controller, url, username, password, 0));
            Future movieFuture = executor.submit(new CategoryLoadTask(controller, url, username, password, 1));
            ProviderHelper.checkAccountStatus(account, activity);
            // A failed live load propagates to the outer catch and aborts the login.
            Map liveCategories = (Map) SourceSetupScreen.awaitResult(liveFuture);
            String movieError = "Could not load movie categories. Try again from Movies.";
            LinkedHashMap movieCategories;
            // A failed movie load is not fatal: movieCategories becomes null and the error text is
            // passed on, while success clears that text.
            try {
              movieCategories = ChannelListState.orderCategories((Map) SourceSetupScreen.awaitResult(movieFuture));
              movieError = "";
            } catch (Exception error) {
              movieCategories = null;
            }
            // Login only counts as done when there is at least one live category.
            if (liveCategories.isEmpty()) {
              throw new Exception("Login succeeded, but the service returned no live categories.");
            }
            LinkedHashMap orderedLive = ChannelListState.orderCategories(liveCategories);
            progress.setStage(1);
            // Memory-based budget and counters; their results are not used further.
            long maxMemory = Runtime.getRuntime().maxMemory();
            ActivityManager activityManager = (ActivityManager) activity.getSystemService("activity");
            boolean lowRam = activityManager != null && activityManager.isLowRamDevice();
            long budget = (long) (maxMemory * 0.35 / 900.0);
            if (lowRam) {
              budget /= 2L;
            }
            Math.max(5000L, Math.min(150000L, budget));
            new AtomicInteger();
            new AtomicInteger();
            progress.setStage(2);
            progress.setStage(3);
            SystemClock.elapsedRealtime();
            // Saving happens on the UI thread with the ordered live categories and two empty maps.
            activity.runOnUiThread(new ServiceSaveTask(controller, progress, url, username, password,
                orderedLive, new LinkedHashMap<>(), new LinkedHashMap<>(), movieCategories, movieError));
          } catch (Exception error) {
            // An exception without a message is shown as the generic connect hint.
            String message = error.getMessage() == null
                ? "Could not connect. Check the URL and try again." : error.getMessage();
            activity.runOnUiThread(new ReselectTask(controller, progress, message, 1));
          }
          }
          case 2 -> {
            // WORKER THREAD: Fetch data and update list
          ChannelListController ctx = (ChannelListController)owner;
          // It stays null when the fetch fails, and the update task is posted either way.
          ArrayList updatedChannels = null;
          String baseUrl = (String)first, username = (String)second, password = (String)third;
          LinkedHashMap catMap = (LinkedHashMap)fourth;
          
          try {
            updatedChannels = ProviderHelper.fetchAllLiveStreams(baseUrl, username, password, catMap);
          } catch (Exception | OutOfMemoryError ignored) {}

          ChannelUpdateTask task = new ChannelUpdateTask(ctx, baseUrl, updatedChannels, 0);
          // SWITCH BACK TO UI THREAD
          ctx.activity.runOnUiThread(task);
          }
          case 3 -> {
            // WORKER THREAD: Fetch data and update list
          ChannelListController ctx = (ChannelListController)owner;
          // Starts empty and is never null, unlike mode 2.
          ArrayList updatedChannels = new ArrayList<>();
          ArrayList<Map.Entry<String, String>> orderedCategories = (ArrayList<Map.Entry<String, String>>)third;
          String baseUrl = (String)first, username = (String)second, password = (String)fourth;

          // Preserve category priority even though requests execute in parallel.
          try {
            if (!orderedCategories.isEmpty()) {
              java.util.List<Future<?>> futures = new ArrayList<Future<?>>(orderedCategories.size());
              for (Map.Entry<String, String> category : orderedCategories) {
                final String categoryId = category.getKey(), categoryName = category.getValue();
                // One request per category goes to the shared executor; the futures list keeps the
                // submission order.
                futures.add(ctx.state.parallelExecutor.submit(() -> ProviderHelper.fetchLiveChannels(baseUrl, username, password, categoryName, categoryId)));
              }
              // Waiting in list order appends results in category order, whatever order they
              // finish in.
              for (Future<?> future : futures) {
                // A failed category is skipped, so the list can be partial.
                try { updatedChannels.addAll((Collection) future.get()); } catch (Exception ignored) {}
              }
            } else {
              // Without categories a single request is made with a null name and an empty id.
              updatedChannels.addAll(ProviderHelper.fetchLiveChannels(baseUrl, username, password, null, ""));
            }
          } catch (Exception ignored) {}

          // Posted even when every request failed, with whatever was gathered.
          ChannelUpdateTask task = new ChannelUpdateTask(ctx, baseUrl, updatedChannels, 1);
          // SWITCH BACK TO UI THREAD
          ctx.activity.runOnUiThread(task);
          }
          case 4 -> {
            MovieBrowserView ctx = (MovieBrowserView)owner;
            MovieItem item = (MovieItem)first;
            // The focus has moved on since the request, so this item's detail is not shown.
            if (ctx.focusedItem != item) return;
            JSONObject detail = (JSONObject) ctx.detailCache.get(item.id);
            // Takes "plot", or "description" when that is missing, from the cached detail.
            String plot = MovieBrowserView.optFirstString(detail, "plot", "description");
            ((TextView)second).setText(plot);
            String meta = MovieBrowserView.buildMetaLine(item, detail);
            ((TextView)third).setText(meta);
            String poster = ctx.posterUrl(item);
            // The poster loads only for a non-empty address.
            if (poster != null && !poster.isEmpty()) ProviderHelper.loadPoster(ctx.activity, (ImageView)fourth, poster);
          }
          default -> {
            MovieBrowserView ctx = (MovieBrowserView)owner;
            ChannelListState state = ctx.state;
            // Results arriving while a load is in progress are discarded.
            if (state.isLoading) return;
            String serviceKey = (String)first;
            // A detail requested for service "A" that arrives after a switch to "B" is dropped
            // without caching or running the callback.
            if (serviceKey == null || !serviceKey.equals(state.currentServiceKey)) return;
            JSONObject detail = (JSONObject)second;
            // A null detail is not cached, but the callback below still runs.
            if (detail != null) ctx.detailCache.put(((MovieItem)third).id, detail);
            ((Runnable)fourth).run();
          }
      }
    }

    /**
     * Generic form with the mode last; each slot is stored as passed and interpreted by run.
     */
    public BackgroundTask(Object owner, Object first, Object second, Object third, Object fourth, int mode) {
      this.mode = mode; this.owner = owner; this.first = first; this.second = second; this.third = third; this.fourth = fourth;
    }
}
