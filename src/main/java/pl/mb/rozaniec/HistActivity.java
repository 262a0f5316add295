/*
 * Full-screen screen that shows the history text for whichever section the static Rozaniec.page
 * names, with a matching toolbar title. A page matching none of the four branches leaves the text
 * and title as the layout sets them. The toolbar's up button closes the activity.
 */
package pl.mb.rozaniec;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class HistActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.hist);

        Toolbar toolbar = findViewById(R.id.tbar);
        setSupportActionBar(toolbar);

        // The view is sized to the navigation bar inset, keeping the text clear of it.
        Helper.setStopInset(findViewById(R.id.ViewStatus2));
        TextView tv = findViewById(R.id.textView1);
        int stringId = 0, titId = 0;
        if (Rozaniec.page == Rozaniec.P_ROZANIEC) {
            stringId = R.string.hist;
            titId = R.string.menu_hist;
        } else if (Rozaniec.page == Rozaniec.P_NOWENNA) {
            stringId = R.string.n_hist;
            titId = R.string.n_hist_btn;
        } else if (Rozaniec.page == Rozaniec.P_KORONKA) {
            stringId = R.string.k_hist;
            titId = R.string.k_hist_btn;
        } else if (Rozaniec.page == Rozaniec.P_WEZLY) {
            stringId = R.string.hist_wezly;
            // The knots page reuses the novena's title string.
            titId = R.string.n_hist_btn;
        }
        if (stringId != 0)
            tv.setText(Html.fromHtml(getString(stringId)));
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        if (titId != 0)
            ab.setTitle(titId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Treats the up arrow as a plain finish rather than navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
