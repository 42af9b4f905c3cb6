package ru.raldenor.client.android.main;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import ru.raldenor.client.android.R;
import ru.raldenor.client.android.fragments.MainFragment;

public class NotifyUtils {
    public static void showNotifyWithSound(Context context,String text) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher_round);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainFragment.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(soundUri);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);

        mBuilder.setLights(Color.BLUE, 500, 500);
        mBuilder.setStyle(new NotificationCompat.InboxStyle());

        mBuilder.setContentTitle(text);


        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, mBuilder.build());
    }
}
