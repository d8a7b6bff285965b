/*
 * Shows the playing episode and its position in two text views. loadPodcast looks up the actual
 * station's current episode through MainActivity's RadioManager, updatePodcastCurrentTime formats
 * a position in milliseconds, and stopPlaying clears the episode line.
 */
package hu.welvirel.onlineradioapplication.activity.fragment.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.activity.MainActivity;
import hu.welvirel.onlineradioapplication.model.PodcastDetails;
import hu.welvirel.onlineradioapplication.model.RadioStation;

import java.util.Locale;

/**
 * The playing podcast episode and its position.
 */
public class PodcastListFragment extends Fragment {

    private TextView playing;
    private TextView time;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        playing = view.findViewById(R.id.podcastPlaying);
        time = view.findViewById(R.id.podcastTime);
        return view;
    }

    public void updatePodcastCurrentTime(long positionMs) {
        // Integer division drops the milliseconds. For example, 125500 ms is 125 s, shown as
        // "2:05". Minutes are not capped, so 3725000 ms shows as "62:05".
        long seconds = positionMs / 1000;
        time.setText(String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60));
    }

    /**
     * Marks the episode with the given id, of the actual station's episodes, as playing.
     */
    public void loadPodcast(String podcastId) {
        RadioStation station = ((MainActivity) getActivity()).getRadioManager().getActualStation();
        PodcastDetails podcast = station == null ? null : station.getActPodcast();
        // Shows the title only when the actual station's current episode has this id; with no
        // station, no episode or another id, it shows the id itself.
        playing.setText("\u25B6 " + (podcast != null && podcast.getA_id().equals(podcastId) ? podcast.getA_title() : podcastId));
    }

    public void stopPlaying() {
        playing.setText("");
    }
}
