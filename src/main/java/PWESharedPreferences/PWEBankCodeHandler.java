package PWESharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session's bank code list (net banking banks, wallets, ATM PIN banks) as the gateway sent it,
 * a JSON array, kept in SharedPreferences.
 */
public class PWEBankCodeHandler {
    private static final String PREFERENCES = "pwe_bank_codes";
    private SharedPreferences preferences;

    public PWEBankCodeHandler(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getBankCodeString() {
        return preferences.getString("bank_codes", "[]");
    }

    public void setBankCodeString(String bankCodes) {
        preferences.edit().putString("bank_codes", bankCodes).apply();
    }
}
