/*
 * Bridges page JavaScript in a WebView to the app; methods marked @JavascriptInterface are
 * callable from the page. serveCommand runs a command through MainService's static androidJSServer
 * on a background task, stores the reply in lastResponse, then calls
 * window._androidJSServerCallback on the UI thread so the page can fetch it with getLastResponse.
 * It depends on MainService.startServer having set those static services. onStopWebView is called
 * from Java only and injects script that stops the page's timers.
 */
package ru.raldenor.client.android.main;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;

import ru.raldenor.client.android.v3.record.config.AppSettingsRecord;

public class JavaScriptInterface {

    /**
     * Holds only the most recent reply; each finished command overwrites it, so the page reads it
     * when the callback fires.
     */
    private String lastResponse;
    private Context mContext;
    private WebView mWebView;

    public JavaScriptInterface(Context context, WebView webView) {
        this.mContext = context;
        mWebView = webView;
    }


    @JavascriptInterface
    public String getAccountName() {
        try {
            AppSettingsRecord settings = MainService.configService.getSettings();
            // Missing settings, a missing account name and an IOException while reading settings
            // all give null to the page.
            return (settings != null && settings.accountName != null) ? settings.accountName : null;
        } catch (IOException e) {
            return null;
        }
    }

    @JavascriptInterface
    public Boolean hasJSServer() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    @JavascriptInterface
    public void serveCommand(final String method, final String json) {
        new AsyncTask<Void, String, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // Runs off the UI thread; if MainService.startServer has not yet created
                // androidJSServer this throws a NullPointerException.
                lastResponse = MainService.androidJSServer.serve(method, json);
                // The callback fires only after lastResponse is set, so getLastResponse called
                // from it sees this command's reply.
                onCommandCompleted();
                return null;
            }
        }.execute();
    }

    @JavascriptInterface
    public String getLastResponse() {
        return lastResponse;
    }

    private void onCommandCompleted() {
        final String jsFireEvent = "javascript:" +
                "(function(){ " +
                "window._androidJSServerCallback();" +
                "})" +
                "();void(0);";
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(jsFireEvent);
            }
        };
        // Casting assumes the WebView was created with an Activity context; loadUrl must run on
        // the UI thread, hence runOnUiThread.
        Activity a = (Activity) mWebView.getContext();
        a.runOnUiThread(myRunnable);
    }

    @JavascriptInterface
    public void showNotifyWithSound(String text) {
        NotifyUtils.showNotifyWithSound(mContext, text);
    }

    public void onStopWebView() {
        // setTimeout returns the newest timer id; the script adds 100 to it and the scheduled
        // callback clears every id from that value down to 1.
        final String jsFireEvent = "javascript:" +
                "(function() {" +
                "   window.ytPageStop = true;" +
                "   var highmark = setTimeout(function() {" +
                "     while(highmark>0)clearTimeout(highmark--)" +
                "  }) + 100;" +
                "  console.info('stop all timers');" +
                " })" +
                "();void(0);";
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(jsFireEvent);
            }
        };
        Activity a = (Activity) mWebView.getContext();
        a.runOnUiThread(myRunnable);
    }

    @JavascriptInterface
    public String getHomeUrl() {
        // Fixed start address returned to the page, not read from settings.
        return "https://front.app.example/";
    }
}
