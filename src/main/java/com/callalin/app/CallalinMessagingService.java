/*
 * Receives push messages and token changes. A message's data carries title, body and link; the
 * notification's tap opens MainActivity with the link extra. An incoming-call link
 * (/bookings/N/call/?call_id=...) is tagged "callalin-call-" plus the call id, with the id's
 * hashCode as number, so that MainActivity's page bridge can dismiss it, and it opens full screen.
 */
package com.callalin.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class CallalinMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL = "callalin";

    @Override
    public void onNewToken(String token) {
        PushTokenManager.saveToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String link = data.get("link");
        Uri linkUri = Uri.parse(link == null ? "/" : link);
        String path = linkUri.getPath();
        String callId = path != null && path.startsWith("/bookings/") && path.endsWith("/call/")
                ? linkUri.getQueryParameter("call_id") : null;
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("link", link);
        int id = callId != null ? callId.hashCode() : link == null ? 0 : link.hashCode();
        PendingIntent tap = PendingIntent.getActivity(this, id, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getColor(R.color.callalin_orange))
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setContentIntent(tap)
                .setAutoCancel(true);
        if (callId != null) {
            builder.setCategory(Notification.CATEGORY_CALL).setFullScreenIntent(tap, true);
            manager.notify("callalin-call-" + callId, id, builder.build());
        } else {
            manager.notify(id, builder.build());
        }
    }
}
