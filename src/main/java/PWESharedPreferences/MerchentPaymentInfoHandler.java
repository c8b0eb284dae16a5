/*
 * Keeps one payment session's values in a private SharedPreferences file, each under a fixed key,
 * with a getter that returns a default when nothing was stored. Writes go through apply(), which
 * changes the in-memory copy at once and saves to disk later, so a read right after a set in the
 * same process already sees the new value. Nothing here removes keys, so a new session only
 * replaces the values it writes again.
 */
package PWESharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The payment session as the gateway described it at the start, and what the customer applied to
 * it since (coupons, a discount code). Kept in SharedPreferences, so every screen's own instance
 * reads the same values.
 */
public class MerchentPaymentInfoHandler {
    /**
     * Within one process getSharedPreferences returns the same object for the same name, so
     * handlers built from different Contexts read and write one shared set of values.
     */
    private static final String PREFERENCES = "pwe_merchant_payment_info";
    private SharedPreferences preferences;

    public MerchentPaymentInfoHandler(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private void putString(String key, String value) {
        // Each put opens its own editor and applies it, so several setters called in a row are
        // separate writes; setAppliedDiscount instead puts its four keys in one editor.
        preferences.edit().putString(key, value).apply();
    }

    private void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public String getMerchantName() {
        return preferences.getString("merchant_name", "");
    }

    public void setMerchantName(String merchantName) {
        putString("merchant_name", merchantName);
    }

    public String getMerchantTxnId() {
        return preferences.getString("merchant_txn_id", "");
    }

    public void setMerchantTxnId(String merchantTxnId) {
        putString("merchant_txn_id", merchantTxnId);
    }

    /**
     * The stored primitive float is boxed into a Float, and it is 0 until setPayAmount has run.
     */
    public Float getPayAmount() {
        return preferences.getFloat("pay_amount", 0);
    }

    public void setPayAmount(float payAmount) {
        preferences.edit().putFloat("pay_amount", payAmount).apply();
    }

    public String getMerchantAccessKey() {
        return preferences.getString("merchant_access_key", "");
    }

    public void setMerchantAccessKey(String accessKey) {
        putString("merchant_access_key", accessKey);
    }

    public String getPaymentMode() {
        return preferences.getString("payment_mode", "");
    }

    public void setPaymentMode(String paymentMode) {
        putString("payment_mode", paymentMode);
    }

    /**
     * These flags default to 0 when unset, and they are read under the same keys that
     * setPaymentOptionFlag writes.
     */
    public int getIsEnableDebit() {
        return preferences.getInt("is_debit", 0);
    }

    public int getIsCreditEnable() {
        return preferences.getInt("is_credit", 0);
    }

    public int getIsEnableNetBanking() {
        return preferences.getInt("is_net_bank", 0);
    }

    public int getIsEnableCashcard() {
        return preferences.getInt("is_cash_card", 0);
    }

    public int getIsAtmPinEnable() {
        return preferences.getInt("is_debit_atm_pin", 0);
    }

    public int getIsUPIEnable() {
        return preferences.getInt("is_upi", 0);
    }

    public int getIsEMIEnable() {
        return preferences.getInt("is_emi", 0);
    }

    public int getIsSavedCard() {
        return preferences.getInt("is_saved_card", 0);
    }

    public int getIsOlaMoneyEnabled() {
        return preferences.getInt("is_ola_money", 0);
    }

    /**
     * Sets one payment option flag, named as the gateway names it (is_debit, is_credit, …).
     */
    public void setPaymentOptionFlag(String option, int flag) {
        // The option string itself is the key. The nine getters above read is_debit through
        // is_ola_money, so a flag stored under any other name is kept but never read back here.
        putInt(option, flag);
    }

    public int getIsCReasonEabled() {
        return preferences.getInt("is_cancel_reason_enabled", 0);
    }

    public void setIsCReasonEabled(int flag) {
        putInt("is_cancel_reason_enabled", flag);
    }

    public String getCancelReasons() {
        return preferences.getString("cancel_reasons", "");
    }

    public void setCancelReasons(String cancelReasons) {
        putString("cancel_reasons", cancelReasons);
    }

    public boolean getIsDiscountCouponEnabled() {
        return preferences.getBoolean("is_discount_code_enabled", false);
    }

    public void setIsDiscountCouponEnabled(boolean flag) {
        preferences.edit().putBoolean("is_discount_code_enabled", flag).apply();
    }

    public String getDiscountCodeListDetails() {
        // The default "[]" is an empty JSON array, so a caller parsing it before any session
        // stored a list gets an empty array; saved_cards and emi_banks follow the same rule, and
        // the surcharge details default to "{}".
        return preferences.getString("discount_code_list", "[]");
    }

    public void setDiscountCodeListDetails(String discountCodeList) {
        putString("discount_code_list", discountCodeList);
    }

    public boolean getIsDiscountCouponApplied() {
        return preferences.getBoolean("is_discount_coupon_applied", false);
    }

    public String getAppliedDiscountCouponCode() {
        return preferences.getString("applied_discount_code", "");
    }

    public String getAppliedDiscountType() {
        return preferences.getString("applied_discount_type", "");
    }

    public String getAppliedDiscountDetails() {
        return preferences.getString("applied_discount_details", "");
    }

    /**
     * Records a discount code as applied (with the gateway's details of what it gives) or clears
     * it.
     */
    public void setAppliedDiscount(boolean applied, String details, String code, String type) {
        // All four keys go into one editor and one apply, so a reader never sees the applied flag
        // of one discount next to the details of another.
        preferences.edit().putBoolean("is_discount_coupon_applied", applied).putString("applied_discount_details", details)
                .putString("applied_discount_code", code).putString("applied_discount_type", type).apply();
    }

    public float getCouponAllowedWorth() {
        return preferences.getFloat("coupon_allowed_worth", 0);
    }

    /**
     * The allowed worth comes from the gateway, and the selected worth starts at 0 and moves up or
     * down by each coupon's price. For example, with an allowed worth of 500, picking coupons
     * priced 200 and 150 gives a selected worth of 350.
     */
    public void setCouponAllowedWorth(float worth) {
        preferences.edit().putFloat("coupon_allowed_worth", worth).apply();
    }

    public float getCouponSelectedWorth() {
        return preferences.getFloat("coupon_selected_worth", 0);
    }

    public void setCouponSelectedWorth(float worth) {
        preferences.edit().putFloat("coupon_selected_worth", worth).apply();
    }

    public String getSavedCards() {
        return preferences.getString("saved_cards", "[]");
    }

    public void setSavedCards(String savedCards) {
        putString("saved_cards", savedCards);
    }

    public int getIsCustomerSurcharge() {
        return preferences.getInt("is_customer_surcharge", 0);
    }

    public void setIsCustomerSurcharge(int flag) {
        putInt("is_customer_surcharge", flag);
    }

    public String getCustomerSurchargeDetails() {
        return preferences.getString("customer_surcharge_details", "{}");
    }

    public void setCustomerSurchargeDetails(String details) {
        putString("customer_surcharge_details", details);
    }

    public String getEmiBanks() {
        return preferences.getString("emi_banks", "[]");
    }

    public void setEmiBanks(String emiBanks) {
        putString("emi_banks", emiBanks);
    }
}
