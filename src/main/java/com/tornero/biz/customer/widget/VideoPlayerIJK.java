package com.tornero.biz.customer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.tornero.biz.customer.activities.VideoPlayerListener;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频播放控件
 * A SurfaceView for the picture and an IjkMediaPlayer that plays one path at a time. A new path
 * releases the old player and prepares a new one; the listener hears the player's events, and
 * playback begins when it calls start() (from onPrepared, say).
 */
public class VideoPlayerIJK extends FrameLayout {

    // read from the activity's progress timer thread as well
    private volatile IjkMediaPlayer mMediaPlayer;
    private VideoPlayerListener listener;
    private SurfaceHolder surfaceHolder;

    public VideoPlayerIJK(Context context) {
        this(context, null);
    }

    public VideoPlayerIJK(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayerIJK(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(null);
                }
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setListener(VideoPlayerListener listener) {
        this.listener = listener;
        if (mMediaPlayer != null) {
            listenTo(mMediaPlayer);
        }
    }

    /**
     * Plays a local file path or an http(s) URL: the player is prepared, and onPrepared follows.
     */
    public void setVideoPath(String path) {
        release();
        IjkMediaPlayer player = new IjkMediaPlayer();
        listenTo(player);
        player.setDisplay(surfaceHolder);
        player.setDataSource(path);
        mMediaPlayer = player;
        player.prepareAsync();
    }

    private void listenTo(IjkMediaPlayer player) {
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnSeekCompleteListener(listener);
        player.setOnErrorListener(listener);
    }

    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    public void seekTo(long msec) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(msec);
        }
    }

    public long getDuration() {
        IjkMediaPlayer player = mMediaPlayer;
        return player == null ? 0 : player.getDuration();
    }

    public long getCurrentPosition() {
        IjkMediaPlayer player = mMediaPlayer;
        return player == null ? 0 : player.getCurrentPosition();
    }

    /**
     * Stops and frees the player; safe to call more than once.
     */
    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
