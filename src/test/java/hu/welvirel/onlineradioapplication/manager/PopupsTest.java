/*
 * Checks the popups MainActivity shows at start and when a station is played, reusing
 * SubscriptionsTest's start, dialog and station helpers. Each start is a fresh run, and later
 * back-dates the es_MX fetch stamp so that the station list and its popups are fetched again.
 * Assertions read the newest AlertDialog through its Robolectric shadow.
 */
package hu.welvirel.onlineradioapplication.manager;

import static hu.welvirel.onlineradioapplication.manager.SubscriptionsTest.dialog;
import static hu.welvirel.onlineradioapplication.manager.SubscriptionsTest.start;
import static hu.welvirel.onlineradioapplication.manager.SubscriptionsTest.station;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;

@RunWith(RobolectricTestRunner.class)
public class PopupsTest {

    /**
     * The error message is ERR, then an advice line, then BELL. With a single server there is no
     * advice line and ERR is trimmed.
     */
    static final String ERR = "El servidor principal de esta radio tiene problemas.\r\n\r\n";
    static final String BELL = "\r\n\r\nPulsa la campana para recibir un aviso cuando vuelva a funcionar.";

    static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** The next run, over a minute later, so the station list and its popups are fetched again. */
    static MainActivity_ later() {
        // 61000 ms back is past the 60 s keep time, so start fetches again.
        RuntimeEnvironment.getApplication().getSharedPreferences("radio.sheredprefs", 0).edit()
                .putLong("es_MX", System.currentTimeMillis() - 61000).commit();
        return start();
    }

    @Test
    public void startShowsEachMatchingPopupOnceAndAPlayShowsTheErrorBellOrTheNotice() {
        start();
        assertEquals("¡Bienvenido!", title());
        AlertDialog first = dialog();
        later();
        // The welcome popup is not shown a second time: the newest dialog is still the first one.
        assertSame(first, dialog());
        MainActivity_ a = later();
        assertEquals("¿Te gusta la app?", title());

        // Five errors on the first of two servers show the error popup with the
        // try-the-other-server line.
        a.playStation(station("130", 5, 2));
        assertEquals("Atención", title());
        assertEquals(ERR + "Prueba con el otro servidor." + BELL, message());
        a.playStation(a.getRadioManager().getRadioStationList().get(2));
        assertEquals("Estamos renovando nuestra señal. Disculpa las molestias.", message());
        NotificationPopupManager_.getInstance_(a).closePopup();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void popupFiltersAndTheStreamErrorThreshold() {
        MainActivity_ a = start();
        NotificationPopupManager p = NotificationPopupManager_.getInstance_(a);
        assertTrue(p.showPopup());
        assertEquals("Novedades", title());
        assertFalse(p.showPopup());

        // Four errors stay below the threshold, so this returns false and the previous dialog
        // stays newest; five errors with one server show the popup.
        assertFalse(p.showStreamErroPopup(station("130", 4, 2), null));
        assertEquals("Novedades", title());
        assertTrue(p.showStreamErroPopup(station("130", 5, 1), null));
        assertEquals(ERR.trim() + BELL, message());
    }
}
