/*
 * Shows the progress layout in a full-screen dialog over a see-through background, with a close
 * button. A caller may hand it a cancel action through setCancel at any time before the button is
 * pressed; the click runs that action, when set, and then dismisses the dialog.
 */
package com.velverel.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * A spinner on a see-through full-screen background; its close button runs the cancel action
 * and dismisses.
 */
public class AlphaProgressDialog extends ProgressDialog {
    private Runnable cancel;

    public AlphaProgressDialog(Context context) {
        super(context, R.style.Dialog_Fullscreen);
    }

    public void setCancel(Runnable cancel) {
        this.cancel = cancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress);
        getWindow().setBackgroundDrawableResource(R.color.transparent_background);
        findViewById(R.id.apclose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (cancel != null) {
                    cancel.run();
                }
                // Dismisses even when no cancel action was set.
                dismiss();
            }
        });
    }
}
