package com.tornero.biz.customer.activities;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Everything widget.VideoPlayerIJK's player reports: the player's own listeners plus buffering,
 * size and info events.
 */
public interface VideoPlayerListener extends IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnErrorListener {

    void onBufferingUpdate(IMediaPlayer mp, int percent);

    void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den);

    boolean onInfo(IMediaPlayer mp, int what, int extra);
}
