package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import adapters.PaymentOptionAdapter;
import datamodels.StaticDataModel;
import gateway.GatewayStandIn;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentOptionsTest extends KitTestSupport {

    /** The screens of the example session's options grid, by position. */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(SavedCardActivity.class, PWEDebitCardActivity.class,
            PWECreditCardActivity.class, PWENetBankingActivity.class, PWEWalletActivity.class, PWEDebitAtmPin.class,
            PWEUpiActivity.class, PWEEmiActivity.class, PWEOlaActivity.class);

    /**
     * Position indexes the laid-out rows, so it must be a row the list shows; position 1 reaches
     * the gateway as "Found a better price" and position 2 asks for typed text.
     */
    private static void pickReason(Activity screen, int position) {
        layOut(screen, R.id.rvCancellationReasons).getChildAt(position).performClick();
    }

    private static void okLatestDialog() {
        // getLatestAlertDialog can return null, so calling this before any alert was shown throws
        // a NullPointerException.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is already true, so this call adds only whatever waitUntil does before it
        // checks the condition.
        waitUntil(() -> true);
    }

    @Test
    public void gridShowsTheEnabledOptionsOnlyInOrder() throws Exception {
        // Turning off credit card, net banking and EMI should drop exactly those three of the nine
        // options, leaving six in SCREENS order.
        session().put("is_credit", 0).put("is_net_bank", 0).put("is_emi", 0);
        PWEPaymentOptionActivity options = openOptions();

        // Reading the adapter rather than the grid's child views counts every item, including any
        // not laid out.
        PaymentOptionAdapter grid = (PaymentOptionAdapter) ((GridView) options.findViewById(R.id.list_payment_option)).getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < grid.getCount(); i++)
            shown.append(grid.getItem(i).unique_code).append(' ');
        // Each code is followed by a space, hence the trailing space.
        assertEquals("saved_card debit_card wallet_card debit_atm upi ola_money ", shown.toString());
    }

    @Test
    public void cancelWithAReasonReturnsTheGatewaysFinalResponse() throws Exception {
        PWEPaymentOptionActivity options = openOptions();
        // Cancel swaps the option grid for the reason panel.
        options.findViewById(R.id.button_cancel_txn_payment_option).performClick();
        assertEquals(View.VISIBLE, options.findViewById(R.id.linear_cancellation_reason_holder).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.linear_payopt_view_holder).getVisibility());

        // With no reason chosen, confirming the abort only shows a toast and the screen stays
        // open.
        options.findViewById(R.id.btn_abort_txn).performClick();
        okLatestDialog();
        assertEquals("Please select cancellation reason", ShadowToast.getTextOfLatestToast());
        assertFalse(options.isFinishing());

        pickReason(options, 1);
        options.findViewById(R.id.btn_abort_txn).performClick();
        okLatestDialog();
        waitUntil(options::isFinishing);

        Intent result = merchantResult(options);
        // The merchant gets the user-cancelled code, while payment_response holds the gateway's
        // final response with the reason and status code 1.
        assertEquals(StaticDataModel.TXN_USERCANCELLED_CODE, result.getStringExtra("result"));
        JSONObject finalResponse = new JSONObject(result.getStringExtra("payment_response"));
        assertEquals("Found a better price", finalResponse.getString("cancellation_reason"));
        assertEquals("1", finalResponse.getString("status_code"));
        assertEquals("userCancelled", gateway.transactionStatus(GatewayStandIn.EXAMPLE_ACCESS_KEY));
    }

    @Test
    public void anyOtherReasonNeedsTypedText() throws Exception {
        PWEPaymentOptionActivity options = openOptions();
        options.findViewById(R.id.button_cancel_txn_payment_option).performClick();
        // Reason 2 reveals the free-text box; while it is empty, validateCancellation fails and
        // puts the error on the field.
        pickReason(options, 2);
        EditText other = (EditText) options.findViewById(R.id.edit_other_reason);
        assertEquals(View.VISIBLE, options.findViewById(R.id.linear_other_reason_text_holder).getVisibility());
        assertFalse(options.validateCancellation());
        assertEquals("Please enter reason", other.getError().toString());
        // The typed text, not the list label, becomes cancellation_reason.
        other.setText("Paying by cash");
        options.findViewById(R.id.btn_abort_txn).performClick();
        okLatestDialog();
        waitUntil(options::isFinishing);
        assertEquals("Paying by cash", new JSONObject(merchantResult(options).getStringExtra("payment_response")).getString("cancellation_reason"));
    }

    @Test
    public void theTestModeFailButtonSendsStatusThree() throws Exception {
        // With the reason step off, the test-mode fail button shows; it still gives the
        // user-cancelled result code, but with status code 3 instead of 1.
        session().put("is_cancel_reason_enabled", 0);
        PWEPaymentOptionActivity options = openOptions();
        assertEquals(View.VISIBLE, options.findViewById(R.id.button_fail_txn).getVisibility());
        options.findViewById(R.id.button_fail_txn).performClick();
        okLatestDialog();
        waitUntil(options::isFinishing);
        Intent result = merchantResult(options);
        assertEquals(StaticDataModel.TXN_USERCANCELLED_CODE, result.getStringExtra("result"));
        assertEquals("3", new JSONObject(result.getStringExtra("payment_response")).getString("status_code"));
    }

    @Test
    public void aSecondNetworkFailureGivesUp() throws Exception {
        session().put("is_cancel_reason_enabled", 0);
        PWEPaymentOptionActivity options = openOptions();
        // Stopping the gateway after the screen has loaded makes only the cancel request fail.
        gateway.stop();
        options.findViewById(R.id.button_cancel_txn_payment_option).performClick();
        okLatestDialog();
        // The first failure raises a retry alert; accepting it retries, and the second failure
        // raises a "Failed" alert whose OK returns the weak-connection error.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Please retry ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        okLatestDialog();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && "Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        okLatestDialog();
        Intent result = merchantResult(options);
        assertEquals(StaticDataModel.TXN_USERCANCELLED_CODE, result.getStringExtra("result"));
        assertEquals("This transaction is dropped because weak internet connection",
                new JSONObject(result.getStringExtra("payment_response")).getString("error"));
    }

    @Test
    public void theMerchantAppGetsATimeoutWhenTheCountdownRunsOut() throws Exception {
        PWEPaymentOptionActivity options = openOptions();
        // Two seconds left means the countdown reaches zero in about two seconds and the merchant
        // gets the timeout code.
        PWEPaymentOptionActivity.minutes = 0;
        PWEPaymentOptionActivity.seconds = 2;
        waitUntil(options::isFinishing);
        Intent result = merchantResult(options);
        assertEquals(StaticDataModel.TXN_TIMEOUT_CODE, result.getStringExtra("result"));
        assertEquals("Transaction timeout.", new JSONObject(result.getStringExtra("payment_response")).getString("error"));
    }

    @Test
    public void aCountdownThatRanOutInTheBackgroundEndsOnResume() throws Exception {
        PWEPaymentOptionActivity options = openOptions();
        // The start screen's timer is stopped and the options screen is paused, so only the check
        // on resume can end the checkout.
        checkout.stopTimer();
        options.onPause();
        PWEPaymentOptionActivity.minutes = 0;
        PWEPaymentOptionActivity.seconds = 2;
        // After 2.5 seconds the time is up, yet the paused screen must stay open until onResume.
        Thread.sleep(2500);
        waitUntil(() -> true);
        assertFalse(options.isFinishing());
        options.onResume();
        assertEquals(StaticDataModel.TXN_TIMEOUT_CODE, merchantResult(options).getStringExtra("result"));
    }

    @Test
    public void aConnectivityChangeTogglesTheOfflineLabel() throws Exception {
        PWEPaymentOptionActivity options = openOptions();
        View label = options.findViewById(R.id.no_internet_text);
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) options.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The original NetworkInfo is kept so that the second broadcast, after it is restored,
        // sees a connection again and hides the label.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> label.getVisibility() == View.VISIBLE);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> label.getVisibility() == View.GONE);
    }

    @Test
    public void aCountdownResumedAfterThePaymentPageRunsOnItsNewTimersAlone() throws Exception {
        // For each screen the payment page can return to, a result carrying 4:30 left must not
        // finish it and must end the timers it held before; backing out must then end the options
        // screen's earlier timers.
        for (Class<? extends Activity> type : SCREENS) {
            if (type == PWEUpiActivity.class)
                continue;   // UPI is settled without the payment page
            // A screen's index in SCREENS is its grid position.
            Activity screen = open(SCREENS.indexOf(type), type);
            List<Timer> before = timers(screen);
            // Request code 100 with the remaining time in rem_minutes and rem_seconds stands in
            // for a return from the payment page.
            shadowOf(screen).callOnActivityResult(100, Activity.RESULT_CANCELED, new Intent()
                    .putExtra("result", StaticDataModel.TXN_INVALID_INPUT_DATA_CODE).putExtra("rem_minutes", 4).putExtra("rem_seconds", 30));
            assertFalse(screen.isFinishing());
            assertEnded(type.getSimpleName(), before);

            before = timers(options);
            screen.onBackPressed();
            merchantResult(screen);
            assertEnded("the options after " + type.getSimpleName(), before);
        }
    }

    /**
     * The timers are captured before destroy, and the check is that those same timers have ended.
     */
    private void assertClosingEndsTheCountdown(Activity screen) throws Exception {
        List<Timer> timers = timers(screen);
        destroy(screen);
        assertEnded(screen.getClass().getSimpleName(), timers);
    }

    @Test
    public void everyScreenEndsItsCountdownWhenClosedByTheSystem() throws Exception {
        for (Class<? extends Activity> type : SCREENS)
            assertClosingEndsTheCountdown(open(SCREENS.indexOf(type), type));
        assertClosingEndsTheCountdown(options);
        assertClosingEndsTheCountdown(checkout);
        // The payment page is started directly, with a net banking option and four minutes left.
        assertClosingEndsTheCountdown(start(PWEProcessPaymentActivity.class, new Intent(RuntimeEnvironment.getApplication(), PWEProcessPaymentActivity.class)
                .putExtra("access_key", GatewayStandIn.EXAMPLE_ACCESS_KEY).putExtra("paymentoption", "netbankingview").putExtra("rem_minutes", 4)));
    }
}
