package com.mellalix.payment.kit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import datamodels.StaticDataModel;
import gateway.GatewayStandIn;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpiAndOlaTest extends KitTestSupport {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits while the screen's 3-second polls come due. */
    private static void pollUntil(PWEUpiActivity upi, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Each pass moves the looper 500 ms of fake time, so six passes cover one poll. The 20 ms
        // real sleep lets work off the main thread run. After 100 passes, or 50 seconds of looper
        // time, it fails with "timed out".
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Opens UPI at grid position 6, types the address and taps pay, returning without waiting for
     * the gateway.
     */
    private PWEUpiActivity requestUpi(String vpa) throws Exception {
        PWEUpiActivity upi = open(6, PWEUpiActivity.class);
        type(upi, R.id.edit_upi_address, vpa);
        upi.findViewById(R.id.button_pay_upi).performClick();
        return upi;
    }

    @Test
    public void anApprovedUpiRequestPays() throws Exception {
        // Approval makes the polls find the request paid.
        gateway.approve(GatewayStandIn.EXAMPLE_ACCESS_KEY);
        PWEUpiActivity upi = requestUpi("asha@okbank");
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's request text fills in asynchronously, so it is waited for before its exact
        // wording is checked.
        waitUntil(() -> text(sheet.getWindow().getDecorView(), R.id.txt_upi_req).contains("asha@okbank"));
        assertEquals("A payment request has been sent to asha@okbank", text(sheet.getWindow().getDecorView(), R.id.txt_upi_req));
        pollUntil(upi, upi::isFinishing);
        Intent result = merchantResult(upi);
        assertEquals(StaticDataModel.TXN_SUCCESS_CODE, result.getStringExtra("result"));
        assertEquals("upiview", new JSONObject(result.getStringExtra("payment_response")).getString("mode"));
    }

    @Test
    public void cancellingTheRequestFromTheSheetSettlesItAsCancelled() throws Exception {
        PWEUpiActivity upi = requestUpi("asha@upi");
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Waiting for exactly one status check means the cancel lands while the next poll is
        // already scheduled.
        waitUntil(() -> gateway.upiStatusChecks(GatewayStandIn.EXAMPLE_ACCESS_KEY) == 1);
        sheet.findViewById(R.id.button_cancel_upi_request).performClick();
        waitUntil(upi::isFinishing);
        Intent result = merchantResult(upi);
        assertEquals(StaticDataModel.TXN_FAILED_CODE, result.getStringExtra("result"));
        assertEquals("cancelled", new JSONObject(result.getStringExtra("payment_response")).getString("status"));
        // The poll scheduled before the cancel still runs; the request stays cancelled.
        pollUntil(upi, () -> gateway.upiStatusChecks(GatewayStandIn.EXAMPLE_ACCESS_KEY) == 2);
        assertEquals("cancelled", gateway.transactionStatus(GatewayStandIn.EXAMPLE_ACCESS_KEY));
    }

    @Test
    public void theUpiAddressIsCheckedOnTheScreen() throws Exception {
        PWEUpiActivity upi = open(6, PWEUpiActivity.class);
        // Each case pairs an input with its inline error: empty input gets the enter prompt, while
        // a missing @, an empty name or an empty handle gets the valid-address prompt.
        String[][] cases = {{"", "Please enter UPI address"}, {"asha.okbank", "Please enter valid UPI address"},
                {"@okbank", "Please enter valid UPI address"}, {"asha@", "Please enter valid UPI address"}};
        for (String[] c : cases) {
            type(upi, R.id.edit_upi_address, c[0]);
            upi.findViewById(R.id.button_pay_upi).performClick();
            assertEquals(c[0], c[1], text(upi.getWindow().getDecorView(), R.id.text_upi_address_error));
        }
        // No dialog shown holds the request text, so no invalid address reached the sheet.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertEquals(null, shown.findViewById(R.id.txt_upi_req));
    }

    @Test
    public void anAddressTheGatewayRefusesClosesTheSheet() throws Exception {
        // The gateway refuses the nobank handle: the sheet closes, the message comes in a custom
        // toast view, and the UPI screen stays open for another try.
        PWEUpiActivity upi = requestUpi("asha@nobank");
        Dialog sheet = ShadowDialog.getLatestDialog();
        waitUntil(() -> !sheet.isShowing());
        assertEquals("The UPI address asha@nobank is not supported", text(ShadowToast.getLatestToast().getView(), R.id.toast_text_messsage));
        assertFalse(upi.isFinishing());
    }

    @Test
    public void fourFailedPollsEndThePaymentThroughTheErrorScreen() throws Exception {
        PWEUpiActivity upi = requestUpi("asha@okbank");
        Dialog sheet = ShadowDialog.getLatestDialog();
        waitUntil(() -> text(sheet.getWindow().getDecorView(), R.id.txt_upi_req).startsWith("A payment request"));
        // The gateway stops only after the request message shows, so the request goes through and
        // only the polls fail; the error screen then opens with is_server_error 1, and its OK
        // button returns the failed code.
        gateway.stop();
        pollUntil(upi, () -> "Server error occured.".equals(String.valueOf(shadowOf(upi).peekNextStartedActivity().getStringExtra("error"))));
        PWEErrorActivity error = errorScreen(upi);
        assertEquals(1, error.getIntent().getIntExtra("is_server_error", 0));
        error.findViewById(R.id.button_error_ok).performClick();
        assertEquals(StaticDataModel.TXN_FAILED_CODE, merchantResult(upi).getStringExtra("result"));
    }

    @Test
    public void olaMoneyPaysAfterItsEligibilityCheck() throws Exception {
        gateway.approve(GatewayStandIn.EXAMPLE_ACCESS_KEY);
        PWEOlaActivity ola = open(8, PWEOlaActivity.class);
        View pay = ola.findViewById(R.id.button_pay_debit_card_opt);
        // The pay button appears only after the eligibility check passes.
        waitUntil(() -> pay.getVisibility() == View.VISIBLE);
        // The message quotes the session's customer phone with a +91 prefix.
        assertEquals("We will proceed with the Mobile Number +91 9876543210", text(ola.getWindow().getDecorView(), R.id.text_ola_mobile_number_message));
        pay.performClick();
        PWEProcessPaymentActivity page = next(ola, PWEProcessPaymentActivity.class);
        assertEquals("the Ola screen's countdown stops under the payment page", 105, PWEOlaActivity.progress);
        submitPaymentPage(page);
        Intent result = merchantResult(page);
        assertEquals(StaticDataModel.TXN_SUCCESS_CODE, result.getStringExtra("result"));
        assertEquals("olaview", new JSONObject(result.getStringExtra("payment_response")).getString("mode"));
    }

    @Test
    public void olaMoneyThatCannotPayOffersARefresh() throws Exception {
        // A balance of 10 fails the check: the refresh icon and the low-balance message show, and
        // pay stays hidden.
        session().put("ola_money_balance", 10.0);
        PWEOlaActivity ola = open(8, PWEOlaActivity.class);
        View refresh = ola.findViewById(R.id.img_refresh);
        waitUntil(() -> refresh.getVisibility() == View.VISIBLE);
        assertEquals("Your Ola Money balance is too low for this payment", text(ola.getWindow().getDecorView(), R.id.text_ola_message));
        assertEquals(View.GONE, ola.findViewById(R.id.button_pay_debit_card_opt).getVisibility());

        // At 5000, a tap on refresh runs the check again and shows the pay button.
        session().put("ola_money_balance", 5000.0);
        refresh.performClick();
        waitUntil(() -> ola.findViewById(R.id.button_pay_debit_card_opt).getVisibility() == View.VISIBLE);
    }
}
