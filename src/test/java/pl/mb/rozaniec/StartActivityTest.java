/*
 * Runs the app from the start screen as a user would, through App. Each test starts from fresh
 * statics, opens a page, taps a begin, continue or history button, and checks the activity that
 * starts. The viewer's position lives in statics on Rozaniec (koral, koral2, tajemnica, full,
 * typ). The tests read these directly, and they outlive recreation and a new start screen. The
 * cases cover paging; stepping by menu, keys and touch; rotation; full mode across sets; the set
 * of the day; the chaplet and novenas; picking a mystery; back and continue; pinch zoom; novena
 * days; history; and the rating prompt.
 */
package pl.mb.rozaniec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.mb.rozaniec.App.next;
import static pl.mb.rozaniec.App.prev;
import static pl.mb.rozaniec.App.str;
import static pl.mb.rozaniec.App.text;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	@Before
	public void fresh() {
		App.reset();
	}

	@Test
	public void launcherOpensTheStartScreen() {
		// The launcher intent of the package must name StartActivity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("pl.mb.rozaniec");
		assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
		StartActivity a = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		ViewPager pager = a.findViewById(R.id.pager);
		ViewPageInd ind = a.findViewById(R.id.ind);
		assertTrue(pager.isShown());
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(Rozaniec.getPage(), pager.getCurrentItem());
		// Position 1 is the rosary page and position 0 the chaplet; the indicator follows the
		// position, not the page id.
		pager.setCurrentItem(1);
		assertEquals(Rozaniec.P_ROZANIEC, Rozaniec.page);
		assertEquals(1, ind.sel);
		pager.setCurrentItem(0);
		assertEquals(Rozaniec.P_KORONKA, Rozaniec.page);
		assertEquals(0, ind.sel);
	}

	@Test
	public void rosaryGoesBeadByBead() {
		RozaniecViewActivity r = App.begin(Rozaniec.P_ROZANIEC, 0);
		assertTrue(text(r).startsWith(str(R.string.znak)));
		assertTrue(text(r).contains("Wierzę w Boga"));
		assertTrue(next(r, 1).startsWith("Ojcze nasz"));
		// volume up moves on, volume down moves back
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(text(r).startsWith("Zdrowaś Maryjo"));
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(text(r).startsWith("Ojcze nasz"));
		// Four more steps reach bead 5, which names the set's first mystery with its number, title
		// and first meditation.
		String mystery = next(r, 4);
		assertTrue(mystery.contains("1 " + str(R.string.tr)));
		assertTrue(mystery.contains(str(R.string.tr1)));
		assertTrue(mystery.contains(str(R.string.tr11)));
		assertEquals(5, Rozaniec.koral);
		// a tap on the beads moves on; the first Hail Mary carries its clause
		r.findViewById(R.id.rozaniec1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(text(r).startsWith("1\n"));
		assertTrue(text(r).contains(str(R.string.atr1_0_1)));
		assertEquals(6, Rozaniec.koral);
		// 54 more steps, 6 + 54, reach bead 60, the last of a set.
		assertTrue(next(r, 54).contains(str(R.string.h)));
		assertEquals(60, Rozaniec.koral2);
	}

	@Test
	public void rotationKeepsTheBead() {
		StartActivity a = App.start();
		ActivityController<RozaniecViewActivity> c = App.tap(a, App.page(a, Rozaniec.P_ROZANIEC).findViewWithTag(0), RozaniecViewActivity.class);
		String shown = next(c.get(), 3);
		// The position is static, so a recreated viewer shows the same bead 3.
		c.recreate();
		assertEquals(3, Rozaniec.koral);
		assertEquals(shown, text(c.get()));
	}

	@Test
	public void fullModeCrossesToTheNextSetAndBack() {
		RozaniecViewActivity r = App.begin(Rozaniec.P_ROZANIEC, 5);
		next(r, 59);
		assertEquals("tr", Rozaniec.tajemnica);
		// Past bead 59, full mode moves to the next set at bead 5, its first mystery, skipping the
		// opening beads 0 to 4; prev goes back to bead 59 of the previous set.
		assertTrue(next(r, 1).contains(str(R.string.ts1)));
		assertEquals("ts", Rozaniec.tajemnica);
		assertEquals(5, Rozaniec.koral);
		assertTrue(prev(r).startsWith("10\n"));
		assertEquals("tr", Rozaniec.tajemnica);
		assertEquals(59, Rozaniec.koral);
	}

	@Test
	public void theSetOfTheDayFollowsTheWeekday() {
		// Indexed by Calendar.DAY_OF_WEEK, from 1 for Sunday to 7 for Saturday; index 0 is never
		// used.
		String[] byDay = { null, "tc", "tr", "tb", "tc", "ts", "tb", "tr" };
		RozaniecViewActivity r = App.begin(Rozaniec.P_ROZANIEC, 4);
		assertEquals(byDay[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)], Rozaniec.tajemnica);
		// The set of the day is a single set, so full mode is off.
		assertFalse(Rozaniec.full);
		assertTrue(next(r, 5).contains(r.getString(r.getResources().getIdentifier(Rozaniec.tajemnica + "1", "string", r.getPackageName()))));
	}

	@Test
	public void chapletSkipsBeadsOneToFour() {
		RozaniecViewActivity r = App.begin(Rozaniec.P_KORONKA, -1);
		assertTrue(text(r).contains("Wierzę w Boga"));
		// From bead 0 the chaplet jumps straight to bead 5, and prev from bead 5 goes straight
		// back to 0.
		assertEquals(str(R.string.k_o), next(r, 1));
		assertEquals(5, Rozaniec.koral);
		assertTrue(next(r, 1).contains(str(R.string.k_d)));
		assertTrue(prev(r).contains(str(R.string.k_o)));
		prev(r);
		assertEquals(0, Rozaniec.koral);
		// 56 steps from bead 0, the first of which jumps to 5, reach the k_s closing.
		assertTrue(next(r, 56).startsWith(str(R.string.k_s)));
	}

	@Test
	public void novenaAndKnotsShowTheirOwnTexts() {
		RozaniecViewActivity r = App.begin(Rozaniec.P_NOWENNA, -1);
		assertTrue(text(r).contains(str(R.string.n_beign)));
		// 5 + 55 × 3 + 55 = 225 steps reach the novena's closing texts.
		assertTrue(next(r, 5 + 55 * 3 + 55).contains(str(R.string.n_end_1)));
		assertTrue(text(r).contains(str(R.string.n_end)));

		r = App.begin(Rozaniec.P_WEZLY, -1);
		assertTrue(text(r).contains(str(R.string.wezly1)));
		assertTrue(next(r, 38).contains("Matko, która rozwiązujesz węzły"));
	}

	@Test
	public void pickedMysteryOpensThere() {
		RozaniecViewActivity r = App.begin(Rozaniec.P_ROZANIEC, 5);
		shadowOf(r).clickMenuItem(R.id.change);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		// The change dialog lists 20 mysteries, five per set.
		assertEquals(20, list.getAdapter().getCount());
		// Row 12 opens tb's third mystery: 12 % 5 = 2, which gives bead 5 + 11 × 2 = 27.
		list.performItemClick(null, 12, 0);
		assertEquals("tb", Rozaniec.tajemnica);
		assertEquals(27, Rozaniec.koral);
		assertTrue(text(r).contains(str(R.string.tb3)));
	}

	@Test
	public void backSavesAndContinueResumes() {
		// The KORAL and FULL_KTORE0 extras set the position directly, giving bead 27 of the ts
		// set.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RozaniecViewActivity.class).putExtra("KORAL", 27)
				.putExtra("FULL_KTORE0", false);
		Robolectric.buildActivity(RozaniecViewActivity.class, i).setup();
		assertEquals(27, Rozaniec.koral);
		assertEquals("ts", Rozaniec.tajemnica);

		RozaniecViewActivity r = App.begin(Rozaniec.P_ROZANIEC, 2);
		next(r, 7);
		// Back stores the position, and continue on a new start screen brings it back: bead 7 of
		// tb, from begin tag 2.
		r.onBackPressed();
		StartActivity a = App.start();
		App.tap(a, App.page(a, Rozaniec.P_ROZANIEC).findViewById(R.id.cont), RozaniecViewActivity.class);
		assertEquals(7, Rozaniec.koral);
		assertEquals("tb", Rozaniec.tajemnica);
	}

	@Test
	public void pinchSetsAndKeepsTheTextSize() {
		RozaniecViewActivity r = App.begin(Rozaniec.P_ROZANIEC, 0);
		TextView t = r.findViewById(R.id.textView2);
		float size = t.getTextSize();
		// Two pointers 100 apart, then 200 apart, grow the text by 10 pixels.
		t.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		t.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
		t.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300));
		assertEquals(size + 10, t.getTextSize(), 0.01);
		t.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300));
		// A new viewer opens with the size the pinch left.
		r = App.begin(Rozaniec.P_ROZANIEC, 0);
		assertEquals(size + 10, ((TextView) r.findViewById(R.id.textView2)).getTextSize(), 0.01);
	}

	private static MotionEvent touch(int action, float x2) {
		// Only ACTION_DOWN has one pointer; every other event has two, with pointer 0 at x 100 and
		// pointer 1 at x2, both at y 100.
		int n = action == MotionEvent.ACTION_DOWN ? 1 : 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = i == 0 ? 100 : x2;
			c[i].y = 100;
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void finishedNovenaDayMovesOnNextDayAndWraps() {
		RozaniecViewActivity r = App.begin(Rozaniec.P_NOWENNA, -1);
		// One step past the novena's 225 marks the day done: NEXTD1 becomes true and LONGD1 is set
		// ahead of now, with both keys ending in the page id 1.
		next(r, 5 + 55 * 3 + 55 + 1);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(r);
		assertTrue(prefs.getBoolean("NEXTD1", false));
		assertTrue(prefs.getLong("LONGD1", 0) > System.currentTimeMillis());
		// the same day: still day 1
		App.start();
		assertEquals(1, Rozaniec.getRozaniecNowena(1).dzien);
		// a later day
		prefs.edit().putLong("LONGD1", System.currentTimeMillis() - 1000).commit();
		StartActivity a = App.start();
		assertEquals(2, Rozaniec.getRozaniecNowena(1).dzien);
		assertEquals("Dzień 2", ((TextView) App.page(a, 1).findViewById(R.id.dzien)).getText().toString());
		// A further start stays on day 2, since NEXTD1 was cleared.
		App.start();
		assertEquals(2, Rozaniec.getRozaniecNowena(1).dzien);
		// past max it wraps to day 1
		prefs.edit().putInt("DZIEN3", 9).putBoolean("NEXTD3", true).putLong("LONGD3", 1000).commit();
		App.start();
		assertEquals(1, Rozaniec.getRozaniecNowena(3).dzien);
	}

	@Test
	public void historyShowsThePagesText() {
		StartActivity a = App.start();
		// The chaplet's history button opens HistActivity with that page's text and the button's
		// title.
		HistActivity h = App.tap(a, App.page(a, Rozaniec.P_KORONKA).findViewById(R.id.hist), HistActivity.class).get();
		assertEquals(str(R.string.k_hist), ((TextView) h.findViewById(R.id.textView1)).getText().toString());
		assertEquals(str(R.string.k_hist_btn), h.getSupportActionBar().getTitle());
	}

	@Test
	public void ratingShowsWhenDueThenRateStopsAndLaterPostpones() {
		// MyRating keeps its state in the rating preferences: next, the time a prompt is due;
		// week; and rate.
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("rating", 0);
		StartActivity a = App.start();
		// The first start sets a due time in the future and shows no prompt.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		long due = sp.getLong("next", 0);
		assertTrue(due > System.currentTimeMillis());

		// the sheet is built on the screen that asks, not on the first, finished one
		a.finish();
		// A due time of 1 lies in the past, so the next start shows the prompt.
		sp.edit().putLong("next", 1).commit();
		a = App.start();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		Context owner = d.getContext();
		while (!(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
		assertSame(a, owner);
		// button2 postpones: the due time moves later and week becomes 2.
		d.findViewById(R.id.button2).performClick();
		assertFalse(d.isShowing());
		assertTrue(sp.getLong("next", 0) > due);
		assertEquals(2, sp.getInt("week", 0));

		sp.edit().putLong("next", 1).commit();
		App.reset();
		a = App.start();
		// button opens the store page and sets rate, after which no later start shows the prompt.
		ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals("market://details?id=pl.mb.rozaniec", store.getDataString());
		assertTrue(sp.getBoolean("rate", false));
		App.reset();
		App.start();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
