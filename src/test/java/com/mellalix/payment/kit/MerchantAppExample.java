package com.mellalix.payment.kit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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

    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    @Test
    public void run() {
        PWECouponsActivity checkout = startCheckout(GatewayStandIn.EXAMPLE_ACCESS_KEY);
        RecyclerView coupons = (RecyclerView) checkout.findViewById(R.id.rvCoupons);
        layOut(coupons);
        coupons.getChildAt(0).findViewById(R.id.cardviewCoupons).performClick();
        checkout.findViewById(R.id.button_coupons_continue).performClick();

        PWEPaymentOptionActivity options = next(checkout, PWEPaymentOptionActivity.class);
        options.findViewById(R.id.button_cancel_txn_payment_option).performClick();
        RecyclerView reasons = (RecyclerView) options.findViewById(R.id.rvCancellationReasons);
        layOut(reasons);
        reasons.getChildAt(0).performClick();
        options.findViewById(R.id.btn_abort_txn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(options::isFinishing);

        Intent result = merchantResult(options);
        System.out.println("result: " + result.getStringExtra("result"));
        System.out.println("payment_response: " + result.getStringExtra("payment_response"));
    }
}
