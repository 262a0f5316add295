/*
 * Drives the download of meditations end to end against a local HttpServer that serves the files
 * under stubs/meditations, or a hand-built partial reply. Each test resets the app statics, starts
 * StartActivity, writes the server's address into the MAIN preferences under ROZ_URL, and taps the
 * download menu item. download waits for one more task to finish on AsyncTask's thread pool and
 * then runs the main looper, so the toast, saved date and set file are in place before the checks.
 */
package pl.mb.rozaniec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import pl.mb.rozaniec.roz.Rozwazania;
import stubs.MeditationServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl")
public class MeditationsTest {
	HttpServer server;
	SharedPreferences main;

	@Before
	public void fresh() throws Exception {
		App.reset();
		// Port 0 lets the system choose a free port, which is read back when the address is
		// written.
		server = MeditationServer.start(0, new File("stubs/meditations"));
	}

	@After
	public void stop() {
		server.stop(0);
	}

	StartActivity startPointedAtTheStandIn() {
		StartActivity a = App.start();
		main = a.getSharedPreferences("MAIN", Context.MODE_PRIVATE);
		// The address is stored after start and before any download, so the download that follows
		// goes to this server.
		main.edit().putString("ROZ_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/prayer/rosary_txt.php").commit();
		return a;
	}

	void download(StartActivity a) throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The completed count before the tap is the baseline; the loop waits up to 200 × 50 ms,
		// that is 10 s, for it to grow.
		long done = pool.getCompletedTaskCount();
		shadowOf(a).clickMenuItem(R.id.download);
		for (int i = 0; i < 200 && pool.getCompletedTaskCount() == done; i++) {
			Thread.sleep(50);
		}
		// The task's result is posted to the main looper, so it has to run before the checks.
		App.idle();
	}

	@Test
	public void downloadedSetIsSavedOfferedAndShown() throws Exception {
		StartActivity a = startPointedAtTheStandIn();
		download(a);
		// The stored date's key ends in the language of the pl configuration.
		assertEquals("2026-11-30", main.getString("ROZ_DATE_pl", null));
		assertEquals("Pobrano 1 rozważań.", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(a.getFilesDir(), "roz_pl2.txt").exists());
		// The header file now has two lines: the built-in set and the downloaded one.
		assertEquals(2, Files.readAllLines(Rozwazania.getInstance().getRozFile().toPath()).size());

		shadowOf(a).clickMenuItem(R.id.roz);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, d.getListView().getCount());
		assertEquals("Rozważania na każdy dzień", d.getListView().getItemAtPosition(1));
		d.getListView().performItemClick(null, 1, 1);
		// Row 1 is stored as 2, since rozwazanie counts from 1.
		assertEquals(2, RozaniecViewActivity.rozwazanie);

		RozaniecViewActivity r = App.tap(a, App.page(a, Rozaniec.P_ROZANIEC).findViewWithTag(0), RozaniecViewActivity.class).get();
		// Five steps on a one-set rosary reach the first mystery, which shows the chosen set's
		// text.
		assertTrue(App.next(r, 5).contains("Czy i ja umiem przyjąć wolę Boga"));

		// the stored date is sent, and nothing newer is there
		ShadowToast.reset();
		// The second request carries the stored date, so nothing new comes back: no toast appears
		// and the list keeps two sets.
		download(a);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(2, Rozwazania.getInstance().get().length);
	}

	@Test
	public void droppedDownloadIsAskedForAgain() throws Exception {
		// a set's line fails to parse after the date
		server.stop(0);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", e -> {
			// The reply breaks off within a set, so the date must stay unsaved and the next
			// download asks for everything again.
			byte[] part = "DATE@2026-11-30\nRNAG@2@2026-11-30@Rozważania\nRPOZ-\n".getBytes(StandardCharsets.UTF_8);
			e.sendResponseHeaders(200, part.length);
			e.getResponseBody().write(part);
			e.close();
		});
		server.start();
		StartActivity a = startPointedAtTheStandIn();
		download(a);
		assertFalse(main.contains("ROZ_DATE_pl"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutNetworkNoRequestGoesOut() throws Exception {
		StartActivity a = startPointedAtTheStandIn();
		// With no active network the download stops with a toast, and no date is stored.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		download(a);
		assertEquals("Brak internetu", ShadowToast.getTextOfLatestToast());
		assertFalse(main.contains("ROZ_DATE_pl"));
	}

	@Test
	public void builtInSetComesFromResourcesThenFromTheHeaderFile() throws Exception {
		StartActivity a = App.start();
		// On a fresh install only the built-in set exists, and its text comes from string
		// resources.
		assertArrayEquals(new String[] { "Słowo Boże" }, Rozwazania.getInstance().get());
		assertEquals(App.str(R.string.tr11), Rozwazania.getInstance().getByLp(0).get("tr", 1));
		File header = Rozwazania.getInstance().getRozFile();
		try (FileWriter w = new FileWriter(header)) {
			w.write("Zapisane@1@0\r\n");
		}
		// After reset drops the cached Rozwazania, the next start reads the set names from the
		// header file instead.
		App.reset();
		App.start();
		assertArrayEquals(new String[] { "Zapisane" }, Rozwazania.getInstance().get());
	}
}
