package hu.welvirel.onlineradioapplication.service;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;

/**
 * A MediaPlayer-like face over media3's ExoPlayer, built with the given load control.
 */
public class ExoMediaPlayer {

    private final ExoPlayer player;
    private Player.Listener listener;

    public ExoMediaPlayer(Context context, LoadControl loadControl) {
        player = new ExoPlayer.Builder(context).setLoadControl(loadControl).build();
    }

    /**
     * Starts or resumes playback; answers 1 when the playback had reached its end, else 0.
     */
    public int start() {
        int result = player.getPlaybackState() == Player.STATE_ENDED ? 1 : 0;
        player.play();
        return result;
    }

    /**
     * True from start() until pause, stop or an error, while buffering and at the end too.
     */
    public boolean isPlaying() {
        return player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_IDLE;
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getContentDuration() {
        return player.getContentDuration();
    }

    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    public void setAudioAttributes(AudioAttributes audioAttributes) {
        player.setAudioAttributes(audioAttributes, false);
    }

    public void setDataSource(Context context, Uri uri, Player.Listener listener) {
        this.listener = listener;
        player.addListener(listener);
        player.setMediaItem(MediaItem.fromUri(uri));
    }

    public void prepareAsync() {
        player.prepare();
    }

    public void release() {
        player.release();
    }

    /**
     * Drops the listener, so a released player reports nothing more.
     */
    public void reset() {
        if (listener != null) {
            player.removeListener(listener);
            listener = null;
        }
    }
}
