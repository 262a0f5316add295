/*
 * Builds one start page for the page id given in its arguments and turns taps on it into a started
 * activity. The id indexes TITLES and HIST, so it must lie in 0..3. The rosary page gets one begin
 * button per entry of Rozaniec.btn, other pages get a single one, and the two novena pages also
 * show their current day. Every tap first stores the page in Rozaniec.page; then begin calls init,
 * continue calls cont, and history opens HistActivity instead of the viewer.
 */
package pl.mb.rozaniec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * One page of the start screen: its begin buttons, continue, history and, for a novena, the day.
 */
public class StartFragment extends Fragment implements View.OnClickListener {

	/**
	 * All three tables are indexed directly: TITLES and HIST by page id, and TYPY by begin-button
	 * index, so Rozaniec.btn must not have more than six entries.
	 */
	static final int[] TITLES = { R.string.p0, R.string.p1, R.string.p2, R.string.p3 };
	static final int[] HIST = { R.string.menu_hist, R.string.n_hist_btn, R.string.k_hist_btn, R.string.n_hist_btn };
	static final int[] TYPY = { R.string.btn0, R.string.btn1, R.string.btn2, R.string.btn3, R.string.btn4, R.string.btn5 };

	private int page;

	public static StartFragment newInstance(int page) {
		StartFragment f = new StartFragment();
		Bundle args = new Bundle();
		args.putInt("page", page);
		f.setArguments(args);
		return f;
	}

	/**
	 * The themed context the dialogs of the app are built on.
	 */
	public static Context getThemeContext(Context context) {
		return new ContextThemeWrapper(context, R.style.AppTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The page comes from the arguments, so a fragment rebuilt by the system keeps its page.
		page = getArguments().getInt("page");
		View v = inflater.inflate(R.layout.start_page, container, false);
		((TextView) v.findViewById(R.id.title)).setText(TITLES[page]);
		LinearLayout btns = v.findViewById(R.id.btns);
		// On the rosary page the tag is Rozaniec.typ: 0-3 one set, 4 by weekday, 5 all sets.
		if (page == Rozaniec.P_ROZANIEC) {
			for (int i = 0; i < Rozaniec.btn.length; i++) {
				addBegin(btns, i, TYPY[i], Rozaniec.btn[i]);
			}
		} else {
			// The tag -1 marks a begin that keeps the current Rozaniec.typ; such pages use the
			// last image of Rozaniec.btn.
			addBegin(btns, -1, R.string.begin, Rozaniec.btn[Rozaniec.btn.length - 1]);
		}
		if (page == Rozaniec.P_NOWENNA || page == Rozaniec.P_WEZLY) {
			TextView dzien = v.findViewById(R.id.dzien);
			dzien.setText(getString(R.string.dzien, Rozaniec.getRozaniecNowena(page).dzien));
			dzien.setVisibility(View.VISIBLE);
		}
		v.findViewById(R.id.cont).setOnClickListener(this);
		Button hist = v.findViewById(R.id.hist);
		hist.setText(HIST[page]);
		hist.setOnClickListener(this);
		return v;
	}

	private void addBegin(LinearLayout btns, int typ, int text, int image) {
		Button b = new Button(getContext());
		b.setText(text);
		b.setCompoundDrawablesWithIntrinsicBounds(image, 0, 0, 0);
		b.setTag(typ);
		b.setOnClickListener(this);
		// Inserting before the last two children keeps the begin buttons above the two views that
		// end the layout, in the order they were added.
		btns.addView(b, btns.getChildCount() - 2);
	}

	@Override
	public void onClick(View v) {
		Rozaniec.page = page;
		Class<?> cls = RozaniecViewActivity.class;
		if (v.getId() == R.id.cont) {
			RozaniecViewActivity.cont(getContext());
		} else if (v.getId() == R.id.hist) {
			cls = HistActivity.class;
		} else {
			// A tag of -1 leaves Rozaniec.typ as it was, so the chaplet and novena pages do not
			// change the rosary's choice.
			int typ = (Integer) v.getTag();
			if (typ >= 0) {
				Rozaniec.typ = typ;
			}
			RozaniecViewActivity.init();
		}
		startActivity(new Intent(getContext(), cls));
	}
}
