/*
 * Checks that tapping the first station in the launcher's list starts playback through the bound
 * service. After the list fills, the click must lead to a published STATE_PLAYING. The radio
 * manager's actual station must then be the one named by the list's first item.
 */
package hu.welvirel.onlineradioapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsAndPlaysTheTappedStationThroughTheService() {
        TestHost.reset();
        TestHost.bindPlaybackService();
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ListView list = activity.findViewById(R.id.stationList);
        assertTrue(TestHost.idleUntil(() -> list.getCount() > 0, 10000));

        // The list itself stands in as the clicked view; only position 0 matters.
        list.performItemClick(list, 0, 0);

        assertTrue(TestHost.awaitState(PlaybackStateCompat.STATE_PLAYING));
        assertNotNull(activity.getRadioManager().getActualStation());
        assertEquals(activity.getRadioManager().getActualStation().getR_name(), list.getItemAtPosition(0));
    }
}
