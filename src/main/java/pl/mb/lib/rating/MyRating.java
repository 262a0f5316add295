/*
 * Shows a bottom sheet asking the user to rate the app, and keeps its schedule in the private
 * "rating" preferences. ask shows the sheet when test mode is on, or when toShow finds the app not
 * yet rated and the stored "next" time reached. build sets the texts, icon and tint first. The two
 * buttons either open the store page and mark the app as rated, or push "next" further out through
 * later.
 */
package pl.mb.lib.rating;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Calendar;

import pl.mb.lib.myrating.R;

public class MyRating implements View.OnClickListener {
    /**
     * Created once for the process; each getInstance hands it the caller's context, so the sheet
     * is shown on the screen that asks.
     */
    private static MyRating rating;
    public Context cnt;
    private int appIcon = R.drawable.ic_gplay;
    private int appName = R.string.rating_no;
    private int appAsk = R.string.rating_msg;
    private int color;
    private Dialog dialog;
    private boolean test = false;
    private SharedPreferences sp;

    private MyRating(Context context) {
        cnt = context;
        sp = cnt.getSharedPreferences("rating", Context.MODE_PRIVATE);
    }

    public static MyRating getInstance(Context context) {
        if (rating == null)
            rating = new MyRating(context);
        rating.cnt = context;
        return rating;
    }

    /**
     * Returns true only when "rate" is false and the current time has reached "next". The first
     * call finds no "next", stores one five days ahead and so does not show the sheet.
     */
    private boolean toShow() {
        boolean rate = sp.getBoolean("rate", false);
        if (!rate) {
            long nextRate = sp.getLong("next", 0);
            if (nextRate == 0) {
                nextRate = nextRate();
                SharedPreferences.Editor edit = sp.edit();
                edit.putLong("next", nextRate);
                edit.commit();
            }
            if (Calendar.getInstance().getTimeInMillis() < nextRate)
                rate = true;
        }
        return !rate;
    }

    /**
     * Each call adds one to the stored "week" count, capped at 20, and returns now plus week times
     * five days. For example, with week at 2 the next call stores 3 and returns 15 days ahead;
     * once capped, the gap stays at 100 days.
     */
    private long nextRate() {
        int week = sp.getInt("week", 0) + 1;
        if (week > 20)
            week = 20;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("week", week);
        editor.commit();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, week * 5);
        return cal.getTimeInMillis();
    }

    private void rate() {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("rate", true);
        edit.commit();
    }

    private void later() {
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong("next", nextRate());
        edit.commit();
    }

    private void show() {
        // Not cancelable, so the sheet closes only through its two buttons, each of which updates
        // the schedule.
        BottomSheetDialog bottomSheet = new BottomSheetDialog(cnt, R.style.RatingTheme);
        bottomSheet.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(cnt);
        View view = inflater.inflate(R.layout.rating_dialog, null);
        ImageView im = view.findViewById(R.id.imageView);
        im.setColorFilter(color);
        TextView tv = view.findViewById(R.id.tvAppName);
        tv.setText(appName);
        tv = view.findViewById(R.id.tvMsg);
        tv.setText(appAsk);
        ImageView iv = view.findViewById(R.id.ivApp);
        iv.setImageResource(appIcon);
        Button btn = view.findViewById(R.id.button);
        btn.setOnClickListener(this);
        btn = view.findViewById(R.id.button2);
        btn.setOnClickListener(this);
        bottomSheet.setContentView(view);
        dialog = bottomSheet;
        dialog.show();
    }

    /**
     * Resource ids of zero or less keep the defaults; the color is always taken as given.
     */
    public MyRating build(int appName, int appIcon, int appAsk, int color) {
        if (appName > 0)
            this.appName = appName;
        if (appIcon > 0)
            this.appIcon = appIcon;
        if (appAsk > 0)
            this.appAsk = appAsk;
        this.color = color;
        return this;
    }

    public void ask() {
        if (test)
            show();
        else if (toShow())
            show();

    }

    /**
     * Makes ask show the sheet on every call, without reading the schedule.
     */
    public MyRating test() {
        test = true;
        return this;
    }

    @Override
    public void onClick(View view) {
        // The dialog field must already be set by show before a click arrives.
        if (view.getId() == R.id.button) {
            dialog.dismiss();
            try {
                System.out.println(cnt.getPackageName());
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + cnt.getPackageName()));
                cnt.startActivity(i);
                // Runs only if startActivity did not throw, so a device with no store app to
                // handle the link leaves the app unrated and asks again later.
                rate();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Any other button counts as "later" and stretches the wait by one more step.
            later();
            dialog.dismiss();
        }
    }
}
