package com.priletia.vmscity;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.Nullable;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewBridge {
    public interface CallBack { void Call(String url, String page, String param, String scheme); }

    @Nullable
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void BridgeWebView(final WebView WebViewObj, final CallBack CallBackObj) {
        try {
            WebViewObj.setWebChromeClient(new WebChromeClient());
            WebViewClient wvc = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    String Page="",Params="" ;
                    String LowerUrl=url.toLowerCase();
                    String schemaHeader="";
                    // The scheme is the lower-cased text before the first colon; a URL that starts
                    // with a colon or has none gets an empty scheme.
                    if( LowerUrl.indexOf(":")> 0 ) {
                        int i= LowerUrl.indexOf(":");
                     schemaHeader=  LowerUrl.substring(0, i);

                    }
                    if( LowerUrl.indexOf("page=")> -1 ) {
                        int i=  LowerUrl.indexOf("page=");
                        int j= url.length();
                        // Searching for "&" from one character past "page=" keeps at least one
                        // character in the page value before it is cut at the next "&".
                        if (LowerUrl.indexOf("&", i + 6) >0  )    j= url.toLowerCase().indexOf("&", i + 6);
                        Page=  LowerUrl.substring(i + 5, j);
                        Params= url.substring( url.indexOf("?")+1, url.length());
                    }
                    CallBackObj.Call(url, Page, Params, schemaHeader);
                    if (! LowerUrl.equalsIgnoreCase("vms://"))
                        return true; // then it is not handled by default action
                    return  false;
                }
            };
            WebViewObj.setWebViewClient(wvc);
            WebSettings webSettings = WebViewObj.getSettings();
            webSettings.setJavaScriptEnabled(true);
            WebViewObj.getSettings().setLoadWithOverviewMode(true);
            WebViewObj.setVerticalScrollBarEnabled(false); //Set whether the vertical scrollbar should be drawn or not.
        }
        catch (Exception error) { Logger.log("error in WebViewBridge" + error.toString(), true); }
    }
}
