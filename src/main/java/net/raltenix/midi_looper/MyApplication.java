/*
 * At process start, passes the application context to the wallet SDK helper and starts the
 * InitialSetup POA routine, both before super.onCreate. It then applies the night mode saved in
 * default shared preferences, or DEFAULT_NIGHT_MODE when none is stored.
 */
package net.raltenix.midi_looper;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.appcoins.migrator.InitialSetup;
import com.appcoins.sdk.billing.helpers.WalletUtils;

public class MyApplication extends Application {

    public static int DEFAULT_NIGHT_MODE = AppCompatDelegate.MODE_NIGHT_NO;

    public void launchPOA() {

        InitialSetup.startPOA(this, getApplicationContext());

    }

    @Override
    public void onCreate() {

        setApplicationContextSDK();
        launchPOA();

        super.onCreate();

        // Key comes from the prefs_mode_night string resource; the stored int is an
        // AppCompatDelegate night-mode constant.
        AppCompatDelegate.setDefaultNightMode(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(getString(R.string.prefs_mode_night), DEFAULT_NIGHT_MODE));

    }

    public void setApplicationContextSDK() {

        WalletUtils.setContext(getApplicationContext());

    }

}
