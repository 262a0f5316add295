/*
 * Sets up the start screen. Before the layout is inflated, it applies the user's language, hands
 * the application context and language to Rozwazania, and loads the meditations if they are not
 * there yet. It then restores the saved state of both novena pages. A ViewPager shows one
 * StartFragment per entry of Rozaniec.strony and keeps Rozaniec.page and the dot indicator in step
 * with the visible page. The options menu toggles Rozaniec.speak, picks the meditation set kept in
 * RozaniecViewActivity.rozwazanie, or starts a Downloader, and every start lets MyRating decide
 * whether to prompt for a rating.
 */
package pl.mb.rozaniec;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;
import java.util.Locale;

import pl.mb.lib.rating.MyRating;
import pl.mb.rozaniec.roz.Downloader;
import pl.mb.rozaniec.roz.Rozwazania;

/**
 * Launcher: four StartFragment pages in the order of Rozaniec.strony, the speech switch, the
 * choice and download of meditations, and the rating prompt.
 */
public class StartActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

	private ViewPageInd ind;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Locale loc = Helper.setUserLang(this);
		Rozwazania.cnt = getApplicationContext();
		// setLang compares with the previous language, so the first start only sets it.
		if (Rozwazania.lang == null) {
			Rozwazania.lang = loc.getLanguage();
		}
		// setLang runs on every start, so a language change since the last start reaches
		// Rozwazania before the exists check and load.
		Rozwazania.setLang(loc.getLanguage());
		if (!Rozwazania.getInstance().exists()) {
			Rozwazania.getInstance().load();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		setSupportActionBar(findViewById(R.id.tbar));

		// Both novena pages are restored before the pager builds its fragments, which read the day
		// from the same RozaniecNowena objects.
		loadNowena(Rozaniec.P_NOWENNA);
		loadNowena(Rozaniec.P_WEZLY);

		ViewPager pager = findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@Override
			public Fragment getItem(int position) {
				// Pager positions and page ids differ: strony maps a position to the page id the
				// fragment is built for, so position 1 is P_ROZANIEC and position 0 is P_KORONKA.
				return StartFragment.newInstance(Rozaniec.strony[position]);
			}

			@Override
			public int getCount() {
				return Rozaniec.strony.length;
			}
		});
		ind = findViewById(R.id.ind);
		ind.setIle(Rozaniec.strony.length);
		// getPage yields a pager position, and the same value goes to the pager and the indicator
		// so that both start in agreement.
		int start = Rozaniec.getPage();
		pager.setCurrentItem(start);
		ind.select(start);
		pager.addOnPageChangeListener(this);

		MyRating.getInstance(this).build(R.string.app_name, R.drawable.ic_gplay, R.string.rating_msg, Rozaniec.kolorybar[0]).ask();
	}

	/**
	 * Reads back what RozaniecViewActivity.nextDay stored for a novena page. A finished day that
	 * has passed moves the novena to its next day through RozaniecNowena.next, which wraps it.
	 */
	void loadNowena(int page) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		RozaniecNowena r = Rozaniec.getRozaniecNowena(page);
		// With nothing stored yet, the novena is on day 1 with no move pending.
		r.dzien = prefs.getInt("DZIEN" + page, 1);
		r.lastDzien = prefs.getLong("LONGD" + page, 1);
		r.nextDzien = prefs.getBoolean("NEXTD" + page, false);
		// A pending move waits until the stored time has passed; while that time is still ahead,
		// the current day is kept on every start.
		if (r.nextDzien && Calendar.getInstance().getTimeInMillis() > r.lastDzien) {
			r.next();
			r.nextDzien = false;
			// Clearing NEXTD here keeps the next start from advancing the day again; LONGD is left
			// as it is and is ignored while NEXTD is false.
			prefs.edit().putInt("DZIEN" + page, r.dzien).putBoolean("NEXTD" + page, false).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.start, menu);
		menu.findItem(R.id.speak).setChecked(Rozaniec.speak);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.speak) {
			// The menu does not flip a checkable item by itself, so the new state is the opposite
			// of the one currently shown.
			Rozaniec.speak = !item.isChecked();
			item.setChecked(Rozaniec.speak);
			return true;
		} else if (id == R.id.roz) {
			new AlertDialog.Builder(StartFragment.getThemeContext(this))
					.setTitle(R.string.roz)
					.setSingleChoiceItems(Rozwazania.getInstance().get(), RozaniecViewActivity.rozwazanie - 1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							RozaniecViewActivity.rozwazanie = which + 1;
							dialog.dismiss();
						}
					}).show();
			return true;
		} else if (id == R.id.download) {
			// execute only starts the download; its results arrive after this method has returned.
			new Downloader(this).execute();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPageSelected(int position) {
		// Rozaniec.page holds the page id, not the pager position; StartFragment sets it again on
		// every tap.
		Rozaniec.page = Rozaniec.strony[position];
		ind.select(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
