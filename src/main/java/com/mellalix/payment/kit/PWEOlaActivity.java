/*
 * Runs a payment screen for one option: it checks eligibility with the server, shows the amounts
 * and optional discount rows, and runs a session countdown in the toolbar menu alongside a
 * progress bar. The pay button hands the remaining time and request fields to
 * PWEProcessPaymentActivity. That activity's result is either passed straight back to this
 * screen's caller or, for invalid_input_data, restarts the countdown here. Cancelling goes through
 * an optional reason panel and a confirm dialog, then a cancel request with up to two failure
 * prompts. Each exit path (back, cancel, timeout, error, forwarded result) calls stopTimer before
 * setResult and finish, and puts a "result" extra in the returned Intent.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.TxnTimeoutHandler;

import adapters.CancellationReasonAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.DiscountCodeDataModel;
import datamodels.StaticDataModel;

import helper.PWEDiscountCodeHelper;
import helper.PayAmountHelper;
import helper.ToStringConverterFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import listeners.CancelReasonListener;
import listeners.ConnectionDetector;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PWEOlaActivity extends AppCompatActivity implements View.OnClickListener{

    Button buttonPayOla;

    /**
     * mTimerTask ticks the session clock once a second and progressTimerTask advances the progress
     * bar. Both are rebuilt by every doTimerTask call.
     */
    TimerTask mTimerTask, progressTimerTask;
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted from the
     * Timer's background thread update views on the UI thread.
     */
    final Handler handler = new Handler();
    /**
     * A cancelled java.util.Timer rejects new tasks, which is why onActivityResult replaces this
     * object before rescheduling.
     */
    Timer timerSession = new Timer();

    public ProgressBar txnSessionProgress;
    /**
     * These are static, so they are shared by every instance of the class and outlive a single
     * activity. onCreate reloads them from the launching Intent, and stopTimer zeroes them.
     */
    public static int minutes = 0;
    public static int seconds = 0;
    public static int progress = 0;
    private ArrayList<String> selectedCouponIdList;

    // for back result
    public static int minutes_to_back = 0;
    public static int seconds_to_back = 0;
    public static int progress_to_back = 0;
    /**
     * Set to 1 once the payment activity returns invalid_input_data. setCancelResult sends it back
     * as continue_same_txn.
     */
    public static int do_continue_same_trxn = 0;
    /**
     * Counts failed cancel requests. onFailure increments it, and retryCancelRequest acts on the
     * values 1 and 2 and resets it to 0 on 2.
     */
    public static int retry_cancel_count = 0;

    boolean cancelTransaction = false;

    Timer progressTimer = new Timer();
    final Handler progresshandler = new Handler();

    public String access_key = null;
    /**
     * Sent to the payment activity as the paymentoption extra.
     */
    public String paymentoption = "olaview";

    public String selected_coupon = "";

    private ImageView ivRefresh;

    /**
     * Static value sent with the cancel request. showUserCancelDialog sets it to 1 just before
     * sendUserCancelRequest.
     */
    private static int status_cancel;

    public String userAgent ="";
    public String device = "";
    public int ismobile = 1;
    /**
     * When 0, the countdown still ticks but stops writing to the menu and stops triggering the
     * expiry handling. stopTimer clears it and the invalid_input_data restart sets it back.
     */
    public int remaining_time_update_flag = 1;
    /**
     * Stays 0 until the options menu is created or prepared. Every menu access in the timer path
     * checks it, because the timer starts in onCreate before the menu exists.
     */
    private int create_options_menu_flag = 0;

    public Button buttonUserCancell;
    public int count;

    //***********Variables for cancellation reason data
    private RecyclerView recyclerView_cancellationReason;
    private CancellationReasonAdapter cancellation_reason_adapter;

    private EditText editOtherCancelReason;

    private LinearLayoutManager layoutManager_c_rasons;

    /**
     * True while the last entry, "Any other reason", is selected; validateCancellation then reads
     * the typed text instead of the list choice.
     */
    private boolean is_other_reason_flag;

    /**
     * 1 when cancel reasons are enabled for the merchant. In that case the cancel button opens the
     * reason panel instead of the confirm dialog.
     */
    private int cancel_rsn_en_flag;


    private List<CancellationReasonModel> crList = new ArrayList<>();
    /**
     * Static and shared across instances, so onCreate clears it to drop a reason picked on an
     * earlier screen.
     */
    private static String cancellation_reason = "";

    LinearLayout linearCancellationReason, linearOtherReasonHolder;

    LinearLayout linearMainViewHolder;
    private Button buttonContinue, buttonAbort;

    // Test environment notification Holder
    private LinearLayout linear_test_env_notif_holder;

    //**Apply Discout Code variables
    public LinearLayout linearAppliedDiscountCodeHolder, linearApplyDiscountCodeHolder;
    public ImageView ivShowDiscountCodePopup;
    public TextView tvAvailableCodesCount;
    public TextView tvAppliedDiscountCode, tvAppliedDiscountType;
    public TextView tvDiscountAmount;
    public ImageView buttonResetAppliedDiscount;
    public LinearLayout linearDiscountCodeHolder;
    public TextView tvDiscountedAmount;
    public TextView tvConvFeeWithDiscount;
    public LinearLayout linearDiscountedAmountHolder, linearConvFeeWithDiscountHolder;
    public TextView tvAmtPayablelabel;
    LinearLayout linearLayoutcertificateHolder, linearLayoutRoot;
    public PayAmountHelper pamtHelper;
    public MerchentPaymentInfoHandler payinfoHandler;
    private ProgressDialog progressDialog;
    public TextView tv_internet_label;
    private TextView tv_initial_amount_to_pay;
    private TextView tv_conv_fee_header;
    private TextView tv_total_amount_payable;
    public View viewDiscountDivider;
    private PWEDiscountCodeHelper discountCodeHelper;
    public String discount_code = "";
    public String txn_id = "";
    public String mode_selected = "ola";
    public String mode_selected_for_discount = "olaview";
    public String bin_number = "";
    public String bank_wallet_name = "";
    public boolean is_discount_enabled = false;
    /**
     * Loaded once in onCreate for mode_selected_for_discount. setBasicInfo uses only its size, for
     * the "discount code available" text.
     */
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();

    // ***URL End Point
    String EndPointUrl = "";

    private Menu pwe_pay_opt_menu;

    private TextView tv_ola_eligibility_message, tv_ola_eligibility_details;
    /**
     * Guards against a double tap on pay. onClick clears it before launching the payment activity
     * and onResume sets it again, so the button works after returning.
     */
    public boolean open_payment_option = true;
    private TextView tvOlaMobileMessage;

    /**
     * The order here matters. The endpoint, discount list and amount helper are prepared before
     * initViews, because initViews calls setBasicInfo and starts the timers. initViews must also
     * run before checkOlaEligibility, which shows the progress dialog it creates, and before
     * configureCancellationReason, which binds the RecyclerView it finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwe_olamoney);

        payinfoHandler = new MerchentPaymentInfoHandler(this);
        access_key = payinfoHandler.getMerchantAccessKey();
        pamtHelper = new PayAmountHelper(this);

        mode_selected = "ola";
        paymentoption = "olaview";
        open_payment_option = true;
        discountCodeHelper = new PWEDiscountCodeHelper(this, mode_selected_for_discount, mode_selected);
        // With this false, the first setBasicInfo call takes the branch that hides every discount
        // view.
        is_discount_enabled = false;
        //********Initalize Applied Discount object
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);

        if(payinfoHandler.getPaymentMode().equals("test"))
            EndPointUrl = StaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        else
            EndPointUrl = StaticDataModel.REST_BASE_URL + "/webservice/";

        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        create_options_menu_flag = 0;
        remaining_time_update_flag = 1;

        // The launching screen passes the remaining session time and progress so the countdown
        // continues rather than restarting. Each value defaults to 0 when absent.
        Intent intentRemTime = getIntent();
        selectedCouponIdList = intentRemTime.getStringArrayListExtra("selectedCouponIdList");
        minutes = intentRemTime.getIntExtra("rem_minutes", 0);
        seconds = intentRemTime.getIntExtra("rem_seconds", 0);
        progress = intentRemTime.getIntExtra("current_progress", 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Any exception from the merchant-name lookup falls back to the same default title as the
        // empty-name case.
        try {
            if (!payinfoHandler.getMerchantName().isEmpty() && !payinfoHandler.getMerchantName().equals("") && payinfoHandler.getMerchantName() != null ) {
                getSupportActionBar().setTitle(payinfoHandler.getMerchantName());
            } else {
                getSupportActionBar().setTitle("Pay with mellalix");
            }
        }catch (Exception ex){
            getSupportActionBar().setTitle("Pay with mellalix");
        }

        StaticDataModel.IS_APP_MINIMIZE = 0;

        cancellation_reason = "";

        initViews();
        checkOlaEligibility();

        configureCancellationReason();

        NoInternetAnimation();
    }

    /**
     * The reasons arrive as one string shaped like a JSON array. Brackets and quotes are stripped
     * and the rest is split on commas, so ["Too slow","Changed mind"] becomes two entries with ids
     * 0 and 1. A third entry, "Any other reason", is then appended with id 2.
     */
    private void configureCancellationReason(){
        //************Configure cancellation unable to pay reasson
        if(payinfoHandler.getIsCReasonEabled() == 1){
            cancel_rsn_en_flag = 1;
            String[] reasonArray = payinfoHandler.getCancelReasons().replace("[", "").replace("]","").replace("\"", "").split(",");

            crList = new ArrayList<>();
            for(int i = 0; i < reasonArray.length; i++){
                crList.add(new CancellationReasonModel(i, reasonArray[i], false));
            }

            //Add other do not have option
            crList.add(new CancellationReasonModel(reasonArray.length, "Any other reason", false));
            initCancelReasonAdapter();

        }else{
            cancel_rsn_en_flag = 0;
        }
    }

    /**
     * The listener keeps exactly one entry selected by rewriting every flag and refreshing the
     * whole adapter.
     */
    private void initCancelReasonAdapter() {

        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel reason, boolean selection_flag, int Position) {

                for(int i = 0; i < crList.size(); i++){
                    if(i == Position){
                        crList.get(i).setSelected_flag(true);
                    }else{
                        crList.get(i).setSelected_flag(false);
                    }
                }

                cancellation_reason_adapter.notifyDataSetChanged();

                // Choosing the last entry shows the text box and clears the stored reason, so
                // validateCancellation must read the typed text. Any other entry hides the box and
                // stores that entry's text.
                if(Position == crList.size() - 1){
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                }
                else{
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    //Fetch the selected cancellation reason
                    cancellation_reason = reason.getReason();
                }

            }
        });

    }

    /**
     * Returns true straight away when reasons are disabled. Otherwise it requires either non-empty
     * typed text (when "Any other reason" is chosen) or a selected list reason, and marks the
     * missing input with a field error or a toast.
     */
    public boolean validateCancellation(){
        boolean flag = true;

        if(payinfoHandler.getIsCReasonEabled() == 1){

            if(is_other_reason_flag){
                cancellation_reason = editOtherCancelReason.getText().toString();

                if(cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()){
                    flag = false;
                    editOtherCancelReason.setError("Please enter reason");
                }else{
                    flag = true;
                }
            }else{
                if(cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()){
                    flag = false;
                    Toast.makeText(getApplicationContext(), "Please select cancellation reason", Toast.LENGTH_LONG).show();
                }else{
                    flag = true;
                }
            }
        }

        return flag;
    }

    /**
     * Swaps between the payment view and the cancellation reason panel; exactly one of the two is
     * visible after each call.
     */
    private void doContinueTransaction(boolean do_continue){
        if(do_continue){
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        }else{
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Schedules two timers on background threads. Each posts its work to a main-thread Handler so
     * it can touch the views. The session task ticks immediately and then every 1000 ms; the
     * progress task uses the shared interval from StaticDataModel.
     */
    public void doTimerTask(){
        mTimerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        // stopTimer sets minutes and seconds to 0. The next tick then lands here,
                        // renames the menu item and cancels the session timer.
                        if(minutes == 0 && seconds == 0) {
                            if(create_options_menu_flag == 1) {
                                MenuItem menuItemTimeCounter = pwe_pay_opt_menu.findItem(R.id.menu_txn_session_time);
                                menuItemTimeCounter.setTitle("Session cancelled");
                            }
                            timerSession.cancel();
                        }

                        // To update the session view
                        if(StaticDataModel.txnSessionStartFlag==1) {

                            if (minutes == 0 && StaticDataModel.txnSessionStartFlag == 1) {
                                seconds = seconds - 1;
                            }

                            if (minutes > 0) {
                                seconds = seconds - 1;
                            }

                            // With 1:01 left, one tick shows 1:00 and the next takes seconds below
                            // 0, so this step sets minutes 0 and seconds 59; after that the
                            // minutes == 0 step counts 58, 57 and so on down to 0. Each tick takes
                            // one second.
                            if (seconds < 0 && minutes > 0) {
                                seconds = 59;
                                minutes = minutes - 1;
                                count++;
                            }

                            // Reaching 0:00 hands over to the expiry path once; the timer is
                            // cancelled so no further ticks post.
                            if (minutes == 0 && seconds == 0) {

                                if(remaining_time_update_flag == 1)
                                    updateRemainingTime(true);
                                timerSession.cancel();

                            } else {
                                if(remaining_time_update_flag == 1)
                                    updateRemainingTime(false);
                            }
                        }

                    }
                });
            }
        };

        timerSession.scheduleAtFixedRate(mTimerTask, 0, 1000);

        // ProgressBar
        progressTimerTask = new TimerTask() {
            public void run() {
                progresshandler.post(new Runnable() {
                    public void run() {
                        // stopTimer sets progress to the stop code, which makes this task cancel
                        // its own timer.
                        if (progress == StaticDataModel.TXN_STOP_PROGRESS_CODE) {
                            progressTimer.cancel();
                        }
                        // The bar stops advancing once progress passes 99, but the task keeps
                        // running until the stop code is seen.
                        if (progress <= 99) {
                            txnSessionProgress.setProgress(progress);
                            progress++;
                        }
                    }
                });
            }
        };

        progressTimer.scheduleAtFixedRate(progressTimerTask, 0, StaticDataModel.TXN_SESSION_PROGRESS_INTERVAL);

    }

    // to update the remaining time menu bar

    private void updateRemainingTime(boolean sessionExpired){
        MenuItem mi = null;

        // mi stays null until the menu exists, so every later use is guarded by the same flag.
        if(create_options_menu_flag == 1) {
            mi = pwe_pay_opt_menu.findItem(R.id.menu_txn_session_time);
        }

        if (sessionExpired) {
            if(create_options_menu_flag == 1) {
                mi.setTitle("Session Expired");
            }

            TxnTimeoutHandler txnTimeout = new TxnTimeoutHandler(this);
            txnTimeout.setIsTxnSessionExpire(true);
            showSessionTimeOut();

        } else {
            String min = Integer.toString(minutes);
            String sec = Integer.toString(seconds);

            if (min.length() == 1)
                min = "0" + min;

            if (sec.length() == 1)
                sec = "0" + sec;

            if(create_options_menu_flag == 1) {
                mi.setTitle(" " + min + ":" + sec + " ");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Both menu callbacks store the menu and raise the flag, so the timer can write the
        // countdown as soon as either has run.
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
     * Also registers the connectivity receiver, which onDestroy unregisters. It starts both timers
     * and resets the stored session-expired flag to false for this screen.
     */
    private void initViews() {

        registerReceiver(broadcastReceiver, new IntentFilter("ConnectivityBroadCast"));
        tv_internet_label = (TextView)findViewById(R.id.no_internet_text);
        tv_initial_amount_to_pay = (TextView)findViewById(R.id.text_payble_amt_pay_options);
        tv_conv_fee_header = (TextView)findViewById(R.id.txt_conv_fee);
        tv_total_amount_payable = (TextView)findViewById(R.id.text_total_payment_amount);

        payinfoHandler = new MerchentPaymentInfoHandler(this);

        progressDialog = new ProgressDialog(this,R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        // Not cancelable, so the user cannot dismiss it while an eligibility or cancel request is
        // in flight; only the request callbacks dismiss it.
        progressDialog.setCancelable(false);

        linearLayoutcertificateHolder = (LinearLayout)findViewById(R.id.linear_layout_certificates);
        linearLayoutRoot = (LinearLayout)findViewById(R.id.root_linear_debit_card);

        linear_test_env_notif_holder = (LinearLayout)findViewById(R.id.linear_test_notification_holder);

        ivRefresh = (ImageView)findViewById(R.id.img_refresh);
        ivRefresh.setOnClickListener(this);
        ivRefresh.setVisibility(View.GONE);
        tv_ola_eligibility_message = (TextView)findViewById(R.id.text_ola_message);
        tv_ola_eligibility_details = (TextView)findViewById(R.id.text_ola_error_details);

        tvOlaMobileMessage = (TextView)findViewById(R.id.text_ola_mobile_number_message);


        if(payinfoHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        }
        else{
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }

        //*******************Cancellation unable to pay reasons
        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = (RecyclerView)findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);

        buttonContinue = (Button)findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);

        buttonAbort = (Button)findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);

        linearCancellationReason = (LinearLayout)findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = (LinearLayout)findViewById(R.id.linear_dc_view_holder);
        editOtherCancelReason = (EditText)findViewById(R.id.edit_other_reason);

        linearOtherReasonHolder = (LinearLayout)findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);

        linearAppliedDiscountCodeHolder = (LinearLayout)findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder = (LinearLayout)findViewById(R.id.linear_apply_discount_holder_n);
        linearApplyDiscountCodeHolder.setOnClickListener(this);
        viewDiscountDivider = findViewById(R.id.view_divider_discount_code);
        ivShowDiscountCodePopup = (ImageView)findViewById(R.id.image_apply_discount_forward);
        tvAvailableCodesCount = (TextView)findViewById(R.id.text_available_discount_count);
        ivShowDiscountCodePopup.setOnClickListener(this);
        tvAppliedDiscountCode = (TextView)findViewById(R.id.text_applied_discount_code_n);
        tvAppliedDiscountType  = (TextView)findViewById(R.id.text_applied_discount_type);
        tvDiscountAmount  = (TextView)findViewById(R.id.text_discount_amount);
        buttonResetAppliedDiscount = (ImageView)findViewById(R.id.btn_reset_applied_discount_code_n);
        buttonResetAppliedDiscount.setOnClickListener(this);

        linearDiscountCodeHolder = (LinearLayout)findViewById(R.id.linear_discount_code_holder);
        tvDiscountedAmount  = (TextView)findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = (TextView)findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder = (LinearLayout)findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = (LinearLayout)findViewById(R.id.linear_discounted_conv_fee_holder);
        tvAmtPayablelabel = (TextView)findViewById(R.id.text_amt_payable_label);

        buttonPayOla = (Button)findViewById(R.id.button_pay_debit_card_opt);
        buttonPayOla.setOnClickListener(this);
        // The pay button stays hidden until the eligibility check reports status true.
        buttonPayOla.setVisibility(View.GONE);

        // for progress bar timing
        txnSessionProgress = (ProgressBar)findViewById(R.id.txn_session_progress_bar);


        buttonUserCancell = (Button)findViewById(R.id.button_cancel_trxn_debit);
        buttonUserCancell.setOnClickListener(this);

        // The timers start here, before the menu exists; the menu flag keeps the ticks away from a
        // null menu until it is created.
        doTimerTask();

        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(this);
        txnTimeOutHandler.setIsTxnSessionExpire(false);

        setBasicInfo();
    }

    /**
     * Saves the current time and progress for the back result, then zeroes the shared clock. The
     * progress field is set to the stop code so that both timer tasks cancel themselves on their
     * next tick. It also turns off menu updates, so the tick that cancels the session timer skips
     * the expiry path.
     */
    public void stopTimer(){
        remaining_time_update_flag = 0;

        minutes_to_back = minutes;
        seconds_to_back = seconds;
        progress_to_back = progress;

        minutes = 0;
        seconds = 0;
        progress = StaticDataModel.TXN_STOP_PROGRESS_CODE;
    }

    /**
     * Builds the amount section from the amount helper and the payment info. When discounts are
     * disabled or none is applied, the total equals the plain payment amount and the discounted
     * fee stays 0. In that case the discounted conv-fee row is hidden further down.
     */
    private void setBasicInfo(){
        String payable_label = "Payable Amount";
        String applied_discount_code = "";
        String discount_type = "";
        float applied_discount_amount = 0;
        float discounted_amount_payable = 0;
        float final_payable_amount_with_discount = 0;
        float final_conv_fee_with_discount = 0;
        float initial_payment_amount = 0;
        float initial_conv_fee = 0;

        // Read unconditionally, but only shown through the applied-discount views, which are
        // visible only when a coupon is applied.
        discount_type = " (" + payinfoHandler.getAppliedDiscountType() + ")";
        initial_payment_amount = pamtHelper.getPaymentAmount(mode_selected);

        //********************Check Discount coupon is enabled or not
        if(is_discount_enabled){

            linearDiscountCodeHolder.setVisibility(View.VISIBLE);

            if(discount_list.size() > 0){
                //*********Set available codes list count
                String codes_count = discount_list.size() + " discount code available";
                tvAvailableCodesCount.setText(codes_count);
            }

            //*******************Check any discount code is applied
            if(payinfoHandler.getIsDiscountCouponApplied()){

                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);

                payable_label = "Transaction Amount";
                //********************Discount is applied

                initial_conv_fee = 0;
                initial_payment_amount = pamtHelper.getInitialPaymentAmount();

                applied_discount_code = payinfoHandler.getAppliedDiscountCouponCode() + " Applied";
                applied_discount_amount = pamtHelper.getDiscountAmount(mode_selected_for_discount);

                discounted_amount_payable = pamtHelper.getDiscountedAmountPayable(mode_selected_for_discount);
                final_payable_amount_with_discount = pamtHelper.getDiscountedPaymentAmount(mode_selected_for_discount);
                final_conv_fee_with_discount = pamtHelper.getDiscountedConvenienceFee(mode_selected_for_discount);

            }else{
                //********************Discount is not applied

                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                linearDiscountedAmountHolder.setVisibility(View.GONE);
                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);
                //Set original payment amount without discount
                final_payable_amount_with_discount = pamtHelper.getPaymentAmount(mode_selected);
                initial_conv_fee = pamtHelper.getConvenienceFee(mode_selected);



            }

        }else{
            //********************Hide Discount Code Views
            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            viewDiscountDivider.setVisibility(View.GONE);

            //Set original payment amount without discount
            final_payable_amount_with_discount = pamtHelper.getPaymentAmount(mode_selected);
            initial_conv_fee = pamtHelper.getConvenienceFee(mode_selected);
        }


        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + initial_payment_amount);

        // A fee of exactly 0 hides the header. Any other value shows it with the float's string
        // form, for example 15.0.
        if(initial_conv_fee == 0){
            tv_conv_fee_header.setVisibility(View.GONE);
        }else{
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " + initial_conv_fee + " ( Convenience fee )");
        }

        // Discount Section Set Text
        tvAppliedDiscountCode.setText(applied_discount_code);
        tvAppliedDiscountType.setText(discount_type);
        tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) + " " + applied_discount_amount);

        //********** Set Convenience Fee If Applied
        if(final_conv_fee_with_discount == 0){
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        }else{
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " + getApplicationContext().getString(R.string.rupees) + " " + final_conv_fee_with_discount);
        }

        //****** Set Transaction Amount
        tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_amount_payable);
        tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + final_payable_amount_with_discount);
        tvAmtPayablelabel.setText(payable_label);
        buttonPayOla.setText(" Pay ");

    }


    /**
     * Asks the server whether this option can be used for the merchant access key. The converter
     * factory returns the raw body as a String, and Retrofit delivers these callbacks on the
     * Android main thread, so the views are updated directly. The response is expected to be JSON
     * with a boolean status and a message.
     */
    public void checkOlaEligibility(){

        progressDialog.show();

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())

                .build();

        RetroAPI rApi = retrofit.create(RetroAPI.class);

        Call<String> callResult = rApi.checkOlaEligibilty(access_key);

        callResult.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                if(progressDialog!=null)
                    progressDialog.dismiss();

                try {

                    // A missing body makes this throw. The outer catch then shows the same "Unable
                    // to check eligibilty." text as a network failure.
                    String responseJson = response.body().toString();

                    try {
                        JSONObject responseJobj = new JSONObject(responseJson);

                        boolean status = responseJobj.getBoolean("status");

                        String message = "";
                        String details = "";

                        // On success the message is shown in green and the pay button appears,
                        // together with the customer phone number from StaticDataModel. On failure
                        // the message is shown in red and only the refresh icon is offered, which
                        // reruns this check. details stays empty in both branches.
                        if(status){
                            message = responseJobj.getString("message");

                            tv_ola_eligibility_message.setTextColor(Color.parseColor("#006400"));
                            tv_ola_eligibility_details.setTextColor(Color.parseColor("#006400"));
                            tvOlaMobileMessage.setText("We will proceed with the Mobile Number +91 "+StaticDataModel.CUSTOMER_PHONE);
                            tv_ola_eligibility_message.setText(message);
                            tv_ola_eligibility_details.setText(details);
                            tv_ola_eligibility_details.setVisibility(View.GONE);
                            ivRefresh.setVisibility(View.GONE);

                            tvOlaMobileMessage.setVisibility(View.VISIBLE);
                            buttonPayOla.setVisibility(View.VISIBLE);

                        }else{
                            message = responseJobj.getString("message");

                            tv_ola_eligibility_message.setTextColor(Color.parseColor("#B71C1C"));
                            tv_ola_eligibility_details.setTextColor(Color.parseColor("#B71C1C"));

                            tv_ola_eligibility_message.setText(message);
                            tv_ola_eligibility_details.setText(details);
                            ivRefresh.setVisibility(View.VISIBLE);

                            buttonPayOla.setVisibility(View.GONE);
                            tvOlaMobileMessage.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not the expected JSON is routed to the same handling as a
                        // network failure.
                        onFailure(call, e);
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    String message = "Unable to check eligibilty.";
                    tv_ola_eligibility_message.setText(message);

                    String details = "Server error occured";
                    tv_ola_eligibility_details.setText(details);

                    ivRefresh.setVisibility(View.VISIBLE);

                    buttonPayOla.setVisibility(View.GONE);
                    tvOlaMobileMessage.setVisibility(View.GONE);

                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

                if(progressDialog!=null)
                    progressDialog.dismiss();

                String message = "Unable to check eligibilty.";
                tv_ola_eligibility_message.setText(message);

                String details = "Server error occured";
                tv_ola_eligibility_details.setText(details);

                ivRefresh.setVisibility(View.VISIBLE);

                buttonPayOla.setVisibility(View.GONE);
                tvOlaMobileMessage.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Every action needs a connection; without one, any click only shows the no-internet snackbar.
     * The ids are checked in separate if statements, but a view has one id, so at most one branch
     * runs per click.
     */
    @Override
    public void onClick(View view) {
        final ConnectionDetector check_internet = new ConnectionDetector(this);
        final int id = view.getId();

        if (check_internet.isConnectingToInternet()) {

            if (id == R.id.button_pay_debit_card_opt) {

                userAgent = "android";
                device = "mobile";
                ismobile = 1;

                if(open_payment_option) {

                    open_payment_option = false;

                    // Only the access key, payment option, coupon ids and device fields carry
                    // values for this option; every card and bank argument is empty.
                    processPayment(access_key, paymentoption, "", "", "", "", "", selectedCouponIdList, "", "", userAgent, device, ismobile, "");
                }
            }

            if(id == R.id.button_cancel_trxn_debit){
                // With reasons enabled, the first cancel tap only opens the reason panel. The
                // abort button inside that panel then shows the confirm dialog.
                if(cancel_rsn_en_flag == 1){
                    doContinueTransaction(false);
                }else{
                    showUserCancelDialog();
                }

            }

            if(id == R.id.btn_continue_txn){
                if(cancel_rsn_en_flag == 1){
                    doContinueTransaction(true);
                }
            }

            if(id == R.id.img_refresh){
                checkOlaEligibility();
            }

            if(id == R.id.btn_abort_txn)
                showUserCancelDialog();

            if(id == R.id.image_apply_discount_forward || id == R.id.text_applied_discount_code_n
                    || id == R.id.linear_apply_discount_holder_n){

                //Check card number
                JSONObject validationObj = validateCardNumber();

                try {
                    if(validationObj.getBoolean("status")){
                        discountCodeHelper.openBottomSheetApplyCoupon(PWEOlaActivity.this);
                    }else{
                        Toast.makeText(getApplicationContext(), validationObj.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            if(id == R.id.btn_reset_applied_discount_code_n){
                // Clears the applied coupon and redraws the amount section from scratch.
                pamtHelper.resetAppliedCouponFlag(false, "", "", "");

                setBasicInfo();
            }

        } else {
            showNoInternetSnack();
        }

    }

    /**
     * Returns status true with an empty error_message, as the flag and error are never changed
     * before being written.
     */
    public JSONObject validateCardNumber(){
        JSONObject responseObj = new JSONObject();
        boolean flag = true;
        String error = "";



        try{
            responseObj.put("status", flag);
            responseObj.put("error_message", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return responseObj;
    }

    /**
     * Ok validates the reason first. Only a valid reason marks the cancel and sends the request;
     * the dialog closes either way, leaving the reason panel open to fix the input.
     */
    private void showUserCancelDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Do you really want to cancel the transaction ?");

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(validateCancellation()){
                    cancelTransaction = true;
                    status_cancel = 1;
                    sendUserCancelRequest();
                }
                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }


    /**
     * Sends the access key, the cancel status and the chosen reason. A parseable response finishes
     * the activity through handleUserCancelResponse; an exception while reading it only shows a
     * toast, keeping the screen open.
     */
    private void sendUserCancelRequest(){
        progressDialog.show();

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())

                .build();

        RetroAPI rApi = retrofit.create(RetroAPI.class);

        Call<String> callResult = rApi.userCancelRequest(access_key, status_cancel, cancellation_reason);

        callResult.enqueue(new Callback<String>()  {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                if(progressDialog!=null)
                    progressDialog.dismiss();

                try {

                    String responseJson = response.body().toString();
                    handleUserCancelResponse(responseJson);

                } catch (Exception e) {

                    Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

                if(progressDialog!=null)
                    progressDialog.dismiss();

                // First failure shows a retry prompt. The second resets the counter and ends the
                // activity with a weak-connection error.
                retry_cancel_count++;

                if(retry_cancel_count <=2)
                    retryCancelRequest();
            }
        });
    }

    /**
     * Finishes with RESULT_CANCELED and result "user_cancelled". If the body lacks final_response
     * or is not JSON, payment_response is null but the result is still returned.
     */
    private void handleUserCancelResponse(String responseJson){

        stopTimer();

        //******************Handle cancel response
        String responseToMerchant = null;

        try {
            JSONObject resobj = new JSONObject(responseJson);
            responseToMerchant = (resobj.getString("final_response"));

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
     * The count is 1 after the first failure: Ok revalidates and resends. A second failure makes
     * it 2: the counter resets and Ok returns "user_cancelled" with a JSON error naming the weak
     * connection.
     */
    private void retryCancelRequest(){
        if(retry_cancel_count == 1){

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please retry ");

            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(validateCancellation()){
                        sendUserCancelRequest();
                    }
                    dialog.dismiss();
                }
            });

            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

        }

        if(retry_cancel_count == 2){

            retry_cancel_count = 0;

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setTitle("Failed");
            alertDialog.setMessage("Please check your internet connection !");

            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    JSONObject response = new JSONObject();
                    try {
                        response.put("error", "This transaction is dropped because weak internet connection");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String result = "user_cancelled" ;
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
     * Passes the remaining minutes, seconds and progress so the payment screen continues this
     * session's clock. The result returns through onActivityResult under PWE_REQUEST_CODE. The
     * coupon ids go out twice, once as selected_coupon and once as selectedCouponIdList.
     */
    private void processPayment(String access_key,
                                String paymentoption,
                                String bankname,
                                String card_num,
                                String name_on_card,
                                String cardType,
                                String exp_date,
                                ArrayList<String> selected_coupon,
                                String otherbankname,
                                String cvv,
                                String userAgent,
                                String device,
                                int ismobile,
                                String iscvv) {

        Intent intentProcessPayment = new Intent(this, PWEProcessPaymentActivity.class);
        intentProcessPayment.putExtra("rem_minutes",minutes);
        intentProcessPayment.putExtra("rem_seconds",seconds);
        intentProcessPayment.putExtra("current_progress",progress);

        intentProcessPayment.putExtra("access_key", access_key);   //merchant access_key
        intentProcessPayment.putExtra("paymentoption", paymentoption);
        intentProcessPayment.putExtra("bankname", bankname);
        intentProcessPayment.putExtra("card_num", card_num);
        intentProcessPayment.putExtra("name_on_card", name_on_card);
        intentProcessPayment.putExtra("cardType", cardType);
        intentProcessPayment.putExtra("exp_date", exp_date);
        intentProcessPayment.putExtra("selected_coupon", selected_coupon);
        intentProcessPayment.putExtra("otherbankname", otherbankname);
        intentProcessPayment.putExtra("cvv", cvv);
        intentProcessPayment.putExtra("userAgent", userAgent);
        intentProcessPayment.putExtra("device", device);
        intentProcessPayment.putExtra("ismobile", ismobile);
        intentProcessPayment.putExtra("iscvv", iscvv);
        intentProcessPayment.putExtra("flag_save_card", "");
        intentProcessPayment.putExtra("saved_card_cvv", "");
        intentProcessPayment.putExtra("card_id", "");
        intentProcessPayment.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);

        startActivityForResult(intentProcessPayment, StaticDataModel.PWE_REQUEST_CODE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar up arrow behaves exactly like the back key, so it returns the back_pressed
        // result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);

    }

    public boolean validateAllFields() {
        return true;
    }

    /**
     * The timers are stopped before the result is inspected. invalid_input_data resumes this
     * screen with the time the payment screen reports, expiring at once if none is left. Any other
     * result is forwarded unchanged to this screen's caller. A null data or missing result throws
     * inside the try and is dropped after stopTimer has run.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {

            if (requestCode == StaticDataModel.PWE_REQUEST_CODE) {

                stopTimer();

                if (data.getStringExtra("result").equals("invalid_input_data")) {
                    minutes = data.getIntExtra("rem_minutes", 0);
                    seconds = data.getIntExtra("rem_seconds", 0);
                    progress = data.getIntExtra("rem_progress", 0);

                    // Records that the same transaction continues, which setCancelResult later
                    // reports to the caller.
                    do_continue_same_trxn = 1;

                    if (minutes <= 0 && seconds <= 0) {
                        updateRemainingTime(true);
                    } else {
                        remaining_time_update_flag = 1;
                        // The old timers are cancelled; a cancelled java.util.Timer cannot take
                        // new tasks, so both are recreated before doTimerTask schedules again.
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

        }catch (Exception ex){}

    }

    @Override
    public void onBackPressed() {
        setCancelResult();
        super.onBackPressed();
    }

    /**
     * Uses the values stopTimer saved, because it zeroes the live ones. The caller therefore
     * receives the time left, for example 3 and 20, along with the continue flag.
     */
    private void setCancelResult(){  //Handle Back pressed

        stopTimer();

        String result = "back_pressed";

        Intent intent = new Intent();
        intent.putExtra("result", result );
        intent.putExtra("rem_minutes", minutes_to_back);
        intent.putExtra("rem_seconds", seconds_to_back);
        intent.putExtra("rem_progress", progress_to_back);
        intent.putExtra("continue_same_txn", do_continue_same_trxn);

        setResult(RESULT_CANCELED, intent);
        finish();
    }


    /**
     * Ends with RESULT_CANCELED, result "txn_session_timeout" and a JSON error payload. Both the
     * expiry path and onResume reach it.
     */
    public void setTimoutResult(){
        //kill activity here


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
        // Records this instance in StaticDataModel's shared fields as the current top payment
        // screen.
        StaticDataModel.PAY_ACTIVITY_STACK_TOP = 12;

        StaticDataModel.topActivityOla = this;

        super.onStart();
    }

    /**
     * A session that expired while the app was in the background, so that showSessionTimeOut did
     * nothing, is finished here with the timeout result.
     */
    @Override
    protected void onResume() {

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
        // Marks the app as minimized so that expiry during the pause sets the flag but does not
        // finish the activity.
        new TxnTimeoutHandler(this).setIsMinimize(true);
        super.onPause();
    }


    private void showNoInternetSnack() {
        final Snackbar snackbar = Snackbar.make(linearLayoutRoot, "No Internet Connection", Snackbar.LENGTH_LONG);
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

    /**
     * Sets the shared session-start flag that gates the countdown in every timer reading it.
     */
    public void updateSessionStartFlag(boolean flag) {

        if (flag) {
            StaticDataModel.txnSessionStartFlag = 1;
        } else {
            StaticDataModel.txnSessionStartFlag = 0;
        }
    }

    /**
     * Finishes only when the app is in the foreground; otherwise the expired flag already stored
     * lets onResume do it.
     */
    public void showSessionTimeOut() {
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(this);

        if (!txnTimeOutHandler.IsMinimize()) {
            updateSessionStartFlag(false);
            setTimoutResult();
        }
    }

    /**
     * Listens for the "ConnectivityBroadCast" action and shows the no-internet label whenever the
     * is_connected extra is false.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras().getBoolean("is_connected")) {
                tv_internet_label.setVisibility(View.GONE);
            } else {
                tv_internet_label.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistering is wrapped so a receiver that is no longer registered does not stop the
        // timers from being cancelled below.
        try {
            if (broadcastReceiver != null)
                unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {

        }

        // Cancelling both timers stops their tasks from posting to this activity's views once it
        // is gone.
        timerSession.cancel();
        progressTimer.cancel();
        super.onDestroy();
    }

    private void NoInternetAnimation() {
        Animation a = AnimationUtils.loadAnimation(this, R.anim.no_internet);
        a.reset();
        tv_internet_label.clearAnimation();
        tv_internet_label.startAnimation(a);
    }


    /**
     * Finishes with RESULT_CANCELED, result "payment_failed" and the given response. Only the
     * response argument reaches the returned Intent.
     */
    public void setErrorResult(int stop_on_back, String response, int is_server_error){

        stopTimer();

        String result = "payment_failed";

        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("payment_response", response);

        setResult(RESULT_CANCELED, intent);
        finish();
    }

}
