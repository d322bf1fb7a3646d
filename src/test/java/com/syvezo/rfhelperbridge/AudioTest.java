/*
 * Audio jobs through the binder, with Robolectric's audio shadows as the audio device: transmit
 * audio, receive audio and the transmit watchdog.
 */
package com.syvezo.rfhelperbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Drives the bridge's audio calls through the binder, while the tap below keeps every byte the
 * shadowed AudioTrack is given and the base class's recorder source supplies the microphone
 * frames.
 */
public class AudioTest extends BridgeTestBase {
    /**
     * Builds one 20 ms frame: 320 bytes are 160 samples of 16-bit mono at 8000 Hz. Filling it with
     * a single byte value lets frames from different writes be told apart in the played stream.
     */
    private static byte[] pcm(int value) {
        byte[] frame = new byte[320];
        Arrays.fill(frame, (byte) value);
        return frame;
    }

    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final AtomicReference<AudioTrack> track = new AtomicReference<>();
    /**
     * Robolectric calls this for each write to any AudioTrack, so it keeps the last track written
     * to for play-state checks and appends the data in call order.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener tap = (t, data, format) -> {
        track.set(t);
        played.write(data, 0, data.length);
    };

    @Before public void tapTrack() {
        ShadowAudioTrack.addAudioDataListener(tap);
    }

    /**
     * The listener is registered statically, so it must be removed after each test or later tests
     * would keep appending to this test's stream.
     */
    @After public void untapTrack() {
        ShadowAudioTrack.removeAudioDataListener(tap);
    }

    @Test public void transmitAudioReachesTheTrack() throws Exception {
        bridge.startSession(events);
        assertEquals(320, bridge.frameSize());
        assertTrue(bridge.setPtt(true));
        assertTrue(bridge.writeAudio(pcm(1)));
        assertTrue(bridge.writeAudio(pcm(2)));
        // The expected stream is pcm(1) then pcm(2) back to back: 640 bytes, the first 320 all 1
        // and the last 320 all 2.
        byte[] both = Arrays.copyOf(pcm(1), 640);
        System.arraycopy(pcm(2), 0, both, 320, 320);
        assertArrayEquals(both, played.toByteArray());
        assertEquals(2, bridge.counters()[RfCodes.CNT_AUDIO_OUT]);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.get().getPlayState());
        assertTrue(bridge.setPtt(false));
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.get().getPlayState());
    }

    @Test public void noAudioSessionHasNoAudioCalls() throws Exception {
        // With FLAG_NO_AUDIO the session opens without audio, so frameSize reports 0 and every
        // audio call returns false.
        bridge.startSessionFlags(events, RfCodes.FLAG_NO_AUDIO);
        assertEquals(0, bridge.frameSize());
        assertFalse(bridge.setPtt(true));
        assertFalse(bridge.writeAudio(pcm(1)));
        assertFalse(bridge.restartRxAudio());
    }

    @Test public void receivedAudioReachesTheListener() throws Exception {
        mic = pcm(7);
        bridge.startSession(events);
        // Each 20 ms read of the recorder returns the current mic, so the listener soon gets a
        // copy of pcm(7).
        await(() -> events.audio.stream().anyMatch(a -> Arrays.equals(a, pcm(7))));
        assertTrue(bridge.counters()[RfCodes.CNT_AUDIO_IN] > 0);

        assertTrue(bridge.restartRxAudio());
        // Changing mic after the restart and waiting for pcm(9) shows that frames still reach the
        // listener once capture is restarted.
        mic = pcm(9);
        await(() -> events.audio.stream().anyMatch(a -> Arrays.equals(a, pcm(9))));
    }

    @Test public void watchdogUnkeysSilentTransmit() throws Exception {
        bridge.startSession(events);
        // A two-byte payload with a 200 ms limit is accepted, while an empty payload is refused.
        assertTrue(bridge.setTxSafety(new byte[] {0x55, 0x0a}, 200));
        assertFalse(bridge.setTxSafety(new byte[0], 50));
        assertTrue(bridge.setPtt(true));
        assertTrue(bridge.writeAudio(pcm(1)));
        // After one frame and then silence, the watchdog reports STATE_ERROR and leaves the track
        // stopped; the payload's two bytes then arrive at onFrame and the session stays open.
        await(() -> events.states.contains(RfCodes.STATE_ERROR));
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.get().getPlayState());
        await(() -> events.frames.size() == 2);
        assertArrayEquals(new byte[] {0x55, 0x0a}, events.frames.toByteArray());
        assertTrue(bridge.status().contains("open=true"));
    }
}
