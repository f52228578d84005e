/*
 * Hosts the Cocos2d-x game and links it to Android. onCreate lets only one instance run and keeps
 * it in the static `me`. It then pushes locale, device ids, model, SDK level, memory cap and app
 * label into native settings through setUserDefault. Lifecycle events and activity results go on
 * to PluginUtils. The non-native static methods work through `me`, so they depend on onCreate
 * having run. postNotification and clearLocalNotification share the local_notification.xml queue
 * with LocalNotificationReceiver, and dialog clicks come back as native alertCallback calls on the
 * GL thread.
 */
package com.velverel.lib;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VelverelActivity extends Cocos2dxActivity implements DialogInterface.OnClickListener {
    /**
     * Set by the first onCreate and cleared by that instance's onDestroy; any other instance
     * created meanwhile finishes at once.
     */
    private static VelverelActivity me = null;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second instance finishes before touching `me`, the settings or the plugins.
        if (me != null) {
            finish();
            return;
        }
        me = this;
        // Keeps the screen on while this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String country = Locale.getDefault().getCountry();
        setUserDefault("localCountry", country, "string");
        setUserDefault("localLanguage", Locale.getDefault().getLanguage()+"_"+country, "string");
        setUserDefault("deviceType", "android", "string");
        // When getDeviceId succeeds, deviceId gets that value and uuid gets the stored UUID;
        // otherwise the UUID fills deviceId and uuid is empty. If getDeviceId itself fell back to
        // the stored UUID, both keys hold the same "UU" string.
        String id = StaticUtil.getDeviceId(this);
        if (id != null) {
            setUserDefault("deviceId", id, "string");
            setUserDefault("uuid", StaticUtil.getUUID(this), "string");
        } else {
            id = StaticUtil.getUUID(this);
            setUserDefault("deviceId", id, "string");
            setUserDefault("uuid", "", "string");
        }
        setUserDefault("deviceModel", Build.MODEL, "string");
        // The SDK level is sent as text with the type tag "float".
        setUserDefault("sysVersion", ""+Build.VERSION.SDK_INT, "float");
        long mem = Runtime.getRuntime().maxMemory();
        // The value is sent with the type "int", so it is capped at 2147483647. A 3 GiB heap limit
        // of 3221225472 bytes would be sent as that cap.
        if (mem > Integer.MAX_VALUE)
        {
            mem = Integer.MAX_VALUE;
        }
        setUserDefault("deviceMemory", ""+mem, "int");

        PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = getApplicationInfo();
        String name = pm.getApplicationLabel(applicationInfo).toString();
        setUserDefault("gameName", name, "string");
        // Plugins get the GL view and saved state only after the settings above are in place.
        PluginUtils.getInstance().onCreate(this, Cocos2dxGLSurfaceView.getInstance(), savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // A duplicate that finished at once leaves `me` and the plugins to the first instance.
        if (me != this) {
            super.onDestroy();
            return;
        }
        me = null;
        super.onDestroy();
        // Plugins hear Destroy after the base class has run its own teardown.
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Destroy, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Resume, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Pause, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Stop, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Start, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Save, outState);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // Supplies the view subclass that passes the back key to onKeyDown below.
        return new LuaGLSurfaceView(this);
    }

    /**
     * Empty here and protected, so a subclass can override what the back key shows.
     */
    protected void showExitDialog() {

    }
    
    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
        boolean ret = true;
        switch (pKeyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back pauses and resumes the GL view, then calls showExitDialog. Returning true keeps
            // the base handling from seeing the key.
            Cocos2dxGLSurfaceView.getInstance().onPause();
            Cocos2dxGLSurfaceView.getInstance().onResume();
            showExitDialog();
            break;
        default:
            ret = super.onKeyDown(pKeyCode, pKeyEvent);
            break;
        }
        return ret;
    }
    
    private static int deleteNum = 0;
    private static int notifyNum = 0;
    
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Plugins see each result first; only a result they do not claim reaches the base class.
        if (!PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Goes through the override below, so a plugin intent is handled rather than replacing the
        // activity's intent.
        setIntent(intent);
    }

    public void setIntent(final Intent newIntent) {
        // A plugin intent never becomes the activity's intent. Its command runs later on the GL
        // thread, and unknown commands are ignored.
        if (newIntent.getBooleanExtra("plugin", false)) {
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            String cmd = newIntent.getStringExtra("command");
                            if ("login".equals(cmd)) {
                                String deviceId = StaticUtil.getDeviceId(me);
                                // As in onCreate, the stored UUID stands in for a missing device id.
                                if (deviceId == null) {
                                    deviceId = StaticUtil.getUUID(me);
                                }
                                initUser(deviceId, newIntent.getStringExtra("channel"), newIntent.getStringExtra("account"));
                            } else if ("music".equals(cmd)) {
                                // Music and sound are switched together, as "true" or "false" with
                                // the type "boolean".
                                String enable = newIntent.getBooleanExtra("enable", false) ? "true" : "false";
                                setUserDefault("musicOn", enable, "boolean");
                                setUserDefault("soundOn", enable, "boolean");
                            } else if ("webview".equals(cmd)) {
                                onWebViewResult(newIntent.getStringExtra("content"));
                            }

                        }
                    });
        } else {
            super.setIntent(newIntent);
        }
    }
    
    /**
     * Implemented natively. setUserDefault takes the value as text plus a type name such as
     * "string", "int", "float" or "boolean".
     */
    public static native void setUserDefault (String key, String value, String type);
    public static native void initUser (String deviceId, String channel, String account);
    public static native void onWebViewResult (String content);

    public static void openURL (String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String tag = "https://www.facebook.com/profile.php?id=";
        if (url.contains(tag)) {
            String id = "fb://page/" + Uri.parse(url).getQueryParameter("id");
            intent.setData(Uri.parse(id));
            
            final PackageManager packageManager = me.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() == 0) {
                intent.setData(Uri.parse(url));
            }
        } else {
            intent.setData(Uri.parse(url));
        }
        me.startActivity(intent);
    }
    
    public static void sendEmail (String receiver, String title, String content) {
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        // receiver is appended after mailto: as given, and ACTION_SENDTO restricts the choice to
        // apps that handle mailto.
        mailIntent.setData(Uri.parse("mailto:" + receiver));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        mailIntent.putExtra(Intent.EXTRA_TEXT, content);
        me.startActivity(mailIntent);
    }
    
    public static void postNotification (int timeout, String content) {
        SharedPreferences pref = me.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
        int notifyNum = pref.getInt("n", 0);
        // i ends at the first entry earlier than the new time, which is where the new entry goes.
        // A missing or too-short entry stops the call with nothing stored.
        int i = 0;
        // timeout is in seconds
        long when = System.currentTimeMillis() + timeout * 1000L;
        // entries are kept ordered from latest to earliest
        for (i=0; i < notifyNum; i++) {
            String n = pref.getString("n"+i, null);
            if (n == null || n.length() < 10) {
                return;
            }
            long ntime = Long.parseLong(n.split("\t")[0]);
            if (ntime < when)
            {
                break;
            }
        }
        SharedPreferences.Editor editor = pref.edit();
        // Entries from i upward move up one slot. Example: stored times 300, 200, 100 and a new
        // 150 give i=2 and the order 300, 200, 150, 100. A new 50 gives i=3 and is appended.
        for (int j=notifyNum; j>i; --j) {
            editor.putString("n"+j, pref.getString("n"+(j-1), null));
        }
        editor.putString("n"+i, when+"\t"+content);
        editor.putInt("n", notifyNum+1);
        // The receiver acts only for this class name and opens it, so the runtime class name is
        // stored, which may be a subclass.
        editor.putString("localClass", me.getClass().getName());
        editor.commit();
        // Only a new earliest entry, which sits at the last index, needs its alarm set now.
        // Otherwise the alarm already set fires first, and the receiver moves on to the next entry
        // from there.
        if (i==notifyNum)
        {
            AlarmManager am = (AlarmManager)me.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(me, LocalNotificationReceiver.class);
            intent.setAction("lib.action.notify");
            intent.putExtra("content", content);
            intent.putExtra("when", when);
            intent.putExtra("class", me.getClass().getName());
            // The first alarm uses notification id 0; the receiver adds one for each alarm it sets
            // after that.
            intent.putExtra("num", 0);
            try {
                // If the package lookup fails, title and icon are left out, and the receiver falls
                // back to an empty title and the alert icon.
                PackageManager pm = me.getApplicationContext().getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(me.getPackageName(), 0);
                intent.putExtra("title", (String)pm.getApplicationLabel(info));
                intent.putExtra("icon", info.icon);
            } catch (PackageManager.NameNotFoundException e) {
            }
            // This matches the PendingIntent the receiver builds, so cancel followed by set leaves
            // one pending alarm.
            PendingIntent p = PendingIntent.getBroadcast(me, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(p);
            am.set(AlarmManager.RTC_WAKEUP, when, p);    
        }
    }
    public static void clearLocalNotification () {
        AlarmManager am = (AlarmManager)me.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(me, LocalNotificationReceiver.class);
        intent.setAction("lib.action.notify");
        // Extras are not part of PendingIntent matching, so this bare intent finds and cancels the
        // pending alarm.
        PendingIntent p = PendingIntent.getBroadcast(me, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(p);
        
        NotificationManager mNotificationManager = (NotificationManager) me.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes all notifications this app has shown, not only those from the queue.
        mNotificationManager.cancelAll();
        
        SharedPreferences pref = me.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
        int notifyNum = pref.getInt("n", 0);
        SharedPreferences.Editor editor = pref.edit();
        for (int i=0; i<notifyNum; ++i) {
            editor.remove("n"+i);
        }
        // localClass stays, and postNotification writes it again on each call.
        editor.remove("n");
        editor.commit();
    }
    
    public static int checkNetworkState () {
        ConnectivityManager conn = (ConnectivityManager) me.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();  
        int state = 0;  
        if (networkInfo != null) {
            // Type 0 is ConnectivityManager.TYPE_MOBILE and 1 is TYPE_WIFI. The result is 0 for no
            // network, 1 for mobile, 2 for Wi-Fi and 3 for any other type.
            int ntype = networkInfo.getType();
            if (ntype == 0) {
                state = 1;
            } else if (ntype ==1 ) {
                state = 2;
            } else {
                state = 3;
            }
        }
        return state;
    }
    static public void showAlert (String title, String content, int button1, String button1Text, int button2, String button2Text) {
        // The CSAlertView constructor shows the dialog itself, so the object is not kept.
        new CSAlertView(me, title, content, button1, button1Text, button2, button2Text);
    }
    static public void showWebView (final String title, final String url, final String closeUrl) {
        // Posted to the UI thread, where the dialog is created and shown.
        me.runOnUiThread(new Runnable() {
            public void run() {
                new CSWebView(me, title, url, closeUrl).show();    
            }
        });
    }

    static public void showAlertJson(String json)
    {
        try {
            // Expects "title", a non-empty "buttons" array, and either a "list" of choices or a
            // "msg". A missing key throws JSONException, which is printed, and no dialog appears.
            JSONObject jsonobj = new JSONObject(json);
            String title = jsonobj.getString("title");
            JSONArray buttons = jsonobj.getJSONArray("buttons");
            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(me).setTitle(title);
            if (jsonobj.has("list")) {
                JSONArray jselect = jsonobj.getJSONArray("list");
                int n = jselect.length();
                String[] selects = new String[n];
                for(int i=0; i<n; ++i) {
                    selects[i] = jselect.getString(i);
                }
                // Tapping a list item reports its index, 0 and up, and closes the dialog. The
                // buttons report -1, -2 and -3 for positive, negative and neutral.
                alertBuilder.setItems(selects, me);
            } else {
                alertBuilder.setMessage(jsonobj.getString("msg"));
            }
            alertBuilder.setPositiveButton(buttons.getString(0), me);
            if (buttons.length() > 1) {
                alertBuilder.setNegativeButton(buttons.getString(1), me);
            }
            // Buttons past the third are ignored.
            if (buttons.length() > 2) {
                alertBuilder.setNeutralButton(buttons.getString(2), me);
            }
            me.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alert = alertBuilder.create();
                    alert.setCancelable(false);
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static native void alertCallback(int n);

    public void onClick(DialogInterface dialog, final int which) {
        // The native callback is made on the GL thread rather than the UI thread the click arrives
        // on.
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                alertCallback(which);
            }
        });
    }
}
