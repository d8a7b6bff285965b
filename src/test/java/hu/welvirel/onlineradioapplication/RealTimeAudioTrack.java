/*
 * Replaces Robolectric's AudioTrack so frames drain at the sample rate. written counts frames
 * accepted since the last flush. played() adds the frames banked at the last pause to the time
 * passed since play, capped at written. Writes accept only what fits in the buffer, so a player
 * writing ahead is held back as on a device.
 */
package hu.welvirel.onlineradioapplication;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * An AudioTrack that plays in time, as a device's does: it takes sound while its buffer has room,
 * and its playback head moves with the clock while it plays. Robolectric's own counts sound as
 * played the moment it is written.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;

    private long written;
    private long playedBefore;
    /**
     * -1 while paused or never started.
     */
    private long startedAt = -1;

    private long played() {
        // Example: 44100 Hz and 500 ms since play give 22050 frames, but never more than were
        // written.
        long frames = playedBefore + (startedAt < 0 ? 0 : (SystemClock.uptimeMillis() - startedAt) * track.getSampleRate() / 1000);
        return Math.min(frames, written);
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (startedAt < 0) {
            startedAt = SystemClock.uptimeMillis();
        }
    }

    @Implementation
    protected void pause() {
        // Banks the frames played so far; the clock stops until the next play.
        playedBefore = played();
        startedAt = -1;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        written = 0;
        playedBefore = 0;
        // A playing track keeps playing, with its clock restarted at zero frames.
        if (startedAt >= 0) {
            startedAt = SystemClock.uptimeMillis();
        }
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) played();
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        return take(size);
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        return take(size);
    }

    private int take(int size) {
        int frameSize = track.getFormat().getFrameSizeInBytes();
        // Room is capacity minus frames still queued: a 4096-frame buffer with 3000 unplayed
        // frames takes 1096 more.
        long room = track.getBufferSizeInFrames() - (written - played());
        long frames = Math.max(0, Math.min(size / frameSize, room));
        written += frames;
        // Reports bytes, a whole number of frames; 0 when the buffer is full.
        return (int) frames * frameSize;
    }
}
