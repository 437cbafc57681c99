package com.tornero.biz.customer.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.tornero.biz.customer.R;

/**
 * Plays the sound of a camera search once as each search starts; the callers stop it with the
 * screen, not with the search, so it does not loop.
 */
public class SoundPlayer {
    private static SoundPlayer instance;
    private final Context context;
    private MediaPlayer player;

    private SoundPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context);
        }
        return instance;
    }

    public void playSearchSound() {
        release();
        player = MediaPlayer.create(context, R.raw.search);
        if (player != null) {
            player.start();
        }
    }

    public void pauseAudio() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void resumeAudio() {
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
