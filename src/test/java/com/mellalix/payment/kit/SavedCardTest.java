package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import datamodels.StaticDataModel;
import gateway.GatewayStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedCardTest extends KitTestSupport {

    /**
     * Fetched again on each call, so checks after a delete see the list as it is now.
     */
    private static RecyclerView cards(SavedCardActivity saved) {
        return layOut(saved, R.id.rvCards);
    }

    @Test
    public void aSavedCardPaysThroughThePaymentPage() throws Exception {
        // Approval makes submitting the page end in the success code.
        gateway.approve(GatewayStandIn.EXAMPLE_ACCESS_KEY);
        SavedCardActivity saved = open(0, SavedCardActivity.class);
        cards(saved).getChildAt(0).performClick();
        assertEquals("4111-XXXX-XXXX-1111", ((TextView) saved.findViewById(R.id.text_selected_saved_card_no)).getText().toString());
        type(saved, R.id.selected_edit_cvv_number, "321");
        saved.findViewById(R.id.button_pay_saved_card).performClick();
        PWEProcessPaymentActivity page = next(saved, PWEProcessPaymentActivity.class);
        // The CVV reaches the payment page encrypted; decrypting it for the example key must give
        // back the typed 321.
        assertEquals("321", gateway.decrypt(GatewayStandIn.EXAMPLE_ACCESS_KEY, page.getIntent().getStringExtra("saved_card_cvv")));
        // Opening the payment page stops this screen's countdown: progress is left at 105 and
        // minutes*60 + seconds is 0.
        assertEquals("the saved card screen's countdown stops under the payment page", 105, SavedCardActivity.progress);
        assertEquals(0, SavedCardActivity.minutes * 60 + SavedCardActivity.seconds);

        submitPaymentPage(page);
        Intent result = merchantResult(page);
        assertEquals(StaticDataModel.TXN_SUCCESS_CODE, result.getStringExtra("result"));
        assertEquals(1010.0, new JSONObject(result.getStringExtra("payment_response")).getDouble("amount"), 0);
    }

    @Test
    public void payNeedsACvvUnlessTheCustomerHasNone() throws Exception {
        SavedCardActivity saved = open(0, SavedCardActivity.class);
        // The second card, paid first with no CVV, shows the inline error and starts no activity.
        cards(saved).getChildAt(1).performClick();
        saved.findViewById(R.id.button_pay_saved_card).performClick();
        assertEquals("Enter CVV number", ((TextView) saved.findViewById(R.id.text_cvv_error)).getText().toString());
        assertNull(shadowOf(saved).peekNextStartedActivityForResult());

        ((CheckBox) saved.findViewById(R.id.selected_check_dont_have_cvv)).setChecked(true);
        // With the no-CVV box ticked, the same click starts the page with iscvv "on" and card_id
        // "12"; without approval, submitting gives the failed code.
        saved.findViewById(R.id.button_pay_saved_card).performClick();
        PWEProcessPaymentActivity page = next(saved, PWEProcessPaymentActivity.class);
        assertEquals("on", page.getIntent().getStringExtra("iscvv"));
        assertEquals("12", page.getIntent().getStringExtra("card_id"));
        assertEquals(StaticDataModel.TXN_FAILED_CODE, merchantResultOf(page));
    }

    /**
     * Submits the page and returns only the result code the merchant app sees.
     */
    private String merchantResultOf(PWEProcessPaymentActivity page) throws Exception {
        submitPaymentPage(page);
        return merchantResult(page).getStringExtra("result");
    }

    @Test
    public void aDeletedCardIsGoneFromTheListAndTheStoredCards() throws Exception {
        SavedCardActivity saved = open(0, SavedCardActivity.class);
        // Deleting the 4111 card leaves only 5555, both in the adapter and in the stored JSON and
        // the session.
        cards(saved).getChildAt(0).findViewById(R.id.img_delete_saved_card).performClick();
        waitUntil(() -> cards(saved).getAdapter().getItemCount() == 1);
        assertEquals("5555-XXXX-XXXX-4444", ((TextView) cards(saved).getChildAt(0).findViewById(R.id.text_saved_card_number)).getText().toString());
        assertEquals(1, new JSONArray(new MerchentPaymentInfoHandler(saved).getSavedCards()).length());
        assertEquals(1, session().getJSONArray("saved_cards").length());

        // A new screen started with the same intent also shows one card, so the removal lasts.
        SavedCardActivity again = start(SavedCardActivity.class, saved.getIntent());
        assertEquals(1, cards(again).getAdapter().getItemCount());
    }

    @Test
    public void aDeleteTheGatewayRefusesKeepsTheCard() throws Exception {
        SavedCardActivity saved = open(0, SavedCardActivity.class);
        // Removing the card from the session first makes the gateway refuse the delete; the screen
        // toasts, keeps both cards on screen and in storage, and stays open.
        session().getJSONArray("saved_cards").remove(0);
        cards(saved).getChildAt(0).findViewById(R.id.img_delete_saved_card).performClick();
        waitUntil(() -> "Unable to delete the card ,Please try again".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(2, cards(saved).getAdapter().getItemCount());
        assertEquals(2, new JSONArray(new MerchentPaymentInfoHandler(saved).getSavedCards()).length());
        assertTrue(!saved.isFinishing());
    }
}
