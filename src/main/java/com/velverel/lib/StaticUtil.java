/*
 * Supplies the ids the activity reports at startup. getDeviceId tries the telephony id, then
 * ANDROID_ID, then a random "UU" UUID kept in device_uuid.xml. getUUID uses that same "uuid" key,
 * so whichever runs first creates the value and the other reuses it. getUUID also mirrors the
 * value to a hidden file in the public Downloads folder and records under "uuid_ext" that the copy
 * exists.
 */
package com.velverel.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

public class StaticUtil {
    static public String getDeviceId(Context context) 
    {
        String id;
        // Any exception on this path, such as a missing phone-state permission, makes the method
        // return null.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            id = tm.getDeviceId();
            if (id == null) {
                id = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // this value is shared by many devices and is not unique
                if (id == null || "9774d56d682e549c".equals(id))
                {
                    // This fallback does not set uuid_ext, so a later getUUID call still copies
                    // the value to the external file.
                    SharedPreferences pref = context.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
                    id = pref.getString("uuid", null);
                    if (id == null)
                    {
                        id = "UU"+UUID.randomUUID().toString();
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("uuid", id);
                        editor.commit();
                    }
                }
            }   
        } catch (Exception e) {
            id = null;
        }
        return id;
    }
    
    static public String getUUID(Context context) 
    {
        SharedPreferences pref = context.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
        String uuid = pref.getString("uuid", null);
        boolean uuidFlag = pref.getBoolean("uuid_ext", false);
        String state = Environment.getExternalStorageState();
        String fileName = ".com.velverel.externals";
        String dir = Environment.DIRECTORY_DOWNLOADS;
        // With no stored value, a file left by an earlier install is read first, so the same id
        // comes back after the app's private data is gone.
        if (uuid == null) {
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            {
                File file = new File(Environment.getExternalStoragePublicDirectory(dir), fileName);
                if (file.exists() && file.isFile() && file.canRead()) {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(file);
                        byte[] buff = new byte[128];
                        int n = fis.read(buff);
                        // A single read of up to 128 bytes is done. A result of 14 bytes or fewer,
                        // or -1 at end of file, is not taken as an id, and a new UUID is made
                        // below.
                        if (n > 14) {
                            uuid = new String(buff, 0, n, "UTF-8");
                            // The id came from the file, so the write step below is skipped.
                            uuidFlag = true;
                        }
                        fis.close();
                    } catch (Exception e) {
                        uuid = null;
                        try {
                            if (fis != null) fis.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            if (uuid == null)
            {
                uuid = "UU"+UUID.randomUUID().toString();
            }
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("uuid", uuid);
            editor.putBoolean("uuid_ext", uuidFlag);
            editor.commit();
        }
        // Writing needs MEDIA_MOUNTED, while a read-only card was enough for reading above.
        if (uuidFlag == false && uuid != null && Environment.MEDIA_MOUNTED.equals(state))
        {
            File dirFile = Environment.getExternalStoragePublicDirectory(dir);
            // mkdirs returns false when the folder already exists, so isDirectory covers that
            // case.
            if (dirFile.mkdirs() || dirFile.isDirectory()) {
                File file = new File(dirFile, fileName);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    fos.write(uuid.getBytes());
                    fos.close();
                    uuidFlag = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        if (fos != null) fos.close();
                    } catch (Exception ignored) {
                    }
                }
                // The flag is stored only after a successful write, so a failed write is tried
                // again on the next call.
                if (uuidFlag)
                {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("uuid_ext", true);
                    editor.commit();
                }
            }
        }
    
        return uuid;
    }

}
