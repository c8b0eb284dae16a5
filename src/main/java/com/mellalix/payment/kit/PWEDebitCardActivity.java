/*
 * Collects debit card details, checks them (Luhn sum, CVV, name, expiry) and RSA-encrypts the
 * sensitive fields before handing everything by Intent to PWEProcessPaymentActivity, whose result
 * is passed back to the caller. A per-second session countdown in the toolbar menu and a progress
 * bar run on java.util.Timer threads, post their updates through Handlers, and read and write
 * static counters that arrive from the caller and go back to it. PayAmountHelper and
 * PWEDiscountCodeHelper drive the amount and discount-code section, and each edit of the card
 * number clears any applied code. Cancelling can pass through a reason list, then a confirm dialog
 * and a Retrofit request that falls back to dialogs after network failures.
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
 * Every button and discount view registered in initViews sends its clicks to the single onClick
 * below, which branches on the view id.
 */
public class PWEDebitCardActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These counters are static, so they outlive an instance and are shared with the timer tasks.
     * The *_to_back fields hold the values that stopTimer captured just before it zeroed the live
     * counters, so setCancelResult can still return the real remaining time.
     */
    public static int minutes, seconds, progress, minutes_to_back, seconds_to_back, progress_to_back;
    /**
     * do_continue_same_trxn becomes 1 after the payment screen returns "invalid_input_data" and
     * goes back as "continue_same_txn" on back press. retry_cancel_count counts failed cancel
     * requests and drives retryCancelRequest.
     */
    public static int do_continue_same_trxn = 0, retry_cancel_count = 0;
    /**
     * 1 means CVV and expiry are collected and sent. 0 means the "no CVV" checkbox is ticked,
     * which hides both and skips their validation.
     */
    public static int is_cvv = 1;

    TimerTask mTimerTask;
    LinearLayout linearLayoutExpDateHolder;



    Button buttonPayDebit;
    LinearLayout linearLayoutRoot,linearSaveCardCheckHolder,linearLayoutCheckCvvHolder, linearLayoutcertificateHolder, linearMainViewHolder;
    public LinearLayout linearDiscountCodeHolder, linearAppliedDiscountCodeHolder, linearApplyDiscountCodeHolder, linearDiscountedAmountHolder, linearConvFeeWithDiscountHolder;
    private LinearLayout linear_test_env_notif_holder;
    private CheckBox chechebox_no_cvv, chechebox_save_card;
    private ProgressDialog progressDialog;
    public MerchentPaymentInfoHandler payinfoHandler;
    private RsaHelper rsaHelper;
    private CancellationReasonAdapter cancellation_reason_adapter;
    private Menu pwe_pay_opt_menu;
    public TextView tv_internet_label;
    private TextView tv_total_amount_payable;
    public TextView tvCardNumberError,tvNameOnCardError,tvExpMonthError,tvExpYearError,tvCvvError;
    public TextView tvAppliedDiscountCode, tvAppliedDiscountType, tvAmtPayablelabel,tvDiscountAmount,tvDiscountedAmount,tvConvFeeWithDiscount,tvAvailableCodesCount;
    public View viewDiscountDivider;
    public ImageView buttonResetAppliedDiscount,ivShowDiscountCodePopup;

    public Button buttonUserCancell;
    private Button buttonContinue, buttonAbort;

    CustomSpinnerAdapter spinnerMonthAdapter, spinnerYearAdapter;
    EditText editNameOnCard,editCardNumber,editCVVNumber;
    Drawable cardDrawable;
    private LinearLayoutManager layoutManager_c_rasons;
    private RecyclerView recyclerView_cancellationReason;

    /**
     * Filled by setCardValidatorExpression. Order matters, because afterTextChanged stops at the
     * first pattern that matches.
     */
    ArrayList<CardValidationModel> listCardExpression = new ArrayList<>();

    public ProgressBar txnSessionProgress;
    private TextView tv_initial_amount_to_pay, tv_conv_fee_header;


    LinearLayout linearCancellationReason;
    private EditText editOtherCancelReason;
    LinearLayout linearOtherReasonHolder;
    /**
     * True only while the last "Any other reason" row is selected, in which case the reason is
     * read from the free-text field.
     */
    private boolean is_other_reason_flag;
    /**
     * Sent as the status parameter of the cancel request. It is set to 1 just before
     * sendUserCancelRequest is called.
     */
    private static int status_cancel;
    private int cancel_rsn_en_flag;
    private static String cancellation_reason = "";

    boolean cancelTransaction = false;
    private Spinner spinnerExpMonth, spinnerExpYear;

    ArrayList<String> CCExpiryYears = new ArrayList<>(), CCExpiryMonths = new ArrayList<>();

    int currentYear, currentMonth;

    /**
     * Both Handlers are created with the activity on the UI thread. Timer tasks post Runnables to
     * them so that views are touched only on that thread.
     */
    final Handler handler = new Handler();
    final Handler progresshandler = new Handler();
    /**
     * A cancelled Timer cannot be scheduled again, so these fields are replaced wherever the
     * countdown restarts.
     */
    Timer timerSession = new Timer(), progressTimer = new Timer();

    TimerTask progressTimerTask;

    public int count;

    /**
     * Plain card values are held here before encryption. processPayment receives the Base64
     * RSA-encrypted forms of number, name, expiry and CVV.
     */
    public String access_key = null, paymentoption = null, bankname = "", card_num = "", name_on_card = "", cardType = "", exp_date = "", selected_coupon = null, otherbankname = null, cvv = "", userAgent = null, device = null;
    public int ismobile = 1;
    public String selected_card_type = "", is_cvv_param = null;

    private static int setErrorFlag;
    public int remaining_time_update_flag = 1;
    /**
     * Stays 0 until the options menu exists. Each access to pwe_pay_opt_menu checks it, because
     * the first timer tick can run before the menu is created.
     */
    private int create_options_menu_flag = 0;
    private String save_card_flag = "";
    /**
     * Copied from the "saved_card_flag" extra. Only the value 1 shows the save-card checkbox.
     */
    private int is_save_card = 0;



    private List<CancellationReasonModel> crList = new ArrayList<>();

    //Coupon Variable
    public String txn_id = "",  mode_selected = "debitcard", mode_selected_for_discount = "debitcardview", bin_number = "", bank_wallet_name = "";
    /**
     * open_payment_option gates processPayment so that a quick double tap starts the payment
     * screen only once. It is set back to true in onResume and when validation fails.
     */
    public boolean is_discount_enabled = false, open_payment_option = true;

    //mode_selected -> only for debitcard
    //mode_selected_for_discount -> only for debitcardview
    public String discount_validation_error = "";
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();
    private ArrayList<String> selectedCouponIdList;
    private PWEDiscountCodeHelper discountCodeHelper;
    public PayAmountHelper pamtHelper;
    //End

    String EndPointUrl = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The amount helper, discount list and discount flag must exist before
        // initViews calls setBasicInfo, and configureCancellationReason needs the RecyclerView
        // that initViews looks up.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pwedebit_card);
        payinfoHandler = new MerchentPaymentInfoHandler(this);

        pamtHelper = new PayAmountHelper(PWEDebitCardActivity.this);
        mode_selected = "debitcard";
        open_payment_option = true;



        rsaHelper = new RsaHelper();
        txn_id = payinfoHandler.getMerchantTxnId();

                // The listener lets the helper call back into this screen. Validation goes to
                // validateApplyDiscountCode, an amount refresh goes to setBasicInfo, and the apply
                // callback does nothing here.
                discountCodeHelper = new PWEDiscountCodeHelper(PWEDebitCardActivity.this , mode_selected_for_discount, mode_selected);
                discountCodeHelper.setDiscountCodeListener(new DiscountCodeListener() {
                    @Override
                    public void applySelectedDiscountCode(DiscountCodeDataModel discounCode, int position) {

                    }

                    @Override
                    public JSONObject validateApplyDiscount(String discountCode) {
                        return validateApplyDiscountCode(discountCode);
                    }

                    @Override
                    public void setBasicPaymentInfo() {
                        setBasicInfo();
                    }
                });
                // Read before initViews so that setBasicInfo can show how many codes are
                // available.
                discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);
                is_discount_enabled = payinfoHandler.getIsDiscountCouponEnabled();
                // Clears any coupon left applied by an earlier screen, so the amounts first show
                // without a discount.
                pamtHelper.resetAppliedCouponFlag(false,"","","");

        // Test mode selects the test REST base URL. Both modes append "/webservice/", which the
        // Retrofit cancel request uses as its base.
        if (payinfoHandler.getPaymentMode().equals("test")) {
            EndPointUrl = StaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        } else {
            EndPointUrl = StaticDataModel.REST_BASE_URL + "/webservice/";
        }
        // These statics may still hold values from an earlier instance, so each new screen resets
        // them.
        setErrorFlag = 0;
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        create_options_menu_flag = 0;
        remaining_time_update_flag = 1;
        is_cvv = 1;
        Intent intentRemTime = getIntent();

        // Remaining session time and progress come from the caller. A missing int extra reads as
        // 0.
        selectedCouponIdList = intentRemTime.getStringArrayListExtra("selectedCouponIdList");
        minutes = intentRemTime.getIntExtra("rem_minutes", 0);
        seconds = intentRemTime.getIntExtra("rem_seconds", 0);
        progress = intentRemTime.getIntExtra("current_progress", 0);
        is_save_card = intentRemTime.getIntExtra("saved_card_flag", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is routed through onOptionsItemSelected to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        // An empty name gives the default title. A null name throws on isEmpty, and the catch sets
        // the same default.
        try {
            if (payinfoHandler.getMerchantName().isEmpty() || payinfoHandler.getMerchantName().equals("") || payinfoHandler.getMerchantName() == null) {
                getSupportActionBar().setTitle("Pay with mellalix");
            } else {
                getSupportActionBar().setTitle(payinfoHandler.getMerchantName());
            }
        }catch (Exception e){
            getSupportActionBar().setTitle("Pay with mellalix");
        }
        StaticDataModel.IS_APP_MINIMIZE = 0;
        cancellation_reason = "";
        initViews();

        //Check if Cancellation Reason Enabled-----------
        configureCancellationReason();
        NoInternetAnimation();
    }

    private void configureCancellationReason() {
        if (payinfoHandler.getIsCReasonEabled() == 1) {
            cancel_rsn_en_flag = 1;
            // The stored reasons string is read as a JSON-like array: brackets and quotes are
            // stripped, then the rest is split on commas. For example, ["Too slow","Changed mind"]
            // becomes two rows. Each row's id is its index.
            String[] reasonArray = payinfoHandler.getCancelReasons().replace("[", "").replace("]", "").replace("\"", "").split(",");

            crList = new ArrayList<>();
            for (int i = 0; i < reasonArray.length; i++) {
                crList.add(new CancellationReasonModel(i, reasonArray[i], false));
            }
            // The free-text row is always appended last, with id equal to the reason count. The
            // listener recognises it by that last position.
            crList.add(new CancellationReasonModel(reasonArray.length, "Any other reason", false));

            initCancelReasonAdapter();

        } else {
            cancel_rsn_en_flag = 0;
        }
    }

    private void initCancelReasonAdapter() {
        // The adapter shares crList, so selection flags set in the listener show after
        // notifyDataSetChanged.
        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel cr, boolean checkBoxFlag, int position) {


                // Single choice: the tapped row is flagged and every other row is cleared,
                // whatever its earlier state.
                for (int i = 0; i < crList.size(); i++) {
                    if (i == position) {
                        crList.get(i).setSelected_flag(true);
                    } else {
                        crList.get(i).setSelected_flag(false);
                    }
                }
                cancellation_reason_adapter.notifyDataSetChanged();


                // The last row opens the free-text box. cancellation_reason is emptied there so
                // that validateCancellation must read the typed text instead of a stale preset
                // reason.
                if (position == (crList.size() - 1)) {
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                } else {
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    cancellation_reason = cr.getReason();
                }
            }
        });
    }

    public boolean validateCancellation() {
        // Returns true when cancellation reasons are disabled. Otherwise it needs either non-empty
        // free text or a selected preset reason, and it shows an inline error or a centred toast
        // when that is missing.
        boolean flag = true;
        //Check If Cardholder Cancellation Reason Enabled
        if (payinfoHandler.getIsCReasonEabled() == 1) {
            if (is_other_reason_flag) {
                // The typed text is copied into the static reason here, so sendUserCancelRequest
                // sends whatever this last read.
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

    private void doContinueTransaction(boolean do_continue) {
        // Swaps the whole card form and the reason panel. Exactly one of them is visible after
        // each call.
        if (do_continue) {
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        } else {
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
        }
    }

    public void doTimerTask(){
        // The session countdown ticks every 1000 ms. It counts only while
        // StaticDataModel.txnSessionStartFlag is 1, so the count pauses while that flag is 0.
        // Trace from 1:00: minutes > 0, so seconds becomes -1, then it rolls to 59 and minutes to
        // 0, and the menu shows " 00:59 ". After that, each tick lowers seconds until 0:00 calls
        // updateRemainingTime(true).
        mTimerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // This check also catches counters zeroed by stopTimer. The menu shows
                        // "Session cancelled" and the Timer stops. stopTimer also clears
                        // remaining_time_update_flag, so the rest of this tick cannot overwrite
                        // the label.
                        if (minutes == 0 && seconds == 0) {
                            if (create_options_menu_flag == 1) {
                                pwe_pay_opt_menu.findItem(R.id.menu_txn_session_time).setTitle("Session cancelled");
                            }
                            timerSession.cancel();
                        }
                        if (StaticDataModel.txnSessionStartFlag == 1) {
                            // The minutes == 0 and minutes > 0 branches exclude each other, so
                            // seconds drops by exactly one per counting tick.
                            if (minutes == 0 && StaticDataModel.txnSessionStartFlag == 1) {
                                seconds--;

                            }
                            if (minutes > 0) {
                                seconds--;
                            }
                            if (seconds < 0 && minutes > 0) {
                                seconds = 59;
                                minutes--;
                                count++;
                            }
                            if (minutes == 0 && seconds == 0) {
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

        // The first tick runs at once (delay 0), then once per second.
        timerSession.scheduleAtFixedRate(mTimerTask, 0, 1000);


        progressTimerTask = new TimerTask() {
            // Each tick shows the current value and then adds one, up to 99. At 99 the bar shows
            // 99 and progress becomes 100, after which the bar stops changing. The timer is
            // cancelled only when progress equals the stop code that stopTimer assigns.
            public void run() {
                progresshandler.post(new Runnable() {
                    public void run() {
                        if (progress == StaticDataModel.TXN_STOP_PROGRESS_CODE) {
                            progressTimer.cancel();
                        }
                        if (progress <= 99) {
                            txnSessionProgress.setProgress(progress);
                            progress++;
                        }
                    }
                });
            }
        };

        // The progress period comes from StaticDataModel, separate from the one-second session
        // tick.
        progressTimer.scheduleAtFixedRate(progressTimerTask, 0, StaticDataModel.TXN_SESSION_PROGRESS_INTERVAL);
    }


    /**
     * On expiry it marks the session as expired and asks showSessionTimeOut to end the screen.
     * Otherwise it writes a zero-padded mm:ss into the menu item; for example, 4 minutes and 7
     * seconds shows " 04:07 ".
     */
    private void updateRemainingTime(boolean session_expired) {
        MenuItem mi = null;
        if (create_options_menu_flag == 1) {
            mi = pwe_pay_opt_menu.findItem(R.id.menu_txn_session_time);
        }
        if (session_expired) {
            if (create_options_menu_flag == 1) {
                mi.setTitle("Session Expired !");
            }

            TxnTimeoutHandler txnTimeout = new TxnTimeoutHandler(PWEDebitCardActivity.this);
            // The expiry is stored because showSessionTimeOut does nothing while the app is
            // minimised. onResume reads this flag later and ends the screen then.
            txnTimeout.setIsTxnSessionExpire(true);
            showSessionTimeOut();

        } else {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the menu reference and sets the flag here as well as in onCreateOptionsMenu, so
        // timer updates can reach the item whichever callback runs first.
        pwe_pay_opt_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pwe_debit_card, menu);
        pwe_pay_opt_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    /**
     * Builds the JSON that PWEDiscountCodeHelper reads before applying a code: status, bin_number,
     * bank_wallet_name, an empty card_id and error_message. The checks run in order, and each
     * failure overwrites discount_validation_error, so the last failing check decides the message.
     * For example, an empty code with an empty card number and a valid txn_id reports "Enter card
     * number".
     */
    public JSONObject validateApplyDiscountCode(String discountCode) {
        boolean flag = true;
        discount_validation_error = "";
        String cardNumber = editCardNumber.getText().toString().replaceAll("-", "");
        JSONObject responseObj = new JSONObject();
        try {
            discountCode = discountCode.trim();
            if((discountCode == null || discountCode.isEmpty() || discountCode.equals(""))){
                flag = false;
                discount_validation_error = "Please enter valid discount code";
            }
            if(payinfoHandler.getIsDiscountCouponApplied()){
                flag = false;
                discount_validation_error = "Remove existing discount code";
            }
            if((cardNumber == null || cardNumber.isEmpty() || cardNumber.equals(""))){
                flag = false;
                discount_validation_error = "Enter card number";
            }else if(!creditCardValidator(cardNumber)){
                flag = false;
                discount_validation_error = "Enter valid card number";
            }
            if(txn_id == null || txn_id.isEmpty() || txn_id.equals("")){
                flag = false;
                discount_validation_error = "Invalid transaction id";
            }

            if(flag){
                try {
                    // Only runs when every check passed. bin_number receives the whole dash-free
                    // card number, RSA-encrypted and Base64-encoded on a single line. On failure
                    // the field keeps its previous value, and that value still goes into the
                    // response.
                    bin_number = Base64.encodeToString(rsaHelper.RSAEncrypt(cardNumber, RsaHelper.loadPublicKey(StaticDataModel.public_key_for_rsa)), Base64.NO_WRAP);
                } catch (GeneralSecurityException | IOException e) {
                    flag = false;
                    discount_validation_error = "Invalid bin number";
                }
            }

            responseObj.put("status", flag);
            responseObj.put("bin_number", bin_number);
            responseObj.put("bank_wallet_name", bank_wallet_name);
            responseObj.put("card_id", "");
            responseObj.put("error_message", discount_validation_error);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return responseObj;
    }

    private void initViews() {
        // Listens for the custom "ConnectivityBroadCast" action to toggle the offline label.
        // onDestroy unregisters the receiver.
        registerReceiver(broadcastReceiver, new IntentFilter("ConnectivityBroadCast"));
        tv_internet_label = findViewById(R.id.no_internet_text);
        tv_initial_amount_to_pay = (TextView) findViewById(R.id.text_payble_amt_pay_options);
        tv_conv_fee_header = (TextView) findViewById(R.id.txt_conv_fee);
        tv_total_amount_payable = (TextView) findViewById(R.id.text_total_payment_amount);

        tvCardNumberError = findViewById(R.id.text_card_no_error);
        tvNameOnCardError = findViewById(R.id.text_name_on_card_error);
        tvExpMonthError = findViewById(R.id.text_exp_month_error);
        tvExpYearError = findViewById(R.id.text_exp_year_error);
        tvCvvError = findViewById(R.id.text_cvv_error);
        // Must run before the spinner adapters are built below, because they wrap these month and
        // year lists.
        setExpiryDateInputs();

        payinfoHandler = new MerchentPaymentInfoHandler(this);
        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        linearLayoutcertificateHolder = findViewById(R.id.linear_layout_certificates);
        linearLayoutRoot = findViewById(R.id.root_linear_debit_card);
        linearSaveCardCheckHolder = findViewById(R.id.linear_check_save_card_holder);
        linearLayoutCheckCvvHolder = findViewById(R.id.linear_check_cvv_holder);
        linearLayoutExpDateHolder = findViewById(R.id.linear_exp_date_holder_dc);
        linear_test_env_notif_holder = (LinearLayout) findViewById(R.id.linear_test_notification_holder);


        if (payinfoHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }


        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        // Cancellation reasons are listed vertically. The adapter is attached later by
        // configureCancellationReason, and only if reasons are enabled.
        recyclerView_cancellationReason.setHasFixedSize(true);

        buttonContinue = findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);

        buttonAbort = findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);


        linearCancellationReason = findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = findViewById(R.id.linear_dc_view_holder);
        editOtherCancelReason = findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);

        //Coupon
                linearAppliedDiscountCodeHolder       = findViewById(R.id.linear_applied_discount_code_holder_n);
                linearApplyDiscountCodeHolder         = findViewById(R.id.linear_apply_discount_holder_n);
                linearApplyDiscountCodeHolder.setOnClickListener(this);
                viewDiscountDivider                   = findViewById(R.id.view_divider_discount_code);
                ivShowDiscountCodePopup               = findViewById(R.id.image_apply_discount_forward);
                tvAvailableCodesCount                 = findViewById(R.id.text_available_discount_count);
                ivShowDiscountCodePopup.setOnClickListener(this);
                tvAppliedDiscountCode                 = findViewById(R.id.text_applied_discount_code_n);
                tvAppliedDiscountType                 = findViewById(R.id.text_applied_discount_type);
                tvDiscountAmount                      = findViewById(R.id.text_discount_amount);
                buttonResetAppliedDiscount            = findViewById(R.id.btn_reset_applied_discount_code_n);

                buttonResetAppliedDiscount.setOnClickListener(this);

                linearDiscountCodeHolder              = findViewById(R.id.linear_discount_code_holder);
                tvDiscountedAmount                    = findViewById(R.id.text_discounted_amount);
                tvConvFeeWithDiscount                 = findViewById(R.id.text_discounted_conv_fee);
                linearDiscountedAmountHolder          = findViewById(R.id.linear_discounted_amount_holder);
                linearConvFeeWithDiscountHolder       = findViewById(R.id.linear_discounted_conv_fee_holder);
                tvAmtPayablelabel                     = (TextView) findViewById(R.id.text_amt_payable_label);
        //End

        buttonPayDebit                          = findViewById(R.id.button_pay_debit_card_opt);
        editCVVNumber                           = findViewById(R.id.edit_cvv_number);
        chechebox_no_cvv                        = findViewById(R.id.check_dont_have_cvv);
        chechebox_save_card                     = findViewById(R.id.check_save_card);

        // The save-card option appears only when the caller passed saved_card_flag 1. Otherwise
        // save_card_flag stays "".
        if (is_save_card == 1) {
            linearSaveCardCheckHolder.setVisibility(View.VISIBLE);
        } else {
            linearSaveCardCheckHolder.setVisibility(View.GONE);
        }

        editNameOnCard                          = findViewById(R.id.edit_name_on_card);
        buttonPayDebit.setOnClickListener(this);


        editCardNumber = findViewById(R.id.edit_debit_card_number);

        txnSessionProgress = findViewById(R.id.txn_session_progress_bar);
        buttonUserCancell = findViewById(R.id.button_cancel_trxn_debit);
        buttonUserCancell.setOnClickListener(this);

        spinnerExpMonth = findViewById(R.id.spin_deb_exp_month);
        spinnerExpYear = findViewById(R.id.spin_deb_exp_yr);
        // setDropDownVerticalOffset is used only on API level 16 and above.
        if (Build.VERSION.SDK_INT >= 16)
            spinnerExpYear.setDropDownVerticalOffset(30);

        // Starts the countdown while the remaining views are still being set up. Early ticks that
        // touch the menu are guarded by create_options_menu_flag.
        doTimerTask();

        spinnerMonthAdapter = new CustomSpinnerAdapter(PWEDebitCardActivity.this, CCExpiryMonths, "Month");
        spinnerExpMonth.setAdapter(spinnerMonthAdapter);

        spinnerYearAdapter = new CustomSpinnerAdapter(PWEDebitCardActivity.this, CCExpiryYears,"Year");
        spinnerExpYear.setAdapter(spinnerYearAdapter);

        // Clears any expired flag from an earlier session, so onResume does not end this fresh
        // screen at once.
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(PWEDebitCardActivity.this);
        txnTimeOutHandler.setIsTxnSessionExpire(false);


        // setCardValidatorExpression must fill the patterns before validateCardDetails attaches
        // the watcher that reads them.
        setBasicInfo();
        setCardValidatorExpression();
        validateCardDetails();
        oncheckChange();

    }

    public void stopTimer() {
        // Freezes the session. The live counters are saved into the *_to_back fields and then
        // zeroed, so the next tick shows "Session cancelled" and cancels the session Timer.
        // Progress is set to the stop code, which cancels the progress Timer, and label updates
        // are switched off.
        remaining_time_update_flag = 0;
        minutes_to_back = minutes;
        seconds_to_back = seconds;
        progress_to_back = progress;
        minutes = 0;
        seconds = 0;
        progress = StaticDataModel.TXN_STOP_PROGRESS_CODE;
    }

    /**
     * Three cases set the amounts: discounts disabled, enabled but none applied, and a code
     * applied. Only the applied case reads discount values keyed on mode_selected_for_discount and
     * renames the label to "Transaction Amount". Values a case does not set stay 0, and the
     * conv-fee lines below hide when they are 0.
     */
    private void setBasicInfo(){
        float initial_payment_amount = 0,final_payable_amount_with_discount = 0, final_conv_fee_with_discount = 0,
        applied_discount_amount = 0,initial_conv_fee = 0, discounted_amount_payable = 0;
        String discount_type = "";
        String applied_discount_code = "";
                String payable_label = "Payable Amount";

            initial_payment_amount = pamtHelper.getPaymentAmount(mode_selected);
                // The type text is built in every case, but it is only visible when the
                // applied-code holder is shown.
                discount_type = " (" + payinfoHandler.getAppliedDiscountType() + ")";
                if (is_discount_enabled) {
                    linearDiscountCodeHolder.setVisibility((View.VISIBLE));
                    // With an empty list the count text is left unchanged.
                    if (discount_list.size() > 0) {
                        tvAvailableCodesCount.setText(discount_list.size() + " discount code available");
                    }

                    if (payinfoHandler.getIsDiscountCouponApplied()) {
                        linearAppliedDiscountCodeHolder.setVisibility((View.VISIBLE));
                        linearConvFeeWithDiscountHolder.setVisibility((View.VISIBLE));
                        linearDiscountedAmountHolder.setVisibility((View.VISIBLE));
                        linearApplyDiscountCodeHolder.setVisibility(View.GONE);
                        payable_label = "Transaction Amount";
                        // With a code applied, initial_conv_fee stays 0, so the plain conv-fee
                        // header hides and the discounted fee line is used instead.
                        initial_payment_amount = pamtHelper.getInitialPaymentAmount();
                        applied_discount_code = payinfoHandler.getAppliedDiscountCouponCode() + " Applied";
                        applied_discount_amount = pamtHelper.getDiscountAmount(mode_selected_for_discount);
                        discounted_amount_payable = pamtHelper.getDiscountedAmountPayable(mode_selected_for_discount);
                        final_payable_amount_with_discount= pamtHelper.getDiscountedPaymentAmount(mode_selected_for_discount);
                        final_conv_fee_with_discount = pamtHelper.getDiscountedConvenienceFee(mode_selected_for_discount);
                    } else {

                        linearAppliedDiscountCodeHolder.setVisibility((View.GONE));
                        linearConvFeeWithDiscountHolder.setVisibility((View.GONE));
                        linearDiscountedAmountHolder.setVisibility((View.GONE));
                        linearApplyDiscountCodeHolder.setVisibility((View.VISIBLE));
                        final_payable_amount_with_discount = pamtHelper.getPaymentAmount(mode_selected);
                        initial_conv_fee = pamtHelper.getConvenienceFee(mode_selected);

                    }
                } else {
                    linearApplyDiscountCodeHolder.setVisibility((View.GONE));
                    linearAppliedDiscountCodeHolder.setVisibility((View.GONE));
                    linearDiscountCodeHolder.setVisibility(View.GONE);
                    viewDiscountDivider.setVisibility(View.GONE);
                    final_payable_amount_with_discount= pamtHelper.getPaymentAmount(mode_selected);
                    initial_conv_fee = pamtHelper.getConvenienceFee(mode_selected);
                }

        // Amounts are floats written with Java's default formatting, so 250 appears as "250.0"
        // after the rupees string.
        tv_initial_amount_to_pay.setText(" "+getApplicationContext().getString(R.string.rupees)+" "+initial_payment_amount);

        if(initial_conv_fee == 0){
            tv_conv_fee_header.setVisibility(View.GONE);
        }else{
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees)+" "+initial_conv_fee+" ( Convenience fee )");
        }

                tvAppliedDiscountCode.setText(applied_discount_code);
                tvAppliedDiscountType.setText(discount_type);
                tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) + " " + applied_discount_amount);

                // A discounted fee of 0 hides both the value and its row, even though the
                // applied-code branch made the row visible.
                if (final_conv_fee_with_discount == 0) {
                    tvConvFeeWithDiscount.setVisibility(View.GONE);
                    linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                } else {
                    tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
                    tvConvFeeWithDiscount.setText("+ " + getApplicationContext().getString(R.string.rupees) + " " + final_conv_fee_with_discount);
                }

                tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_amount_payable);
                tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + final_payable_amount_with_discount);

                buttonPayDebit.setText(" Pay ");
                tvAmtPayablelabel.setText(payable_label);

    }

    private void oncheckChange(){
        chechebox_no_cvv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking "no CVV" hides the CVV field, its error and the expiry holder, and sets
                // is_cvv, which validateAllFields and onClick read. Unticking shows the field and
                // expiry again but leaves tvCvvError hidden until the next validation.
                if (chechebox_no_cvv.isChecked()) {
                    is_cvv = 0;
                    editCVVNumber.setVisibility(View.GONE);
                    tvCvvError.setVisibility(View.GONE);
                    linearLayoutExpDateHolder.setVisibility(View.GONE);

                } else {
                    is_cvv = 1;
                    editCVVNumber.setVisibility(View.VISIBLE);
                    linearLayoutExpDateHolder.setVisibility(View.VISIBLE);


                }
            }
        });

        chechebox_save_card.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // "true" or "" is sent unchanged as the "flag_save_card" extra.
                if (chechebox_save_card.isChecked()) {
                    save_card_flag = "true";
                } else {
                    save_card_flag = "";
                }
            }
        });
    }

    private void setExpiryDateInputs() {
        final Calendar now = Calendar.getInstance();
        currentYear = now.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so 1 is added to get 1–12, which matches the spinner
        // positions.
        currentMonth = (now.get(Calendar.MONTH) + 1);

        // Position 0 is "None", followed by the current year through 50 years ahead, 52 entries in
        // all. The list never offers a past year.
        CCExpiryYears.add("None");
        for (int i = currentYear; i <= (currentYear + 50); i++) {
            CCExpiryYears.add(Integer.toString(i));
        }
        // "None" sits at position 0, so each month's position equals its number; for example, "Mar
        // (03)" is at 3. onClick and validateAllFields rely on this.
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
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied field shows the default card icon again. afterTextChanged only
                // changes the icon when a pattern matches.
                if (s.toString().isEmpty()) {
                    cardDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_default_card_type);
                    editCardNumber.setCompoundDrawablesWithIntrinsicBounds(null, null, cardDrawable, null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Taken before reformatting, but dashes are stripped below, so the digits are the
                // same either way.
                String ccNum = editable.toString();
                char space = '-';

                // When a backspace leaves a trailing dash at a multiple of 5, the dash is removed;
                // for example, "1234-" becomes "1234". Edits inside afterTextChanged call the
                // watcher again, but the new length is no longer a multiple of 5, so it stops
                // there.
                if (editable.length() > 0 && (editable.length() % 5) == 0) {
                    final char c = editable.charAt(editable.length() - 1);
                    if (space == c) {
                        editable.delete(editable.length() - 1, editable.length());
                    }
                }
                if (editable.length() > 0 && (editable.length() % 5) == 0) {
                    char c = editable.charAt(editable.length() - 1);
                    // Typing a fifth character after a group inserts a dash before it; for
                    // example, "12345" becomes "1234-5". The split count keeps this to the first
                    // few groups.
                    if (Character.isDigit(c) && TextUtils.split(editable.toString(), String.valueOf(space)).length <= 4) {
                        editable.insert(editable.length() - 1, String.valueOf(space));
                    }
                }

                String number_cleared = ccNum.replaceAll("-", "");
                InputFilter[] FilterArray = new InputFilter[1];

                // The first matching pattern sets the CVV limit (4 for the "amex" type, 3 for any
                // other), the icon and selected_card_type. If nothing matches, all three keep
                // their previous values.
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

                // Any change to the card number drops an applied discount and redraws the amounts,
                // because the code was checked against the earlier number.
                resetDiscounts();
            }
        });
    }

    private void resetDiscounts(){
        pamtHelper.resetAppliedCouponFlag(false, "", "","");
        setBasicInfo();
    }

    private void setCardValidatorExpression() {
        // The patterns are tested with String.matches, which must match the whole string. Order
        // decides ties: a number starting 4011 shows this list's 4011 entry while it has four to
        // six digits, then switches to the "^4[0-9]{6,}$" entry from seven digits on, because that
        // entry is checked first.
        CardValidationModel amexModel = new CardValidationModel("amex", "^3[47][0-9]{5,}$", R.drawable.amex_icon, true);
        listCardExpression.add(amexModel);
        CardValidationModel visaModel = new CardValidationModel("visa", "^4[0-9]{6,}$", R.drawable.debit_icon, true);
        listCardExpression.add(visaModel);
        CardValidationModel masterModel = new CardValidationModel("mastercard", "^(5[1-5]|2[2-7])[0-9]{5,}$", R.drawable.ic_master_card_icon, true);
        listCardExpression.add(masterModel);
        CardValidationModel discoverModel = new CardValidationModel("discover", "^6(?:011|5[0-9]{2})$", R.drawable.discover_icon, true);
        listCardExpression.add(discoverModel);
        CardValidationModel DcModel = new CardValidationModel("dinersclub", "^3(?:0[0-5]|[68][0-9])[0-9]{4,}$", R.drawable.diners_club_icon, true);
        listCardExpression.add(DcModel);
        CardValidationModel maestroModel = new CardValidationModel("maestro", "^(5018|5020|5038|6304|6031|6220|6759|676[1-3])\\d*", R.drawable.maestro_icon, true);
        listCardExpression.add(maestroModel);
        CardValidationModel eloModel = new CardValidationModel("elo", "^(4011|4312|4389|4514|4573|4576|5041|5066|5067|509|6362|6363|650|6516|6550)\\d*", R.drawable.elo_icon, true);
        listCardExpression.add(eloModel);
        CardValidationModel vElectronModel = new CardValidationModel("visaelectron", "^(4026|417500|4405|4508|4844|4913|4917)\\d*", R.drawable.visa_electron, true);
        listCardExpression.add(vElectronModel);
        CardValidationModel forbrugsModel = new CardValidationModel("forbrugsforeningen", "^(600)\\d*", R.drawable.elo_icon, true);
        listCardExpression.add(forbrugsModel);
        CardValidationModel dankortModel = new CardValidationModel("dankort", "^(5019)\\d*", R.drawable.dankort_icon, true);
        listCardExpression.add(dankortModel);
        CardValidationModel rupayModel = new CardValidationModel("rupay", "^(508[5-9]|60(6|7)[0-9]|608[0-5]|65(2|3)[0-9])\\d*", R.drawable.rupay_icon, true);
        listCardExpression.add(rupayModel);
        CardValidationModel unionModel = new CardValidationModel("unionpay", "^(62|88)\\d*", R.drawable.union_pay_icon, false);
        listCardExpression.add(unionModel);
        CardValidationModel jcbModel = new CardValidationModel("jcb", "^(?:2131|1800|35[0-9]{3})[0-9]{3,}$", R.drawable.jcb_icon, true);
        listCardExpression.add(jcbModel);
    }

    @Override
    public void onClick(View v) {
        // Every click first checks connectivity. When offline, nothing below runs and only the
        // snackbar appears.
        ConnectionDetector check_internet = new ConnectionDetector(PWEDebitCardActivity.this);
        int id = v.getId();


        if (check_internet.isConnectingToInternet()) {

            if (id == R.id.button_pay_debit_card_opt) {
                String cardNumber_ = editCardNumber.getText().toString();
                String cardNumber = cardNumber_.replaceAll("-", "");

                String base_cn = "", base_name_on_c = "", base_exp_dt = "", base_cvv = "";
                // Because && short-circuits, validateAllFields, and so every field's error
                // refresh, runs only when the number passes the Luhn check.
                if (creditCardValidator(cardNumber) && validateAllFields()) {
                    tvCardNumberError.setVisibility(View.GONE);
                    access_key = payinfoHandler.getMerchantAccessKey();
                    paymentoption = "debitcardview";
                    this.card_num = cardNumber;
                    this.name_on_card = editNameOnCard.getText().toString();
                    this.cardType = selected_card_type;
                    // The spinner position is the month number, zero-padded to two digits; for
                    // example, position 3 with year "2030" gives "03/2030".
                    String exp_month = Integer.toString(spinnerExpMonth.getSelectedItemPosition());
                    if (exp_month.length() == 1) {
                        exp_month = "0" + exp_month;
                    }
                    String exp_year = spinnerExpYear.getSelectedItem().toString();
                    // is_cvv_param is "off" when CVV and expiry are sent and "on" when the user
                    // ticked "no CVV", in which case both are sent empty.
                    if (is_cvv == 1) {
                        this.exp_date = exp_month + "/" + exp_year;
                        this.cvv = editCVVNumber.getText().toString();
                        is_cvv_param = "off";
                    } else {
                        is_cvv_param = "on";
                        this.exp_date = "";
                        this.cvv = "";
                    }

                    try {

                        // Each field is encrypted on its own with a freshly loaded public key and
                        // Base64-encoded with NO_WRAP, so it fits a single-line extra. If any step
                        // throws, the fields not yet encoded stay "" and the payment still
                        // proceeds.
                        byte[] num_arr = rsaHelper.RSAEncrypt(this.card_num, RsaHelper.loadPublicKey(StaticDataModel.public_key_for_rsa));
                        base_cn = Base64.encodeToString(num_arr, Base64.NO_WRAP);

                        byte[] name_arr = rsaHelper.RSAEncrypt(this.name_on_card, RsaHelper.loadPublicKey(StaticDataModel.public_key_for_rsa));
                        base_name_on_c = Base64.encodeToString(name_arr, Base64.NO_WRAP);

                        byte[] ctype_arr = rsaHelper.RSAEncrypt(this.cardType, RsaHelper.loadPublicKey(StaticDataModel.public_key_for_rsa));
                        Base64.encodeToString(ctype_arr, Base64.NO_WRAP);

                        byte[] exp_date_arr = rsaHelper.RSAEncrypt(this.exp_date, RsaHelper.loadPublicKey(StaticDataModel.public_key_for_rsa));
                        base_exp_dt = Base64.encodeToString(exp_date_arr, Base64.NO_WRAP);

                        byte[] cvv_arr = rsaHelper.RSAEncrypt(this.cvv, RsaHelper.loadPublicKey(StaticDataModel.public_key_for_rsa));
                        base_cvv = Base64.encodeToString(cvv_arr, Base64.NO_WRAP);

                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    userAgent = "android";
                    device = "mobile";
                    ismobile = 1;
                    if (open_payment_option) {
                        open_payment_option = false;
                        // cardType goes to processPayment as the plain matched type string,
                        // alongside the encrypted fields.
                        processPayment(access_key, paymentoption, bankname, base_cn, base_name_on_c, this.cardType, base_exp_dt, selectedCouponIdList, otherbankname, base_cvv, userAgent, device, ismobile, is_cvv_param);
                    }
                } else {
                    // A failed attempt re-arms the pay button. The card-number error is set here
                    // only for a Luhn failure, because validateAllFields sets the other errors
                    // itself.
                    open_payment_option = true;
                    if (!creditCardValidator(cardNumber)) {
                        tvCardNumberError.setText("Invalid Card Number");
                        tvCardNumberError.setVisibility(View.VISIBLE);
                    }
                }

            }

            if (id == R.id.button_cancel_trxn_debit) {
                // With reasons enabled, cancelling first opens the reason panel, whose abort
                // button then shows the confirm dialog. Otherwise the dialog opens at once.
                if (cancel_rsn_en_flag == 1) {
                    doContinueTransaction(false);
                } else {
                    showUserCancelDialog();
                }
            }
            if (id == R.id.btn_continue_txn) {
                if (cancel_rsn_en_flag == 1) {
                    doContinueTransaction(true);
                }
            }

            if (id == R.id.btn_abort_txn) {
                showUserCancelDialog();
            }

            // All three discount views open the coupon sheet, but only after the card number
            // passes validateCardNumber. Otherwise both a toast and the inline error are shown.
            if (id == R.id.image_apply_discount_forward || id == R.id.text_applied_discount_code_n || id == R.id.linear_apply_discount_holder_n) {
                JSONObject validationObj = validateCardNumber();
                try {
                    if (validationObj.getBoolean("status")) {
                        discountCodeHelper.openBottomSheetApplyCoupon(PWEDebitCardActivity.this);
                    } else {

                        String error = validationObj.getString("text_error_message");
                        String toast_error = validationObj.getString("toast_error_message");
                        discountCodeHelper.showPweToast(toast_error);
                        tvCardNumberError.setText(error);
                        tvCardNumberError.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Removing a code resets the helper's coupon state and redraws the amounts without the
            // discount.
            if (id == R.id.btn_reset_applied_discount_code_n) {
                pamtHelper.resetAppliedCouponFlag(false,"","","");
                setBasicInfo();
            }


        } else {
            showNoInternetSnack();
        }
    }

    /**
     * Returns status, a longer toast message and a short inline message. It hides the inline error
     * on success and leaves showing it on failure to the caller. An empty number is caught before
     * the Luhn check.
     */
    public JSONObject validateCardNumber(){
        boolean flag = true;
        String error = "", text_error = "";
        String cardNumber = editCardNumber.getText().toString().replaceAll("-", "");
        JSONObject responseObj = new JSONObject();
        if((cardNumber == null || cardNumber.isEmpty() || cardNumber.equals(""))){
            flag = false;
            error = "Please enter card number before applying discount code";
            text_error = "Enter card number";
        }else if(!creditCardValidator(cardNumber)){
            flag = false;
            error = "Please enter valid card number before applying discount code";
            text_error = "Invalid card number";
        }

        if(flag){
            tvCardNumberError.setVisibility(View.GONE);
        }

        try {
            responseObj.put("status", flag);
            responseObj.put("toast_error_message", error);
            responseObj.put("text_error_message", text_error);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Dialog to handle user cancel from Transaction activity--------------------
     */
    private void showUserCancelDialog() {
        // Confirming runs validateCancellation first. Only a valid reason sets status_cancel and
        // sends the request, and the dialog closes either way, so after a reason error the user
        // must tap cancel again.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PWEDebitCardActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Do you really want to cancel the transaction ?");
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (validateCancellation()) {
                    cancelTransaction = true;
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
        access_key = payinfoHandler.getMerchantAccessKey();
        progressDialog.show();
        // ToStringConverterFactory makes the response body a raw String, which
        // handleUserCancelResponse then parses as JSON.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(EndPointUrl).addConverterFactory(new ToStringConverterFactory()).build();
        RetroAPI rApi = retrofit.create(RetroAPI.class);
        rApi.userCancelRequest(access_key, status_cancel, cancellation_reason).enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                try {
                    // A null body throws here and lands in the catch, which asks the user to try
                    // again and leaves the screen open.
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
                // Only network failures count. The first shows a retry dialog and the second shows
                // a failure dialog that ends the screen; retryCancelRequest resets the count on
                // the second.
                retry_cancel_count++;
                if (retry_cancel_count <= 2) {
                    retryCancelRequest();
                }

            }

        });
    }

    private void handleUserCancelResponse(String responseJson) {
        // The timer is stopped before finishing. If final_response is missing or the JSON is
        // invalid, payment_response is sent as null.
        stopTimer();
        String responseToMerchant = null;
        try {
            JSONObject jresObj = new JSONObject(responseJson);
            responseToMerchant = jresObj.getString("final_response");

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

    private void retryCancelRequest() {
        // After the first failure, a retry re-checks the reason and sends the request again. A
        // further failure then reaches the second branch.
        if (retry_cancel_count == 1) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PWEDebitCardActivity.this);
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
            // The count resets here, so a later cancel gets the retry dialog again. Confirming
            // ends the screen with a locally built JSON error as the payment response.
            retry_cancel_count = 0;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PWEDebitCardActivity.this);
            alertDialog.setCancelable(false);
            alertDialog.setTitle("Failed");
            alertDialog.setMessage("Please check your internet connection !");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("error", "This transaction is dropped because weak internet connection.");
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

    private void processPayment(String access_key, String paymentoption, String bankname, String card_num, String name_on_card, String cardType, String exp_date, ArrayList<String> selected_coupon, String otherbankname, String cvv, String userAgent, String device, int ismobile, String iscvv) {

        // Remaining time and progress are forwarded so the payment screen continues the same
        // countdown. onActivityResult handles its result under PWE_REQUEST_CODE.
        Intent intentProcessPayment = new Intent(PWEDebitCardActivity.this, PWEProcessPaymentActivity.class);
        intentProcessPayment.putExtra("rem_minutes", minutes);
        intentProcessPayment.putExtra("rem_seconds", seconds);
        intentProcessPayment.putExtra("current_progress", progress);
        intentProcessPayment.putExtra("access_key", access_key);
        intentProcessPayment.putExtra("paymentoption", paymentoption);
        intentProcessPayment.putExtra("bankname", bankname);
        intentProcessPayment.putExtra("card_num", card_num);
        intentProcessPayment.putExtra("name_on_card", name_on_card);
        intentProcessPayment.putExtra("cardType", cardType);
        intentProcessPayment.putExtra("exp_date", exp_date);
        // The same coupon id list is sent twice, as "selected_coupon" and as
        // "selectedCouponIdList".
        intentProcessPayment.putExtra("selected_coupon", selected_coupon);
        intentProcessPayment.putExtra("otherbankname", otherbankname);
        intentProcessPayment.putExtra("cvv", cvv);
        intentProcessPayment.putExtra("userAgent", userAgent);
        intentProcessPayment.putExtra("device", device);
        intentProcessPayment.putExtra("ismobile", ismobile);
        intentProcessPayment.putExtra("iscvv", iscvv);
        intentProcessPayment.putExtra("flag_save_card", save_card_flag);
        // Empty saved-card CVV and card id mark this as a newly entered card.
        intentProcessPayment.putExtra("saved_card_cvv", "");
        intentProcessPayment.putExtra("card_id", "");
        intentProcessPayment.putStringArrayListExtra("selectedCouponIdList",selectedCouponIdList);
        startActivityForResult(intentProcessPayment, StaticDataModel.PWE_REQUEST_CODE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow takes the back-press path, so it returns the same "back_pressed"
        // result.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean creditCardValidator(String number) {
        // Luhn check. Any non-digit character makes parseInt throw, and the catch returns false.
        // An empty string gives a sum of 0 and returns true, so callers check for emptiness
        // separately.
        boolean valid = false;

        try {
            int[] ints = new int[number.length()];
            for (int i = 0; i < number.length(); i++) {
                ints[i] = Integer.parseInt(number.substring(i, i + 1));
            }

            // Every second digit is doubled, starting second from the right; a result above 9
            // becomes j % 10 + 1, which equals j - 9. Example: "59" doubles 5 to 10, which becomes
            // 1, and 1 + 9 = 10, so the number is valid.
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

        } catch (Throwable ignored) {

        }
        return valid;
    }

    public boolean validateAllFields() {
        // Every check runs, so all field errors show at once. The result is false if any check
        // fails.
        boolean validationFlag = true;


        if (is_cvv == 0) {
        } else {
            // find() succeeds when any digit is present. The empty and length checks below run
            // afterwards and overwrite the same error view, so the last failing check sets the
            // message; for example, "12" ends with "Invalid CVV Number".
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

            if (editCVVNumber.getText().toString().isEmpty()) {
                tvCvvError.setText("Enter CVV Number");
                tvCvvError.setVisibility(View.VISIBLE);
                validationFlag = false;
            } else {
                if (editCVVNumber.getText().toString().length() < 3) {
                    tvCvvError.setText("Invalid CVV Number");
                    tvCvvError.setVisibility(View.VISIBLE);
                    validationFlag = false;
                } else {
                    tvCvvError.setVisibility(View.GONE);
                }
            }
        }

        // Only emptiness is checked for the name.
        if (editNameOnCard.getText().toString().isEmpty()) {
            tvNameOnCardError.setText("Enter name");
            tvNameOnCardError.setVisibility(View.VISIBLE);
            validationFlag = false;
        }else{
            tvNameOnCardError.setVisibility(View.GONE);
        }

        // Only emptiness is checked here. The Luhn check happens in onClick before this method
        // runs.
        if (editCardNumber.getText().toString().isEmpty()) {
            tvCardNumberError.setText("Enter card number");
            tvCardNumberError.setVisibility(View.VISIBLE);
            validationFlag = false;
        } else {
            tvCardNumberError.setVisibility(View.GONE);
        }

        int selected_exp_month = spinnerExpMonth.getSelectedItemPosition();
        String selected_exp_year = spinnerExpYear.getSelectedItem().toString();
        // A "None" year or month position 0 means nothing has been chosen. Without CVV the expiry is
        // hidden and not sent, so it is checked only with CVV.
        if (is_cvv == 0) {
        } else if (selected_exp_year.equals("None") || selected_exp_month <= 0) {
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
            int selected_year = Integer.parseInt(selected_exp_year);
            // A card counts as expired when its year is not after the current year and its month
            // is before the current month. For example, with the current month at 6 and the
            // current year selected, month 5 fails and month 6 passes.
            if (selected_year <= currentYear && (selected_exp_month < currentMonth)) {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == StaticDataModel.PWE_REQUEST_CODE) {
                // The countdown is stopped whatever the result. It restarts below only when the
                // payment screen sends the user back to correct the card details.
                stopTimer();
                // "invalid_input_data" brings back the remaining time and marks the transaction as
                // continuing. Any other result is passed straight to this screen's caller, and the
                // screen finishes. Any exception, such as a null data Intent, is swallowed.
                if (data.getStringExtra("result").equals("invalid_input_data")) {
                    minutes = data.getIntExtra("rem_minutes", 0);
                    seconds = data.getIntExtra("rem_seconds", 0);
                    progress = data.getIntExtra("rem_progress", 0);

                    do_continue_same_trxn = 1;

                    // If no time is left, the session expires immediately instead of restarting
                    // the timers.
                    if (minutes <= 0 && seconds <= 0) {
                        updateRemainingTime(true);
                    } else {
                        remaining_time_update_flag = 1;
                        // The old timers are cancelled; a cancelled java.util.Timer cannot schedule
                        // new tasks, so fresh timers are needed before doTimerTask.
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
        } catch (Exception ignored) {

        }

    }

    @Override
    public void onBackPressed() {
        // setCancelResult sets the result and calls finish before the default back handling runs.
        setCancelResult();
        super.onBackPressed();
    }

    private void setCancelResult() {
        // The saved *_to_back values are returned because stopTimer has just zeroed the live
        // counters. The caller can then resume the same countdown.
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


    public void setTimoutResult(){
        // Ends the screen with "txn_session_timeout" and a JSON error body as the payment
        // response.
        stopTimer();
        JSONObject response = new JSONObject();
        try {
            response.put("error", "Transaction timeout");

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
        // Records this screen as the top payment activity in shared static fields, where other
        // code can reach it.
        StaticDataModel.PAY_ACTIVITY_STACK_TOP = 2;
        StaticDataModel.topActivityDC = PWEDebitCardActivity.this;
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Re-arms the pay button after returning from another screen. Clearing the minimised flag
        // lets timeouts take effect again.
        open_payment_option = true;

        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(PWEDebitCardActivity.this);
        txnTimeOutHandler.setIsMinimize(false);

        // Catches a session that expired while the app was minimised, when showSessionTimeOut had
        // skipped finishing.
        if (txnTimeOutHandler.IsTxnSessionExpire()) {
                setTimoutResult();
        }
        super.onResume();
    }

    @Override
    protected void onPause(){
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(PWEDebitCardActivity.this);
        // While this flag is set, showSessionTimeOut does not finish the screen; the expiry is
        // handled in onResume.
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }

    /**
     * ---------- Show snackBar - No Internet Connection------------------------------
     */
    private void showNoInternetSnack() {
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

    public void updateSessionStartFlag(boolean connected) {
        // The countdown in doTimerTask runs only while this shared flag is 1, so setting it to 0
        // pauses the count.
        if (connected) {
            StaticDataModel.txnSessionStartFlag = 1;
        } else {
            StaticDataModel.txnSessionStartFlag = 0;
        }
    }

    public void showSessionTimeOut() {
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(PWEDebitCardActivity.this);
        // Finishes only when the app is in the foreground. Otherwise onResume picks up the expired
        // flag that updateRemainingTime stored.
        if (txnTimeOutHandler.IsMinimize() == false) {
            updateSessionStartFlag(false);
            setTimoutResult();
        }
    }


    @Override
    protected void onDestroy() {
        // Any exception from unregistering is swallowed. Cancelling both Timers stops their tasks
        // from posting to a destroyed activity.
        try{
            if(broadcastReceiver != null){
                unregisterReceiver(broadcastReceiver);
            }
        }catch (Exception e){

        }

        timerSession.cancel();
        progressTimer.cancel();
        super.onDestroy();
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The sender's boolean "is_connected" extra shows or hides the offline label.
            if (intent.getExtras().getBoolean("is_connected")) {
                tv_internet_label.setVisibility(View.GONE);

            } else {
                tv_internet_label.setVisibility(View.VISIBLE);
            }
        }
    };


    private void NoInternetAnimation(){
        // The no-internet animation is reset and restarted on the label. The label's visibility is
        // still controlled by the receiver.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.no_internet);
        animation.reset();
        tv_internet_label.clearAnimation();
        tv_internet_label.startAnimation(animation);
    }
}
