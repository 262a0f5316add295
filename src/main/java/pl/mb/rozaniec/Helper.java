/*
 * Static view and locale helpers for activities. The two inset methods turn a view into a spacer
 * that tracks the height of a system bar. setUserLang applies the language saved under "lang", or
 * else the device language, to the context's resources.
 */
package pl.mb.rozaniec;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import java.util.Locale;

public class Helper {

    /**
     * Replaces the view's layout params with LinearLayout params: full width and height equal to
     * the bottom navigation bar inset. It is re-run whenever insets are dispatched.
     */
    public static void setStopInset(View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets inset = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, inset.bottom));
                // The insets are returned unconsumed, so other views still receive them.
                return insets;
            }
        });
    }

    /**
     * Same as setStopInset, but the height follows the top status bar inset.
     */
    public static void setStartInset(View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets inset = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, inset.top));
                return insets;
            }
        });
    }

    /**
     * The Locale is built from a language code alone, so any region is dropped. For example, a
     * device set to Polish in Poland with no saved "lang" yields plain "pl". The resources'
     * configuration is updated in place.
     */
    public static Locale setUserLang(Context ctx) {
        final SharedPreferences sp1 = PreferenceManager.getDefaultSharedPreferences(ctx);
        Locale defLang;
        // Before API 24 the configuration holds a single locale, not a list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            defLang = ctx.getResources().getConfiguration().getLocales().get(0);
        else
            //noinspection deprecation
            defLang = ctx.getResources().getConfiguration().locale;

        String lang = sp1.getString("lang", null);
        if(lang == null)
            lang = defLang.getLanguage();

        Locale loc = new Locale(lang);
        Resources res = ctx.getResources();
        Configuration conf = res.getConfiguration();
        //noinspection deprecation
        conf.locale = loc;
        res.updateConfiguration(conf, res.getDisplayMetrics());
        return loc;
    }
}
