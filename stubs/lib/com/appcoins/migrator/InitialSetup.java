// Stand-in for the AppCoins migrator SDK (not served by any registry here): the POA start call, a no-op.
package com.appcoins.migrator;

import android.app.Application;
import android.content.Context;

public class InitialSetup {
    public static void startPOA(Application application, Context context) {
    }
}
