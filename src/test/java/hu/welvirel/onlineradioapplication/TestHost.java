/*
 * Stands in for what Android provides around the app. reset drops static singletons and ends an
 * earlier service. bindPlaybackService installs a fake media session backend made of dynamic
 * proxies, creates BackgroundAudioService_ and registers its binder for binds. Each session
 * created through the fake records metadata, playback states and queue in the static fields and
 * pushes them to the app's MediaControllerCompat on the main looper. Controller transport calls
 * become calls on the session's callback. Call reset before bindPlaybackService, and bind before
 * starting an activity; idleUntil and awaitState advance the main looper in step with wall time.
 */
package hu.welvirel.onlineradioapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v4.media.session.MediaControllerCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

import hu.welvirel.onlineradioapplication.manager.EventSubscribeManager_;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager_;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.manager.NotificationPopupManager_;
import hu.welvirel.onlineradioapplication.manager.PlayerManager_;
import hu.welvirel.onlineradioapplication.manager.RadioManager_;
import hu.welvirel.onlineradioapplication.service.AdFactory;
import hu.welvirel.onlineradioapplication.service.AdHuawHelper;
import hu.welvirel.onlineradioapplication.service.AdmobHelper;
import hu.welvirel.onlineradioapplication.service.BackgroundAudioService;
import hu.welvirel.onlineradioapplication.service.BackgroundAudioService_;
import hu.welvirel.onlineradioapplication.service.BillingFactory;
import hu.welvirel.onlineradioapplication.service.CCastService;
import hu.welvirel.onlineradioapplication.service.DialogBoxService;
import hu.welvirel.onlineradioapplication.service.UserStatisticHelper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What Android does around the app and Robolectric leaves out: binding BackgroundAudioService_ for a
 * MediaBrowserCompat, and the system's media session service, which hands a controller's transport
 * calls to the session's callback and keeps what the session publishes.
 */
public final class TestHost {

    /**
     * Latest metadata the current session published; null until then.
     */
    public static MediaMetadata metadata;
    /**
     * Latest playback state the current session published.
     */
    public static PlaybackState state;
    /**
     * Every state published since the last awaitState, in order, duplicates kept.
     */
    public static List<Integer> states = new ArrayList<>();
    /**
     * The session's queue as last set.
     */
    public static List<MediaSession.QueueItem> queue = new ArrayList<>();

    /**
     * Sessions of an earlier test's service publish nothing more.
     */
    private static int generation;
    /**
     * The current test's service, destroyed by the next reset.
     */
    private static ServiceController<BackgroundAudioService_> service;

    private TestHost() {
    }

    /**
     * Drops the singletons an earlier test left in this class loader, as a new process would.
     */
    public static void reset() {
        // Raised first, so sessions of the old service ignore calls from here on, even those made
        // while it is destroyed.
        generation++;
        if (service != null) {
            service.destroy();
            service = null;
        }
        for (Class<?> type : new Class<?>[]{NetworkManager_.class, RadioManager_.class, PlayerManager_.class,
                NotificationPopupManager_.class, EventSubscribeManager_.class, FirebaseManager_.class, AdmobHelper.class,
                AdHuawHelper.class, CCastService.class, DialogBoxService.class, UserStatisticHelper.class,
                BillingFactory.class, AdFactory.class}) {
            // Names ending in "_" keep their singleton in "instance_", the others in "instance";
            // clearing them makes the next access build fresh objects.
            ReflectionHelpers.setStaticField(type, type.getSimpleName().endsWith("_") ? "instance_" : "instance", null);
        }
        ReflectionHelpers.setStaticField(AdFactory.class, "currentActivity", null);
        ReflectionHelpers.setStaticField(AdFactory.class, "myAdhelper", null);
        // Back to false, its value in a fresh process.
        ReflectionHelpers.setStaticField(BackgroundAudioService.class, "isAAuto", false);
    }

    /**
     * Creates the playback service as Android does on the first bind and hands its binder to binds.
     */
    public static ServiceController<BackgroundAudioService_> bindPlaybackService() {
        Application app = RuntimeEnvironment.getApplication();
        // Installed before the service is created, so any session made from then on goes through
        // the fake.
        routeMediaSessions(app);
        ServiceController<BackgroundAudioService_> controller = Robolectric.buildService(BackgroundAudioService_.class).create();
        service = controller;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundAudioService_.class),
                controller.get().onBind(new Intent("android.media.browse.MediaBrowserService")));
        return controller;
    }

    private static void routeMediaSessions(Application app) {
        // Forgets what an earlier session published.
        metadata = null;
        state = null;
        states = new ArrayList<>();
        queue = new ArrayList<>();
        // Only createSession is answered: args[1] is the session callback, wrapped in a fake
        // ISession. Other manager calls get null or a default.
        ISessionManager manager = proxy(ISessionManager.class, (method, args) ->
                method.getName().equals("createSession") ? session((ISessionCallback) args[1]) : null);
        // Replaces the binder MediaSessionManager forwards to, so new sessions talk to this fake.
        ReflectionHelpers.setField(app.getSystemService(MediaSessionManager.class), "mService", manager);
    }

    private static ISession session(ISessionCallback callback) {
        // Captured at creation and compared on each call.
        int sessionGeneration = generation;
        ISessionController controller = proxy(ISessionController.class, (method, args) -> control(callback, method, args));
        // The queue a session sends arrives here and replaces the queue field.
        ParcelableListBinder<MediaSession.QueueItem> queueBinder = new ParcelableListBinder<>(MediaSession.QueueItem.class, items -> queue = items);
        return proxy(ISession.class, (method, args) -> {
            // A session from before the last reset answers null to everything, so it cannot
            // overwrite this test's fields.
            if (sessionGeneration != generation) {
                return null;
            }
            switch (method.getName()) {
                case "getController":
                    return controller;
                case "getBinderForSetQueue":
                    return queueBinder;
                case "setMetadata":
                    metadata = (MediaMetadata) args[0];
                    // Each metadata or state change is forwarded at once to the app's controller.
                    publish();
                    return null;
                case "setPlaybackState":
                    state = (PlaybackState) args[0];
                    states.add(state.getState());
                    publish();
                    return null;
                default:
                    return null;
            }
        });
    }

    /**
     * A controller call such as playFromMediaId(pkg, id, extras) reaches the session as
     * onPlayFromMediaId(pkg, pid, uid, id, extras).
     */
    private static Object control(ISessionCallback callback, Method method, Object[] args) throws Exception {
        // A media button arrives as a key event and leaves as an ACTION_MEDIA_BUTTON intent with
        // pid and uid 0; true tells the controller it was handled.
        if (method.getName().equals("sendMediaButton")) {
            callback.onMediaButtonFromController((String) args[0], 0, 0,
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
            return true;
        }
        // Examples: "play" becomes "onPlay", "playFromMediaId" becomes "onPlayFromMediaId",
        // "sendCustomAction" becomes "onCustomAction".
        String name = method.getName().replace("send", "");
        String target = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : ISessionCallback.class.getMethods()) {
            // Matching on count picks the callback form that adds pid and uid; a controller method
            // with no such counterpart reaches nothing.
            if (m.getName().equals(target) && m.getParameterCount() == args.length + 2) {
                Object[] callArgs = new Object[args.length + 2];
                // The package name stays first, pid and uid are 0, and the other arguments shift
                // by two: playFromMediaId(pkg, id, extras) becomes a five-argument call.
                callArgs[0] = args[0];
                callArgs[1] = 0;
                callArgs[2] = 0;
                System.arraycopy(args, 1, callArgs, 3, args.length - 1);
                m.invoke(callback, callArgs);
            }
        }
        return null;
    }

    /**
     * Shows the session's state and metadata to the app's own controller, as Android's callbacks do.
     */
    private static void publish() {
        // Nothing is shown until PlayerManager has a controller; the values stay in the fields
        // meanwhile.
        MediaControllerCompat compat = PlayerManager_.getInstance_(RuntimeEnvironment.getApplication()).getMediaController();
        if (compat == null) {
            return;
        }
        ShadowMediaController shadow = Shadow.extract((MediaController) compat.getMediaController());
        // Copies taken now, so the posted task shows this moment's values and not later ones.
        MediaMetadata m = metadata;
        PlaybackState s = state;
        // Posted to the main looper, where Android delivers controller callbacks; it runs when a
        // test idles that looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            shadow.setMetadata(m);
            shadow.executeOnMetadataChanged(m);
            // The state callback waits until a state exists; metadata is sent even when null.
            if (s != null) {
                shadow.executeOnPlaybackStateChanged(s);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Call call) {
        // One binder per proxy, so asBinder returns the same object on each call.
        Binder binder = new Binder();
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            if (method.getName().equals("asBinder")) {
                return binder;
            }
            Object result = call.handle(method, args == null ? new Object[0] : args);
            // Null cannot be unboxed into a primitive return, so such methods get false or their
            // type's default, e.g. 0 for int.
            if (result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
                return method.getReturnType() == boolean.class ? Boolean.FALSE : ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
            }
            return result;
        });
    }

    private interface Call {
        Object handle(Method method, Object[] args) throws Exception;
    }

    /**
     * Runs the main looper, its clock keeping up with the wall clock, until the condition holds,
     * while the app's threads, the player and the server work; false when it does not in time.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        // Each round idles the looper by the wall time that passed, at least 1 ms, so its timers
        // keep pace with threads running in real time.
        long last = System.currentTimeMillis();
        long end = last + timeoutMs;
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The short sleep gives background threads time between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and gives up.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * The user as the server keeps it, asked with the app's saved token.
     */
    public static String serverUser(NetworkManager networkManager) throws Exception {
        // Reads the token the app saved and posts it as a cookie to the server's sync endpoint,
        // returning the raw body.
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("radio.sheredprefs", 0).getString("TOKEN", null);
        okhttp3.Request request = new okhttp3.Request.Builder().url("https://stations.example/user/method/sync-app")
                .header("Cookie", "s=1;mor-token=" + token).post(new okhttp3.FormBody.Builder().build()).build();
        return new okhttp3.OkHttpClient().newCall(request).execute().body().string();
    }

    /**
     * Points the cached station's first server at a port nobody listens on.
     */
    public static void breakFirstServer(Application app, String rid) throws Exception {
        java.io.File cache = new java.io.File(app.getFilesDir(), ".dataes_MX");
        String json = new String(java.nio.file.Files.readAllBytes(cache.toPath()), "UTF-8");
        // Only the cached copy changes: the station's stream prefix gets port 1 on the same host,
        // so its first server cannot be reached.
        json = json.replace("https://stream.stations.example/live/" + rid + "/", "https://stream.stations.example:1/live/" + rid + "/");
        java.nio.file.Files.write(cache.toPath(), json.getBytes("UTF-8"));
    }

    /**
     * Waits until the session publishes the state, then forgets the states seen so far.
     */
    public static boolean awaitState(int wanted) {
        // Waits up to 15 s of wall time.
        boolean seen = idleUntil(() -> states.contains(wanted), 15000);
        // Cleared whether or not the state was seen, so the next await counts only later states.
        states.clear();
        return seen;
    }


}
