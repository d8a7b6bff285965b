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
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

import hu.welvirel.onlineradioapplication.manager.PlayerManager_;
import hu.welvirel.onlineradioapplication.service.BackgroundAudioService_;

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

    public static MediaMetadata metadata;
    public static PlaybackState state;
    public static List<MediaSession.QueueItem> queue = new ArrayList<>();

    private TestHost() {
    }

    /**
     * Creates the playback service as Android does on the first bind and hands its binder to binds.
     */
    public static ServiceController<BackgroundAudioService_> bindPlaybackService() {
        Application app = RuntimeEnvironment.getApplication();
        routeMediaSessions(app);
        ServiceController<BackgroundAudioService_> controller = Robolectric.buildService(BackgroundAudioService_.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundAudioService_.class),
                controller.get().onBind(new Intent("android.media.browse.MediaBrowserService")));
        return controller;
    }

    private static void routeMediaSessions(Application app) {
        metadata = null;
        state = null;
        queue = new ArrayList<>();
        ISessionManager manager = proxy(ISessionManager.class, (method, args) ->
                method.getName().equals("createSession") ? session((ISessionCallback) args[1]) : null);
        ReflectionHelpers.setField(app.getSystemService(MediaSessionManager.class), "mService", manager);
    }

    private static ISession session(ISessionCallback callback) {
        ISessionController controller = proxy(ISessionController.class, (method, args) -> control(callback, method, args));
        ParcelableListBinder<MediaSession.QueueItem> queueBinder = new ParcelableListBinder<>(MediaSession.QueueItem.class, items -> queue = items);
        return proxy(ISession.class, (method, args) -> {
            switch (method.getName()) {
                case "getController":
                    return controller;
                case "getBinderForSetQueue":
                    return queueBinder;
                case "setMetadata":
                    metadata = (MediaMetadata) args[0];
                    publish();
                    return null;
                case "setPlaybackState":
                    state = (PlaybackState) args[0];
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
        String name = method.getName();
        switch (name) {
            case "getMetadata":
                return metadata;
            case "getPlaybackState":
                return state;
            case "next":
            case "previous":
            case "play":
            case "pause":
            case "stop":
            case "rewind":
            case "fastForward":
            case "seekTo":
            case "playFromMediaId":
            case "playFromSearch":
            case "sendCommand":
            case "sendCustomAction":
                String target = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                target = target.replace("onSendCustomAction", "onCustomAction").replace("onSendCommand", "onCommand");
                for (Method m : ISessionCallback.class.getMethods()) {
                    if (m.getName().equals(target)) {
                        Object[] callArgs = new Object[args.length + 2];
                        callArgs[0] = args[0];
                        callArgs[1] = 0;
                        callArgs[2] = 0;
                        System.arraycopy(args, 1, callArgs, 3, args.length - 1);
                        m.invoke(callback, callArgs);
                    }
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Shows the session's state and metadata to the app's own controller, as Android's callbacks do.
     */
    private static void publish() {
        MediaControllerCompat compat = PlayerManager_.getInstance_(RuntimeEnvironment.getApplication()).getMediaController();
        if (compat == null) {
            return;
        }
        ShadowMediaController shadow = Shadow.extract((MediaController) compat.getMediaController());
        MediaMetadata m = metadata;
        PlaybackState s = state;
        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            shadow.setMetadata(m);
            shadow.executeOnMetadataChanged(m);
            if (s != null) {
                shadow.executeOnPlaybackStateChanged(s);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        Binder binder = new Binder();
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            if (method.getName().equals("asBinder")) {
                return binder;
            }
            Object result = handler.handle(method, args == null ? new Object[0] : args);
            if (result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
                return method.getReturnType() == boolean.class ? Boolean.FALSE : ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
            }
            return result;
        });
    }

    private interface Handler {
        Object handle(Method method, Object[] args) throws Exception;
    }

    /**
     * Runs the main looper until the condition holds, while the app's threads, the player and the
     * server work; false when it does not within the time.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
