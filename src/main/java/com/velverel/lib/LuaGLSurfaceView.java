/*
 * Cocos2d-x GL view that passes the back key to the hosting activity's onKeyDown and all other
 * keys to the normal view handling.
 */
package com.velverel.lib;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

class LuaGLSurfaceView extends Cocos2dxGLSurfaceView {
    public LuaGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyDown(final int pKeyCode, KeyEvent pKeyEvent) {
        if (pKeyCode == KeyEvent.KEYCODE_BACK) 
        {
            // The view's context must be an Activity, or this cast throws.
            Activity me = (Activity)getContext();
        	return me.onKeyDown(pKeyCode, pKeyEvent);
        } else {
            return super.onKeyDown(pKeyCode, pKeyEvent);
        }
    }

}
