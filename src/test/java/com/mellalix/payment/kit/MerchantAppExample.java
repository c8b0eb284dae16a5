package com.mellalix.payment.kit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import gateway.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's example: the merchant app's part of one checkout, against the gateway stand-in.
 * It starts the checkout for the example session, picks a coupon, continues to the payment
 * options, cancels with a reason and prints what the merchant app receives.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantAppExample extends KitTestSupport {

    @Test
    public void run() {
        PWECouponsActivity checkout = startCheckout(GatewayStandIn.EXAMPLE_ACCESS_KEY);
        layOut(checkout, R.id.rvCoupons).getChildAt(0).findViewById(R.id.cardviewCoupons).performClick();
        checkout.findViewById(R.id.button_coupons_continue).performClick();

        PWEPaymentOptionActivity options = next(checkout, PWEPaymentOptionActivity.class);
        options.findViewById(R.id.button_cancel_txn_payment_option).performClick();
        layOut(options, R.id.rvCancellationReasons).getChildAt(0).performClick();
        options.findViewById(R.id.btn_abort_txn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(options::isFinishing);

        Intent result = merchantResult(options);
        System.out.println("result: " + result.getStringExtra("result"));
        System.out.println("payment_response: " + result.getStringExtra("payment_response"));
    }
}
