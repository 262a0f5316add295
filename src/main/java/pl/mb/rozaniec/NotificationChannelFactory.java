/*
 * Wraps the NotificationChannel constructor, which exists only from API 26.
 */
package pl.mb.rozaniec;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
