/*
 * Drives EventSubscribeManager through a running MainActivity: confirmation dialogs,
 * auto-subscribing after repeated plays, the stream-error bell, token storage and renewal,
 * per-locale caches, and the permission gate. Each test starts a fresh run, grants or withholds
 * POST_NOTIFICATIONS, presses dialog buttons, then compares the manager's local answers with the
 * lists the server holds for the stored token. PopupsTest reuses the static helpers.
 */
package hu.welvirel.onlineradioapplication.manager;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.TestHost;
import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.activity.fragment.SettingsFragment;
import hu.welvirel.onlineradioapplication.model.NotificationEvent;
import hu.welvirel.onlineradioapplication.model.NotificationEventSyncResponse;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.service.BackgroundAudioService_;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    /** One run of the app (new singletons, no playback service): stations shown, background work done. */
    static MainActivity_ start() {
        TestHost.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The playback service is declared unbindable, so the activity runs without it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BackgroundAudioService_.class));
        MainActivity_ a = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ListView list = a.findViewById(R.id.stationList);
        // Fails the test if the list has no stations or background work is still running after
        // 10000 ms.
        assertTrue(TestHost.idleUntil(() -> list.getCount() > 0 && done(), 10000));
        return a;
    }

    static boolean done() {
        // Idle means no active task and an empty queue on the AndroidAnnotations default executor.
        ThreadPoolExecutor e = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
        return e.getActiveCount() == 0 && e.getQueue().isEmpty();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        // Idles the main looper so the click's handlers run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first server gets rsu_error set to errors and the other servers-1 get 0; servers must be
     * at least 1, since repeat throws on a negative count.
     */
    static RadioStation station(String rid, int errors, int servers) {
        return new Gson().fromJson("{rid:'" + rid + "',locale:'es_MX',r_notice:'',servers:[{rsu_error:'" + errors + "'}"
                + ",{rsu_error:'0'}".repeat(servers - 1) + "]}", RadioStation.class);
    }

    /** The server's lists for the stored token, each as ids. */
    static List<List<String>> server(EventSubscribeManager m) {
        NotificationEventSyncResponse[] r = {null};
        // Lists for the token the manager stored, in the order archive, schedule, radio, stream
        // error.
        m.networkManager.checkNotificationToken(m.loadFirebaseToken(), x -> r[0] = x);
        return List.of(r[0].getArchive(), r[0].getSchedule(), r[0].getRadio(), r[0].getStrmerr()).stream()
                .map(l -> l.stream().map(NotificationEvent::getId).collect(Collectors.toList())).collect(Collectors.toList());
    }

    static final List<List<String>> NONE = List.of(List.of(), List.of(), List.of(), List.of());

    @Test
    public void subscribesAndUnsubscribesPodcastScheduleAndStation() {
        MainActivity_ a = start();
        shadowOf(a.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        EventSubscribeManager m = EventSubscribeManager_.getInstance_(a);
        List<Boolean> got = new ArrayList<>();
        m.manageSubscribePodcast(a, "9001", true, got::add);
        assertEquals("¿Quieres recibir una notificación?", shadowOf(dialog()).getTitle());
        assertEquals("Cancelar", dialog().getButton(BUTTON_NEGATIVE).getText());
        // Each subscribe first asks for confirmation, and pressing positive sends it.
        press(BUTTON_POSITIVE);
        m.manageSubscribeSchedule(a, "101", "Mañanas", "08:00", true, got::add);
        press(BUTTON_POSITIVE);
        m.manageSubscribeRadioStation(a, "105_2", true, got::add);
        press(BUTTON_POSITIVE);
        assertEquals(List.of(List.of("9001"), List.of("101"), List.of("105_2"), List.of()), server(m));
        RadioStation st = a.getRadioManager().getRadioStationList().get(1);
        // Programs are keyed as id-name-time, as in 101-Mañanas-08:00.
        assertTrue(m.isSubScribedToPodcast("9001") && m.isSubScribedToProgram("101-Mañanas-08:00") && m.isSubScribedToStation(st));

        // Unsubscribing needs no button press, and the server lists are empty right after.
        m.manageSubscribePodcast(a, "9001", false, got::add);
        m.manageSubscribeSchedule(a, "101", "Mañanas", "08:00", false, got::add);
        m.manageSubscribeRadioStation(a, "105_2", false, got::add);
        assertEquals(NONE, server(m));
        assertFalse(m.isSubScribedToPodcast("9001") || m.isSubScribedToProgram("101-Mañanas-08:00") || m.isSubScribedToStation(st));
        // The unsubscribe also marks 105_2 as ignored for tracking.
        assertTrue(m.isTrackingIgnoredToChannel("105_2"));
        assertEquals(List.of(true, true, true, true, true, true), got);
    }

    @Test
    public void tenthPlaySubscribesTheStationAndTheBellSetsTheStreamErrorSubscription() {
        MainActivity_ a = start();
        shadowOf(a.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        EventSubscribeManager m = EventSubscribeManager_.getInstance_(a);
        RadioStation st = a.getRadioManager().getRadioStationList().get(0);
        // Plays one to nine leave the station unsubscribed, and the tenth subscribes it.
        for (int i = 0; i < 10; i++) {
            assertFalse(m.isSubScribedToStation(st));
            a.playStation(st);
            assertTrue(TestHost.idleUntil(SubscriptionsTest::done, 5000));
        }
        assertTrue(m.isSubScribedToStation(st));
        List<Boolean> got = new ArrayList<>();
        m.trackStationPopularity(st.getRid(), got::add); // the 11th play: one answer
        assertEquals(List.of(true), got);
        assertEquals(List.of(st.getRid()), server(m).get(2));
        // After a manual unsubscribe, a further play leaves the server's radio list empty.
        m.manageSubscribeRadioStation(a, st.getRid(), false, unsubscribed -> {
        });
        a.playStation(st);
        assertTrue(TestHost.idleUntil(SubscriptionsTest::done, 5000));
        assertEquals(List.of(), server(m).get(2));

        // The bell is a checkbox in the error popup. It is unchecked while not subscribed, and
        // each click flips both the local state and the server's stream-error list.
        for (boolean on : new boolean[]{true, false}) {
            a.playStation(station("130", 5, 1));
            CheckBox bell = (CheckBox) shadowOf(dialog()).getView();
            assertEquals(!on, bell.isChecked());
            bell.performClick();
            assertTrue(TestHost.idleUntil(SubscriptionsTest::done, 5000));
            assertEquals(on, m.isSubScribedToError("130"));
            assertEquals(on ? List.of("130") : List.of(), server(m).get(3));
        }
    }

    @Test
    public void tokenIsStoredRenewedWhenChangedAndSyncRefetches() {
        MainActivity_ a = start();
        EventSubscribeManager m = EventSubscribeManager_.getInstance_(a);
        String first = m.loadFirebaseToken();
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), first);
        RadioStation st = a.getRadioManager().getRadioStationList().get(0);
        // Subscribing through NetworkManager skips the manager's local state until
        // syncSubscribeStatuses fetches it from the server.
        m.networkManager.subscribeRadioNotification(st.getRid(), first, true, null);
        assertFalse(m.isSubScribedToStation(st));
        m.syncSubscribeStatuses();
        assertTrue(m.isSubScribedToStation(st));

        // After the token changes, the next run stores the new token, and the server still lists
        // the station under it.
        String second = FirebaseMessaging.getInstance().rotateTokenForTest();
        a = start();
        m = EventSubscribeManager_.getInstance_(a);
        assertEquals(second, m.loadFirebaseToken());
        assertEquals(List.of(st.getRid()), server(m).get(2));
    }

    @Test
    public void answersAreCachedUnderTheirLocaleAndALocaleSwitchRefetches() {
        MainActivity_ a = start();
        shadowOf(a.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        EventSubscribeManager m = EventSubscribeManager_.getInstance_(a);
        List<Boolean> got = new ArrayList<>();
        m.manageStreamErrorSubscribe("101", true, got::add);
        // Switching to es_AR hides the es_MX error subscription for 101.
        m.setSubscribeCache("es_AR", got::add);
        assertEquals("es_AR", m.getActualLocale());
        assertFalse(m.isSubScribedToError("101"));
        m.manageStreamErrorSubscribe("201", true, got::add);
        m.manageSubscribeRadioStation(a, "201", false, got::add);
        assertTrue(m.isSubScribedToError("201") && m.isTrackingIgnoredToChannel("201"));
        // Switching back to es_MX shows 101 again and drops what was set under es_AR.
        m.setSubscribeCache("es_MX", got::add);
        assertTrue(m.isSubScribedToError("101"));
        assertFalse(m.isSubScribedToError("201") || m.isTrackingIgnoredToChannel("201"));
        assertEquals(List.of(true, true, true, true, true), got);
    }

    @Test
    public void withoutPermissionOrConfirmationNothingIsSubscribed() {
        MainActivity_ a = start();
        EventSubscribeManager m = EventSubscribeManager_.getInstance_(a);
        List<Boolean> got = new ArrayList<>();
        m.manageSubscribeRadioStation(a, "101", true, got::add);
        // Without the permission, the first prompt asks to allow notifications, and declining
        // requests nothing.
        assertEquals("Permitir notificaciones", shadowOf(dialog()).getTitle());
        press(BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getLastRequestedPermission());
        m.manageSubscribePodcast(a, "9001", true, got::add);
        // Accepting requests POST_NOTIFICATIONS with the settings request code.
        press(BUTTON_POSITIVE);
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(SettingsFragment.REQUEST_NOTIFICATION_PERMISSION, asked.requestCode);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, asked.requestedPermissions);
        // Auto and stream-error subscribes without the permission show no dialog.
        m.manageAutoSubscribeRadioStation("101", got::add);
        m.manageStreamErrorSubscribe("101", true, got::add);
        assertFalse(dialog().isShowing());

        // Result 0 is PERMISSION_GRANTED, which turns notifications on in the manager; the shadow
        // grant makes the system check agree.
        a.onRequestPermissionsResult(SettingsFragment.REQUEST_NOTIFICATION_PERMISSION, new String[]{POST_NOTIFICATIONS}, new int[]{0});
        assertTrue(m.isNotificationsEnabled());
        shadowOf(a.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        m.manageSubscribeSchedule(a, "101", "Mañanas", "08:00", true, got::add);
        press(BUTTON_NEGATIVE);
        // All five calls answer false: the two declines, the permission request, and the two
        // subscribes made without the permission.
        assertEquals(List.of(false, false, false, false, false), got);
        assertEquals(NONE, server(m));
    }
}
