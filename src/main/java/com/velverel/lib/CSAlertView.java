/*
 * Shows a non-cancelable alert with one or two buttons, and kills the app's process when the
 * pressed button's code is 2. The constructor builds the dialog and posts its display to the UI
 * thread. onClick maps the pressed button back to its code.
 */
package com.velverel.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class CSAlertView implements DialogInterface.OnClickListener{
    private Activity activity;
    /**
     * Codes for the positive and negative buttons, in that order.
     */
    private int[] button;
    protected Runnable delayCall;

    public CSAlertView (Activity context, String title, String content, int button1, String button1Text, int button2, String button2Text)
    {
        activity = context;
        button = new int[2];
        button[0] = button1;
        button[1] = button2;

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context).setTitle(title).setMessage(content)
        .setPositiveButton(button1Text, this);
        // A second code of zero or less leaves only the positive button.
        if (button2 > 0) {
            alertBuilder.setNegativeButton(button2Text, this);
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert = alertBuilder.create();
                alert.setCancelable(false);
                alert.show();
            }
        });
        delayCall = new Runnable() {
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
     }
     /**
      * -1-which maps the positive button to index 0 and the negative to 1. Any code but 2 just
      * lets the dialog close. For code 2, the GL view is paused and the kill is queued onto the GL
      * thread, which hands it to the UI thread.
      */
     @Override
     public void onClick(DialogInterface dialog, int which) {
         // which is -1 for the positive button and -2 for the negative one
         if (button[-1-which] == 2)  {
             Cocos2dxGLSurfaceView.getInstance().onPause();
             Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                 @Override
                 public void run() {
                     activity.runOnUiThread(delayCall);
                 }
             });
         }
     }
}
