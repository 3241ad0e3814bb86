/*
 * Builds four shared OkHttp clients once, when the class loads, and they differ only in connect
 * and read timeouts. The root client turns off redirects that switch between https and http, while
 * redirects within one scheme are unaffected. Each derived client inherits that setting through
 * newBuilder, which also shares the parent's connection pool and dispatcher.
 */
package app.ui2;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Пресеты HTTP-клиентов {@link OkHttpClient}.
 *
 * <p>Корень: {@link #clientDefault}. Производные — через {@code newBuilder()} (билдер от существующего клиента).
 */
public abstract class HttpClients {

    /** Базовый клиент: тайм-ауты 18s и 60s. */
    public static final OkHttpClient clientDefault;

    /** От базового клиента: тайм-ауты 18s и 30s. */
    public static final OkHttpClient clientFast;

    /** От базового клиента: тайм-ауты 5s и 8s. */
    public static final OkHttpClient clientQuick;

    /** От {@link #clientQuick}: тайм-ауты 15s и 120s. */
    public static final OkHttpClient clientSlow;

    static {
        TimeUnit unit = TimeUnit.SECONDS;
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        // This is set on the root builder only, and all three derived clients inherit it.
        b.followSslRedirects(false);
        b.connectTimeout(18L, unit);
        b.readTimeout(60L, unit);
        clientDefault = new OkHttpClient(b);
        OkHttpClient.Builder fastBuilder = clientDefault.newBuilder();
        fastBuilder.connectTimeout(18L, unit);
        fastBuilder.readTimeout(30L, unit);
        clientFast = new OkHttpClient(fastBuilder);
        OkHttpClient.Builder quickBuilder = clientDefault.newBuilder();
        quickBuilder.connectTimeout(5L, unit);
        quickBuilder.readTimeout(8L, unit);
        clientQuick = new OkHttpClient(quickBuilder);
        // Built from clientQuick rather than the root, but both timeouts are replaced, so it
        // matches the other clients in every setting except timeouts.
        OkHttpClient.Builder slowBuilder = clientQuick.newBuilder();
        slowBuilder.connectTimeout(15L, unit);
        slowBuilder.readTimeout(120L, unit);
        clientSlow = new OkHttpClient(slowBuilder);
    }
}
