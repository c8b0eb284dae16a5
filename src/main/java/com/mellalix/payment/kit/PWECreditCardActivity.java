/*
 * Collects a new credit card's details, checks them on the device, encrypts each field with RSA
 * and passes them to PWEProcessPaymentActivity through startActivityForResult. A once-a-second
 * countdown and a progress bar run on Timers that post to main-thread handlers. They share the
 * static minutes, seconds and progress with the next screen, which receive them through intent
 * extras and send them back the same way. Discount codes go through PWEDiscountCodeHelper, which
 * calls back into validateApplyDiscountCode and setBasicInfo, and any edit to the card number
 * clears an applied coupon. Cancelling either opens a confirm dialog or first shows a reason
 * picker, then sends a cancel request that can be retried. The finishing paths call stopTimer
 * before setting a result string for the caller.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.TxnTimeoutHandler;

import adapters.CancellationReasonAdapter;
import adapters.CustomSpinnerAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.CardValidationModel;
import datamodels.DiscountCodeDataModel;
import datamodels.StaticDataModel;

import helper.PWEDiscountCodeHelper;
import helper.PayAmountHelper;
import helper.RsaHelper;
import helper.ToStringConverterFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import listeners.CancelReasonListener;
import listeners.ConnectionDetector;
import listeners.DiscountCodeListener;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Every click listener registered in initViews points at this activity, so onClick tells the views
 * apart by id.
 */
public class PWECreditCardActivity extends AppCompatActivity implements View.OnClickListener {


    LinearLayout linearLayoutRoot, linearLayoutExpDateHolder, linearLayoutcertificateHolder, linearMainViewHolder, linearOtherReasonHolder, linearCancellationReason, linearSaveCardCheckHolder;
    public LinearLayout linearDiscountCodeHolder, linearAppliedDiscountCodeHolder, linearApplyDiscountCodeHolder, linearDiscountedAmountHolder, linearConvFeeWithDiscountHolder;
    private RsaHelper rsaHelper;
    /**
     * Taken from the "saved_card_flag" extra in onCreate. A value of 1 shows the save-card
     * checkbox row and any other value hides it.
     */
    private int is_save_card = 0;
    private LinearLayout linear_test_env_notif_holder;
    /**
     * Built in onCreate from the payment mode, using the test base URL or the live one followed by
     * "/webservice/". It is the Retrofit base for the cancel request.
     */
    String EndPointUrl = "";
    /**
     * Filled once by setCardValidatorExpression. The card number watcher takes the first pattern
     * in list order that matches, so changing the order changes which card type wins on
     * overlapping prefixes.
     */
    ArrayList<CardValidationModel> listCardExpression = new ArrayList<>();
    /**
     * Index 0 is "None", followed by the current year and the next fifty.
     */
    ArrayList<String> CCExpiryYears = new ArrayList<>();
    /**
     * Index 0 is "None", so a spinner position equals the month number, and onClick and
     * validateAllFields rely on that.
     */
    ArrayList<String> CCExpiryMonths = new ArrayList<>();
    public MerchentPaymentInfoHandler payinfoHandler;
    public PayAmountHelper pamtHelper;
    public TextView tvAmtPayablelabel, tv_internet_label;

    CustomSpinnerAdapter spinnerYearAdapter, spinnerMonthAdapter;
    public Button buttonUserCancell;
    Button buttonPayCredit;
    private Spinner spinnerExpMonth, spinnerExpYear;
    public ProgressBar txnSessionProgress;
    private LinearLayoutManager layoutManager_c_rasons;
    private RecyclerView recyclerView_cancellationReason;
    private CancellationReasonAdapter cancellation_reason_adapter;
    public ImageView ivShowDiscountCodePopup, buttonResetAppliedDiscount;
    EditText editCardNumber, editNameOnCard, editCVVNumber;
    private EditText editOtherCancelReason;
    /**
     * open_payment_option blocks a second payment launch while one is in flight. It goes false
     * when processPayment is called and back to true in onResume or after a failed validation.
     * is_other_reason_flag is true while the "Any other reason" entry is picked.
     */
    private boolean is_other_reason_flag, open_payment_option;
    private CheckBox chechebox_save_card;
    public TextView tvAppliedDiscountCode, tvAppliedDiscountType, tvAvailableCodesCount, tvConvFeeWithDiscount, tvDiscountedAmount, tvDiscountAmount;
    public TextView tvCardNumberError, tvNameOnCardError, tvExpMonthError, tvExpYearError, tvCvvError;
    /**
     * Created while the activity is being built on the main thread, so runnables posted from the
     * Timer thread run on the UI thread and may touch views.
     */
    final Handler handler = new Handler();
    Timer timerSession = new Timer();
    Timer progressTimer = new Timer();
    TimerTask mTimerTask, progressTimerTask;
    private TextView tv_conv_fee_header;

    final Handler progresshandler = new Handler();
    private Button buttonContinue, buttonAbort;
    public View viewDiscountDivider;
    /**
     * Set by setExpiryDateInputs. Months are 1 to 12 because Calendar.MONTH is zero-based and gets
     * 1 added.
     */
    int currentMonth;
    int currentYear;
    Drawable cardDrawable;
    public int count;
    public String access_key = null;
    public String paymentoption = null;
    public String bankname = null;
    public String card_num = "";
    public String name_on_card = "";
    public String cardType = "";
    public String exp_date = "";
    public String selected_coupon = null;
    public String otherbankname = null;
    public String cvv = "";
    public String userAgent = null;
    public String device = null;
    public int ismobile = 1;
    public String selected_card_type = "";
    public String is_cvv_param = null;

    /**
     * Static, so it outlives this instance. It is seeded from the "rem_minutes" extra in onCreate,
     * counted down by the session timer and handed to the next screen in processPayment.
     */
    public static int minutes;
    public static int seconds;
    public int remaining_time_update_flag = 1;
    /**
     * Progress bar value from 0 to 100. stopTimer sets it to
     * StaticDataModel.TXN_STOP_PROGRESS_CODE, and the progress task takes that as the signal to
     * cancel itself.
     */
    public static int progress;
    /**
     * Becomes 1 once the options menu exists. Timer ticks can arrive before that, so every access
     * to pwe_cc_menu checks this flag first.
     */
    private int create_options_menu_flag = 0;
    private Menu pwe_cc_menu;
    /**
     * Set to 1 when a non-digit was typed into the CVV field and back to 0 on the next digit.
     */
    private static int setErrorFlag;
    /**
     * "true" while the save-card box is checked and "" otherwise. It is sent to the payment screen
     * as "flag_save_card".
     */
    private String save_card_flag = "";
    /**
     * Snapshot taken by stopTimer just before it zeroes the live values. setCancelResult returns
     * it so the caller can resume the countdown.
     */
    public static int minutes_to_back, seconds_to_back, progress_to_back;
    private TextView tv_total_amount_payable, tv_initial_amount_to_pay;
    /**
     * Set to 1 just before the first cancel request is sent and passed to the server with it.
     */
    private static int status_cancel;
    private List<CancellationReasonModel> crList = new ArrayList<>();
    /**
     * Counts failed cancel requests. 1 offers a retry dialog and 2 gives up, after which
     * retryCancelRequest resets it to 0.
     */
    public static int retry_cancel_count = 0;
    /**
     * Becomes 1 after the payment screen sends the user back with "invalid_input_data".
     * setCancelResult reports it as "continue_same_txn".
     */
    public static int do_continue_same_trxn = 0;
    /**
     * 1 means the form collects expiry and CVV. With 0, onClick sends placeholder values and
     * validateAllFields skips the CVV checks.
     */
    public static int is_cvv = 1;
    /**
     * Copied from the merchant setting in configureCancellationReason. A value of 1 makes Cancel
     * open the reason panel instead of the confirm dialog.
     */
    private int cancel_rsn_en_flag;
    private ProgressDialog progressDialog;
    /**
     * Static, so onCreate clears it. It holds the reason picked from the list, or the typed text
     * when "Any other reason" is chosen.
     */
    private static String cancellation_reason = "";
    public String txn_id = "";
    private PWEDiscountCodeHelper discountCodeHelper;
    /**
     * mode_selected is the key for plain amounts in PayAmountHelper. mode_selected_for_discount is
     * the key for discounted amounts and the mode PWEDiscountCodeHelper is built with.
     */
    public String mode_selected = "creditcard";
    public String mode_selected_for_discount = "creditcardview";
    /**
     * Despite its name, holds the whole card number RSA-encrypted and Base64-encoded. It is set
     * only when validateApplyDiscountCode passes.
     */
    public String bin_number = "";
    public String bank_wallet_name = "";
    public boolean is_discount_enabled = false;
    public String discount_validation_error = "";
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();
    /**
     * Read from the "selectedCouponIdList" extra and forwarded unchanged to the payment screen. It
     * is null when the extra is missing.
     */
    private ArrayList<String> selectedCouponIdList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwecredit_card);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Marks the app as not minimized, so a session expiry on this screen finishes it at once
        // (see showSessionTimeOut).
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(this);
        txnTimeOutHandler.setIsMinimize(false);

        mode_selected = "creditcard";

        // Static, so each new screen starts it at 0 again.
        setErrorFlag = 0;

        payinfoHandler = new MerchentPaymentInfoHandler(this);
        pamtHelper = new PayAmountHelper(this);
        open_payment_option = true;

        rsaHelper = new RsaHelper();

        // validateApplyDiscountCode refuses every code while this id is empty.
        txn_id = payinfoHandler.getMerchantTxnId();

        discountCodeHelper = new PWEDiscountCodeHelper(this, mode_selected_for_discount, mode_selected);
        discountCodeHelper.setDiscountCodeListener(new DiscountCodeListener() {
            @Override
            public void applySelectedDiscountCode(DiscountCodeDataModel discounCode, int selectedCouponPosition) {

            }

            // The helper calls this before it applies a code. The returned JSON carries the
            // status, the encrypted card number and the error text for the helper to show.
            @Override
            public JSONObject validateApplyDiscount(String discount_code) {
                return validateApplyDiscountCode(discount_code);
            }

            // Lets the helper refresh the amounts shown here after it changes the coupon state.
            @Override
            public void setBasicPaymentInfo() {
                setBasicInfo();
            }
        });


        // Read once here. setBasicInfo decides from it whether any discount section is shown.
        is_discount_enabled = payinfoHandler.getIsDiscountCouponEnabled();

        // Only the size of this list is used on this screen, for the "discount code available"
        // text.
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);


        // Clears any coupon state left from an earlier screen, so amounts start out undiscounted.
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");


        // The same "test" check in initViews shows the test-environment banner.
        if (payinfoHandler.getPaymentMode().equals("test")) {
            EndPointUrl = StaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        } else {
            EndPointUrl = StaticDataModel.REST_BASE_URL + "/webservice/";
        }
        // These statics outlive earlier instances, so each new screen resets them before the timer
        // starts.
        is_cvv = 1;
        create_options_menu_flag = 0;
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        remaining_time_update_flag = 1;

        // Missing extras default to 0. With 0 minutes and 0 seconds, the first tick cancels the
        // session timer.
        Intent intentRemTime = getIntent();
        selectedCouponIdList = intentRemTime.getStringArrayListExtra("selectedCouponIdList");
        minutes = intentRemTime.getIntExtra("rem_minutes", 0);
        seconds = intentRemTime.getIntExtra("rem_seconds", 0);
        progress = intentRemTime.getIntExtra("current_progress", 0);
        is_save_card = intentRemTime.getIntExtra("saved_card_flag", 0);

        // It is fine to start this before initViews binds txnSessionProgress. The tasks only post
        // to the main handler, and those posts run after onCreate returns.
        doTimerTask();

        StaticDataModel.IS_APP_MINIMIZE = 0;

        cancellation_reason = "";

        // The order matters here: configureCancellationReason needs the RecyclerView bound in
        // initViews, and NoInternetAnimation needs tv_internet_label.
        initViews();
        configureCancellationReason();
        NoInternetAnimation();

    }

    /**
     * configuring cancellation reason option at cc screen
     */
    private void configureCancellationReason() {

        // The stored reasons string has its brackets and double quotes stripped and is split on
        // commas. For example, ["Slow","Changed mind"] becomes entries 0 "Slow" and 1 "Changed
        // mind", followed by "Any other reason" at index 2.
        if (payinfoHandler.getIsCReasonEabled() == 1) {
            cancel_rsn_en_flag = 1;
            String[] reasonArray = payinfoHandler.getCancelReasons().replace("[", "").replace("]", "").replace("\"", "").split(",");
            crList = new ArrayList<>();
            for (int i = 0; i < reasonArray.length; i++) {
                crList.add(new CancellationReasonModel(i, reasonArray[i], false));
            }
            // This free-text entry must stay last, because selectReason picks it out by checking
            // for the final position.
            crList.add(new CancellationReasonModel(reasonArray.length, "Any other reason", false));
            initCancelReasonAdapter();
        } else {
            cancel_rsn_en_flag = 0;
        }
    }

    private void initCancelReasonAdapter() {
        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel reason, boolean selection_flag, int Position) {
                // Keeps the selection single: only the tapped row is flagged, and
                // notifyDataSetChanged redraws the others as unselected.
                for (int i = 0; i < crList.size(); i++) {
                    if (i == Position) {
                        crList.get(i).setSelected_flag(true);
                    } else {
                        crList.get(i).setSelected_flag(false);
                    }
                }
                cancellation_reason_adapter.notifyDataSetChanged();
                // Choosing the last row shows the text box and clears cancellation_reason, so
                // validateCancellation reads the typed text instead of a list entry.
                if (Position == (crList.size() - 1)) {
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                } else {
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    cancellation_reason = reason.getReason();
                }
            }
        });
    }

    /**
     * Always passes when cancellation reasons are off. Otherwise it needs typed text in "other"
     * mode or a list choice, and it marks the text box or shows a centred toast when either is
     * missing.
     */
    public boolean validateCancellation() {
        boolean flag = true;
        if (payinfoHandler.getIsCReasonEabled() == 1) {
            if (is_other_reason_flag) {
                cancellation_reason = editOtherCancelReason.getText().toString();
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {
                    flag = false;
                    editOtherCancelReason.setError("Please enter reason.");
                }
            } else {
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {
                    flag = false;
                    Toast toast = Toast.makeText(getApplicationContext(), "Please select cancellation reason", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
        return flag;
    }

    /**
     * true brings back the card form, and false swaps it for the reason panel.
     */
    private void doContinueTransaction(boolean do_continue) {
        if (do_continue) {
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        } else {
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pwe_credit_card, menu);
        // Keeps the menu so timer ticks can write the remaining time into its session item. Until
        // this runs, the ticks skip the menu.
        pwe_cc_menu = menu;
        create_options_menu_flag = 1;
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        pwe_cc_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Used before the discount sheet opens. The JSON carries status, toast_error_message and
     * text_error_message. On success it hides the card error; on failure the caller has to show
     * it.
     */
    public JSONObject validateCardNumber() {
        boolean flag = true;
        String error = "", text_error = "";
        // Strips the '-' group separators added by the card number watcher before the length and
        // Luhn checks.
        String cardNumber = editCardNumber.getText().toString().replaceAll("-", "");

        JSONObject responseObj = new JSONObject();

        // Emptiness is checked first because creditCardValidator accepts an empty string.
        if (cardNumber == null || cardNumber.isEmpty() || cardNumber.equals("")) {
            flag = false;
            error = "Please enter card number before applying discount code";
            text_error = "Enter card number";
        } else if (!creditCardValidator(cardNumber)) {
            flag = false;
            error = "Please enter valid card number before applying discount code";
            text_error = "Invalid card number";
        }

        if (flag) {
            tvCardNumberError.setVisibility(View.GONE);
        }

        try {
            responseObj.put("status", flag);
            responseObj.put("toast_error_message", error);
            responseObj.put("text_error_message", text_error);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return responseObj;
    }

    /**
     * Each failing check overwrites discount_validation_error, so only the last failure is
     * reported. For example, an empty code together with an empty transaction id reports "Invalid
     * transaction id".
     */
    public JSONObject validateApplyDiscountCode(final String discount_code) {
        boolean flag = true;
        discount_validation_error = "";
        String cardNumber = editCardNumber.getText().toString().replaceAll("-", "");
        JSONObject responseObj = new JSONObject();
        try {
            String s = discount_code.trim();

            if (s == null || s.isEmpty() || s.equals("")) {
                flag = false;
                discount_validation_error = "Please enter valid discount code";
            }

            // A second code cannot be applied until the one already applied is removed.
            if (payinfoHandler.getIsDiscountCouponApplied()) {
                flag = false;
                discount_validation_error = "Remove existing discount code";
            }
            if (cardNumber == null || cardNumber.isEmpty() || cardNumber.equals("")) {
                flag = false;
                discount_validation_error = "Enter card number";
            } else if (!creditCardValidator(cardNumber)) {
                flag = false;
                discount_validation_error = "Enter valid card number";
            }
            if (txn_id == null || txn_id.isEmpty() || txn_id.equals("")) {
                flag = false;
                discount_validation_error = "Invalid transaction id";
            }
            if (flag) {
                try {
                    // Encrypts the full card number with the configured public key and encodes it
                    // as Base64 on one line. An exception here turns the status false.
                    bin_number = Base64.encodeToString(rsaHelper.RSAEncrypt(cardNumber, RsaHelper.loadPublicKey(StaticDataModel.public_key_for_rsa)), Base64.NO_WRAP);
                } catch (GeneralSecurityException | IOException e) {
                    flag = false;
                    discount_validation_error = "Invalid bin number";
                }
            }
            responseObj.put("status", flag);
            responseObj.put("bin_number", bin_number);
            responseObj.put("bank_wallet_name", bank_wallet_name);
            // Sent empty because this screen always enters a new card and never uses a stored one.
            responseObj.put("card_id", "");
            responseObj.put("error_message", discount_validation_error);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Both tasks run on Timer threads but only post to main-thread handlers, so all field and view
     * updates happen on the UI thread. A cancelled Timer cannot be scheduled again, which is why
     * onActivityResult cancels the old Timers and creates new ones before calling this a second
     * time.
     */
    public void doTimerTask() {

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // At 0:00 the timer is cancelled, but the rest of this runnable still runs
                        // for the current tick.
                        if ((minutes == 0) && (seconds == 0)) {
                            timerSession.cancel();
                            if (create_options_menu_flag == 1) {
                                pwe_cc_menu.findItem(R.id.menu_txn_session_time).setTitle("Session cancelled");
                            }
                            timerSession.cancel();
                        }

                        // The countdown moves only while the shared session-start flag is 1.
                        // Otherwise each tick does nothing beyond the 0:00 check above.
                        if (StaticDataModel.txnSessionStartFlag == 1) {

                            // Taken together, these two conditions lower seconds exactly once per
                            // tick whenever minutes is 0 or more. For example, 0:01 goes to 0:00.
                            if ((minutes == 0) && (StaticDataModel.txnSessionStartFlag == 1)) {
                                seconds--;
                            }

                            if (minutes > 0) {
                                seconds--;
                            }

                            // Below 0 with minutes left, the seconds wrap to 59: 2:01 reads 02:00
                            // on the next tick and 01:59 on the one after. count goes up once per
                            // completed minute.
                            if (seconds < 0 && minutes > 0) {
                                seconds = 59;
                                minutes--;
                                count++;
                            }
                            // remaining_time_update_flag is 0 after stopTimer. Because stopTimer
                            // also zeroes the time, this check keeps that forced 0:00 from being
                            // reported as a session expiry.
                            if ((minutes == 0) && (seconds == 0)) {
                                if (remaining_time_update_flag == 1) {
                                    updateRemainingTime(true);
                                }
                                timerSession.cancel();
                            } else {
                                if (remaining_time_update_flag == 1) {
                                    updateRemainingTime(false);
                                }
                            }
                        }
                    }
                });
            }
        };
        // The first tick runs at once, and later ticks follow every 1000 ms.
        timerSession.scheduleAtFixedRate(mTimerTask, 0, 1000);

        progressTimerTask = new TimerTask() {
            @Override
            public void run() {
                progresshandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // TXN_STOP_PROGRESS_CODE is set only by stopTimer and stops the progress
                        // timer for good.
                        if (progress == StaticDataModel.TXN_STOP_PROGRESS_CODE) {
                            progressTimer.cancel();
                        }
                        // The value shown stops at 100. For example, at 99 the bar shows 99 and
                        // the value becomes 100, after which later ticks change nothing.
                        if (progress <= 99) {
                            txnSessionProgress.setProgress(progress);
                            progress = progress + 1;
                        }
                    }
                });
            }
        };
        // The interval comes from StaticDataModel, separate from the one-second countdown.
        progressTimer.scheduleAtFixedRate(progressTimerTask, 0, StaticDataModel.TXN_SESSION_PROGRESS_INTERVAL);
    }

    /**
     * mi stays null until the menu exists, and every use of it is guarded by the same flag.
     */
    private void updateRemainingTime(boolean sessionExpired) {
        MenuItem mi = null;
        if (create_options_menu_flag == 1) {
            mi = pwe_cc_menu.findItem(R.id.menu_txn_session_time);
        }
        if (sessionExpired) {
            if (create_options_menu_flag == 1) {
                mi.setTitle("Session Expired !");
            }
            // Records the expiry so that a screen resumed from the background can finish with a
            // timeout in onResume.
            TxnTimeoutHandler txnTimeout = new TxnTimeoutHandler(this);
            txnTimeout.setIsTxnSessionExpire(true);
            // This finishes the screen only when the app is not minimized. Otherwise onResume
            // takes care of it.
            showSessionTimeOut();
        } else {
            // Pads each part to two digits. For example, 3 minutes and 7 seconds shows as " 03:07
            // ".
            String min = Integer.toString(minutes);
            String sec = Integer.toString(seconds);
            if (min.length() == 1) {
                min = "0" + min;
            }
            if (sec.length() == 1) {
                sec = "0" + sec;
            }
            if (create_options_menu_flag == 1) {
                mi.setTitle(" " + min + ":" + sec + " ");
            }
        }
    }

    private void initViews() {

        // Registered here and unregistered in onDestroy. The broadcast carries an "is_connected"
        // boolean extra that switches the offline label.
        registerReceiver(broadcastReceiver, new IntentFilter("ConnectivityBroadCast"));

        tv_internet_label = (TextView) findViewById(R.id.no_internet_text);

        // Must run before the spinner adapters below are built from these lists.
        setExpiryDateInputs();

        linearLayoutcertificateHolder = (LinearLayout) findViewById(R.id.linear_layout_certificates);
        linear_test_env_notif_holder = (LinearLayout) findViewById(R.id.linear_test_notification_holder);
        linearSaveCardCheckHolder = (LinearLayout) findViewById(R.id.linear_check_save_card_holder);
        if (payinfoHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }
        // This key goes both to the payment screen and to the cancel request.
        access_key = payinfoHandler.getMerchantAccessKey();

        linearAppliedDiscountCodeHolder = (LinearLayout) findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder = (LinearLayout) findViewById(R.id.linear_apply_discount_holder_n);
        linearApplyDiscountCodeHolder.setOnClickListener(this);
        viewDiscountDivider = findViewById(R.id.view_divider_discount_code);
        ivShowDiscountCodePopup = (ImageView) findViewById(R.id.image_apply_discount_forward);
        tvAvailableCodesCount = (TextView) findViewById(R.id.text_available_discount_count);
        ivShowDiscountCodePopup.setOnClickListener(this);
        tvAppliedDiscountCode = (TextView) findViewById(R.id.text_applied_discount_code_n);
        tvAppliedDiscountType = (TextView) findViewById(R.id.text_applied_discount_type);
        tvDiscountAmount = (TextView) findViewById(R.id.text_discount_amount);
        buttonResetAppliedDiscount = (ImageView) findViewById(R.id.btn_reset_applied_discount_code_n);
        buttonResetAppliedDiscount.setOnClickListener(this);
        linearDiscountCodeHolder = (LinearLayout) findViewById(R.id.linear_discount_code_holder);
        tvDiscountedAmount = (TextView) findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = (TextView) findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder = (LinearLayout) findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = (LinearLayout) findViewById(R.id.linear_discounted_conv_fee_holder);
        tvAmtPayablelabel = (TextView) findViewById(R.id.text_amt_payable_label);
        tv_initial_amount_to_pay = (TextView) findViewById(R.id.text_payble_amt_pay_options);
        tv_conv_fee_header = (TextView) findViewById(R.id.txt_conv_fee);
        tv_total_amount_payable = (TextView) findViewById(R.id.text_total_payment_amount);

        tvCardNumberError = (TextView) findViewById(R.id.text_card_no_error);
        tvNameOnCardError = (TextView) findViewById(R.id.text_name_on_card_error);
        tvExpMonthError = (TextView) findViewById(R.id.text_exp_month_error);
        tvExpYearError = (TextView) findViewById(R.id.text_exp_year_error);
        tvCvvError = (TextView) findViewById(R.id.text_cvv_error);

        // Not cancelable, so the user cannot dismiss it while a cancel request is pending. The
        // response callbacks close it.
        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        try {
            // Any exception while reading the merchant name falls back to the default title.
            if (!payinfoHandler.getMerchantName().isEmpty() && !payinfoHandler.getMerchantName().equals("") && payinfoHandler.getMerchantName() != null) {
                getSupportActionBar().setTitle(payinfoHandler.getMerchantName());
            } else {
                getSupportActionBar().setTitle("Pay with mellalix");
            }
        } catch (Exception e) {
            getSupportActionBar().setTitle("Pay with mellalix");
        }

        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = (RecyclerView) findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);

        buttonContinue = (Button) findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);

        buttonAbort = (Button) findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);

        linearCancellationReason = (LinearLayout) findViewById(R.id.linear_cancellation_reason_holder);

        linearMainViewHolder = (LinearLayout) findViewById(R.id.linear_cc_details_holder);

        editOtherCancelReason = (EditText) findViewById(R.id.edit_other_reason);

        linearOtherReasonHolder = (LinearLayout) findViewById(R.id.linear_other_reason_text_holder);
        // Hidden until "Any other reason" is picked in the reason list.
        linearOtherReasonHolder.setVisibility(View.GONE);

        linearLayoutRoot = (LinearLayout) findViewById(R.id.root_linear_layout_credit_card);
        linearLayoutExpDateHolder = (LinearLayout) findViewById(R.id.linear_exp_date_holder_cc);

        // is_save_card was read from the intent in onCreate, before this method ran.
        if (is_save_card == 1) {
            linearSaveCardCheckHolder.setVisibility(View.VISIBLE);
        } else {
            linearSaveCardCheckHolder.setVisibility(View.GONE);
        }

        chechebox_save_card = (CheckBox) findViewById(R.id.check_save_card);
        buttonPayCredit = (Button) findViewById(R.id.button_pay_credit_card_opt);
        buttonPayCredit.setOnClickListener(this);

        editCVVNumber = (EditText) findViewById(R.id.edit_credit_cvv_number);

        editNameOnCard = (EditText) findViewById(R.id.edit_name_credit_card);

        editCardNumber = (EditText) findViewById(R.id.edit_credit_card_number);

        spinnerExpMonth = (Spinner) findViewById(R.id.spinn_exp_month);
        spinnerExpYear = (Spinner) findViewById(R.id.spin_exp_yr);

        // setDropDownVerticalOffset only exists from API 16 on.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN) {
            spinnerExpYear.setDropDownVerticalOffset(30);
        }

        txnSessionProgress = (ProgressBar) findViewById(R.id.txn_session_progress_bar);
        buttonUserCancell = (Button) findViewById(R.id.button_cancel_trxn_credit_card);
        buttonUserCancell.setOnClickListener(this);
        spinnerMonthAdapter = new CustomSpinnerAdapter(this, CCExpiryMonths, "Month");
        spinnerExpMonth.setAdapter(spinnerMonthAdapter);
        spinnerYearAdapter = new CustomSpinnerAdapter(this, CCExpiryYears, "Year");
        spinnerExpYear.setAdapter(spinnerYearAdapter);

        // Clears the expiry flag left by an earlier session, so onResume does not finish this
        // screen straight away.
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(this);
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        // The order matters: setBasicInfo needs all the views bound above, and the card watcher
        // must be attached after the pattern list is filled.
        setBasicInfo();
        setCardValidatorExpression();
        validateCardDetails();
        oncheckChange();
    }

    private void oncheckChange() {
        chechebox_save_card.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The flag travels to the payment screen as "flag_save_card", and the amounts are
                // redrawn afterwards.
                if (chechebox_save_card.isChecked() == true) {
                    save_card_flag = "true";
                } else {
                    save_card_flag = "";
                }
                setBasicInfo();
            }
        });
    }

    /**
     * Fills the amount views in one of three states: discounts off, discounts on with no code
     * applied, or a code applied. Only the applied state uses the discounted amounts and fee from
     * PayAmountHelper. In the other two, the total is the plain payment amount and the fee shows
     * under the header. Floats are joined as text, so 100f shows as "100.0" and 150.5f as "150.5".
     */
    private void setBasicInfo() {
        String payable_label = "Payable Amount";
        String applied_discount_code = "";
        String discount_type = " (" + payinfoHandler.getAppliedDiscountType() + ")";
        float initial_payment_amount = pamtHelper.getPaymentAmount(mode_selected);
        float initial_conv_fee = 0;
        float discounted_amount_payable = 0;
        float applied_discount_amount = 0;
        float final_payable_amount_with_discount = 0;
        float final_conv_fee_with_discount = 0;
            if (is_discount_enabled) {
                linearDiscountCodeHolder.setVisibility(View.VISIBLE);
                // With an empty list, the count text keeps whatever the layout held.
                if (discount_list.size() > 0) {
                    tvAvailableCodesCount.setText(discount_list.size() + " discount code available");
                }
                if (payinfoHandler.getIsDiscountCouponApplied()) {
                    linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                    linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                    linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                    linearApplyDiscountCodeHolder.setVisibility(View.GONE);
                    // With a code applied, initial_conv_fee stays 0, so the fee header above is
                    // hidden. The discounted fee appears in its own row instead.
                    payable_label = "Transaction Amount";
                    initial_payment_amount = pamtHelper.getInitialPaymentAmount();
                    applied_discount_code = payinfoHandler.getAppliedDiscountCouponCode() + " Applied";
                    applied_discount_amount = pamtHelper.getDiscountAmount(mode_selected_for_discount);
                    discounted_amount_payable = pamtHelper.getDiscountedAmountPayable(mode_selected_for_discount);
                    final_payable_amount_with_discount = pamtHelper.getDiscountedPaymentAmount(mode_selected_for_discount);
                    final_conv_fee_with_discount = pamtHelper.getDiscountedConvenienceFee(mode_selected_for_discount);
                } else {
                    linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                    linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                    linearDiscountedAmountHolder.setVisibility(View.GONE);
                    linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);
                    final_payable_amount_with_discount = pamtHelper.getPaymentAmount(mode_selected);
                    initial_conv_fee = pamtHelper.getConvenienceFee(mode_selected);
                }
            } else {
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);
                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearDiscountCodeHolder.setVisibility(View.GONE);
                viewDiscountDivider.setVisibility(View.GONE);
                final_payable_amount_with_discount = pamtHelper.getPaymentAmount(mode_selected);
                initial_conv_fee = pamtHelper.getConvenienceFee(mode_selected);
            }


        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + initial_payment_amount);

        // A zero fee hides the header line completely rather than showing a zero.
        if (initial_conv_fee == 0) {
            tv_conv_fee_header.setVisibility(View.GONE);
        } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " + initial_conv_fee + " ( Convenience fee )");
        }

        tvAppliedDiscountCode.setText(applied_discount_code);
        tvAppliedDiscountType.setText(discount_type);
        tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) + " " + applied_discount_amount);
        // A zero discounted fee hides its row, even when a code is applied.
        if (final_conv_fee_with_discount == 0) {
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        } else {
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " + getApplicationContext().getString(R.string.rupees) + " " + final_conv_fee_with_discount);
        }
        tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_amount_payable);
        buttonPayCredit.setText(" Pay ");
        tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + final_payable_amount_with_discount);
        tvAmtPayablelabel.setText(payable_label);
    }

    /**
     * Builds the spinner lists. Years run from the current year to 50 years later, 51 entries
     * after "None".
     */
    private void setExpiryDateInputs() {
        Calendar now = Calendar.getInstance();
        currentYear = now.get(Calendar.YEAR);
        currentMonth = now.get(Calendar.MONTH) + 1;
        // The first item of each list is "None", so an untouched spinner fails validateAllFields.
        CCExpiryYears.add("None");
        for (int i = currentYear; i <= currentYear + 50; i++) {
            CCExpiryYears.add(Integer.toString(i));
        }

        CCExpiryMonths.add("None");
        CCExpiryMonths.add("Jan (01)");
        CCExpiryMonths.add("Feb (02)");
        CCExpiryMonths.add("Mar (03)");
        CCExpiryMonths.add("Apr (04)");
        CCExpiryMonths.add("May (05)");
        CCExpiryMonths.add("June (06)");
        CCExpiryMonths.add("July (07)");
        CCExpiryMonths.add("Aug (08)");
        CCExpiryMonths.add("Sep (09)");
        CCExpiryMonths.add("Oct (10)");
        CCExpiryMonths.add("Nov (11)");
        CCExpiryMonths.add("Dec (12)");
    }

    private void validateCardDetails() {

        editCardNumber.addTextChangedListener(new TextWatcher() {
            // Despite its name, this constant is the '-' group separator.
            private static final char space = '-';

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clearing the field puts back the default card icon, because the type detection
                // below would match nothing.
                if (charSequence.toString().isEmpty()) {
                    cardDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_default_card_type);
                    editCardNumber.setCompoundDrawablesWithIntrinsicBounds(null, null, cardDrawable, null);
                }
            }

            @Override
            public void afterTextChanged(Editable cardString) {
                char c;
                String ccNum = cardString.toString();
                // groups the digits in fours separated by '-'
                if ((cardString.length() > 0) && (cardString.length() % 5) == 0) {
                    c = cardString.charAt(cardString.length() - 1);
                    if (space == c) {
                        cardString.delete(cardString.length() - 1, cardString.length());
                    }
                }
                // Puts a separator before the fifth digit of each group. For example, typing
                // "12345" gives "1234-5". That edit calls this watcher again, and the new length
                // of 6 then does nothing. The check for at most 4 groups stops it from adding more
                // groups.
                if ((cardString.length() > 0) && (cardString.length() % 5) == 0) {
                    c = cardString.charAt(cardString.length() - 1);
                    if (Character.isDigit(c) && TextUtils.split(cardString.toString(), String.valueOf(space)).length <= 4) {
                        cardString.insert(cardString.length() - 1, String.valueOf(space));
                    }
                }
                // ccNum was read before the edits above. Those edits only add or remove '-', so
                // the digits compared here are the same.
                String number_cleared = ccNum.replaceAll("-", "");
                InputFilter[] FilterArray = new InputFilter[1];
                // The first matching pattern decides the CVV length (4 digits for amex, 3
                // otherwise), the icon and selected_card_type. When nothing matches, all three
                // keep their previous values.
                for (CardValidationModel cardModel : listCardExpression) {
                    if (number_cleared.matches(cardModel.getCard_reg_exp())) {
                        if (cardModel.getCard_type().equals("amex")) {
                            FilterArray[0] = new InputFilter.LengthFilter(4);
                            editCVVNumber.setFilters(FilterArray);
                        } else {
                            FilterArray[0] = new InputFilter.LengthFilter(3);
                            editCVVNumber.setFilters(FilterArray);
                        }
                        cardDrawable = ContextCompat.getDrawable(getApplicationContext(), cardModel.getCard_image());
                        editCardNumber.setCompoundDrawablesWithIntrinsicBounds(null, null, cardDrawable, null);
                        if (cardModel.getCard_type() != null) {
                            selected_card_type = cardModel.getCard_type();
                        }
                        break;
                    }
                }
                // Each edit drops any applied coupon, so a coupon checked against one card number
                // does not stay on another.
                resetDiscounts();
            }
        });
        editCVVNumber.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {
                try {
                    // start is the first changed index. On a deletion it can equal the new length,
                    // for example removing the last character of "12" gives charAt(1) on "1". That
                    // throws and is caught, so deletions are ignored.
                    if (Character.isDigit(charSequence.toString().charAt(start))) {
                        setErrorFlag = 0;
                        editCVVNumber.refreshDrawableState();
                        tvCvvError.setVisibility(View.GONE);
                    } else {
                        // A non-digit clears the whole field. That setText calls this watcher
                        // again on an empty string, which throws and is caught.
                        editCVVNumber.setText("");
                        tvCvvError.setText("Enter valid CVV number");
                        tvCvvError.setVisibility(View.VISIBLE);
                        setErrorFlag = 1;
                    }
                } catch (StringIndexOutOfBoundsException se) {
                    se.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Clears the coupon and redraws the amounts. It runs on every card number edit.
     */
    private void resetDiscounts() {
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");
        setBasicInfo();
    }

    /**
     * Registers the card types in the order they are tested. The order matters where prefixes
     * overlap. For example, "401178" (six digits) matches elo only, because visa needs at least
     * seven digits. Once a seventh digit is typed, visa, which comes earlier, wins.
     */
    private void setCardValidatorExpression() {
        String amexType = "amex";
        // Needs "34" or "37" followed by at least five more digits, so amex is recognised only
        // from the seventh digit.
        String amexReg = "^3[47][0-9]{5,}$";
        int amexImg = (R.drawable.amex_icon);
        boolean amexFlag = true;
        CardValidationModel amexModel = new CardValidationModel(amexType, amexReg, amexImg, amexFlag);
        listCardExpression.add(amexModel);
        String visaType = "visa";
        String visaReg = "^4[0-9]{6,}$";
        int visaImg = (R.drawable.debit_icon);
        boolean visalunhFlag = true;
        CardValidationModel visaModel = new CardValidationModel(visaType, visaReg, visaImg, visalunhFlag);
        listCardExpression.add(visaModel);
        String masterType = "mastercard";
        // Accepts both prefix ranges, 51 to 55 and 22 to 27, each followed by at least five
        // digits.
        String masterReg = "^(5[1-5]|2[2-7])[0-9]{5,}$";
        int masterImg = (R.drawable.ic_master_card_icon);
        boolean masterFlag = true;
        CardValidationModel masterModel = new CardValidationModel(masterType, masterReg, masterImg, masterFlag);
        listCardExpression.add(masterModel);
        String discoverType = "discover";
        String discoverReg = "^6(?:011|5[0-9]{2})$";
        int discoverImg = (R.drawable.discover_icon);
        boolean discoverFlag = true;
        CardValidationModel discoverModel = new CardValidationModel(discoverType, discoverReg, discoverImg, discoverFlag);
        listCardExpression.add(discoverModel);
        String DcType = "dinersclub";
        String DcReg = "^3(?:0[0-5]|[68][0-9])[0-9]{4,}$";
        int DcImg = (R.drawable.diners_club_icon);
        boolean DcFlag = true;
        CardValidationModel DcModel = new CardValidationModel(DcType, DcReg, DcImg, DcFlag);
        listCardExpression.add(DcModel);
        String maestroType = "maestro";
        String maestroReg = "^(5018|5020|5038|6304|6031|6220|6759|676[1-3])\\d*";
        int maestroImg = (R.drawable.maestro_icon);
        boolean maestrolunhFlag = true;
        CardValidationModel maestroModel = new CardValidationModel(maestroType, maestroReg, maestroImg, maestrolunhFlag);
        listCardExpression.add(maestroModel);
        String eloType = "elo";
        String eloReg = "^(4011|4312|4389|4514|4573|4576|5041|5066|5067|509|6362|6363|650|6516|6550)\\d*";
        int eloImg = (R.drawable.elo_icon);
        boolean eloLunhFlag = true;
        CardValidationModel eloModel = new CardValidationModel(eloType, eloReg, eloImg, eloLunhFlag);
        listCardExpression.add(eloModel);
        String vElectronType = "visaelectron";
        // Ends with \d* and has no minimum length, so a number with one of these prefixes matches
        // as soon as the prefix is complete, as long as no earlier pattern matches first.
        String vElectronReg = "^(4026|417500|4405|4508|4844|4913|4917)\\d*";
        int vElectronImg = (R.drawable.visa_electron);
        boolean vElectronlunhFlag = true;
        CardValidationModel vElectronModel = new CardValidationModel(vElectronType, vElectronReg, vElectronImg, vElectronlunhFlag);
        listCardExpression.add(vElectronModel);
        String forbrugsType = "forbrugsforeningen";
        String forbrugsReg = "^(600)\\d*";
        int forbrugsImg = (R.drawable.elo_icon);
        boolean forbrugslunhFlag = true;
        CardValidationModel forbrugsModel = new CardValidationModel(forbrugsType, forbrugsReg, forbrugsImg, forbrugslunhFlag);
        listCardExpression.add(forbrugsModel);
        String dankortType = "dankort";
        String dankortReg = "^(5019)\\d*";
        int dankortImg = (R.drawable.dankort_icon);
        boolean dankortlunhFlag = true;
        CardValidationModel dankortModel = new CardValidationModel(dankortType, dankortReg, dankortImg, dankortlunhFlag);
        listCardExpression.add(dankortModel);
        String rupayType = "rupay";
        String rupayReg = "^(508[5-9]|60(6|7)[0-9]|608[0-5]|65(2|3)[0-9])\\d*";
        int rupayImg = (R.drawable.rupay_icon);
        boolean rupayFlag = true;
        CardValidationModel rupayModel = new CardValidationModel(rupayType, rupayReg, rupayImg, rupayFlag);
        listCardExpression.add(rupayModel);
        String unionType = "unionpay";
        String unionReg = "^(62|88)\\d*";
        int unionImg = (R.drawable.union_pay_icon);
        // This is the only entry built with false as its last argument.
        boolean unionFlag = false;
        CardValidationModel unionModel = new CardValidationModel(unionType, unionReg, unionImg, unionFlag);
        listCardExpression.add(unionModel);
        String jcbType = "jcb";
        String jcbReg = "^(?:2131|1800|35[0-9]{3})[0-9]{3,}$";
        int jcbImg = (R.drawable.jcb_icon);
        boolean jcbFlag = true;
        CardValidationModel jcbModel = new CardValidationModel(jcbType, jcbReg, jcbImg, jcbFlag);
        listCardExpression.add(jcbModel);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Every click first checks connectivity. When offline, none of the buttons act and a
        // snackbar appears instead.
        if (new ConnectionDetector(this).isConnectingToInternet()) {
            if (viewId == R.id.button_pay_credit_card_opt) {
                String cardNumber_ = editCardNumber.getText().toString();
                String cardNumber = cardNumber_.replaceAll("-", "");
                String base_cn = "", base_name_on_c = "", base_exp_dt = "", base_cvv = "";
                // The Luhn check runs first and short-circuits, so a failing number shows only the
                // card error. The other field errors appear once the number passes.
                if (creditCardValidator(cardNumber) && validateAllFields()) {
                    tvCardNumberError.setVisibility(View.GONE);
                    paymentoption = "creditcardview";
                    card_num = cardNumber;
                    name_on_card = editNameOnCard.getText().toString();
                    cardType = selected_card_type;
                    // The spinner position is the month number because of the "None" entry at 0.
                    // For example, position 3 becomes "03".
                    String exp_month = Integer.toString(spinnerExpMonth.getSelectedItemPosition());
                    if (exp_month.length() == 1) {
                        exp_month = "0" + exp_month;
                    }
                    String exp_year = spinnerExpYear.getSelectedItem().toString();
                    // is_cvv_param is "off" when the real expiry ("MM/YYYY") and CVV are sent, and
                    // "on" when the placeholders "00/0000" and "0" go instead.
                    if (is_cvv == 1) {
                        exp_date = exp_month + "/" + exp_year;
                        cvv = editCVVNumber.getText().toString();
                        is_cvv_param = "off";
                    } else {
                        is_cvv_param = "on";
                        exp_date = "00/0000";
                        cvv = "0";
                    }
                    userAgent = "android";
                    device = "mobile";
                    ismobile = 1;

                    try {
                        // Each field is encrypted separately with the same public key and
                        // Base64-encoded on one line. An exception leaves that field and those
                        // after it as empty strings, and the payment still starts.
                        byte[] num_arr = rsaHelper.RSAEncrypt(card_num, RsaHelper.loadPublicKey(StaticDataModel.public_key_for_rsa));
                        base_cn = Base64.encodeToString(num_arr, Base64.NO_WRAP);
                        byte[] name_arr = rsaHelper.RSAEncrypt(name_on_card, RsaHelper.loadPublicKey(StaticDataModel.public_key_for_rsa));
                        base_name_on_c = Base64.encodeToString(name_arr, Base64.NO_WRAP);
                        byte[] exp_date_arr = rsaHelper.RSAEncrypt(exp_date, RsaHelper.loadPublicKey(StaticDataModel.public_key_for_rsa));
                        base_exp_dt = Base64.encodeToString(exp_date_arr, Base64.NO_WRAP);
                        byte[] cvv_arr = rsaHelper.RSAEncrypt(cvv, RsaHelper.loadPublicKey(StaticDataModel.public_key_for_rsa));
                        base_cvv = Base64.encodeToString(cvv_arr, Base64.NO_WRAP);

                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Stops a double tap from launching two payment screens before onResume sets
                    // this back to true.
                    if (open_payment_option) {
                        open_payment_option = false;
                        processPayment(access_key, paymentoption, bankname, base_cn, base_name_on_c, cardType, base_exp_dt, selectedCouponIdList, otherbankname, base_cvv, userAgent, device, ismobile, is_cvv_param);
                    }
                } else {
                    // Re-arms the button. Only a Luhn failure sets the card error text here,
                    // because validateAllFields already showed its own messages.
                    open_payment_option = true;
                    if (!creditCardValidator(cardNumber)) {
                        tvCardNumberError.setText("Invalid Card Number");
                        tvCardNumberError.setVisibility(View.VISIBLE);
                    }
                }
            }
            // With reasons on, Cancel opens the reason panel, and only Abort in that panel opens
            // the confirm dialog.
            if (viewId == R.id.button_cancel_trxn_credit_card) {
                if (cancel_rsn_en_flag == 1) {
                    doContinueTransaction(false);
                } else {
                    showUserCancelDialog();
                }
            }
            if (viewId == R.id.btn_continue_txn) {
                if (cancel_rsn_en_flag == 1) {
                    doContinueTransaction(true);
                }
            }
            if (viewId == R.id.btn_abort_txn) {
                showUserCancelDialog();
            }
            // All three discount entry points need a valid card number before the coupon sheet
            // opens.
            if (viewId == R.id.image_apply_discount_forward || viewId == R.id.text_applied_discount_code_n || viewId == R.id.linear_apply_discount_holder_n) {
                JSONObject validationObj = validateCardNumber();
                try {
                    if (validationObj.getBoolean("status")) {
                        discountCodeHelper.openBottomSheetApplyCoupon(this);
                    } else {
                        String error = validationObj.getString("text_error_message");
                        String toast_error = validationObj.getString("toast_error_message");
                        discountCodeHelper.showPweToast(toast_error);
                        tvCardNumberError.setVisibility(View.VISIBLE);
                        tvCardNumberError.setText(error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (viewId == R.id.btn_reset_applied_discount_code_n) {
                pamtHelper.resetAppliedCouponFlag(false, "", "", "");
                setBasicInfo();
            }

        } else {
            showNoInternetSnack();
        }
    }

    private void showUserCancelDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Do you really want to cancel the transaction ?");
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes even when validation fails, so the user has to tap cancel
                // again after fixing the reason.
                if (validateCancellation()) {
                    status_cancel = 1;
                    sendUserCancelRequest();
                }
                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void sendUserCancelRequest() {
        progressDialog.show();

        // Builds a new Retrofit client on each call. ToStringConverterFactory hands the body back
        // as a raw string.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(EndPointUrl).addConverterFactory(new ToStringConverterFactory()).build();
        RetroAPI rApi = retrofit.create(RetroAPI.class);
        Call<String> response = rApi.userCancelRequest(access_key, status_cancel, cancellation_reason);
        response.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                try {
                    // A null body throws here and lands in the catch, which shows "Please try
                    // again" and leaves the screen open.
                    String responseJson = response.body().toString();
                    handleUserCancelResponse(responseJson);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Counts this failure. retryCancelRequest resets the count at 2, so a later
                // failure starts again at 1.
                retry_cancel_count = retry_cancel_count + 1;
                if (retry_cancel_count <= 2) {
                    retryCancelRequest();
                }
            }
        });
    }

    private void retryCancelRequest() {
        // After the first failure the user may retry, and the retry goes through
        // validateCancellation again. After the second, the screen finishes as user_cancelled with
        // a local error JSON instead of a server response.
        if (retry_cancel_count == 1) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please retry ");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (validateCancellation()) {
                        sendUserCancelRequest();
                    }
                    dialog.dismiss();
                }
            });

            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }

        if (retry_cancel_count == 2) {
            retry_cancel_count = 0;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setTitle("Failed");
            alertDialog.setMessage("Please check your internet connection");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("error", "This transaction is dropped because weak internet connection");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String result = "user_cancelled";
                    stopTimer();
                    Intent intent = new Intent();
                    intent.putExtra("result", result);
                    intent.putExtra("payment_response", response.toString());
                    setResult(RESULT_CANCELED, intent);
                    finish();
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * The server's "final_response" is passed back as "payment_response". If the JSON is missing
     * or lacks that key, the value stays null and the result is still "user_cancelled".
     */
    private void handleUserCancelResponse(String responseJson) {
        stopTimer();
        String responseToMerchant = null;
        try {
            JSONObject jobj = new JSONObject(responseJson);
            responseToMerchant = jobj.getString("final_response");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String result = "user_cancelled";
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("payment_response", responseToMerchant);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * The card parameters hold the encrypted Base64 strings, and they hide the plain fields of the
     * same names. The remaining time and progress go along so the next screen keeps counting.
     */
    private void processPayment(String access_key, String paymentoption, String bankname, String card_num, String name_on_card, String cardType, String exp_date, ArrayList<String> selected_coupon, String otherbankname, String cvv, String userAgent, String device, int ismobile, String iscvv) {
        Intent intentPayment = new Intent(this, PWEProcessPaymentActivity.class);
        intentPayment.putExtra("rem_minutes", minutes);
        intentPayment.putExtra("rem_seconds", seconds);
        intentPayment.putExtra("current_progress", progress);
        intentPayment.putExtra("access_key", access_key);
        intentPayment.putExtra("paymentoption", paymentoption);
        intentPayment.putExtra("bankname", bankname);
        intentPayment.putExtra("card_num", card_num);
        intentPayment.putExtra("name_on_card", name_on_card);
        intentPayment.putExtra("cardType", cardType);
        intentPayment.putExtra("exp_date", exp_date);
        intentPayment.putExtra("selected_coupon", selected_coupon);
        intentPayment.putExtra("otherbankname", otherbankname);
        intentPayment.putExtra("cvv", cvv);
        intentPayment.putExtra("userAgent", userAgent);
        intentPayment.putExtra("device", device);
        intentPayment.putExtra("ismobile", ismobile);
        intentPayment.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);

        intentPayment.putExtra("iscvv", iscvv);
        intentPayment.putExtra("flag_save_card", save_card_flag);
        // Empty because a new card is entered here, with no saved card id or saved CVV.
        intentPayment.putExtra("saved_card_cvv", "");

        intentPayment.putExtra("card_id", "");
        startActivityForResult(intentPayment, StaticDataModel.PWE_REQUEST_CODE);
    }

    /**
     * Doubles every second digit counting from the right and reduces any result above 9 by digit
     * sum. For example, "59" gives 5*2=10, reduced to 1, plus 9 makes 10, which is valid. A
     * non-digit makes parseInt throw, which returns false. An empty string sums to 0 and returns
     * true.
     */
    protected boolean creditCardValidator(String str) {
        boolean valid = false;
        try {
            // Luhn Algorithm
            final int[] ints = new int[str.length()];
            for (int i = 0; i < str.length(); i++) {
                ints[i] = Integer.parseInt(str.substring(i, i + 1));
            }
            for (int i = ints.length - 2; i >= 0; i = i - 2) {
                int j = ints[i];
                j = j * 2;
                if (j > 9) {
                    j = j % 10 + 1;
                }
                ints[i] = j;
            }
            int sum = 0;
            for (int i = 0; i < ints.length; i++) {
                sum += ints[i];
            }
            if (sum % 10 == 0) {
                valid = true;
            }
            return valid;
        } catch (Throwable e) {
        }
        return valid;
    }


    /**
     * Runs every check instead of stopping at the first failure, so all field errors show at once.
     * The card number is only checked for emptiness here, because onClick runs the Luhn check.
     */
    public boolean validateAllFields() {
        boolean validationFlag = true;

        int selected_exp_month = 0;
        String selected_exp_year = "";
        int selected_year = 0;

        if (is_cvv != 0) {
            String Nameregx = "[0-9]+";
            Pattern pattern = Pattern.compile(Nameregx);
            Matcher matcher = pattern.matcher(editCVVNumber.getText().toString());
            if (matcher.find()) {
                tvCvvError.setVisibility(View.GONE);
            } else {
                tvCvvError.setText("Enter valid CVV number");
                tvCvvError.setVisibility(View.VISIBLE);
                validationFlag = false;
            }
            // This length check runs after the digit check and decides which CVV message shows.
            // The returned flag stays false if either check failed.
            if (editCVVNumber.getText().toString().isEmpty()) {
                tvCvvError.setText("Enter CVV number");
                tvCvvError.setVisibility(View.VISIBLE);
                validationFlag = false;
            } else if (editCVVNumber.getText().toString().length() < 3) {
                tvCvvError.setText("Invalid CVV number");
                tvCvvError.setVisibility(View.VISIBLE);
                validationFlag = false;
            } else {
                tvCvvError.setVisibility(View.GONE);
            }
        }

        if (editNameOnCard.getText().toString().isEmpty()) {
            tvNameOnCardError.setText("Enter Name");
            tvNameOnCardError.setVisibility(View.VISIBLE);
            validationFlag = false;
        } else {
            tvNameOnCardError.setVisibility(View.GONE);
        }

        if (editCardNumber.getText().toString().isEmpty()) {
            tvCardNumberError.setText("Enter Card Number");
            tvCardNumberError.setVisibility(View.VISIBLE);
            validationFlag = false;
        } else {
            tvCardNumberError.setVisibility(View.GONE);
        }

        selected_exp_month = spinnerExpMonth.getSelectedItemPosition();
        selected_exp_year = spinnerExpYear.getSelectedItem().toString();
        // Position 0 of the month spinner and "None" in the year spinner both mean nothing was
        // picked.
        if (selected_exp_year.equals("None") || (selected_exp_month <= 0)) {

            if (selected_exp_year.equals("None")) {
                tvExpYearError.setText("Select expiry year");
                tvExpYearError.setVisibility(View.VISIBLE);
            } else {
                tvExpYearError.setVisibility(View.GONE);
            }
            if (selected_exp_month <= 0) {
                tvExpMonthError.setText("Select expiry month");
                tvExpMonthError.setVisibility(View.VISIBLE);
            } else {
                tvExpMonthError.setVisibility(View.GONE);
            }
            validationFlag = false;

        } else {
            selected_year = Integer.parseInt(selected_exp_year);
            // Only a month before the current one in the current year is rejected. For example,
            // with currentMonth 6, month 5 fails and month 6 passes. The year list starts at the
            // current year, so the earlier-year branch is a guard only.
            if (selected_year <= currentYear && selected_exp_month < currentMonth) {
                if (selected_year < currentYear) {
                    tvExpYearError.setText("Select valid year");
                    tvExpYearError.setVisibility(View.VISIBLE);
                } else {
                    tvExpYearError.setVisibility(View.GONE);
                }
                tvExpMonthError.setText("Select valid month");
                tvExpMonthError.setVisibility(View.VISIBLE);
                validationFlag = false;
            } else {
                tvExpYearError.setVisibility(View.GONE);
                tvExpMonthError.setVisibility(View.GONE);
            }
        }
        return validationFlag;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the remaining time, then zeroes it. The next countdown tick sees 0:00 and cancels its
     * timer, and the flag keeps that from counting as an expiry. The progress stop code likewise
     * stops the progress timer.
     */
    public void stopTimer() {
        remaining_time_update_flag = 0;
        minutes_to_back = minutes;
        seconds_to_back = seconds;
        progress_to_back = progress;
        minutes = 0;
        seconds = 0;
        progress = StaticDataModel.TXN_STOP_PROGRESS_CODE;
    }

    /**
     * Returns "back_pressed" with the saved time, so the caller can carry on the same countdown.
     */
    private void setCancelResult() {
        stopTimer();
        String result = "back_pressed";
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("rem_minutes", minutes_to_back);
        intent.putExtra("rem_seconds", seconds_to_back);
        intent.putExtra("rem_progress", progress_to_back);
        intent.putExtra("continue_same_txn", do_continue_same_trxn);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set and finish called before super.onBackPressed, so the extras reach the
        // caller.
        setCancelResult();
        super.onBackPressed();
    }

    /**
     * Finishes with "txn_session_timeout" and a small JSON error as "payment_response".
     */
    public void setTimoutResult() {
        stopTimer();
        JSONObject response = new JSONObject();
        try {
            response.put("error", "Transaction timeout.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String result = "txn_session_timeout";
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("payment_response", response.toString());
        setResult(RESULT_CANCELED, intent);
        finish();
    }


    @Override
    protected void onStart() {
        // Makes this instance reachable through static fields while it is on screen.
        StaticDataModel.PAY_ACTIVITY_STACK_TOP = 1;
        StaticDataModel.topActivityCC = (PWECreditCardActivity) this;
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // 100 is the request code used by processPayment. "invalid_input_data" sends the user
            // back to correct the form: the countdown resumes from the time that screen returns,
            // on fresh Timers in place of the old ones, and do_continue_same_trxn marks the round
            // trip for setCancelResult.
            // Any other result is passed straight to this screen's caller. A null data or a
            // missing result throws and is swallowed, which leaves this screen open with its timer
            // stopped.
            if (requestCode == StaticDataModel.PWE_REQUEST_CODE) {
                stopTimer();
                if (data.getStringExtra("result").equals("invalid_input_data")) {
                    minutes = data.getIntExtra("rem_minutes", 0);
                    seconds = data.getIntExtra("rem_seconds", 0);
                    progress = data.getIntExtra("rem_progress", 0);
                    do_continue_same_trxn = 1;
                    // If the time ran out while the payment screen was open, the expiry path runs
                    // at once instead of restarting the timers.
                    if ((minutes <= 0) && (seconds <= 0)) {
                        updateRemainingTime(true);
                    } else {
                        remaining_time_update_flag = 1;
                        timerSession.cancel();
                        progressTimer.cancel();
                        timerSession = new Timer();
                        progressTimer = new Timer();
                        doTimerTask();
                    }
                } else {
                    setResult(resultCode, data);
                    finish();
                }
            }
        } catch (Exception e) {
        }
    }


    @Override
    protected void onResume() {
        // Re-arms the pay button after a return from the payment screen. If the session expired
        // while the app was minimized, the screen finishes here with the timeout result.
        open_payment_option = true;
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(this);
        txnTimeOutHandler.setIsMinimize(false);
        if (txnTimeOutHandler.IsTxnSessionExpire()) {
            setTimoutResult();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // While this is set, an expiry only records the flag, and onResume finishes the screen
        // later.
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(this);
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }

    private void showNoInternetSnack() {
        // Anchored to the root layout, it only tells the user that the click was ignored.
        Snackbar snackbar = Snackbar.make(linearLayoutRoot, "No Internet Connection", Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {

            }

            @Override
            public void onShown(Snackbar snackbar) {

            }
        });
    }


    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Shows the offline label when the broadcast says there is no connection and hides it
            // otherwise.
            if(intent.getExtras().getBoolean("is_connected")){
                tv_internet_label.setVisibility(View.GONE);
            }else{
                tv_internet_label.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Only while this shared flag is 1 does the countdown in doTimerTask advance.
     */
    public void updateSessionStartFlag(boolean flag) {

        if (flag) {
            StaticDataModel.txnSessionStartFlag = 1;
        } else
            StaticDataModel.txnSessionStartFlag = 0;
    }

    public void showSessionTimeOut() {

        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(this);
        // When minimized, the screen stays open, and onResume finishes it through the expiry flag
        // set by updateRemainingTime.
        if (!txnTimeOutHandler.IsMinimize()) {
            updateSessionStartFlag(false);
            setTimoutResult();
        }
    }

    @Override
    protected void onDestroy() {
        try{
            // unregisterReceiver throws if the receiver is not registered, so the exception is
            // swallowed.
            if(broadcastReceiver !=null) {
                unregisterReceiver(broadcastReceiver);
            }
        }catch (Exception e){

        }
        // Cancelling both timers stops ticks from posting to views of a destroyed activity.
        timerSession.cancel();
        progressTimer.cancel();
        super.onDestroy();
    }

    private void NoInternetAnimation() {
        // Resets the animation and clears any old one before starting it on the offline label.
        Animation animation = AnimationUtils.loadAnimation(this,R.anim.no_internet);
        animation.reset();
        tv_internet_label.clearAnimation();
        tv_internet_label.startAnimation(animation);

    }

}
