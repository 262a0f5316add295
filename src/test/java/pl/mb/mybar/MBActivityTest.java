/*
 * Exercises the MBActivity bar through BarExample, which is built with a given number of header
 * buttons whose ids run from 1 upward. Each test builds a fresh activity and acts on its views by
 * fixed ids: 1 for the header, 100 for the header icon, 101 for the button bar and 200 for the
 * context bar. It then checks what reaches OnMBClick, which records each id in clicks. The cases
 * cover buttons that fit, buttons that overflow into the popup, the context bar, going back,
 * hiding, recolouring, and where the quick-action popup is placed.
 */
package pl.mb.mybar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MBActivityTest {
	static BarExample open(int count) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BarExample.class).putExtra("count", count);
		return Robolectric.buildActivity(BarExample.class, i).setup().get();
	}

	@Test
	public void buttonsThatFitStandOnTheBar() {
		BarExample a = open(2);
		// With every button on the bar there is no button 0, the one that opens the overflow
		// popup.
		assertNull(a.getMBButton(0));
		a.getMBButton(2).performClick();
		assertEquals(Collections.singletonList(2), a.clicks);
	}

	@Test
	public void theRestGoToTheActionPopup() {
		BarExample a = open(8);
		ViewGroup bar = a.findViewById(101);
		// The bar holds the buttons that fit plus one more child, so one is subtracted.
		int onBar = bar.getChildCount() - 1;
		assertTrue(onBar > 0 && onBar < 8);
		assertNotNull(a.getMBButton(onBar));
		assertNull(a.getMBButton(onBar + 1));
		a.getMBButton(0).performClick();
		assertTrue(a.popup.isShowing());
		ListView list = a.popup.getContentView().findViewById(1);
		// Ids run from 1 without gaps, so the popup lists the 8 - onBar buttons that did not fit,
		// and its first row is button onBar + 1.
		assertEquals(8 - onBar, list.getAdapter().getCount());
		TextView label = list.getAdapter().getView(0, null, list).findViewById(2);
		assertEquals(Color.WHITE, label.getCurrentTextColor());
		assertEquals(a.cHeader, ((ColorDrawable) list.getBackground()).getColor());
		list.performItemClick(null, 0, 0);
		assertEquals(Collections.singletonList(onBar + 1), a.clicks);
		// Picking a row closes the popup.
		assertFalse(a.popup.isShowing());
		// a row of a list handed on later gives that list's id
		MBButton other = new MBButton();
		other.id = 42;
		// setLista swaps the rows of the popup already built, and a click then reports the id from
		// the new list.
		a.popup.setLista(a, Collections.singletonList(other));
		list.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList(onBar + 1, 42), a.clicks);
	}

	@Test
	public void contextBarShowsAndItsAcceptHidesIt() {
		BarExample a = open(2);
		View cab = a.findViewById(200);
		assertEquals(View.GONE, cab.getVisibility());
		a.setMBContextVisible(true);
		assertTrue(a.mbContextIsVisible());
		assertEquals(View.VISIBLE, cab.getVisibility());
		// Accept both hides the context bar and reports its own id.
		a.findViewById(MBActivity.MBBUTTONAKC).performClick();
		assertEquals(View.GONE, cab.getVisibility());
		assertEquals(Collections.singletonList(MBActivity.MBBUTTONAKC), a.clicks);
	}

	@Test
	public void headerIconGoesBack() {
		BarExample a = open(2);
		a.findViewById(100).performClick();
		assertEquals(Collections.singletonList(MBActivity.MBBUTTONBACK), a.clicks);
		assertTrue(a.isFinishing());
	}

	@Test
	public void hiddenButtonLeavesTheRebuiltBar() {
		BarExample a = open(3);
		a.setMBButtonVisible(2, false);
		// A hidden button stays on the bar until updateMBButtons rebuilds it.
		a.updateMBButtons();
		assertNull(a.getMBButton(2));
		assertNotNull(a.getMBButton(3));
		a.setMBButtonVisible(2, true);
		a.updateMBButtons();
		assertNotNull(a.getMBButton(2));
	}

	@Test
	public void headerBackgroundRecoloursHeaderAndContextBar() {
		BarExample a = open(2);
		a.setHeaderBackground(Color.RED);
		assertEquals(Color.RED, ((ColorDrawable) a.findViewById(1).getBackground()).getColor());
		assertEquals(Color.RED, ((ColorDrawable) a.findViewById(200).getBackground()).getColor());
	}

	@Test
	public void quickActionGivesTheTappedId() {
		BarExample a = open(2);
		// centred under an anchor that is not at the screen's left edge
		View title = a.getMBButton(1);
		int[] at = new int[2];
		title.getLocationOnScreen(at);
		assertTrue(at[0] > 0);
		a.showQuick(title);
		assertTrue(a.quick.isShowing());
		ViewGroup row = (ViewGroup) a.quick.getContentView();
		int x = ((WindowManager.LayoutParams) row.getRootView().getLayoutParams()).x;
		// Centring allows one pixel of rounding: an anchor at 200 that is 100 wide has its centre
		// at 250, so a popup 60 wide must sit at x 220.
		assertEquals(at[0] + title.getWidth() / 2, x + row.getMeasuredWidth() / 2, 1);
		// Each popup child carries as its tag the id it was added with, in the order of adding.
		assertEquals(Arrays.asList(10, 11), Arrays.asList(row.getChildAt(0).getTag(), row.getChildAt(1).getTag()));
		row.getChildAt(1).performClick();
		assertEquals(11, a.quickPicked);
		assertFalse(a.quick.isShowing());
	}
}
