/*
 * Plain stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player), which can't be had
 * here: Maven Central doesn't serve ijkplayer, and its native decoder and renderer are not rebuilt.
 * Written from this app's callers (VideoPlay2Activity, widget.VideoPlayerIJK). It "plays" without
 * decoding or drawing anything: prepareAsync opens the source (a file path or an http(s) URL) and
 * reads the length from an MP4 movie header ('mvhd') when there is one; then the position advances
 * with the clock while started, and the prepared, seek-complete, completion and error callbacks come
 * on the thread that made the player, as the activity expects. The library loading and profiling
 * calls do nothing.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class IjkMediaPlayer implements IMediaPlayer {

    public static final int MEDIA_ERROR_UNKNOWN = 1;

    /** Length given to a source that opens but has no MP4 movie header to read it from. */
    private static final long UNKNOWN_DURATION = 10000;
    private static final int BOX_MOOV = 0x6d6f6f76;
    private static final int BOX_MVHD = 0x6d766864;

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private String path;
    private long duration;
    // position at startedAt; while playing, the position grows with the clock from there
    private long position;
    private long startedAt;
    private boolean prepared, playing, released;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnErrorListener onErrorListener;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            synchronized (IjkMediaPlayer.this) {
                position = duration;
                playing = false;
            }
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    /** Nothing is drawn, so the surface is not used. */
    public void setDisplay(SurfaceHolder holder) {
    }

    public void setDataSource(String path) {
        this.path = path;
    }

    /**
     * Opens the source and reads its length: a local file at once, a URL on its own thread.
     * onPrepared follows, or onError(MEDIA_ERROR_UNKNOWN) if the source can't be opened.
     */
    public void prepareAsync() {
        final String source = path;
        if (source != null && (source.startsWith("http://") || source.startsWith("https://"))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    finishPrepare(readDuration(source));
                }
            }).start();
        } else {
            finishPrepare(readDuration(source));
        }
    }

    private void finishPrepare(final long length) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                if (length < 0) {
                    if (onErrorListener != null) {
                        onErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
                    }
                    return;
                }
                synchronized (IjkMediaPlayer.this) {
                    duration = length;
                    position = 0;
                    prepared = true;
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(IjkMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public void start() {
        synchronized (this) {
            if (!prepared || playing || released) {
                return;
            }
            if (position >= duration) {
                position = 0;
            }
            playing = true;
            startedAt = SystemClock.uptimeMillis();
        }
        scheduleCompletion();
    }

    public void pause() {
        synchronized (this) {
            position = getCurrentPosition();
            playing = false;
        }
        handler.removeCallbacks(completion);
    }

    @Override
    public void seekTo(long msec) {
        synchronized (this) {
            if (!prepared || released) {
                return;
            }
            position = Math.max(0, Math.min(msec, duration));
            startedAt = SystemClock.uptimeMillis();
        }
        scheduleCompletion();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released && onSeekCompleteListener != null) {
                    onSeekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (playing) {
            handler.postDelayed(completion, duration - getCurrentPosition());
        }
    }

    public synchronized long getDuration() {
        return duration;
    }

    public synchronized long getCurrentPosition() {
        if (!playing) {
            return position;
        }
        return Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
    }

    public void release() {
        synchronized (this) {
            released = true;
            prepared = false;
            playing = false;
        }
        handler.removeCallbacksAndMessages(null);
        onPreparedListener = null;
        onCompletionListener = null;
        onSeekCompleteListener = null;
        onErrorListener = null;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    /**
     * The source's length in ms, or -1 if it can't be opened.
     */
    private static long readDuration(String source) {
        if (source == null) {
            return -1;
        }
        InputStream in;
        try {
            in = source.startsWith("http") ? new URL(source).openStream() : new FileInputStream(source);
        } catch (IOException e) {
            return -1;
        }
        try {
            long length = mvhdDuration(new DataInputStream(new BufferedInputStream(in)), Long.MAX_VALUE);
            return length > 0 ? length : UNKNOWN_DURATION;
        } catch (IOException e) {
            return UNKNOWN_DURATION;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Walks the MP4 boxes in the next {@code end} bytes, going into 'moov', and returns the length
     * in ms from its 'mvhd' box, or 0 if there is none.
     */
    private static long mvhdDuration(DataInputStream in, long end) throws IOException {
        long read = 0;
        while (read + 8 <= end) {
            long size = in.readInt() & 0xffffffffL;
            int type = in.readInt();
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            }
            if (type == BOX_MOOV) {
                return mvhdDuration(in, size == 0 ? Long.MAX_VALUE : size - header);
            }
            if (type == BOX_MVHD) {
                int version = in.readUnsignedByte();
                skip(in, 3 + (version == 1 ? 16 : 8));
                long timescale = in.readInt() & 0xffffffffL;
                long length = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                return timescale > 0 ? length * 1000 / timescale : 0;
            }
            if (size == 0 || size < header) {
                return 0;
            }
            skip(in, size - header);
            read += size;
        }
        return 0;
    }

    private static void skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
