// Stand-in for the AppCoins billing SDK (not served by any registry here): takes the app context, a no-op.
package com.appcoins.sdk.billing.helpers;

import android.content.Context;

public class WalletUtils {
    public static void setContext(Context context) {
    }
}
