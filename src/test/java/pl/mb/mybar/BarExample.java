package pl.mb.mybar;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The example of pl.mb.mybar: a screen with a header bar of "count" buttons (Intent extra), a
 * context bar, and a quick-action popup of two buttons.
 */
public class BarExample extends MBActivity {
	final List<Integer> clicks = new ArrayList<>();
	MBQuickAction quick;
	int quickPicked = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Przykład");
		int count = getIntent().getIntExtra("count", 2);
		for (int id = 1; id <= count; id++) {
			addMBButton(id, R.drawable.cm_accept, "Przycisk " + id, 1);
		}
		setContentView(pl.mb.rozaniec.R.layout.select);

		quick = new MBQuickAction(this);
		quick.add(10, R.drawable.cm_accept);
		quick.add(11, R.drawable.action);
		quick.setOnMBQuickActionListener(id -> quickPicked = id);
	}

	public void showQuick(View under) {
		quick.show(under);
	}

	@Override
	public void OnMBClick(int id) {
		clicks.add(id);
	}
}
