/*
 * Drives the running app from MainActivity through a Robolectric harness and checks what each
 * screen shows. The tests cover which URL the main WebView loads, how the drawer and the options
 * menu switch fragments, compatibility mode, sending logs, the back-button sequence and the
 * JavaScript bridge. Each test starts its own AppHarness into the shared field, and stop() closes
 * it afterwards. The helpers read the fragment in content_frame, select drawer items and search
 * view trees by their text.
 */
package ru.raldenor.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import com.sun.net.httpserver.HttpHandler;

import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.raldenor.client.android.activities.MainActivity;
import ru.raldenor.client.android.fragments.AboutFragment;
import ru.raldenor.client.android.fragments.MainFragment;
import ru.raldenor.client.android.main.JavaScriptInterface;
import stubs.https.HttpsStandIn;
import stubs.logs.LogUploadStandIn;

/** The app's screens and the JavaScript bridge, from MainActivity as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Set by each test through AppHarness.start(); it stays null if a test fails before starting,
     * which is why stop() checks for null.
     */
    private AppHarness app;

    @After
    public void stop() {
        if (app != null) {
            app.close();
        }
    }

    private MainActivity activity() {
        return app.activity.get();
    }

    /**
     * The fragment currently placed in the content frame, re-read on every call so it reflects the
     * latest drawer selection.
     */
    private Fragment shown() {
        return activity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Only valid while MainFragment is shown; otherwise the cast fails. The value is the last URL
     * the shadow WebView was asked to load.
     */
    private String loadedUrl() {
        return shadowOf(((MainFragment) shown()).webView).getLastLoadedUrl();
    }

    /**
     * Goes through the menu's own action path, the same as tapping the drawer item, then idles 50
     * so the resulting fragment change lands before callers inspect shown().
     */
    private void select(int item) {
        NavigationView nav = activity().findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        AppHarness.idle(50);
    }

    @Test
    public void drawerOpensEachScreen() throws Exception {
        app = AppHarness.start();
        // Before any config is saved, start-up loads the home site.
        assertEquals("https://front.raldenor.ru/", loadedUrl());

        select(R.id.nav_main);
        assertEquals("https://front.kassa-app.example/", loadedUrl());

        // Saving a config with accountName shop1 is what makes the site item end in /login/shop1.
        app.post("/device/saveConfig/", "{\"accountName\":\"shop1\",\"deviceList\":[]}");
        select(R.id.nav_site);
        assertEquals("https://back.kassa-app.example/login/shop1", loadedUrl());

        // The update item leaves the WebView on the same login page.
        select(R.id.nav_update);
        assertEquals("https://back.kassa-app.example/login/shop1", loadedUrl());

        select(R.id.nav_about);
        assertTrue(shown() instanceof AboutFragment);
        View about = shown().getView();
        assertTrue(text(about).contains("Версия 3.0.40.android"));
        assertTrue(text(about).contains("IP адрес устройства"));
        // Picking a drawer item also closes the drawer.
        assertFalse(((DrawerLayout) activity().findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));

        // The menu is inflated into a fresh MenuBuilder so that action_settings can be looked up
        // and fed back; true means the activity handled it.
        MenuBuilder menu = new MenuBuilder(activity());
        activity().onCreateOptionsMenu(menu);
        assertTrue(activity().onOptionsItemSelected(menu.findItem(R.id.action_settings)));

        // From About, back returns to MainFragment instead of leaving the activity.
        activity().onBackPressed();
        AppHarness.idle(50);
        assertTrue(shown() instanceof MainFragment);
    }

    @Test
    public void onlyTheHomeSiteAndTheOwnServerOpenInTheWebView() throws Exception {
        app = AppHarness.start();
        WebView web = ((MainFragment) shown()).webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The first URL is on the home host and stays in the WebView. The second is foreign, so it
        // is handed to another activity and the WebView's last URL stays at page2.
        client.shouldOverrideUrlLoading(web, "https://front.raldenor.ru/page2");
        client.shouldOverrideUrlLoading(web, "https://example.org/");
        assertEquals("https://front.raldenor.ru/page2", loadedUrl());
        assertEquals("https://example.org/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The certificate comes from the app's own keystore asset; KeyStore.load with a null
        // password reads it without checking integrity.
        KeyStore own = KeyStore.getInstance("BKS");
        try (InputStream in = activity().getAssets().open("keystore.bks")) {
            own.load(in, null);
        }
        // A one-element array so the anonymous handler can report back to the test.
        boolean[] proceeded = {false};
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (X509Certificate) own.getCertificate(own.aliases().nextElement()), "https://127.0.0.1:4900/"));
        assertTrue(proceeded[0]);
    }

    @Test
    public void compatibilityModeOpensACustomTab() {
        // Written to the kkm preferences before start so the activity sees save mode as it
        // launches.
        RuntimeEnvironment.getApplication().getSharedPreferences("kkm", 0).edit().putString(MainActivity.IS_SAVE_MODE_PROPERTY, "true").commit();
        app = AppHarness.start();
        MainFragment main = (MainFragment) shown();
        assertEquals(View.VISIBLE, main.getView().findViewById(R.id.error_layout).getVisibility());
        Intent tab = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // In save mode the home site opens in a custom tab through the local redirect endpoint,
        // with the site URL-encoded into the site parameter, while the error layout shows and the
        // WebView loads nothing.
        assertEquals("https://127.0.0.1:4900/redirect/?site=https%3A%2F%2Ffront.raldenor.ru%2F", tab.getDataString());
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, activity().getWindow().getDecorView().getSystemUiVisibility());
        assertNull(shadowOf(main.webView).getLastLoadedUrl());

        // Retry opens the same tab URL again.
        main.getView().findViewById(R.id.retry_button).performClick();
        assertEquals(tab.getDataString(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        select(R.id.nav_about);
        // clickText returning true means a clickable view holding that exact label was found and
        // clicked.
        assertTrue(clickText(shown().getView(), "Отключить режим совместимости"));
        AppHarness.idle(50);
        // Turning the mode off clears it and loads the home site in the WebView.
        assertFalse(activity().isSaveMode());
        assertEquals("https://front.raldenor.ru/", loadedUrl());
    }

    @Test
    public void aboutSendsTheLogs() throws Exception {
        LogUploadStandIn logs = new LogUploadStandIn(Files.createTempDirectory("log-uploads"));
        try (HttpsStandIn https = HttpsStandIn.start(443, Collections.<String, HttpHandler>singletonMap("/utils/", logs))) {
            app = AppHarness.start();
            select(R.id.nav_about);
            assertTrue(clickText(shown().getView(), "Отправить файлы логов в поддержку"));
            // The upload is asynchronous, so the test polls for up to 20 s, idling 50 between
            // checks, before reading the first upload.
            long end = System.currentTimeMillis() + 20_000;
            while (logs.uploads().isEmpty() && System.currentTimeMillis() < end) {
                AppHarness.idle(50);
            }
            assertEquals("mobile app", logs.uploads().get(0).description);
        }
    }

    @Test
    public void backGoesBackThenAsksThenExits() {
        app = AppHarness.start();
        DrawerLayout drawer = activity().findViewById(R.id.drawer_layout);
        // Opened without animation, but closing by back animates, so the loop below drives up to
        // 100 frames of 20.
        drawer.openDrawer(GravityCompat.START, false);
        activity().onBackPressed();
        for (int frame = 0; frame < 100 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            drawer.computeScroll(); // what drawing does each frame: the closing slide goes on
            AppHarness.idle(20);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        WebView web = ((MainFragment) shown()).webView;
        shadowOf(web).pushEntryToHistory("https://front.raldenor.ru/"); // pages that the web engine went through
        shadowOf(web).pushEntryToHistory("https://front.raldenor.ru/page2");
        // With two history entries, back goes back in the WebView once instead of leaving.
        activity().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // With nothing left to go back to, the first back only shows the exit-confirm toast, and
        // the next one finishes the activity.
        activity().onBackPressed();
        assertEquals(activity().getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(activity().isFinishing());
        activity().onBackPressed();
        assertTrue(activity().isFinishing());
    }

    @Test
    public void javaScriptBridge() throws Exception {
        app = AppHarness.start();
        // The saved config makes getAccountName return shop1 below.
        app.post("/device/saveConfig/", "{\"accountName\":\"shop1\",\"deviceList\":[]}");
        WebView web = ((MainFragment) shown()).webView;
        // The bridge is the object registered with the WebView under the name AndroidFunction.
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(web).getJavascriptInterface("AndroidFunction");

        // serveCommand answers asynchronously by loading a callback URL into the WebView, so the
        // test waits up to 10 s for a URL containing _androidJSServerCallback before reading the
        // response.
        bridge.serveCommand("/device/status/", "");
        long end = System.currentTimeMillis() + 10_000;
        while (!String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("_androidJSServerCallback") && System.currentTimeMillis() < end) {
            AppHarness.idle(20);
        }
        assertEquals("3.0.40.android", AppHarness.JSON.readTree(bridge.getLastResponse()).get("data").get("version").asText());

        // An unknown action name is answered with an error text containing "Неизвестная команда".
        bridge.serveCommand("/device/action/", "{\"action\":\"nothing/atAll\"}");
        end = System.currentTimeMillis() + 10_000;
        while (!bridge.getLastResponse().contains("Неизвестная команда") && System.currentTimeMillis() < end) {
            AppHarness.idle(20);
        }
        assertTrue(bridge.getLastResponse().contains("Неизвестная команда"));

        assertEquals("shop1", bridge.getAccountName());
        assertEquals("https://front.app.example/", bridge.getHomeUrl());
        assertFalse(bridge.hasJSServer());

        bridge.showNotifyWithSound("Новый заказ");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 1. The sound may be set on the notification itself
        // or, with notification channels, on its channel, so either one counts.
        Notification shownNotification = shadowOf(nm).getNotification(1);
        assertEquals("Новый заказ", shadowOf(shownNotification).getContentTitle().toString());
        assertTrue(shownNotification.sound != null || nm.getNotificationChannel(shownNotification.getChannelId()).getSound() != null);
    }

    /**
     * Depth-first text of every TextView under the view, one per line, so tests can search a whole
     * screen with contains().
     */
    static String text(View view) {
        StringBuilder all = new StringBuilder();
        collect(view, all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        if (view instanceof android.widget.TextView) {
            all.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), all);
            }
        }
    }

    /**
     * Finds the first TextView, depth-first, whose text equals the given text exactly, then walks
     * up its parents to the nearest one with a click listener and clicks it. If no ancestor is
     * clickable, that match yields false and the search goes on with later siblings. It returns
     * false when nothing is clicked.
     */
    static boolean clickText(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            View target = view;
            while (target != null && !target.hasOnClickListeners()) {
                target = (View) target.getParent();
            }
            return target != null && target.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
