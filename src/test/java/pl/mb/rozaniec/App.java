package pl.mb.rozaniec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import pl.mb.lib.rating.MyRating;
import pl.mb.rozaniec.roz.Rozwazania;

/**
 * Drives the app as a user does: start it, turn to a page, tap, and start the activity it asked
 * for.
 */
class App {
	/** Statics outlive a test in Robolectric; each test starts from a fresh install. */
	static void reset() {
		Rozaniec.page = Rozaniec.P_NOWENNA;
		Rozaniec.typ = 5;
		Rozaniec.speak = false;
		Rozaniec.full = true;
		Rozaniec.tajemnica = null;
		Rozaniec.nowenna.clear();
		RozaniecViewActivity.init();
		RozaniecViewActivity.rozwazanie = 1;
		Rozwazania.lang = null;
		ReflectionHelpers.setStaticField(Rozwazania.class, "rozwazania", null);
		ReflectionHelpers.setStaticField(MyRating.class, "rating", null);
	}

	static StartActivity start() {
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Turns the pager to the page and returns that page's view. */
	static View page(StartActivity a, int page) {
		ViewPager pager = a.findViewById(R.id.pager);
		for (int i = 0; i < Rozaniec.strony.length; i++) {
			if (Rozaniec.strony[i] == page) pager.setCurrentItem(i, false);
		}
		idle();
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f.getArguments().getInt("page") == page) return f.getView();
		}
		throw new AssertionError("no page " + page);
	}

	/** Taps the view and returns the activity it started, brought up as Android would. */
	static <T extends android.app.Activity> ActivityController<T> tap(StartActivity a, View v, Class<T> cls) {
		v.performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		if (!i.getComponent().getClassName().equals(cls.getName())) throw new AssertionError(i.toString());
		return Robolectric.buildActivity(cls, i).setup();
	}

	static RozaniecViewActivity begin(int page, int typ) {
		StartActivity a = start();
		return tap(a, page(a, page).findViewWithTag(typ), RozaniecViewActivity.class).get();
	}

	static String text(RozaniecViewActivity a) {
		return ((TextView) a.findViewById(R.id.textView2)).getText().toString();
	}

	static String next(RozaniecViewActivity a, int n) {
		for (int i = 0; i < n; i++) shadowOf(a).clickMenuItem(R.id.next);
		return text(a);
	}

	static String prev(RozaniecViewActivity a) {
		shadowOf(a).clickMenuItem(R.id.prev);
		return text(a);
	}

	static String str(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
