package com.tornero.biz.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Arrays;

/**
 * Records the microphone as PCM (8 kHz, mono, 16 bit) with AudioRecord on its own thread and hands
 * each chunk to the callback, until stoppRecord. Needs RECORD_AUDIO.
 */
public class AudioRecoderHandler {
    private static final String TAG = "AudioRecoderHandler";
    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /** 40 ms of sound. */
    private static final int CHUNK = 640;

    private final Context context;
    private volatile boolean recording;

    public AudioRecoderHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Does nothing while a recording runs. Without the permission or a working microphone only
     * onStopRecord is called.
     */
    public void startRecord(final AudioRecordingCallback callback) {
        if (recording) {
            return;
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "no RECORD_AUDIO permission");
            callback.onStopRecord();
            return;
        }
        recording = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                record(callback);
            }
        }, TAG).start();
    }

    public void stoppRecord() {
        recording = false;
    }

    private void record(AudioRecordingCallback callback) {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING), CHUNK * 4);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
        try {
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.w(TAG, "microphone not available");
                return;
            }
            audioRecord.startRecording();
            byte[] buffer = new byte[CHUNK];
            long start = System.nanoTime();
            long bytes = 0;
            while (recording) {
                int size = audioRecord.read(buffer, 0, buffer.length);
                if (size < 0) {
                    Log.w(TAG, "read failed: " + size);
                    break;
                }
                if (size > 0) {
                    callback.onRecording(Arrays.copyOf(buffer, size), 0, size);
                    // Chunks go out at the pace of the sound, even from a source that does not
                    // block until the sound is there.
                    bytes += size;
                    long ahead = bytes * 1000 / (SAMPLE_RATE * 2) - (System.nanoTime() - start) / 1000000;
                    if (ahead > 0) {
                        Thread.sleep(ahead);
                    }
                }
            }
            audioRecord.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            audioRecord.release();
            recording = false;
            callback.onStopRecord();
        }
    }

    public interface AudioRecordingCallback {
        void onRecording(byte[] buffer, int start, int size);

        void onStopRecord();
    }
}
