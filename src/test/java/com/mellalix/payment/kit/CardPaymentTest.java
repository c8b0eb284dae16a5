/*
 * Drives the card screens end to end under Robolectric. A test opens a payment option through the
 * support class, fills the card form one character at a time and presses pay. It then follows the
 * process page that was started and posts that page's form to the gateway, so the gateway's answer
 * comes back through PwePayStatus. The result is then handed down the chain of screens to the
 * options screen. Other tests check number formatting, brand detection, field errors, discount
 * codes, and the surcharge and discount arithmetic, whose helpers share state through the merchant
 * payment preferences.
 */
package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import datamodels.StaticDataModel;
import gateway.GatewayStandIn;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest extends KitTestSupport {
    /**
     * Field ids in the order fillCard and payWith read them: number, name, expiry month spinner,
     * expiry year spinner, CVV, and the pay button at index 5. DEBIT keeps the same order, so one
     * helper fills either form.
     */
    static final int[] CREDIT = {R.id.edit_credit_card_number, R.id.edit_name_credit_card, R.id.spinn_exp_month, R.id.spin_exp_yr, R.id.edit_credit_cvv_number, R.id.button_pay_credit_card_opt};
    static final int[] DEBIT = {R.id.edit_debit_card_number, R.id.edit_name_on_card, R.id.spin_deb_exp_month, R.id.spin_deb_exp_yr, R.id.edit_cvv_number, R.id.button_pay_debit_card_opt};
    /**
     * For this number the tests expect the brand visa to be sent, and it passes the credit
     * screen's number check, while the same digits ending in 2 do not.
     */
    static final String VISA = "4111111111111111";

    /**
     * Month is a spinner position, and the year spinner gets position 1 + yearsAhead, so
     * yearsAhead -1 selects position 0, which the validation test reports as no expiry year
     * selected.
     */
    static void fillCard(Activity screen, int[] ids, String number, int month, int yearsAhead, String cvv) {
        // type clears the field and appends one character at a time, so the screen's text watchers
        // run as they would for a user.
        type(screen, ids[0], number);
        type(screen, ids[1], "Asha Rao");
        ((Spinner) screen.findViewById(ids[2])).setSelection(month);
        ((Spinner) screen.findViewById(ids[3])).setSelection(1 + yearsAhead);
        type(screen, ids[4], cvv);
    }

    /**
     * Fills a valid form (month position 12, year one ahead, CVV 123), presses pay and returns the
     * started process page; next fails if any other screen was started.
     */
    private PWEProcessPaymentActivity payWith(Activity screen, int[] ids, String number) {
        fillCard(screen, ids, number, 12, 1, "123");
        screen.findViewById(ids[5]).performClick();
        return next(screen, PWEProcessPaymentActivity.class);
    }

    @Test
    public void anApprovedCreditCardReachesTheMerchantApp() throws Exception {
        // Of the tests that reach the gateway, only the ones that make this call end in success;
        // the debit test skips it and fails.
        gateway.approve(GatewayStandIn.EXAMPLE_ACCESS_KEY);
        // Index 2 is the credit card in the example session's payOptions order.
        PWECreditCardActivity credit = open(2, PWECreditCardActivity.class);
        PWEProcessPaymentActivity page = payWith(credit, CREDIT, VISA);

        // The card fields travel encrypted with the access key, so each one is decrypted before it
        // is compared; the brand travels as plain text.
        Intent sent = page.getIntent();
        // payWith selects year position 1 + 1 = 2, which the screen sends as next year, and month
        // position 12 is sent as 12.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        assertEquals(VISA, gateway.decrypt(GatewayStandIn.EXAMPLE_ACCESS_KEY, sent.getStringExtra("card_num")));
        assertEquals("Asha Rao", gateway.decrypt(GatewayStandIn.EXAMPLE_ACCESS_KEY, sent.getStringExtra("name_on_card")));
        assertEquals("12/" + year, gateway.decrypt(GatewayStandIn.EXAMPLE_ACCESS_KEY, sent.getStringExtra("exp_date")));
        assertEquals("123", gateway.decrypt(GatewayStandIn.EXAMPLE_ACCESS_KEY, sent.getStringExtra("cvv")));
        assertEquals("visa", sent.getStringExtra("cardType"));

        android.webkit.WebView bankPage = (android.webkit.WebView) page.findViewById(R.id.webview_process_payment);
        // A report from a page at another URL must not end the payment, so the process page stays
        // open after this success message.
        bankPage.loadUrl("https://bank.example/secure-code");
        ((PWEProcessPaymentActivity.PWEPaymentStatus) shadowOf(bankPage).getJavascriptInterface("PwePayStatus")).onResponse("{\"flag\":\"0\",\"status\":\"success\"}");
        // A condition that is already true only drains the main looper, so any finish the report
        // posted would have run before the check.
        waitUntil(() -> true);
        assertFalse("only the gateway's page reports the payment", page.isFinishing());

        // The real path: post the form, feed the gateway's answer to PwePayStatus, then hand the
        // result down to the options screen.
        submitPaymentPage(page);
        Intent result = merchantResult(page);
        assertEquals(StaticDataModel.TXN_SUCCESS_CODE, result.getStringExtra("result"));
        assertEquals(1020.0, new JSONObject(result.getStringExtra("payment_response")).getDouble("amount"), 0);
        // The result code is read from the options screen, the last screen the chain hands the
        // result to.
        assertEquals(Activity.RESULT_OK, resultCode(options));
    }

    @Test
    public void aDebitCardNotApprovedIsDeclined() throws Exception {
        // Index 1 opens the debit screen, which shows the save-card row.
        PWEDebitCardActivity debit = open(1, PWEDebitCardActivity.class);
        assertEquals(View.VISIBLE, debit.findViewById(R.id.linear_check_save_card_holder).getVisibility());
        // Month and year at position 0 and no CVV; the checked no-CVV box still lets pay go on to
        // the process page.
        fillCard(debit, DEBIT, "5555555555554444", 0, -1, "");
        ((android.widget.CheckBox) debit.findViewById(R.id.check_dont_have_cvv)).setChecked(true);
        debit.findViewById(DEBIT[5]).performClick();
        PWEProcessPaymentActivity page = next(debit, PWEProcessPaymentActivity.class);
        // The checked box travels as iscvv set to on.
        assertEquals("on", page.getIntent().getStringExtra("iscvv"));
        submitPaymentPage(page);
        Intent result = merchantResult(page);
        assertEquals(StaticDataModel.TXN_FAILED_CODE, result.getStringExtra("result"));
        assertEquals("failure", new JSONObject(result.getStringExtra("payment_response")).getString("status"));
    }

    @Test
    public void aCardTheGatewayRefusesComesBackToTheCardScreen() throws Exception {
        PWECreditCardActivity credit = open(2, PWECreditCardActivity.class);
        // A ten-digit number passes the screen's own check here, since a process page is started,
        // but the gateway refuses it.
        PWEProcessPaymentActivity page = payWith(credit, CREDIT, "0000000000");
        submitPaymentPage(page);

        // The refusal opens the error screen without a result; its OK button finishes that screen
        // and leaves an invalid-input result on the process page.
        PWEErrorActivity error = errorScreen(page);
        assertEquals("Invalid card number", ((TextView) error.findViewById(R.id.text_error_desc)).getText().toString());
        error.findViewById(R.id.button_error_ok).performClick();
        assertTrue(error.isFinishing());
        assertEquals(StaticDataModel.TXN_INVALID_INPUT_DATA_CODE, shadowOf(page).getResultIntent().getStringExtra("result"));

        // Hands that result down to the credit screen, which stays open so the card can be
        // corrected.
        merchantResult(page);
        assertFalse(credit.isFinishing());
        // The screen's static countdown in seconds (for example 4 minutes 30 seconds gives 270);
        // after 1.5 s of real time and a looper drain it must be lower, so the timer still runs.
        int left = PWECreditCardActivity.minutes * 60 + PWECreditCardActivity.seconds;
        Thread.sleep(1500);
        waitUntil(() -> true);
        assertTrue(PWECreditCardActivity.minutes * 60 + PWECreditCardActivity.seconds < left);
    }

    @Test
    public void anyOtherGatewayErrorEndsThePaymentAsNotAllowed() {
        // Starts the process page directly for the debit ATM option with the bank name NOPE,
        // without going through the checkout.
        Intent start = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PWEProcessPaymentActivity.class)
                .putExtra("access_key", GatewayStandIn.EXAMPLE_ACCESS_KEY).putExtra("paymentoption", "debitatmview").putExtra("bankname", "NOPE");
        // No checkout has run, so the payment mode is written to the preferences here before the
        // page starts.
        new PWESharedPreferences.MerchentPaymentInfoHandler(org.robolectric.RuntimeEnvironment.getApplication()).setPaymentMode("test");
        PWEProcessPaymentActivity page = start(PWEProcessPaymentActivity.class, start);
        // This test declares no checked exceptions, so a failure while posting the form is
        // rethrown as an assertion failure.
        try {
            submitPaymentPage(page);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        PWEErrorActivity error = errorScreen(page);
        // Back on the error screen finishes the process page as well, with the not-allowed code as
        // its result.
        error.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(StaticDataModel.TXN_ERROR_TXN_NOT_ALLOWED_CODE, shadowOf(page).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void backOnThePaymentPageAsksThenEndsAsBankBackPressed() throws Exception {
        PWECreditCardActivity credit = open(2, PWECreditCardActivity.class);
        PWEProcessPaymentActivity page = payWith(credit, CREDIT, VISA);
        // Back asks for confirmation first; the dialog's positive button ends the payment with the
        // bank-back-pressed code, which merchantResult hands down.
        page.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(StaticDataModel.TXN_BANK_BACK_PRESSED_CODE, merchantResult(page).getStringExtra("result"));
    }

    @Test
    public void cardNumbersAreFormattedAndTheirBrandDetected() throws Exception {
        PWECreditCardActivity credit = open(2, PWECreditCardActivity.class);
        // A 15-digit number is grouped 4-4-4-3 with hyphens and detected as amex, and the CVV
        // field then takes at most four digits, so the fifth is dropped.
        type(credit, R.id.edit_credit_card_number, "378282246310005");
        assertEquals("3782-8224-6310-005", ((EditText) credit.findViewById(R.id.edit_credit_card_number)).getText().toString());
        assertEquals("amex", credit.selected_card_type);
        type(credit, R.id.edit_credit_cvv_number, "12345");
        assertEquals("1234", ((EditText) credit.findViewById(R.id.edit_credit_cvv_number)).getText().toString());

        // Retyping clears the field first, and the brand follows the new number.
        type(credit, R.id.edit_credit_card_number, "5555555555554444");
        assertEquals("mastercard", credit.selected_card_type);
        type(credit, R.id.edit_credit_card_number, "9999");
        assertEquals("a number no brand matches keeps the last brand", "mastercard", credit.selected_card_type);
    }

    @Test
    public void payIsRefusedWithTheFieldErrors() throws Exception {
        PWECreditCardActivity credit = open(2, PWECreditCardActivity.class);
        // The same digits as VISA ending in 2 fail the screen's check and show the card-number
        // error.
        fillCard(credit, CREDIT, "4111111111111112", 12, 1, "123");
        credit.findViewById(R.id.button_pay_credit_card_opt).performClick();
        assertEquals("Invalid Card Number", ((TextView) credit.findViewById(R.id.text_card_no_error)).getText().toString());

        // Month position 1, year position 0 (set again below), a two-digit CVV and an empty name:
        // each field shows its own message in one press.
        fillCard(credit, CREDIT, VISA, 1, -1, "12");
        type(credit, R.id.edit_name_credit_card, "");
        ((Spinner) credit.findViewById(R.id.spin_exp_yr)).setSelection(0);
        credit.findViewById(R.id.button_pay_credit_card_opt).performClick();
        assertEquals("Invalid CVV number", ((TextView) credit.findViewById(R.id.text_cvv_error)).getText().toString());
        assertEquals("Enter Name", ((TextView) credit.findViewById(R.id.text_name_on_card_error)).getText().toString());
        assertEquals("Select expiry year", ((TextView) credit.findViewById(R.id.text_exp_year_error)).getText().toString());
        // The method's answer matches the errors shown, and no screen was started for result.
        assertTrue(credit.validateAllFields() == false);
        assertEquals(null, shadowOf(credit).peekNextStartedActivityForResult());
    }

    @Test
    public void aListedDiscountCodeLowersTheAmountCharged() throws Exception {
        gateway.approve(GatewayStandIn.EXAMPLE_ACCESS_KEY);
        PWECreditCardActivity credit = open(2, PWECreditCardActivity.class);
        fillCard(credit, CREDIT, VISA, 12, 1, "123");
        // The discount row opens a sheet listing one code for this mode; NB5, which the last test
        // lists for net banking, is refused here.
        credit.findViewById(R.id.linear_apply_discount_holder_n).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(1, ((android.widget.ListView) sheet.findViewById(R.id.list_discount_codes)).getAdapter().getCount());

        ((EditText) sheet.findViewById(R.id.edit_discount_coupon_code)).setText("NB5");
        sheet.findViewById(R.id.btn_apply_discount_coupon_code).performClick();
        TextView error = (TextView) sheet.findViewById(R.id.text_discount_code_apply_error);
        // The code is checked asynchronously, so the test polls the looper until the error shows.
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("The code NB5 is not valid for this payment", error.getText().toString());

        ((EditText) sheet.findViewById(R.id.edit_discount_coupon_code)).setText("CARD10");
        sheet.findViewById(R.id.btn_apply_discount_coupon_code).performClick();
        // An accepted code opens an alert; after OK the card screen shows the code as applied and
        // the lowered total.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_ok) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_ok).performClick();
        waitUntil(() -> true);
        assertEquals("CARD10 Applied", ((TextView) credit.findViewById(R.id.text_applied_discount_code_n)).getText().toString());
        assertEquals(" ₹ 918.0", ((TextView) credit.findViewById(R.id.text_total_payment_amount)).getText().toString());

        credit.findViewById(R.id.button_pay_credit_card_opt).performClick();
        PWEProcessPaymentActivity page = next(credit, PWEProcessPaymentActivity.class);
        // The gateway's verdict shows that the lowered amount and the code both reached the posted
        // form.
        JSONObject verdict = submitPaymentPage(page);
        assertEquals(918.0, verdict.getDouble("amount"), 0);
        assertEquals("CARD10", verdict.getString("discount_code"));
    }

    @Test
    public void aDiscountRequestTheGatewayFailsAsksToTryAgain() throws Exception {
        // Opened by hand so that the test URL can be moved to a sub-path after the session has
        // loaded but before the discount request is made.
        openOptions();
        StaticDataModel.REST_BASE_URL_TEST = gateway.baseUrl() + "/moved";
        ((android.widget.GridView) options.findViewById(R.id.list_payment_option)).performItemClick(null, 2, 0);
        PWECreditCardActivity credit = next(options, PWECreditCardActivity.class);
        fillCard(credit, CREDIT, VISA, 12, 1, "123");
        credit.findViewById(R.id.linear_apply_discount_holder_n).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.edit_discount_coupon_code)).setText("CARD10");
        sheet.findViewById(R.id.btn_apply_discount_coupon_code).performClick();
        TextView error = (TextView) sheet.findViewById(R.id.text_discount_code_apply_error);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        // A failed request asks the user to try again and leaves the apply button enabled for a
        // retry.
        assertEquals("Please try again.", error.getText().toString());
        assertTrue(sheet.findViewById(R.id.btn_apply_discount_coupon_code).isEnabled());
    }

    @Test
    public void aCardEditOrResetClearsTheAppliedCode() throws Exception {
        PWECreditCardActivity credit = open(2, PWECreditCardActivity.class);
        // Reads the same preferences the helper writes, so the flag it sets is visible here.
        PWESharedPreferences.MerchentPaymentInfoHandler info = new PWESharedPreferences.MerchentPaymentInfoHandler(credit);
        new helper.PayAmountHelper(credit).resetAppliedCouponFlag(true, "{}", "CARD10", "Instant discount");
        // Typing a card number after a code is applied clears the applied flag.
        type(credit, R.id.edit_credit_card_number, VISA);
        assertFalse(info.getIsDiscountCouponApplied());

        new helper.PayAmountHelper(credit).resetAppliedCouponFlag(true, "{}", "CARD10", "Instant discount");
        // The reset button clears both the flag and the stored code, which becomes an empty
        // string.
        credit.findViewById(R.id.btn_reset_applied_discount_code_n).performClick();
        assertFalse(info.getIsDiscountCouponApplied());
        assertEquals("", info.getAppliedDiscountCouponCode());
    }

    @Test
    public void amountsFollowTheSurchargeAndTheAppliedDiscount() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        PWESharedPreferences.MerchentPaymentInfoHandler info = new PWESharedPreferences.MerchentPaymentInfoHandler(context);
        helper.PayAmountHelper amounts = new helper.PayAmountHelper(context);
        // The surcharge JSON is stored, but while the surcharge flag is off the amount stays 500.
        info.setPayAmount(500f);
        info.setCustomerSurchargeDetails("{\"creditcard\":2.5}");
        assertEquals(500f, amounts.getPaymentAmount("creditcard"), 0);
        info.setIsCustomerSurcharge(1);
        // With the flag set to 1, the fee is 2.5% of 500 = 12.5, giving 512.5; a mode missing from
        // the surcharge JSON gets 0.
        assertEquals(12.5f, amounts.getConvenienceFee("creditcard"), 0);
        assertEquals(512.5f, amounts.getPaymentAmount("creditcard"), 0);
        assertEquals(0f, amounts.getConvenienceFee("netbanking"), 0);
        assertEquals(0f, amounts.getDiscountAmount("creditcardview"), 0);

        // The coupon JSON is keyed by view name; for creditcardview it gives discount 50 and fee
        // 11.25, so 500 - 50 = 450 payable and 450 + 11.25 = 461.25 charged, while the initial
        // amount stays 500.
        amounts.resetAppliedCouponFlag(true, "{\"creditcardview\":{\"offer_type\":\"Instant\",\"discount_amount\":50,\"convenience_fee\":11.25}}", "CARD10", "Instant");
        assertEquals(500f, amounts.getInitialPaymentAmount(), 0);
        assertEquals(50f, amounts.getDiscountAmount("creditcardview"), 0);
        assertEquals(450f, amounts.getDiscountedAmountPayable("creditcardview"), 0);
        assertEquals(11.25f, amounts.getDiscountedConvenienceFee("creditcardview"), 0);
        assertEquals(461.25f, amounts.getDiscountedPaymentAmount("creditcardview"), 0);
        assertEquals("a mode the code does not cover gets no discount", 0f, amounts.getDiscountAmount("debitcardview"), 0);
    }

    @Test
    public void discountCodesAreListedForTheirModes() throws Exception {
        // Loads the example session, whose discount codes the helper lists by mode.
        startCheckout(GatewayStandIn.EXAMPLE_ACCESS_KEY);
        helper.PWEDiscountCodeHelper codes = new helper.PWEDiscountCodeHelper(org.robolectric.RuntimeEnvironment.getApplication(), "creditcardview", "creditcard");
        // CARD10 is listed for debit as well as credit, one code for saved cards, NB5 for net
        // banking and none for UPI.
        assertEquals("CARD10", codes.getDiscountCodeList("debitcardview").get(0).getDiscount_code());
        assertEquals(1, codes.getDiscountCodeList("savedcardview").size());
        assertEquals("NB5", codes.getDiscountCodeList("netbankingview").get(0).getDiscount_code());
        assertEquals(0, codes.getDiscountCodeList("upiview").size());
    }
}
