package com.mellalix.payment.kit;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import datamodels.StaticDataModel;

/**
 * Shows a payment error (extras error and error_desc). Its button, or back, closes it and hands the
 * error on: a card the gateway refused (is_invalid_input_details 1) goes back to the card screen
 * through the payment page; any other error ends the payment on the screen on top (the payment
 * page, UPI or Ola Money) with false_response and is_server_error.
 */
public class PWEErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pweerror);
        ((TextView) findViewById(R.id.text_error_title)).setText(getIntent().getStringExtra("error"));
        ((TextView) findViewById(R.id.text_error_desc)).setText(getIntent().getStringExtra("error_desc"));
        findViewById(R.id.button_error_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        String false_response = getIntent().getStringExtra("false_response");
        int is_server_error = getIntent().getIntExtra("is_server_error", 0);
        if (getIntent().getIntExtra("is_invalid_input_details", 0) == 1) {
            StaticDataModel.topActivityProcPay.backToPaymentOptions();
        } else if (StaticDataModel.PAY_ACTIVITY_STACK_TOP == 7) {
            StaticDataModel.topActivityProcPay.setErrorResult(1, false_response, is_server_error);
        } else if (StaticDataModel.PAY_ACTIVITY_STACK_TOP == 10) {
            StaticDataModel.topActivityUPI.setErrorResult(1, false_response, is_server_error);
        } else if (StaticDataModel.PAY_ACTIVITY_STACK_TOP == 12) {
            StaticDataModel.topActivityOla.setErrorResult(1, false_response, is_server_error);
        }
    }
}
