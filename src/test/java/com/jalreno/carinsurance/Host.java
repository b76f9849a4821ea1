package com.jalreno.carinsurance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves undone: it creates each service the app binds and
 * registers its binder, delivers each started intent to its service (an IntentService handles it
 * on the calling thread, any other service keeps one instance), idles the main looper between,
 * and makes every media source playable. Shared by the tests and the start class.
 */
public final class Host {
    public static final int TRACK_MILLIS = 3000;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    public Host() {
        // Each test is a new process: the support library's broadcast manager starts anew too.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The intents the app binds with: AudioService by START, or by the PLAY it also starts.
        bind(AudioService.class, "com.jalreno.carinsurance.audio.action.START",
                "com.jalreno.carinsurance.audio.action.PLAY");
        bind(AudioCacheService.class, "com.sampleapps.carinsurance.AudioCache.action.START");
    }

    private void bind(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** The one running instance of a plain service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.setupService(type);
            services.put(type, service);
        }
        return (T) service;
    }

    /** Idles the main looper and delivers started intents until none is left. */
    public void run() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            deliver(intent);
        }
    }

    /** Runs the host until the condition holds, for work on other threads; fails after 10 s. */
    public void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) type, intent)
                    .create().handleIntent().destroy();
        } else {
            service(type).onStartCommand(intent, 0, ++startId);
        }
    }
}
