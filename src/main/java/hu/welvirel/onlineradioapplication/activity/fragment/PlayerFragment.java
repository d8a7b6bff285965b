/*
 * Inflates fragment_player, whose layout nests the podcast list as a child fragment;
 * getPodcastListFragment looks that child up by id in the child fragment manager.
 */
package hu.welvirel.onlineradioapplication.activity.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.activity.fragment.player.PodcastListFragment;

/**
 * The player's part of the screen, holding the podcast list.
 */
public class PlayerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    public PodcastListFragment getPodcastListFragment() {
        // Returns null before the child fragment is attached.
        return (PodcastListFragment) getChildFragmentManager().findFragmentById(R.id.podcastListFragment);
    }
}
