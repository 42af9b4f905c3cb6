/*
 * Hosts the app's main screen: a navigation drawer that swaps fragments into content_frame, a
 * MainFragment with a web view as the default screen, and immersive full-screen mode. onCreate
 * publishes the instance in the static self field, seeds a save-mode preference on KitKat devices,
 * shows MainFragment, wires the drawer and keyboard listeners, and starts MainService, which
 * onDestroy stops. Save mode is stored as a string in the "kkm" preferences and turns off hiding
 * of the system bars. Back presses close the drawer first, then step back through the web view
 * history or the fragments. Barcode scans are launched into BarcodeScannerActivity.
 */
package ru.raldenor.client.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.R;
import ru.raldenor.client.android.fragments.AboutFragment;
import ru.raldenor.client.android.fragments.MainFragment;
import ru.raldenor.client.android.main.MainService;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerStartRecord;
import ru.raldenor.client.android.v3.record.config.AppSettingsRecord;
import ru.raldenor.client.android.v3.utils.StringUtils;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Preference key in the "kkm" file, read by isSaveMode and written by setSaveMode.
     */
    public static final String IS_SAVE_MODE_PROPERTY = "isSaveMode";

    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Static reference to the most recently created instance; it is assigned only in onCreate and
     * not cleared in this class.
     */
    public static MainActivity self;

    /**
     * Time in milliseconds of the last back press on the main fragment's first page. It is static,
     * so it survives activity recreation within the process. It starts at 0, so the first press
     * always shows the toast.
     */
    private static long back_pressed;

    /**
     * Kept so onDestroy can stop the same service that onCreate started.
     */
    private Intent serviceIntent;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started; the callback is empty, so scan results are not read here.
     */
    ActivityResultLauncher<Intent> barcodeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
            });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        self = this;

        // Runs before the keyboard listener and onResume, which read save mode through
        // hideSystemUI.
        checkAndroidVersion();

        ConstraintLayout contentFrame = this.findViewById(R.id.content_frame);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Shows the main screen first; because it is a MainFragment it is not added to the back
        // stack.
        navigateToFragment(MainFragment.getInstance(null));

        // toggle nav drawer on selecting action bar app icon/title
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                // Shifts the content by the visible part of the drawer so both move together; for
                // example, a 300 px drawer at offset 0.5 moves the content 150 px.
                float moveFactor = (drawerView.getWidth() * slideOffset);

                contentFrame.setTranslationX(moveFactor);
            }
        };

        drawer.addDrawerListener(drawerToggle);
        // Aligns the toggle indicator with the drawer's current open or closed state.
        drawerToggle.syncState();

        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                // The bars are shown while the soft keyboard is open and hidden again when it
                // closes, subject to save mode.
                if (isOpen) {
                    showSystemUI();
                } else {
                    hideSystemUI();
                }
            }
        });

        // Started from the application context and stopped again in onDestroy.
        serviceIntent = new Intent(getApplicationContext(), MainService.class);
        startService(serviceIntent);
    }

    private void checkAndroidVersion() {
        // On KitKat and KitKat watch (API 19 and 20), save mode defaults to on the first time;
        // elsewhere an unset key reads as off through isSaveMode's default.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) {
            // The flag is stored as the string "true" or "false", not as a boolean.
            String isSaveMode = this.getSharedPreferences("kkm", MODE_PRIVATE).getString(IS_SAVE_MODE_PROPERTY, null);

            // Acts only when the key is unset, so a stored value is never overwritten here.
            if (isSaveMode == null)
                setSaveMode(true);
        }
    }

    public boolean isSaveMode() {
        // Compares against the string "true"; a missing key falls back to "false", and any other
        // stored text also counts as off.
        return "true".equals(this.getSharedPreferences("kkm", MODE_PRIVATE).getString(IS_SAVE_MODE_PROPERTY, "false"));
    }

    public void setSaveMode(boolean saveMode) {
        SharedPreferences.Editor editor = this.getSharedPreferences("kkm", MODE_PRIVATE).edit();
        editor.putString(IS_SAVE_MODE_PROPERTY, saveMode ? "true" : "false");
        // commit writes to storage synchronously on the calling thread.
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        // Stops the service started in onCreate before the activity is torn down.
        stopService(serviceIntent);
        logger.info("onDestroy activity");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // An open drawer consumes the back press; only when the drawer is closed does back reach
        // the fragments.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            fragmentBack();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on resume, because leaving the activity and returning can bring the system
        // bars back.
        hideSystemUI();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or the notification shade, can restore the
        // bars, so they are hidden again.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        // In save mode the system bars stay visible and immersive mode is skipped entirely.
        if (isSaveMode()) return;

        // Enables sticky immersive mode.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // Shows the system bars by clearing all the flags.
    private void showSystemUI() {
        // Not gated by save mode, so the bars can always be shown.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Goes through all FragmentManager's Fragments: the main fragment navigates its web view back
     * or asks to press back again to exit, other fragments pop the back stack.
     */
    private void fragmentBack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Acts once per attached fragment: each non-main fragment triggers its own popBackStack,
        // and the MainFragment branch runs independently of them.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof MainFragment) {
                MainFragment mainFragment = (MainFragment) fragment;

                // Web history takes priority; back counts toward exiting only at the first page.
                if (mainFragment.webView != null && mainFragment.webView.canGoBack()) {
                    mainFragment.webView.goBack();
                }
                else {
                    // A second back press within 2 seconds closes the activity
                    if (back_pressed + 2000 > System.currentTimeMillis())
                        finish();
                    else
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.exit_confirm), Toast.LENGTH_SHORT).show();

                    // Recorded in both branches. For example, presses at 10000 and 11500 ms exit,
                    // since 12000 > 11500. Presses at 10000 and 12500 ms show the toast again and
                    // restart the window from 12500.
                    back_pressed = System.currentTimeMillis();
                }
            }
            else {
                // popBackStack is asynchronous; the pop takes effect when the FragmentManager next
                // runs its pending transactions.
                fragmentManager.popBackStack();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The settings item is consumed with no action.
        if (id == R.id.action_settings)
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Stays null for unrecognized items, which navigateToFragment then ignores; the drawer
        // still closes.
        Fragment fragment = null;

        int id = item.getItemId();

        switch (id) {
            case R.id.nav_about: {
                fragment = new AboutFragment();
                break;
            }

            // The main, site and update items all reset MainFragment.mainFragment to null before
            // calling getInstance. Each passes a different URL: a fixed front URL, the site URL
            // built below, or null.
            case R.id.nav_main: {
                MainFragment.mainFragment = null;
                fragment = MainFragment.getInstance("https://front.kassa-app.example/");
                break;
            }

            case R.id.nav_site: {
                // Default used when the settings can't be read or have no account name; with an
                // account name such as "shop1", the URL ends in /login/shop1 instead.
                String url = "https://back.kassa-app.example/?utm_source=android_app";

                try {
                    AppSettingsRecord settings = MainService.configService.getSettings();

                    if (settings != null && !StringUtils.isEmpty(settings.accountName)) {
                        url = "https://back.kassa-app.example/login/" + settings.accountName;
                    }
                }
                catch (IOException e) { }

                MainFragment.mainFragment = null;
                fragment = MainFragment.getInstance(url);
                break;
            }

            case R.id.nav_update: {
                MainFragment.mainFragment = null;
                fragment = MainFragment.getInstance(null);
                break;
            }
        }

        navigateToFragment(fragment);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer closes and true marks the item as handled, even when no fragment was chosen.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Replaces the shown fragment; a screen other than the main one goes on the back stack, so back
     * restores the previous fragment. null is ignored. commit must happen before state is saved,
     * or it throws IllegalStateException.
     */
    public void navigateToFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.content_frame, fragment);
            // MainFragment screens replace the content without a back stack entry, so back from
            // them goes through fragmentBack's web view and exit handling rather than popping.
            if (!(fragment instanceof MainFragment)) {
                fragmentTransaction.addToBackStack(null);
            }

            fragmentTransaction.commit();
        }
    }

    public void startScanBarCode(BarcodeScannerStartRecord scanRecord, boolean turnLightOn) {
        // Both extras are the keys BarcodeScannerActivity reads in onCreate; scanRecord travels as
        // a Serializable, which is how the scanner reads it back.
        Intent intent = new Intent(this, BarcodeScannerActivity.class);

        intent.putExtra(BarcodeScannerActivity.SCAN_RECORD, scanRecord);
        intent.putExtra(BarcodeScannerActivity.SCAN_TURN_LIGHT, turnLightOn);

        // Launched through the launcher registered at construction, whose callback ignores the
        // result.
        barcodeLauncher.launch(intent);
    }
}
