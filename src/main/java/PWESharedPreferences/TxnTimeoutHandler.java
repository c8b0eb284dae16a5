package PWESharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the payment session has expired and whether the checkout is in the background. Kept in
 * SharedPreferences, so a flag one screen sets is seen by the others.
 */
public class TxnTimeoutHandler {
    private static final String PREFERENCES = "pwe_txn_timeout";
    private SharedPreferences preferences;

    public TxnTimeoutHandler(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean IsTxnSessionExpire() {
        return preferences.getBoolean("is_txn_session_expire", false);
    }

    public void setIsTxnSessionExpire(boolean expired) {
        preferences.edit().putBoolean("is_txn_session_expire", expired).apply();
    }

    public boolean IsMinimize() {
        return preferences.getBoolean("is_minimize", false);
    }

    public void setIsMinimize(boolean minimized) {
        preferences.edit().putBoolean("is_minimize", minimized).apply();
    }
}
