/*
 * Drives one full run of the app under Robolectric and prints what it shows. It clears singletons
 * and binds the playback service, then starts MainActivity_ and waits for the station list. It
 * prints and dismisses any popup, taps the first station, and waits for the playing state and a
 * song title. Last it prints the view tree, the controller's state and metadata, and saves a
 * screenshot. The service is bound before the activity starts, so the app's media browser finds
 * it; the waits follow wall time because real threads and network calls fill the list and
 * metadata.
 */
package hu.welvirel.onlineradioapplication;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.manager.PlayerManager_;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the app as a person would see it, under Robolectric (README: "Run the app"): the launcher
 * activity, the playback service through PlayerManager, the first station tapped; then prints what
 * the screen shows, the playback state and the now-playing metadata, and writes
 * target/main-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppRun {

    @Test
    public void run() throws Exception {
        TestHost.reset();
        TestHost.bindPlaybackService();
        // setup takes the activity through create, start and resume and makes its window visible.
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ListView list = activity.findViewById(R.id.stationList);
        // Waits up to 10 s of wall time for stations to appear in the list.
        TestHost.idleUntil(() -> list.getCount() > 0, 10000);
        // A popup shown at start would cover the list; its contents are printed and it is closed
        // before the tap.
        Dialog popup = ShadowDialog.getLatestDialog();
        if (popup != null && popup.isShowing()) {
            System.out.println("== popup");
            print(popup.getWindow().getDecorView(), "  ");
            popup.dismiss();
        }
        // Clicks row 0 with its own child view, as a finger on the first row would.
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestHost.awaitState(PlaybackStateCompat.STATE_PLAYING);
        // Waits for a title containing " - ", the form initMediaSessionMetadata gives a song with
        // artist and track, so a song has come over the socket.
        TestHost.idleUntil(() -> TestHost.metadata != null && TestHost.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE).contains(" - "), 10000);
        // A condition that never holds just runs the looper for another half second, letting
        // pending UI updates land before the screen is read.
        TestHost.idleUntil(() -> false, 500);

        View screen = activity.getWindow().getDecorView();
        System.out.println("== main screen");
        print(screen, "  ");
        // This is the controller TestHost.publish feeds, so its state and metadata are what the
        // app sees.
        MediaControllerCompat controller = PlayerManager_.getInstance_(activity).getMediaController();
        System.out.println("== playback: " + stateName(controller.getPlaybackState().getState()));
        MediaMetadataCompat metadata = controller.getMetadata();
        System.out.println("== now playing: " + metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                + " | " + metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
                + " | " + metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));

        // The bitmap takes the laid-out size of the decor view; native graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    /**
     * Prints visible views that have an id or text. Children are indented one step deeper only
     * under a view with an id. Anything not VISIBLE is skipped together with its subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
            }
        }
    }

    /**
     * Four states get a name; any other prints as "state" and its number, e.g. "state 0".
     */
    private static String stateName(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                return "playing";
            case PlaybackStateCompat.STATE_PAUSED:
                return "paused";
            case PlaybackStateCompat.STATE_BUFFERING:
                return "buffering";
            case PlaybackStateCompat.STATE_ERROR:
                return "error";
            default:
                return "state " + state;
        }
    }
}
