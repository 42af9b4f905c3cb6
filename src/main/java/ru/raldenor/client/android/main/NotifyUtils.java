/*
 * Posts a notification with the default notification sound and blue lights, titled with the given
 * text, which opens MainActivity when tapped. On API 26 and up it first registers the channel the
 * notification is posted to.
 */
package ru.raldenor.client.android.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ru.raldenor.client.android.R;
import ru.raldenor.client.android.activities.MainActivity;

public class NotifyUtils {
    private static final String CHANNEL_ID = "notify";

    public static void showNotifyWithSound(Context context,String text) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 on, a notification without a channel is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel on every call is allowed; an existing channel keeps its
            // importance and sound settings.
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Уведомления", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher_round);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call,
        // updating its extras instead of creating a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(soundUri);
        mBuilder.setContentIntent(contentIntent);
        // The notification is removed when the user taps it.
        mBuilder.setAutoCancel(true);

        // Lights blink blue, 500 ms on and 500 ms off.
        mBuilder.setLights(Color.BLUE, 500, 500);
        mBuilder.setStyle(new NotificationCompat.InboxStyle());

        mBuilder.setContentTitle(text);


        // The fixed id 1 makes each call replace the previous notification instead of adding
        // another.
        mNotificationManager.notify(1, mBuilder.build());
    }
}
