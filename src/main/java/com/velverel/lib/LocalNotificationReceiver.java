/*
 * Handles the alarms set by postNotification. It shows a notification for the queued entry that
 * fired, then drops that entry from local_notification.xml and sets an alarm for the next one. The
 * queue keeps a count under "n" and entries "n0" to "n<count-1>", each stored as "time\tcontent",
 * latest first, so the entry due next is at the last index. Only an intent whose "class" extra
 * equals the stored localClass is acted on.
 */
package com.velverel.lib;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class LocalNotificationReceiver extends BroadcastReceiver{

    @SuppressLint("NewApi")
    public void onReceive(Context context, Intent intent) {
        // className is both the match key and the activity the notification opens. A missing extra
        // fails the equals check, so nothing happens.
        String className = intent.getStringExtra("class");
        SharedPreferences pref = context.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
        if (pref.getString("localClass", "").equals(className)) {
            String title = intent.getStringExtra("title");
            if (title == null)
            {
                title = "";
            }
            // These defaults apply when postNotification could not look up the app's label and
            // icon.
            int icon = intent.getIntExtra("icon", android.R.drawable.ic_dialog_alert);
            // num is the notification id. The next alarm gets num+1, so each shown notification
            // gets its own id instead of replacing the previous one.
            int num = intent.getIntExtra("num", 0);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                long when = intent.getLongExtra("when", System.currentTimeMillis());
                String content = intent.getStringExtra("content");
                // An unknown class name throws here and is only printed; the queue below still
                // advances.
                Intent notificationIntent = new Intent(context, Class.forName(className));
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification;
                
                // Notification.Builder exists from API 11 and build() from API 16, so older
                // versions take the older paths.
                if (Build.VERSION.SDK_INT<11) {
                    notification = new Notification();
                    notification.tickerText = content;
                    notification.icon = icon;
                    notification.when = when;
                    notification.defaults = Notification.DEFAULT_SOUND;
                    // Gone from the SDK since API 23, so it is reached by name on the old devices that have it.
                    Notification.class.getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class).invoke(notification, context, title, content, contentIntent);
                } else {
                    Notification.Builder builder = new Notification.Builder(context);
                    builder.setContentIntent(contentIntent);
                    builder.setSmallIcon(icon);
                    builder.setTicker(content);
                    builder.setWhen(when);
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                    builder.setContentTitle(title);
                    builder.setContentText(content);
                    if (Build.VERSION.SDK_INT < 16) {
                        notification = builder.getNotification();
                    } else {
                        notification = builder.build();
                    }
                }
                mNotificationManager.notify(num, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Example: with a count of 3, the fired entry is n2. It is removed, the count
                // becomes 2, and n1 is scheduled.
                int notifyNum = pref.getInt("n", 0);
                if (notifyNum > 0) {
                    // drop the entry just shown and schedule the next earliest one
                    SharedPreferences.Editor editor = pref.edit();
                    editor.remove("n"+(--notifyNum));
                    editor.putInt("n", notifyNum);
                    editor.commit();
                    if (notifyNum > 0)
                    {
                        String n = pref.getString("n"+(notifyNum-1), null);
                        // An entry shorter than ten characters is not scheduled.
                        if (n != null && n.length() >= 10)
                        {
                            String[] items =  n.split("\t");
                            long when = Long.parseLong(items[0]); 
                            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                            Intent intent2 = new Intent(context, LocalNotificationReceiver.class);
                            intent2.setAction("lib.action.notify");
                            intent2.putExtra("content", items[1]);
                            // The next alarm carries this intent's title and icon rather than
                            // looking them up again.
                            intent2.putExtra("title", title);
                            intent2.putExtra("when", when);
                            intent2.putExtra("icon", icon);
                            intent2.putExtra("class", className);
                            intent2.putExtra("num", num+1);
                            // The same action, component and request code 0 give the same
                            // PendingIntent as postNotification. So cancel removes any alarm it
                            // set, and FLAG_UPDATE_CURRENT puts in the new extras.
                            PendingIntent p = PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                            am.cancel(p);
                            am.set(AlarmManager.RTC_WAKEUP, when, p);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
