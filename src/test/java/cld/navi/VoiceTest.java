/*
 * Plays and stops voice files on NaviAudio's two players and checks volume handling by stream
 * type. A silent WAV is written and registered with ShadowMediaPlayer so that the shadow players
 * can prepare it. Each play and stop also sends a voice-protocol broadcast, which the test records
 * in order. The volume test switches the stream type from a separate thread while the main looper
 * is idled, and then checks the stream volume, the broadcast and that the type is restored on the
 * next config init.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import cld.navi.c3525.mainframe.NaviMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Voice on the main and slave players, and the volume. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

	/**
	 * The extras are returned in broadcast order, so the list records the sequence of play and
	 * stop.
	 */
	private static List<String> voiceBroadcasts() {
		List<String> protocol = new ArrayList<String>();
		for (Intent intent : EngineHost.broadcasts("android.NaviOne.voiceprotocol")) {
			protocol.add(intent.getStringExtra("VOICEPROTOCOL"));
		}
		return protocol;
	}

	/** A 0.1 s mono 8 kHz 16-bit WAV file of silence. */
	private static String wavFile() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "turn.wav");
		// 800 samples at 8000 Hz are 0.1 s: the data is 1,600 bytes and the RIFF size 36 + 1600 =
		// 1636, with PCM format 1, one channel, byte rate 16000, block align 2 and 16 bits after
		// the 44-byte header.
		int samples = 800;
		java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(samples * 2);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(wav.array());
		}
		// Registers a 100 ms duration with no preparation delay for this path; the shadow player
		// can only prepare sources that are registered.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(100, 0));
		return file.getPath();
	}

	@Test
	public void playsAndStopsExceptDuringACall() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		NaviAudio audio = EngineHost.field(activity, "mNaviAudio");
		String wav = wavFile();

		// Index 0 is the main player and 1 the slave player; idling runs the start they post;
		// index 2 is rejected with -1 for both play and stop.
		assertEquals(0, audio.playFile(wav, 0));
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer main = EngineHost.field(audio, "mMainMediaPlayer");
		assertTrue(main.isPlaying());
		assertEquals(0, audio.playFile(wav, 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, audio.stopPlayFile(0));
		assertFalse(main.isPlaying());
		assertEquals(List.of("play", "play", "stop"), voiceBroadcasts());
		assertEquals(-1, audio.playFile(wav, 2));
		assertEquals(-1, audio.stopPlayFile(2));

		// While the dialling flag is set, playFile still returns 0, but the player does not start
		// and no broadcast is sent, so the count stays at 3.
		audio.mDallingCallBack.setDallingState(true);
		assertEquals(0, audio.playFile(wav, 0));
		assertFalse(main.isPlaying());
		assertEquals(3, voiceBroadcasts().size());
	}

	@Test
	public void volumeByTypeAndStreamSavedForTheNextStart() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		NaviAudio audio = EngineHost.field(activity, "mNaviAudio");
		AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

		// type 3: the media stream, only the players' own volume changes
		assertEquals(0, audio.setVolume(0.25f));
		MediaPlayer slave = EngineHost.field(audio, "mSlaveMediaPlayer");
		// The slave player's own left volume takes the requested 0.25.
		assertEquals(0.25f, shadowOf(slave).getLeftVolume(), 0.001f);

		// the engine asks from its thread; the UI thread switches the stream to notifications
		Thread engine = new Thread(() -> audio.resetNaviAudio(1));
		engine.start();
		while (engine.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			engine.join(10);
		}
		assertEquals(1, NaviAudio.mUsePlayStreamType);

		// type 4: the stream volume, rounded, with the SetSystemVolume broadcast
		assertEquals(0, audio.setVolume(0.5f));
		int max = manager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		// The stream volume is rounded to the nearest step: with a maximum of 7, 0.5 * 7 + 0.5 =
		// 4.0 gives 4, and getVolume then reports 4 / 7.
		int expected = (int) (0.5f * max + 0.5);
		assertEquals(expected, manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertEquals(expected / (float) max, audio.getVolume(), 0.001f);
		Intent volume = EngineHost.broadcasts("android.NaviOne.SetSystemVolume").get(0);
		assertEquals(1, volume.getIntExtra("Stream", -1));
		assertEquals(expected, volume.getIntExtra("Volume", -1));

		NaviAudio.mUsePlayStreamType = 0;
		// Resetting the field to 0 and running appConfigInit shows that stream type 1 was saved
		// and is read back.
		activity.appConfigInit();
		assertEquals(1, NaviAudio.mUsePlayStreamType);

		// stream index 7, the players' default: the music stream's volume
		audio.resetAudio(7);
		assertEquals(manager.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ (float) manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getVolume(), 0.001f);
	}
}
