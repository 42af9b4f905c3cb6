/*
 * Plays a raw sound resource at a fixed low volume through a new MediaPlayer that releases itself.
 * Completion and error listeners are set first, then the player gets the resource's file
 * descriptor, is prepared synchronously and started. When setup throws IOException, the player is
 * released and null is returned instead.
 */
package ru.raldenor.client.android.v3.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundUtils {
    protected Logger       logger      = LoggerFactory.getLogger(getClass());
    /**
     * Scale from 0 to 1, applied to both left and right channels.
     */
    private final static float BEEP_VOLUME = 0.15f;

    public MediaPlayer playBeepSound(final Context context, final int resourceId) {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
        // Playback end stops, resets and releases the player, so the returned instance must not be
        // used once the sound has finished.
        mediaPlayer.setOnCompletionListener(mp -> {
            mp.stop();
            mp.reset();
            mp.release();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            logger.error("Failed to beep " + what + ", " + extra);
            mp.stop();
            mp.reset();
            mp.release();
            // Returning true marks the error as handled, so the completion listener is not called
            // afterwards and the player is released only here.
            return true;
        });
        try {
            final AssetFileDescriptor afd = context.getResources().openRawResourceFd(resourceId);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // Closed in finally so the descriptor is released even when setDataSource throws.
                afd.close();
            }
            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            // prepare blocks the calling thread until the player is ready to start.
            mediaPlayer.prepare();
            mediaPlayer.start();
            return mediaPlayer;
        } catch (final IOException e) {
            logger.error(e.getMessage(), e);
            mediaPlayer.reset();
            mediaPlayer.release();
            return null;
        }
    }

}
