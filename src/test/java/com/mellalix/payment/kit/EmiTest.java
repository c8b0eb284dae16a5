/*
 * Tests the EMI screen: a plan must be picked from the first bank's plans before pay goes on, and
 * the picked plan's bank and id then travel with the payment. The card form uses the credit ids,
 * so CardPaymentTest's ids and fillCard are reused. The plan rows show the instalment and total
 * cost for the session's amount.
 */
package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import datamodels.StaticDataModel;
import gateway.GatewayStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmiTest extends KitTestSupport {

    /**
     * Clicks the first bank in the grid, then lays out the plan list so that getChildAt finds its
     * rows.
     */
    private static RecyclerView plans(PWEEmiActivity emi) {
        ((GridView) emi.findViewById(R.id.emi_banks_grid)).performItemClick(null, 0, 0);
        return layOut(emi, R.id.rvEmiPlans);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void anEmiPaymentWithAPickedPlanReachesTheMerchantApp() throws Exception {
        gateway.approve(GatewayStandIn.EXAMPLE_ACCESS_KEY);
        // Changes the second plan's description in the session before the screen loads it; the
        // payment must still succeed with this text.
        session().getJSONArray("emi_banks").getJSONObject(0).getJSONArray("emi_plans").getJSONObject(1).put("emi_desc", "6 months' plan");
        // Index 7 is EMI in the example session's payOptions order.
        PWEEmiActivity emi = open(7, PWEEmiActivity.class);
        plans(emi).getChildAt(1).performClick();
        CardPaymentTest.fillCard(emi, CardPaymentTest.CREDIT, CardPaymentTest.VISA, 12, 1, "123");
        // The total is read before pay so it can be compared with the charged amount afterwards.
        String shown = text(emi.getWindow().getDecorView(), R.id.text_total_payment_amount);
        emi.findViewById(R.id.button_pay_credit_card_opt).performClick();
        PWEProcessPaymentActivity page = next(emi, PWEProcessPaymentActivity.class);
        assertEquals("emiview", page.getIntent().getStringExtra("paymentoption"));
        assertEquals("CITYEMI", page.getIntent().getStringExtra("emi_bank"));
        // Row 1 is the plan whose id is CITY6, sent inside emi_dict.
        assertEquals("CITY6", new JSONObject(page.getIntent().getStringExtra("emi_dict")).getString("emi_id"));

        submitPaymentPage(page);
        Intent result = merchantResult(page);
        assertEquals(StaticDataModel.TXN_SUCCESS_CODE, result.getStringExtra("result"));
        JSONObject charged = new JSONObject(result.getStringExtra("payment_response"));
        assertEquals("emiview", charged.getString("mode"));
        assertEquals("the credit card's fee is charged as the screen shows", " ₹ 1020.0", shown);
        // The charged amount, formatted as the screen formats it, must equal the total that was
        // shown.
        assertEquals(shown, " ₹ " + charged.getDouble("amount"));
    }

    @Test
    public void payNeedsAPlan() throws Exception {
        PWEEmiActivity emi = open(7, PWEEmiActivity.class);
        CardPaymentTest.fillCard(emi, CardPaymentTest.CREDIT, CardPaymentTest.VISA, 12, 1, "123");
        emi.findViewById(R.id.button_pay_credit_card_opt).performClick();
        // Without a plan, pay only shows a toast and starts nothing.
        assertEquals("Please select an EMI plan", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(emi).peekNextStartedActivityForResult());
    }

    @Test
    public void thePlansShowTheInstalmentAndCostOfTheSessionsAmount() throws Exception {
        PWEEmiActivity emi = open(7, PWEEmiActivity.class);
        // Row 0 is the 3-month plan: 340.02 × 3 = 1020.06, the total cost shown.
        View threeMonths = plans(emi).getChildAt(0);
        assertEquals("3 months@12%", text(threeMonths, R.id.txt_emi_plan));
        assertEquals("340.02", text(threeMonths, R.id.txt_emi_instalment));
        assertEquals("1020.06", text(threeMonths, R.id.txt_emi_total_cost));
    }
}
