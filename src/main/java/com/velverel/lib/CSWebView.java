/*
 * Adapts WebViewDialog to a title, a start URL and a close URL, and treats any redirect that
 * begins with that close URL as closing.
 */
package com.velverel.lib;

import android.content.Context;

public class CSWebView implements WebViewDialog.WebViewDialogDelegate {
    private WebViewDialog dialog;
    private String closeUrl;
    private String title;
    
    public CSWebView (Context context, String title, String url, String closeUrl) {
        dialog = new WebViewDialog(context, url, this, true);
        this.closeUrl = closeUrl;
        this.title = title;
    }

    @Override
    public boolean checkRedirectUrl(String redirectUrl) {
        // An empty closeUrl matches nothing, because every URL starts with the empty string.
        return !"".equals(closeUrl) && redirectUrl.startsWith(closeUrl);
    }

    @Override
    public void closeWebView() {
        
    }
    
    public void show()
    {
        dialog.show();
        dialog.setTitle(title);
    }
}
