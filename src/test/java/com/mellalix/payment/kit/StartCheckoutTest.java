/*
 * Exercises the start of a checkout on the coupons screen: loading the session for an access key,
 * choosing coupons within their allowed worth, and handing off to the payment options. The failure
 * tests cover an unknown key, a stopped gateway and a countdown that runs out, and each one checks
 * the result code the screen finishes with. Tapping a selected coupon again deselects it, which
 * the worth test uses to reset the selected worth.
 */
package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.PWEBankCodeHandler;
import datamodels.StaticDataModel;
import gateway.GatewayStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartCheckoutTest extends KitTestSupport {

    /**
     * Clicks the card view inside the row, which is what toggles a coupon.
     */
    private static void selectCoupon(PWECouponsActivity checkout, int position) {
        layOut(checkout, R.id.rvCoupons).getChildAt(position).findViewById(R.id.cardviewCoupons).performClick();
    }

    @Test
    public void startLoadsTheSessionAndContinuesWithTheSelectedCoupons() {
        // A good start stores merchant data in preferences, fills the static customer phone and
        // RSA public key, and sets txnSessionStartFlag to 1.
        PWECouponsActivity checkout = startCheckout(GatewayStandIn.EXAMPLE_ACCESS_KEY);

        MerchentPaymentInfoHandler info = new MerchentPaymentInfoHandler(checkout);
        assertEquals("Example Store", info.getMerchantName());
        assertEquals(1000.0f, info.getPayAmount(), 0);
        assertTrue(new PWEBankCodeHandler(checkout).getBankCodeString().contains("POCKET"));
        assertEquals("9876543210", StaticDataModel.CUSTOMER_PHONE);
        assertTrue(StaticDataModel.public_key_for_rsa.length() > 200);
        assertEquals(1, StaticDataModel.txnSessionStartFlag);

        selectCoupon(checkout, 0);
        checkout.findViewById(R.id.button_coupons_continue).performClick();
        // The options intent carries the chosen coupon ids and the saved card flag.
        Intent options = shadowOf(checkout).peekNextStartedActivityForResult().intent;
        assertEquals("[C1]", options.getStringArrayListExtra("selectedCouponIdList").toString());
        assertEquals(1, options.getIntExtra("saved_card_flag_main", 0));
        // The time left, rem_minutes*60 + rem_seconds, must exceed 840 seconds.
        assertTrue(options.getIntExtra("rem_minutes", 0) * 60 + options.getIntExtra("rem_seconds", 0) > 14 * 60);
        next(checkout, PWEPaymentOptionActivity.class);
    }

    @Test
    public void couponsAreSelectedWithinTheAllowedWorth() {
        PWECouponsActivity checkout = startCheckout(GatewayStandIn.EXAMPLE_ACCESS_KEY);
        MerchentPaymentInfoHandler info = new MerchentPaymentInfoHandler(checkout);

        // Coupon 1 alone is worth 200, so coupon 0 is refused on top of it; a second tap on coupon
        // 1 brings the worth back to 0.
        selectCoupon(checkout, 1);
        selectCoupon(checkout, 0);
        assertEquals("Sorry ! you can not select more coupons", ShadowToast.getTextOfLatestToast());
        assertEquals(200f, info.getCouponSelectedWorth(), 0);

        selectCoupon(checkout, 1);
        assertEquals(0f, info.getCouponSelectedWorth(), 0);
        // Raising the allowed worth to 350 admits both coupons, 200 + 150.
        info.setCouponAllowedWorth(350f);
        selectCoupon(checkout, 0);
        selectCoupon(checkout, 1);
        assertEquals(350f, info.getCouponSelectedWorth(), 0);
    }

    @Test
    public void anUnknownAccessKeyEndsTheCheckout() throws Exception {
        // An unknown key finishes the screen with RESULT_CANCELED, the invalid-input code and
        // "Invalid access key".
        PWECouponsActivity checkout = startCheckout("NO-SUCH-KEY");
        assertTrue(checkout.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, resultCode(checkout));
        Intent result = shadowOf(checkout).getResultIntent();
        assertEquals(StaticDataModel.TXN_INVALID_INPUT_DATA_CODE, result.getStringExtra("result"));
        assertEquals("Invalid access key", new JSONObject(result.getStringExtra("payment_response")).getString("error"));
    }

    @Test
    public void noAnswerFromTheGatewayEndsTheCheckout() {
        // With the gateway stopped before the start, the screen finishes with the server-error
        // code.
        gateway.stop();
        PWECouponsActivity checkout = startCheckout(GatewayStandIn.EXAMPLE_ACCESS_KEY);
        assertTrue(checkout.isFinishing());
        assertEquals(StaticDataModel.TXN_ERROR_SERVER_ERROR_CODE, shadowOf(checkout).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void aSessionWithoutCouponsGoesStraightToTheOptionsAndATapOpensTheOption() throws Exception {
        // With no coupons, the start opens the options itself and stays open beneath them.
        session().put("coupons", new org.json.JSONArray());
        PWECouponsActivity checkout = startCheckout(GatewayStandIn.EXAMPLE_ACCESS_KEY);
        PWEPaymentOptionActivity options = next(checkout, PWEPaymentOptionActivity.class);
        GridView grid = (GridView) options.findViewById(R.id.list_payment_option);
        // A null view is enough to run the grid's item listener; position 6 is UPI.
        grid.performItemClick(null, 6, 0);
        assertEquals(PWEUpiActivity.class.getName(), shadowOf(options).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(checkout.isFinishing());
    }

    @Test
    public void aCouponsImageOpensItsDetails() {
        PWECouponsActivity checkout = startCheckout(GatewayStandIn.EXAMPLE_ACCESS_KEY);
        selectCoupon(checkout, 1);
        RecyclerView coupons = (RecyclerView) checkout.findViewById(R.id.rvCoupons);
        // The coupon image opens the details, and home in their menu finishes them.
        coupons.getChildAt(1).findViewById(R.id.image_view_view_coupon).performClick();
        Intent detailIntent = shadowOf(checkout).getNextStartedActivity();
        PWECouponsDetailActivity detail = start(PWECouponsDetailActivity.class, detailIntent);
        assertEquals("20% off books", ((android.widget.TextView) detail.findViewById(R.id.text_coupon_detail_offer_title)).getText().toString());
        detail.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void theStartEndsTheCheckoutWhenTheSessionRunsOut() throws Exception {
        PWECouponsActivity checkout = startCheckout(GatewayStandIn.EXAMPLE_ACCESS_KEY);
        // Two seconds left makes the start time out and reset txnSessionStartFlag to 0.
        PWECouponsActivity.minutes = 0;
        PWECouponsActivity.seconds = 2;
        waitUntil(checkout::isFinishing);
        assertEquals(StaticDataModel.TXN_TIMEOUT_CODE, shadowOf(checkout).getResultIntent().getStringExtra("result"));
        assertEquals(0, StaticDataModel.txnSessionStartFlag);
    }
}
