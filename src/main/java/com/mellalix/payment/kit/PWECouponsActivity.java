/*
 * Runs the first checkout screen. onCreate picks the test or live endpoint, clears the expired
 * flag and stores the access key, then loadPaymentInfo fetches the session. When the reply's
 * status is true, the info is stored for later screens, the countdown starts and the coupons are
 * listed; if there are no coupons, the payment options open at once. The countdown lives in the
 * static minutes, seconds and progress, advances once a second on the main thread, and is passed
 * to PWEPaymentOptionActivity as extras. The screen ends through setCheckoutResult, a timeout or
 * onActivityResult, and each path stops the timer before finishing.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.PWEBankCodeHandler;
import PWESharedPreferences.TxnTimeoutHandler;

import adapters.CouponsAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import clientRequestsApi.RetroAPI;

import datamodels.CouponDataModel;
import datamodels.StaticDataModel;

import helper.PayAmountHelper;
import helper.ToStringConverterFactory;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import listeners.selectedCouponListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import receivers.ConnectivityReceiver;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The checkout's start, which the merchant app opens for result with the extras access_key and
 * pay_mode ("test" or live). It loads the session's payment info from the gateway and stores it for
 * the other screens, starts the session countdown, lets the customer pick coupons within the allowed
 * worth, then opens the payment options. Whatever result comes back goes to the merchant app.
 */
public class PWECouponsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These are static, so the latest countdown can be read outside the instance. progress is the
     * share of the defined session that has elapsed, from 0 to 100.
     */
    public static int minutes, seconds, progress = 0;
    /**
     * Stays 1 while the countdown may advance. stopTimer sets it to 0, so a tick already posted to
     * the handler does nothing after the Timer is cancelled.
     */
    public int remaining_time_update_flag = 1;
    /**
     * A java.util.Timer cannot schedule again once cancelled, so each instance can start its
     * session only once.
     */
    private Timer timerSession = new Timer();
    /**
     * Field initializers run on the main thread, so this Handler posts the ticks to the UI thread,
     * where they may touch views.
     */
    private final Handler handler = new Handler();
    private Menu coupons_menu;
    private ProgressBar txnSessionProgress;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerViewCoupons;
    private Button buttonContinue;
    private MerchentPaymentInfoHandler paymentInfoHandler;
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    private ArrayList<CouponDataModel> couponList = new ArrayList<CouponDataModel>();
    /**
     * Holds the IDs of the chosen coupons in the order they were picked, and is passed to the next
     * screen.
     */
    private ArrayList<String> selectedCouponIdList = new ArrayList<String>();
    private int saved_card_flag = 0;
    private String saved_cards = "";
    private String EndPointUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwecoupons);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Pay with mellalix");
        txnSessionProgress = (ProgressBar) findViewById(R.id.txn_session_progress_bar);
        recyclerViewCoupons = (RecyclerView) findViewById(R.id.rvCoupons);
        recyclerViewCoupons.setLayoutManager(new LinearLayoutManager(this));
        buttonContinue = (Button) findViewById(R.id.button_coupons_continue);
        buttonContinue.setOnClickListener(this);
        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        String access_key = getIntent().getStringExtra("access_key");
        String pay_mode = getIntent().getStringExtra("pay_mode");
        // Any pay_mode other than "test", including a missing extra (null), selects the live
        // endpoint.
        if ("test".equals(pay_mode))
            EndPointUrl = StaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        else
            EndPointUrl = StaticDataModel.REST_BASE_URL + "/webservice/";

        // The flag is cleared before loading so that an earlier session's expiry does not end this
        // one in onResume.
        new TxnTimeoutHandler(this).setIsTxnSessionExpire(false);
        paymentInfoHandler = new MerchentPaymentInfoHandler(this);
        paymentInfoHandler.setMerchantAccessKey(access_key);
        paymentInfoHandler.setPaymentMode(pay_mode);
        loadPaymentInfo(access_key);
    }

    private void loadPaymentInfo(String access_key) {
        progressDialog.show();
        // The body comes back as a String and is parsed into a JSONObject below.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(EndPointUrl).addConverterFactory(new ToStringConverterFactory()).build();
        retrofit.create(RetroAPI.class).getPaymentInfo(access_key).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                progressDialog.dismiss();
                try {
                    JSONObject paymentInfo = new JSONObject(response.body());
                    // When status is false, the gateway's error text is passed on with the
                    // invalid-input code; optString yields "" if there is no error field.
                    if (paymentInfo.getBoolean("status")) {
                        storePaymentInfo(paymentInfo);
                        // Storing comes first because showCoupons may go straight to
                        // startPaymentOptions, which reads saved_cards and the other stored
                        // values.
                        startSession();
                        showCoupons(paymentInfo.getJSONArray("coupons"));
                    } else {
                        setCheckoutResult(StaticDataModel.TXN_INVALID_INPUT_DATA_CODE, paymentInfo.optString("error"));
                    }
                } catch (Exception e) {
                    // Any exception ends the checkout with the server-error code, including a
                    // missing key or an unparsable body; values stored before the failure stay in
                    // preferences.
                    setCheckoutResult(StaticDataModel.TXN_ERROR_SERVER_ERROR_CODE, "Invalid response from the server.");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                progressDialog.dismiss();
                // Reached when the request itself fails, for example when there is no network.
                setCheckoutResult(StaticDataModel.TXN_ERROR_SERVER_ERROR_CODE, "Server error occured.");
            }
        });
    }

    /**
     * Stores the session where the other screens read it: MerchentPaymentInfoHandler,
     * PWEBankCodeHandler, and StaticDataModel's RSA key and customer phone.
     */
    private void storePaymentInfo(JSONObject paymentInfo) throws JSONException {
        // getString, getInt and getDouble throw on a missing key, so one absent field stops
        // storing and the caller's catch ends the checkout.
        paymentInfoHandler.setMerchantName(paymentInfo.getString("merchant_name"));
        paymentInfoHandler.setMerchantTxnId(paymentInfo.getString("txn_id"));
        paymentInfoHandler.setPayAmount((float) paymentInfo.getDouble("amount"));
        String[] options = {"is_debit", "is_credit", "is_net_bank", "is_cash_card", "is_debit_atm_pin", "is_upi", "is_emi", "is_saved_card", "is_ola_money"};
        for (String option : options) {
            paymentInfoHandler.setPaymentOptionFlag(option, paymentInfo.getInt(option));
        }
        paymentInfoHandler.setIsCReasonEabled(paymentInfo.getInt("is_cancel_reason_enabled"));
        paymentInfoHandler.setCancelReasons(paymentInfo.getJSONArray("cancel_reasons").toString());
        paymentInfoHandler.setIsDiscountCouponEnabled(paymentInfo.getBoolean("is_discount_code_enabled"));
        paymentInfoHandler.setDiscountCodeListDetails(paymentInfo.getJSONArray("discount_codes").toString());
        paymentInfoHandler.setCouponAllowedWorth((float) paymentInfo.getDouble("coupon_allowed_worth"));
        // Reset for each new session so coupons chosen in an earlier one do not count against this
        // allowed worth.
        paymentInfoHandler.setCouponSelectedWorth(0);
        saved_cards = paymentInfo.getJSONArray("saved_cards").toString();
        saved_card_flag = paymentInfo.getInt("saved_card_flag");
        paymentInfoHandler.setSavedCards(saved_cards);
        paymentInfoHandler.setIsCustomerSurcharge(paymentInfo.getInt("is_customer_surcharge"));
        paymentInfoHandler.setCustomerSurchargeDetails(paymentInfo.getJSONObject("customer_surcharge_details").toString());
        paymentInfoHandler.setEmiBanks(paymentInfo.getJSONArray("emi_banks").toString());
        new PayAmountHelper(this).resetAppliedCouponFlag(false, "", "", "");
        new PWEBankCodeHandler(this).setBankCodeString(paymentInfo.getJSONArray("bank_codes").toString());
        StaticDataModel.public_key_for_rsa = paymentInfo.getString("public_key");
        StaticDataModel.CUSTOMER_PHONE = paymentInfo.getString("customer_phone");
        // Replaces the fixed title set in onCreate with the merchant name from the reply.
        getSupportActionBar().setTitle(paymentInfo.getString("merchant_name"));
    }

    private void showCoupons(JSONArray coupons) throws JSONException {
        // Coupons are added in the reply's order, and each price is narrowed from double to float.
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject couponObj = coupons.getJSONObject(i);
            CouponDataModel coupon = new CouponDataModel();
            coupon.coupon_id = couponObj.getString("coupon_id");
            coupon.coupon_brand = couponObj.getString("brand");
            coupon.coupon_offer_title = couponObj.getString("offer_title");
            coupon.coupon_price = (float) couponObj.getDouble("price");
            coupon.coupon_image_location = couponObj.getString("image");
            couponList.add(coupon);
        }
        // With no coupons this screen is skipped; the return keeps the adapter and the Continue
        // button from being set up.
        if (couponList.isEmpty()) {
            startPaymentOptions();
            return;
        }
        CouponsAdapter couponsAdapter = new CouponsAdapter(couponList, getApplicationContext(), this);
        // The adapter has already checked the allowed worth; the selection is kept here.
        couponsAdapter.setSelectedCouponListener(new selectedCouponListener() {
            @Override
            public void selectedCouponPrice(CouponDataModel coupon, boolean selected, int position) {
                // The running total moves by each coupon's price. For example, from 0, selecting
                // coupons priced 100 and 50 gives 150, and deselecting the 100 leaves 50. remove
                // takes out the first matching ID.
                float worth = paymentInfoHandler.getCouponSelectedWorth();
                if (selected) {
                    paymentInfoHandler.setCouponSelectedWorth(worth + coupon.coupon_price);
                    selectedCouponIdList.add(coupon.coupon_id);
                } else {
                    paymentInfoHandler.setCouponSelectedWorth(worth - coupon.coupon_price);
                    selectedCouponIdList.remove(coupon.coupon_id);
                }
            }
        });
        recyclerViewCoupons.setAdapter(couponsAdapter);
        // The Continue button appears only when there are coupons to show.
        buttonContinue.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_coupons_continue)
            startPaymentOptions();
    }

    private void startPaymentOptions() {
        Intent intent = new Intent(this, PWEPaymentOptionActivity.class);
        intent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
        // The remaining time and progress go along so the next screen's countdown carries on from
        // this one.
        intent.putExtra("rem_minutes", minutes);
        intent.putExtra("rem_seconds", seconds);
        intent.putExtra("current_progress", progress);
        intent.putExtra("saved_card_flag_main", saved_card_flag);
        intent.putExtra("saved_cards", saved_cards);
        // That screen's result comes back to onActivityResult under PWE_REQUEST_CODE.
        startActivityForResult(intent, StaticDataModel.PWE_REQUEST_CODE);
    }

    /**
     * The session runs TXN_SESSION_REM_MINUTES plus TXN_SESSION_REM_SECONDS from now; the countdown
     * of every screen advances while StaticDataModel.txnSessionStartFlag is 1.
     */
    private void startSession() {
        StaticDataModel.txnSessionStartFlag = 1;
        minutes = StaticDataModel.TXN_SESSION_REM_MINUTES;
        seconds = StaticDataModel.TXN_SESSION_REM_SECONDS;
        progress = 0;
        remaining_time_update_flag = 1;
        // The first tick comes after one second and then one each second. TimerTask runs on the
        // Timer's own thread, so it only posts onSessionTick to the handler.
        timerSession.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        onSessionTick();
                    }
                });
            }
        }, 1000, 1000);
    }

    private void onSessionTick() {
        if (remaining_time_update_flag == 0 || StaticDataModel.txnSessionStartFlag != 1)
            return;
        // Minutes and seconds are folded into one count of seconds and then split again, so 2:00
        // becomes 119, which is 1:59. If the defined session is 10 minutes and 300 seconds remain,
        // progress is 100 - 50 = 50.
        int remaining = minutes * 60 + seconds - 1;
        minutes = remaining / 60;
        seconds = remaining % 60;
        progress = (int) (100 - remaining * 100 / (StaticDataModel.TXN_SESSION_DEFINED_MINUTES * 60));
        txnSessionProgress.setProgress(progress);
        // The menu may not be created yet on the first ticks, so the title is only updated once it
        // exists.
        if (coupons_menu != null)
            coupons_menu.findItem(R.id.menu_txn_session_time).setTitle(String.format(" %02d:%02d ", minutes, seconds));
        // At zero the timer stops and the session is marked expired. If the screen is in front it
        // ends now; otherwise onResume sees the flag and ends it later.
        if (remaining <= 0) {
            stopTimer();
            TxnTimeoutHandler txnTimeoutHandler = new TxnTimeoutHandler(this);
            txnTimeoutHandler.setIsTxnSessionExpire(true);
            if (!txnTimeoutHandler.IsMinimize())
                setTimeoutResult();
        }
    }

    /**
     * The flag is cleared before cancel so that ticks already queued on the handler are ignored.
     */
    public void stopTimer() {
        remaining_time_update_flag = 0;
        timerSession.cancel();
    }

    private void setTimeoutResult() {
        // Setting the flag to 0 also makes any later tick here return early.
        StaticDataModel.txnSessionStartFlag = 0;
        setCheckoutResult(StaticDataModel.TXN_TIMEOUT_CODE, "Transaction timeout.");
    }

    /**
     * Every failure exit reports RESULT_CANCELED, carrying the result code and a JSON payload with
     * the error text.
     */
    private void setCheckoutResult(String result, String error) {
        stopTimer();
        JSONObject response = new JSONObject();
        try {
            response.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("payment_response", response.toString());
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == StaticDataModel.PWE_REQUEST_CODE) {
            stopTimer();
            // The child's result code and data are passed to the merchant app unchanged.
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pwe_pay_opt, menu);
        coupons_menu = menu;
        return true;
    }

    @Override
    protected void onStart() {
        StaticDataModel.PAY_ACTIVITY_STACK_TOP = 11;
        StaticDataModel.topActivityCoup = this;
        super.onStart();
    }

    @Override
    protected void onResume() {
        TxnTimeoutHandler txnTimeoutHandler = new TxnTimeoutHandler(this);
        // Cleared on return to the foreground, so a timeout from here on ends the screen at once.
        // An expiry that happened while the app was in the background is acted on now.
        txnTimeoutHandler.setIsMinimize(false);
        if (txnTimeoutHandler.IsTxnSessionExpire())
            setTimeoutResult();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // While the app is in the background, a timeout only sets the expired flag, and onResume
        // acts on it.
        new TxnTimeoutHandler(this).setIsMinimize(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer here stops any further ticks from posting to a destroyed screen.
        unregisterReceiver(connectivityReceiver);
        timerSession.cancel();
        super.onDestroy();
    }
}
