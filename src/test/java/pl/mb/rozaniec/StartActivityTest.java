package pl.mb.rozaniec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	@Test
	public void launcherShowsTheStart() {
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		ViewPager pager = a.findViewById(R.id.pager);
		assertTrue(pager.isShown());
		assertEquals(Rozaniec.getPage(), pager.getCurrentItem());
	}
}
