/*
 * Checks reading aloud. Each test turns speech on from the start menu, begins a one-set rosary,
 * reports the engine ready by hand, and waits until bead 0 has been spoken. The engine's callbacks
 * arrive as main-looper tasks while speaking runs on a worker, so until runs those tasks one at a
 * time, spoken only sleeps, and step combines the two to wait for the next bead. The tests cover
 * moving on, pause and resume, ending and restarting the service, the foreground notification,
 * audio focus, and the end of the rosary.
 */
package pl.mb.rozaniec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.mb.rozaniec.App.str;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
	RozaniecViewActivity r;
	TextToSpeech tts;

	/**
	 * The closing words of each Hail Mary, which are the last piece spoken on those beads.
	 */
	static final String AMEN = " teraz i w godzinę śmierci naszej. Amen.";

	@Before
	public void speechOnThenBegin() throws Exception {
		App.reset();
		StartActivity a = App.start();
		shadowOf(a).clickMenuItem(R.id.speak);
		assertTrue(Rozaniec.speak);
		r = App.tap(a, App.page(a, Rozaniec.P_ROZANIEC).findViewWithTag(0), RozaniecViewActivity.class).get();
		App.idle();
		tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNotNull("TTSService is bound and started", tts);
		// Speaking starts only once init has reported success, which the test reports itself.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		until(() -> str(R.string.w).equals(shadowOf(tts).getLastSpokenText()));
		// Bead 0 opens with the znak string and ends with the w string.
		assertEquals(str(R.string.znak), shadowOf(tts).getSpokenTextList().get(0));
	}

	/** Runs the main looper's tasks one at a time, as the engine's callbacks arrive, until done. */
	static void until(BooleanSupplier done) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Up to 500 rounds; when the looper is idle, a 10 ms sleep gives the worker time to post
		// more tasks.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			if (looper.isIdle()) Thread.sleep(10);
			else looper.runOneTask();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Waits, running nothing on the main looper, until the worker has spoken the bead's last piece. */
	void spoken(String last) throws InterruptedException {
		// Waits up to 500 × 10 ms, that is 5 s, without running the looper, so no further bead
		// starts in the meantime.
		for (int i = 0; i < 500 && !last.equals(shadowOf(tts).getLastSpokenText()); i++) {
			Thread.sleep(10);
		}
		assertEquals(last, shadowOf(tts).getLastSpokenText());
	}

	/** The engine reports the bead done; the next bead is spoken. */
	void step(String last) throws InterruptedException {
		// Many beads end with the same words, so the old text is cleared to make spoken wait for
		// the new bead.
		shadowOf(tts).clearLastSpokenText();
		int bead = Rozaniec.koral2;
		until(() -> Rozaniec.koral2 != bead);
		spoken(last);
	}

	@Test
	public void completedBeadsMoveOnAndAMysteryIsAnnounced() throws Exception {
		step(str(R.string.o));
		assertEquals(1, Rozaniec.koral);
		step(AMEN);
		step(AMEN);
		step(AMEN);
		step(str(R.string.o));
		assertEquals(5, Rozaniec.koral);
		String said = String.join(" ", shadowOf(tts).getSpokenTextList());
		// A mystery is announced as its title, three dots, and its first meditation.
		assertTrue(said.contains(str(R.string.tr1) + "... " + str(R.string.tr11)));
		// Notification 0 follows the current mystery, with the mystery's title as its text and its
		// picture as its icon.
		Notification n = shadowOf((NotificationManager) r.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(str(R.string.tr1), n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.pk1, n.getSmallIcon().getResId());
	}

	@Test
	public void pauseStopsAndPlayResumesTheSameBead() throws Exception {
		step(str(R.string.o));
		shadowOf(r).clickMenuItem(R.id.pause);
		assertTrue(shadowOf(tts).isStopped());
		// a completion after the pause does not move on
		App.idle();
		assertEquals(1, Rozaniec.koral);
		shadowOf(tts).clearLastSpokenText();
		// The same menu item resumes, and the bead where speaking stopped is spoken again.
		shadowOf(r).clickMenuItem(R.id.pause);
		spoken(str(R.string.o));
		assertEquals(1, Rozaniec.koral);
		step(AMEN);
		assertEquals(2, Rozaniec.koral);
	}

	@Test
	public void endedServiceSpeaksAgainAfterStart() throws Exception {
		step(str(R.string.o));
		r.ttsService.koniec();
		shadowOf(tts).clearLastSpokenText();
		r.ttsService.start();
		// start builds a new engine, which again needs its init reported.
		tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		until(() -> shadowOf(tts).getLastSpokenText() != null);
	}

	@Test
	public void startCommandPutsTheServiceInTheForeground() {
		r.ttsService.onStartCommand(new Intent(r, TTSService.class), 0, 1);
		assertEquals(str(R.string.app_name), shadowOf(r.ttsService).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void losingAudioFocusPauses() throws Exception {
		AudioManager am = (AudioManager) r.getSystemService(Context.AUDIO_SERVICE);
		// Losing focus acts like pause and regaining it acts like play, both on bead 0.
		shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(shadowOf(tts).isStopped());
		App.idle();
		assertEquals(0, Rozaniec.koral);
		shadowOf(tts).clearLastSpokenText();
		shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		spoken(str(R.string.w));
		assertEquals(0, Rozaniec.koral);
	}

	@Test
	public void pastTheEndTheScreenCloses() throws Exception {
		for (int bead = 1; bead < 60; bead++) {
			// Bead 1 and every 11th bead from 5 (5, 16, 27, 38, 49) end with the o string; every
			// other bead ends with AMEN.
			step((bead - 5) % 11 == 0 || bead == 1 ? str(R.string.o) : AMEN);
		}
		// Bead 60 ends with a full stop and the po string.
		step("." + str(R.string.po));
		assertEquals(60, Rozaniec.koral2);
		assertFalse(r.isFinishing());
		// The screen closes only once the engine reports bead 60 done.
		until(r::isFinishing);
	}
}
