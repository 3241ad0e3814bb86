package app.ui2;

import java.util.concurrent.TimeUnit;

/**
 * Пресеты HTTP-клиентов {@link z1.q_2}.
 *
 * <p>Корень: {@link #clientDefault}. Производные — через {@code .a()} (билдер от существующего клиента).
 */
public abstract class HttpClients {

    /** Базовый клиент: тайм-ауты 18s и 60s. */
    public static final z1.q_2 clientDefault;

    /** От базового клиента: тайм-ауты 18s и 30s. */
    public static final z1.q_2 clientFast;

    /** От базового клиента: тайм-ауты 5s и 8s. */
    public static final z1.q_2 clientQuick;

    /** От {@link #clientQuick}: тайм-ауты 15s и 120s. */
    public static final z1.q_2 clientSlow;

    static {
        TimeUnit unit = TimeUnit.SECONDS;
        z1.p_2 b = new z1.p_2();
        b.i = false;
        b.a(18L, unit);
        b.b(60L, unit);
        clientDefault = new z1.q_2(b);
        z1.p_2 fastBuilder = clientDefault.a();
        fastBuilder.a(18L, unit);
        fastBuilder.b(30L, unit);
        clientFast = new z1.q_2(fastBuilder);
        z1.p_2 quickBuilder = clientDefault.a();
        quickBuilder.a(5L, unit);
        quickBuilder.b(8L, unit);
        clientQuick = new z1.q_2(quickBuilder);
        z1.p_2 slowBuilder = clientQuick.a();
        slowBuilder.a(15L, unit);
        slowBuilder.b(120L, unit);
        clientSlow = new z1.q_2(slowBuilder);
    }
}
