/*
 * Opens the net banking, wallet and ATM PIN screens through the open helper and picks a bank or
 * wallet the way a user would. Each test then follows the started PWEProcessPaymentActivity to the
 * merchant result, or to the gateway's verdict. Other tests check how the bank grid, the spinner
 * and the search filters are filled from the session's bank_codes array, which a test may edit
 * before or after a screen opens. names() turns an adapter into one string, so a whole list can be
 * compared in a single assertion.
 */
package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import datamodels.StaticDataModel;
import gateway.GatewayStandIn;
import listfilter.SearchableSpinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * RobolectricTestRunner runs the Android screens on the JVM, so views can be clicked and started
 * intents inspected without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class BankAndWalletTest extends KitTestSupport {

    /**
     * Appends each item's toString() and a ';'. An empty adapter gives "", and a two-item adapter
     * gives "State Bank;City Bank;".
     */
    private static String names(android.widget.Adapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++)
            names.append(adapter.getItem(i)).append(';');
        return names.toString();
    }

    /**
     * Clicks a row of the screen's list and returns the payment page it starts. The position
     * counts rows of the list as currently filtered.
     */
    private PWEProcessPaymentActivity pickFromList(Activity screen, int listId, int position) {
        ListView list = (ListView) screen.findViewById(listId);
        list.performItemClick(null, position, 0);
        return next(screen, PWEProcessPaymentActivity.class);
    }

    @Test
    public void netBankingPaysWithAPopularBank() throws Exception {
        // The gateway approves the example access key first; this test expects a successful
        // result.
        gateway.approve(GatewayStandIn.EXAMPLE_ACCESS_KEY);
        PWENetBankingActivity netBanking = open(3, PWENetBankingActivity.class);
        GridView popular = (GridView) netBanking.findViewById(R.id.popular_banks_grid);
        // Position 1 of the popular grid is "City Bank", whose code is "CITY".
        popular.performItemClick(null, 1, 0);
        PWEProcessPaymentActivity page = next(netBanking, PWEProcessPaymentActivity.class);
        assertEquals("CITY", page.getIntent().getStringExtra("bankname"));
        submitPaymentPage(page);
        Intent result = merchantResult(page);
        assertEquals(StaticDataModel.TXN_SUCCESS_CODE, result.getStringExtra("result"));
        // payment_response is JSON text whose mode field names the payment option that was used.
        assertEquals("netbankingview", new JSONObject(result.getStringExtra("payment_response")).getString("mode"));
    }

    @Test
    public void popularBanksFillTheGridAndEveryBankTheSpinner() throws Exception {
        PWENetBankingActivity netBanking = open(3, PWENetBankingActivity.class);
        GridView popular = (GridView) netBanking.findViewById(R.id.popular_banks_grid);
        SearchableSpinner others = (SearchableSpinner) netBanking.findViewById(R.id.search_spinner);
        // The grid holds only the popular banks. The spinner holds its hint at position 0, then
        // every bank, popular or not.
        assertEquals("State Bank;City Bank;", names(popular.getAdapter()));
        assertEquals("Try Other Bank;State Bank;City Bank;River Co-operative Bank;", names(others.getAdapter()));
    }

    @Test
    public void withoutOtherBanksTheListsStillFill() throws Exception {
        // The session is edited before the screen opens, so the screen builds its lists from the
        // shortened array.
        JSONArray banks = session().getJSONArray("bank_codes");
        banks.remove(2);
        PWENetBankingActivity netBanking = open(3, PWENetBankingActivity.class);
        assertEquals("State Bank;City Bank;", names(((GridView) netBanking.findViewById(R.id.popular_banks_grid)).getAdapter()));
        // With entry 2 removed, the spinner has three items: the hint and the two popular banks.
        // The grid is unchanged.
        assertEquals(3, ((SearchableSpinner) netBanking.findViewById(R.id.search_spinner)).getAdapter().getCount());
    }

    @Test
    public void theSpinnerSearchPaysWithThePickedOtherBank() throws Exception {
        PWENetBankingActivity netBanking = open(3, PWENetBankingActivity.class);
        SearchableSpinner others = (SearchableSpinner) netBanking.findViewById(R.id.search_spinner);
        // performClick opens the search dialog instead of the dropdown, and the test picks it up
        // as the latest AlertDialog.
        others.performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        // Child 0 is the search box and child 1 the list, in the order SearchableSpinner adds
        // them. Setting the text runs the filter at once.
        LinearLayout content = (LinearLayout) shadowOf(search).getView();
        ((EditText) content.getChildAt(0)).setText("RIVER");
        ListView found = (ListView) content.getChildAt(1);
        // The uppercase search still matches because both sides are lowercased.
        assertEquals("River Co-operative Bank;", names(found.getAdapter()));
        // Row 0 of the filtered list maps back to the bank's position in the full adapter.
        found.performItemClick(null, 0, 0);
        // The pick does not start the payment page immediately, so the test waits until a started
        // intent has been recorded.
        waitUntil(() -> shadowOf(netBanking).peekNextStartedActivityForResult() != null);
        PWEProcessPaymentActivity page = next(netBanking, PWEProcessPaymentActivity.class);
        // A bank picked from the spinner is sent as bankname "otherbank", with the bank's code in
        // otherbankname.
        assertEquals("otherbank", page.getIntent().getStringExtra("bankname"));
        assertEquals("RIVER", page.getIntent().getStringExtra("otherbankname"));
        submitPaymentPage(page);
        assertEquals(StaticDataModel.TXN_FAILED_CODE, merchantResult(page).getStringExtra("result"));
    }

    @Test
    public void aWalletPickedAfterASearchIsTheOnePaid() throws Exception {
        PWEWalletActivity wallet = open(4, PWEWalletActivity.class);
        ListView wallets = (ListView) wallet.findViewById(R.id.list_cash_card);
        ((EditText) wallet.findViewById(R.id.edit_searchview_cash_card)).setText("nothing like it");
        assertEquals(0, wallets.getAdapter().getCount());
        ((EditText) wallet.findViewById(R.id.edit_searchview_cash_card)).setText("mEtRo");
        assertEquals(1, wallets.getAdapter().getCount());
        // Row 0 counts in the filtered list, so the wallet paid is METRO, the one that matched,
        // and not the first wallet overall.
        PWEProcessPaymentActivity page = pickFromList(wallet, R.id.list_cash_card, 0);
        assertEquals("cashcardview", page.getIntent().getStringExtra("paymentoption"));
        assertEquals("METRO", page.getIntent().getStringExtra("bankname"));
        submitPaymentPage(page);
        assertEquals(StaticDataModel.TXN_FAILED_CODE, merchantResult(page).getStringExtra("result"));
    }

    @Test
    public void anAtmPinBankPickedAfterASearchIsTheOnePaid() throws Exception {
        gateway.approve(GatewayStandIn.EXAMPLE_ACCESS_KEY);
        PWEDebitAtmPin atmPin = open(5, PWEDebitAtmPin.class);
        ListView banks = (ListView) atmPin.findViewById(R.id.list_atm_debit_pin_banks);
        // There are two ATM PIN banks before searching; "UNION" leaves one.
        assertEquals(2, banks.getAdapter().getCount());
        ((EditText) atmPin.findViewById(R.id.edit_searchview_atm_debit_pin)).setText("UNION");
        assertEquals(1, banks.getAdapter().getCount());
        PWEProcessPaymentActivity page = pickFromList(atmPin, R.id.list_atm_debit_pin_banks, 0);
        // bankname carries the bank's code.
        assertEquals("UNIONATM", page.getIntent().getStringExtra("bankname"));
        submitPaymentPage(page);
        assertEquals(StaticDataModel.TXN_SUCCESS_CODE, merchantResult(page).getStringExtra("result"));
    }

    @Test
    public void aBankTheGatewayDoesNotKnowIsRefused() throws Exception {
        PWEWalletActivity wallet = open(4, PWEWalletActivity.class);
        // Entry 3 is removed after the screen has built its list, so row 0 still offers the wallet
        // POCKET, which the session no longer lists.
        session().getJSONArray("bank_codes").remove(3);
        // The verdict flags the submission with "1" and names POCKET in its message.
        JSONObject verdict = submitPaymentPage(pickFromList(wallet, R.id.list_cash_card, 0));
        assertEquals("1", verdict.getString("flag"));
        assertEquals("Unknown wallet POCKET", verdict.getString("msg_desc"));
    }
}
