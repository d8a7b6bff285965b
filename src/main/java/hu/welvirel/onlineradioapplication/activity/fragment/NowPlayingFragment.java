/*
 * Shows the playing item: PlayerManager calls showPlayback with the controller's metadata and
 * playback state, which fill the title, subtitle and state symbol. The album section shows either
 * the cover or the player ad. Its two buttons switch between them through showAd, which also tints
 * the selected button. The ad button also broadcasts an in-app intent.
 */
package hu.welvirel.onlineradioapplication.activity.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.databinding.PartAlbumSectionBinding;

/**
 * What plays now: the album section (cover or player ad), the title, the subtitle and the state.
 */
public class NowPlayingFragment extends Fragment {

    /**
     * Public so other code can reach the album section views, such as the ad view.
     */
    public PartAlbumSectionBinding partAlbumSectionBinding;

    private TextView title;
    private TextView subtitle;
    private TextView state;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_now_playing, container, false);
        partAlbumSectionBinding = PartAlbumSectionBinding.bind(view.findViewById(R.id.albumSection));
        title = view.findViewById(R.id.nowPlayingTitle);
        subtitle = view.findViewById(R.id.nowPlayingSubtitle);
        state = view.findViewById(R.id.nowPlayingState);
        partAlbumSectionBinding.boritoButton.setOnClickListener(v -> boritoButtonPressed());
        partAlbumSectionBinding.adButton.setOnClickListener(v -> adButtonPressed());
        return view;
    }

    public void showPlayback(MediaMetadataCompat metadata, PlaybackStateCompat playbackState) {
        // A null metadata or state leaves the previous text on screen.
        if (metadata != null) {
            title.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            subtitle.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        }
        if (playbackState != null) {
            state.setText(stateName(playbackState.getState()));
        }
    }

    private static String stateName(int state) {
        // Playing has its own symbol, connecting and buffering share one, error has one, and every
        // other state, such as paused or stopped, falls to the default.
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                return "\u25B6";
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_BUFFERING:
                return "\u2026";
            case PlaybackStateCompat.STATE_ERROR:
                return "\u26A0";
            default:
                return "\u25A0";
        }
    }

    /**
     * Shows the cover instead of the player ad.
     */
    public void boritoButtonPressed() {
        showAd(false);
    }

    /**
     * Shows the player ad instead of the cover, and tells the playback service.
     */
    public void adButtonPressed() {
        showAd(true);
        // setPackage limits the broadcast to this app's own receivers; the receiver must filter on
        // this exact action string.
        getActivity().sendBroadcast(new Intent("nowplaying.adbtn.press").setPackage(getActivity().getPackageName()));
    }

    private void showAd(boolean ad) {
        // Exactly one of the ad view and the cover is visible. For example, ad = true shows the
        // ad, hides the cover, tints the ad button white and gives the cover button the unselected
        // colour.
        partAlbumSectionBinding.albumAdsViewAD.setVisibility(ad ? View.VISIBLE : View.GONE);
        partAlbumSectionBinding.albumCoverContainer.setVisibility(ad ? View.GONE : View.VISIBLE);
        int selected = getResources().getColor(R.color.white, null);
        int unselected = getResources().getColor(R.color.unselectedColor, null);
        partAlbumSectionBinding.adButton.setColorFilter(ad ? selected : unselected);
        partAlbumSectionBinding.boritoButton.setColorFilter(ad ? unselected : selected);
    }
}
