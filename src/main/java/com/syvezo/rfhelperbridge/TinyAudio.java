/*
 * The bridge's audio stack over AudioRecord and AudioTrack: 16-bit mono PCM at 8000 Hz in 20 ms
 * frames. Capture runs on a daemon thread that hands each frame to a callback; playback is a
 * streaming voice-call track that setPtt opens and closes.
 */
package com.syvezo.rfhelperbridge;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

/** Capture and playback of radio audio. */
final class TinyAudio {
    /** Receives each captured frame; data is a new array, len the bytes read into it. */
    interface Callback {
        void onAudio(byte[] data, int len);
    }

    private static final int RATE = 8000;
    private static final int IN = AudioFormat.CHANNEL_IN_MONO;
    private static final int OUT = AudioFormat.CHANNEL_OUT_MONO;
    private static final int PCM = AudioFormat.ENCODING_PCM_16BIT;
    private static final int FRAME_BYTES = RATE / 50 * 2; // 20 ms of 16-bit samples

    private AudioRecord record;
    private AudioTrack track;
    private volatile Thread capture;

    static boolean isAvailable() {
        return AudioRecord.getMinBufferSize(RATE, IN, PCM) > 0
                && AudioTrack.getMinBufferSize(RATE, OUT, PCM) > 0;
    }

    boolean init() {
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, IN, PCM,
                Math.max(AudioRecord.getMinBufferSize(RATE, IN, PCM), 4 * FRAME_BYTES));
        track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, OUT, PCM,
                Math.max(AudioTrack.getMinBufferSize(RATE, OUT, PCM), 4 * FRAME_BYTES),
                AudioTrack.MODE_STREAM);
        if (record.getState() != AudioRecord.STATE_INITIALIZED
                || track.getState() != AudioTrack.STATE_INITIALIZED) {
            release();
            return false;
        }
        return true;
    }

    int frameSize() { return FRAME_BYTES; }

    synchronized boolean startRx(final Callback cb) {
        stopRx();
        record.startRecording();
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) return false;
        Thread t = new Thread(() -> {
            while (capture == Thread.currentThread()) {
                byte[] data = new byte[FRAME_BYTES];
                int n = record.read(data, 0, data.length);
                if (n < 0) break;
                if (n > 0 && capture == Thread.currentThread()) cb.onAudio(data, n);
            }
        }, "syvezo-rf-capture");
        t.setDaemon(true);
        capture = t;
        t.start();
        return true;
    }

    /** Stops recording and joins the capture thread, if one runs. */
    private void stopRx() {
        Thread t = capture;
        capture = null;
        if (t == null) return;
        try { record.stop(); } catch (IllegalStateException ignored) { }
        if (t != Thread.currentThread()) {
            try { t.join(1000); } catch (InterruptedException ignored) { }
        }
    }

    boolean openWrite() {
        track.play();
        return track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    boolean writeFrame(byte[] pcm) {
        return track.write(pcm, 0, pcm.length) == pcm.length;
    }

    void closeWrite() {
        track.pause();
        track.flush();
        track.stop();
    }

    synchronized void release() {
        if (record != null) {
            stopRx();
            record.release();
        }
        if (track != null) track.release();
    }
}
