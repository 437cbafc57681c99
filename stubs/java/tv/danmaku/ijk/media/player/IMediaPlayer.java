/*
 * Plain stand-in for ijkplayer's IMediaPlayer (tv.danmaku.ijk.media.player), which can't be had
 * here: Maven Central doesn't serve ijkplayer. Only the members this app calls, written from its
 * callers (VideoPlay2Activity, widget.VideoPlayerIJK). IjkMediaPlayer beside it is the player.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    void start();

    void seekTo(long msec);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
