/*
 * Shows the debit-card banks read from the stored bank-code JSON, lets the user pick one, and
 * starts PWEProcessPaymentActivity for result with that bank and the remaining session time. A
 * countdown runs on two java.util.Timer tasks that post to main-thread handlers and share the
 * static minutes, seconds and progress fields. stopTimer copies these into the *_to_back fields
 * before zeroing them, so each exit path can report the time that was left. Cancelling goes
 * through an optional reason panel and a confirmation dialog, then a Retrofit request whose
 * failures lead to up to two dialogs. Each exit calls setResult with a "result" extra of
 * back_pressed, user_cancelled or txn_session_timeout, or passes on the child's result unchanged.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.PWEBankCodeHandler;
import PWESharedPreferences.TxnTimeoutHandler;

import adapters.CancellationReasonAdapter;
import adapters.DebitAtmPinAdapter;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.DebitAtmPinBankModel;
import datamodels.DiscountCodeDataModel;
import datamodels.StaticDataModel;

import helper.PWEDiscountCodeHelper;
import helper.PayAmountHelper;
import helper.ToStringConverterFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import listeners.CancelReasonListener;
import listeners.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PWEDebitAtmPin extends AppCompatActivity implements View.OnClickListener {

    /**
     * True only while the last reason, "Any other reason", is selected; validateCancellation then
     * reads the typed text instead of cancellation_reason.
     */
    private boolean is_other_reason_flag = false;
    /**
     * Incremented by the session task each time a minute rolls over to 59 seconds.
     */
    public int count;
    /**
     * Countdown state shared by both timer tasks and every exit path. The *_to_back copies hold
     * the values stopTimer saw before it zeroed the live ones, and setting progress to
     * TXN_STOP_PROGRESS_CODE makes the progress task cancel its timer.
     */
    public static int minutes, seconds, progress, minutes_to_back, seconds_to_back, progress_to_back;
    /**
     * Number of failed cancel requests. A value of 1 shows a retry dialog, and 2 shows a final
     * failure dialog and resets the count to 0.
     */
    public static int retry_cancel_count = 0;
    /**
     * Sent as the status parameter of the cancel request and set to 1 just before the first send.
     */
    private static int status_cancel;
    /**
     * Set to 1 when the payment screen returns invalid_input_data, and returned as
     * continue_same_txn when the user backs out.
     */
    public static int do_continue_same_trxn = 0;
    /**
     * Holds the chosen reason or the typed one. It is static, so onCreate clears it to stop a
     * reason from an earlier instance being sent.
     */
    private static String cancellation_reason= "";
    public TextView tvAmtPayablelabel, tvAppliedDiscountCode, tvAppliedDiscountType, tvDiscountAmount, tvAvailableCodesCount;
    public TextView tvDiscountedAmount, tvConvFeeWithDiscount;
    public LinearLayout linearAppliedDiscountCodeHolder, linearApplyDiscountCodeHolder, linearDiscountCodeHolder, linearDiscountedAmountHolder;
    public LinearLayout linearConvFeeWithDiscountHolder, linearDiscountCodeParentHolder;
    public ImageView ivShowDiscountCodePopup, buttonResetAppliedDiscount;
    public PayAmountHelper pamtHelper;
    public MerchentPaymentInfoHandler payinfoHandler;
    public View viewDiscountDivider;
    private DebitAtmPinAdapter adapterBankList;
    private EditText edittext_search_bank_list;
    private TextView tv_initial_amount_to_pay, tv_conv_fee_header, tv_total_amount_payable;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted by the
     * timer thread run on the main thread and can touch views.
     */
    final android.os.Handler handler = new android.os.Handler();
    /**
     * java.util.Timer runs its tasks on its own background thread, and a cancelled Timer cannot
     * take new tasks.
     */
    Timer timerSession = new Timer();
    TimerTask mTimerTask;
    TimerTask progressTimerTask;
    Timer progressTimer = new Timer();
    public ProgressBar txnSessionProgress;
    public Button buttonUserCancell;
    final android.os.Handler progresshandler = new android.os.Handler();
    LinearLayout linearLayoutRoot;
    LinearLayout linearCancellationReason;
    LinearLayout linearMainViewHolder;
    LinearLayout linearOtherReasonHolder;
    private LinearLayout linear_test_env_notif_holder;
    private ArrayList<DebitAtmPinBankModel> bankNames = new ArrayList<>();
    private ListView listviewDebitAtmPinBanks;
    private ProgressDialog progressDialog;
    /**
     * Values forwarded to the payment screen. Only access_key, paymentoption and bankname (with
     * userAgent, device and ismobile on the next lines) are set here, in the bank click handler;
     * the rest are forwarded as they stand.
     */
    public String access_key = null, paymentoption=null, bankname=null, card_num=null, name_on_card=null, cardType=null, exp_date=null,selected_coupon = null;
    public String otherbankname = null, cvv = null, userAgent = null, device = null;
    public int ismobile = 1;
    /**
     * 1 lets timer ticks write the menu time and report expiry. stopTimer sets it to 0 so a
     * stopped countdown never triggers the timeout path.
     */
    public int remaining_time_update_flag = 1;
    /**
     * Becomes 1 once the options menu exists. The timer may tick before that, so every menu access
     * checks this flag first.
     */
    private int create_options_menu_flag = 0;
    private Menu pwe_debit_atm_menu;
    private LinearLayoutManager layoutManager_c_rasons;
    private RecyclerView recyclerView_cancellationReason;
    private CancellationReasonAdapter cancellation_reason_adapter;
    private List<CancellationReasonModel> crList = new ArrayList<>();
    /**
     * 1 when cancellation reasons are enabled. It decides whether the cancel button opens the
     * reason panel or goes straight to the dialog.
     */
    private int  cancel_rsn_en_flag;
    private EditText editOtherCancelReason;
    private Button buttonAbort,buttonContinue;
    // discount
    private  PWEDiscountCodeHelper discountCodeHelper;
    /**
     * mode_selected keys the payment-amount lookups, and mode_selected_for_discount keys the
     * discount lookups and discount list.
     */
    public String discount_code = "", txn_id = "", mode_selected = "debitatm", mode_selected_for_discount = "debitatmview";
    public String bin_number = "", bank_wallet_name = "";
    public boolean is_discount_available = false;
    /**
     * onCreate sets this to false, so setBasicInfo takes the branch that hides all discount views
     * unless something else sets it to true.
     */
    public boolean is_discount_enabled = false;
    public String discount_validation_error = "";
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();
    /**
     * Read from the launching Intent and passed unchanged to the payment screen.
     */
    private ArrayList<String> selectedCouponIdList;
    /**
     * Lets only one bank tap start a payment. The click handler clears it, and onResume sets it
     * again once the user is back on this screen.
     */
    public boolean open_payment_option = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwedebit_atm_pin);
        mode_selected = "debitatm";
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        pamtHelper =  new PayAmountHelper(this);
        // setup custom toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The endpoint is fixed here, before any cancel request can be sent. Payment mode "test"
        // selects the test base URL.
        if(payinfoHandler.getPaymentMode().equals("test")) {
            EndPointUrl = StaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        } else {
            EndPointUrl = StaticDataModel.REST_BASE_URL + "/webservice/";
        }
        open_payment_option = true;
        // discount
        discountCodeHelper = new PWEDiscountCodeHelper(this, mode_selected_for_discount, mode_selected);
        is_discount_enabled = false;
        // Only the size of this list is shown, as the available-code count in setBasicInfo.
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);
        // Clears any applied coupon so the screen opens with undiscounted amounts.
        pamtHelper.resetAppliedCouponFlag(false,"","", "");
        try{
            // A null merchant name throws on isEmpty, and the catch sets the same default title.
            if(payinfoHandler.getMerchantName().isEmpty() || payinfoHandler.getMerchantName().equals("") || payinfoHandler.getMerchantName() == null) {getSupportActionBar().setTitle("Pay with mellalix");
            }else{ getSupportActionBar().setTitle(payinfoHandler.getMerchantName()); }
        }catch (Exception e) {getSupportActionBar().setTitle("Pay with mellalix");}
        // These statics outlive the activity, so they are reset here to drop state from an earlier
        // instance.
        StaticDataModel.IS_APP_MINIMIZE = 0;
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        remaining_time_update_flag = 1;
        create_options_menu_flag = 0;
        cancellation_reason = "";
        // Must run first: configureCancellationReason needs the recycler view, and the timer tasks
        // and setBasicInfo need the views found here.
        initViews();
        configureCancellationReason();
        NoInternetAnimation();
        Intent intentRemTime = getIntent();
        selectedCouponIdList = intentRemTime.getStringArrayListExtra("selectedCouponIdList");
        // Missing extras default to 0. The first tick then finds 0:00 and cancels the session
        // timer.
        minutes = intentRemTime.getIntExtra("rem_minutes",0);
        seconds = intentRemTime.getIntExtra("rem_seconds",0);
        progress = intentRemTime.getIntExtra("current_progress",0);
        doTimerTask();
        setBasicInfo();
        searchForBank();
        // Connectivity is checked once, here. If the device is offline at creation, no click
        // listener is attached and taps on banks do nothing.
        onDebitAtmBankItemClick();
    }


    /**
     * Treats the stored reasons as a JSON-style string array. Brackets and quotes are stripped and
     * the rest is split on commas, so ["A","B"] gives A at 0, B at 1, and "Any other reason" at 2.
     * A reason that contains a comma becomes two entries.
     */
    private void configureCancellationReason() {
        if(payinfoHandler.getIsCReasonEabled() == 1){
            cancel_rsn_en_flag = 1;
            String[] reasonArray = payinfoHandler.getCancelReasons().replace("[","").replace("]","").replace("\"", "").split(",");
            crList = new ArrayList<CancellationReasonModel>();
            for(int i = 0; i< reasonArray.length; i++){crList.add(new CancellationReasonModel(i, reasonArray[i], false)); }
            // selectReason treats the last index as "other", so this entry must stay last.
            crList.add(new CancellationReasonModel(reasonArray.length, "Any other reason", false));
            initCancelReasonAdapter();
        } else { cancel_rsn_en_flag = 0; }
    }


    /**
     * Wires single selection: a tap marks only the tapped position and clears every other flag
     * before the list redraws.
     */
    private void initCancelReasonAdapter() {
        cancellation_reason_adapter = new CancellationReasonAdapter(crList,getApplicationContext(), this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel reason, boolean selection_flag, int Position) {
                for(int i=0; i<crList.size(); i++){
                    if(i==Position){ crList.get(i).setSelected_flag(true); }
                    else { crList.get(i).setSelected_flag(false); }
                }
                cancellation_reason_adapter.notifyDataSetChanged();
                // Choosing "other" clears cancellation_reason, so validateCancellation has to take
                // it from the text field.
                if(Position == crList.size()-1){
                    linearOtherReasonHolder.setVisibility(View.VISIBLE); is_other_reason_flag=true; cancellation_reason = "";
                }else {
                    linearOtherReasonHolder.setVisibility(View.GONE); is_other_reason_flag=false; cancellation_reason = reason.getReason();
                }
            }
        });
    }


    /**
     * Returns true at once when reasons are disabled. Otherwise it needs either non-empty typed
     * text (when "other" is selected) or a reason picked from the list. A failure shows a field
     * error or a toast and returns false.
     */
    public boolean validateCancellation(){
        boolean flag = true;
        if(payinfoHandler.getIsCReasonEabled() == 1) {
            if(is_other_reason_flag){
                cancellation_reason = editOtherCancelReason.getText().toString();
                // Nothing trims the text, so a reason made only of spaces passes.
                if(cancellation_reason!=null && !cancellation_reason.equals("") && !cancellation_reason.isEmpty()){
                    flag = true;
                }else {
                    flag = false; editOtherCancelReason.setError("Please enter reason.");
                }
            } else {
                if(cancellation_reason!=null && !cancellation_reason.equals("") && !cancellation_reason.isEmpty()){
                    flag = true;
                }else {
                    flag = false; Toast.makeText(getApplicationContext(), "Please select cancellation reason", Toast.LENGTH_LONG).show();
                }
            }
        }
        return flag;
    }
    /**
     * true shows the bank list and hides the reason panel; false does the reverse.
     */
    private void doContinueTransaction(boolean do_continue) {
        if(do_continue){
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        } else {
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both menu callbacks store the menu and raise the flag, so the timer can write the
        // session time into the menu item.
        pwe_debit_atm_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pwe_debit_atm_pin, menu);
        pwe_debit_atm_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like back and returns the back_pressed result.
        if (item.getItemId() == android.R.id.home) { onBackPressed(); }
        return super.onOptionsItemSelected(item);
    }

    /**
     * stopTimer runs first so the *_to_back fields hold the time left. That time is returned with
     * the continue flag.
     */
    private void setCancelResult() {
        stopTimer();
        String result = "back_pressed";
        Intent intent = new Intent();intent.putExtra("result", result);
        intent.putExtra("rem_minutes",minutes_to_back);
        intent.putExtra("rem_seconds",seconds_to_back);
        intent.putExtra("rem_progress",progress_to_back);
        intent.putExtra("continue_same_txn",do_continue_same_trxn);
        // 0 equals Activity.RESULT_CANCELED. The "result" extra tells the outcomes apart.
        setResult(0, intent);
        finish();
    }

    /**
     * The snapshot must come before zeroing. At 0:00 with remaining_time_update_flag at 0, the
     * next session tick cancels its timer without reporting expiry, and the progress tick cancels
     * on seeing the stop code.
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

    @Override
    public void onBackPressed() {
        // setCancelResult has already set the result and called finish before the default back
        // handling runs.
        setCancelResult();
        super.onBackPressed();
    }

    /**
     * Counts the session down once a second. The tasks post to handlers, so the views and the menu
     * are updated on the main thread. The countdown only moves while
     * StaticDataModel.txnSessionStartFlag is 1. Seconds below 0 roll a minute over to 59, so 2:01
     * shows as 02:00 on one tick and 01:59 on the next, and 1:00 becomes 0:59. From 0:01 the next
     * tick reaches 0:00, reports expiry and cancels the timer.
     */
    public void doTimerTask() {
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {@Override public void run() {
                    // Reached when a tick starts at 0:00, for example after stopTimer. The menu
                    // then shows "Session cancelled".
                    if (minutes == 0 && seconds == 0) {
                        if (create_options_menu_flag == 1) { pwe_debit_atm_menu.findItem(R.id.menu_txn_session_time).setTitle("Session cancelled"); }
                        timerSession.cancel(); }
                    // While StaticDataModel.txnSessionStartFlag is not 1, ticks still run but
                    // leave the time unchanged.
                    if (StaticDataModel.txnSessionStartFlag == 1) {
                        if (minutes == 0 && StaticDataModel.txnSessionStartFlag == 1) { seconds = seconds - 1; }
                        if (minutes > 0) { seconds = seconds - 1; }
                        if (seconds < 0 && minutes > 0) {seconds = 59; minutes = minutes - 1; count = count + 1; }
                        // Expiry is reported only while remaining_time_update_flag is 1.
                        if (minutes == 0 && seconds == 0) {if (remaining_time_update_flag == 1) {updateRemainingTime(true);}timerSession.cancel(); }
                        else {if (remaining_time_update_flag == 1) { updateRemainingTime(false); }} } } }); }};
        // Delay 0 makes the first tick run at once, then one tick every 1000 ms.
        timerSession.scheduleAtFixedRate(mTimerTask, 0, 1000);
        progressTimerTask = new TimerTask() { @Override public void run() {
            progresshandler.post(new Runnable() { @Override public void run() {
                if (progress == StaticDataModel.TXN_STOP_PROGRESS_CODE) { progressTimer.cancel(); }
                // The bar is set up to 99, and progress then rises to 100 and stays there.
                if (progress <= 99) { txnSessionProgress.setProgress(progress); progress = progress + 1; }}});}};
        progressTimer.scheduleAtFixedRate(progressTimerTask, 0, StaticDataModel.TXN_SESSION_PROGRESS_INTERVAL);
    }

    /**
     * The menu item is fetched only when the menu exists, and each use of it is guarded the same
     * way.
     */
    private void updateRemainingTime(boolean sessionExpired) {
        MenuItem mi = null;
        if(create_options_menu_flag == 1) { mi = pwe_debit_atm_menu.findItem(R.id.menu_txn_session_time); }
        if(sessionExpired) { if(create_options_menu_flag == 1) {mi.setTitle("Session Expired !");}
            TxnTimeoutHandler txnTimeout;
            // Expiry is stored through TxnTimeoutHandler before showSessionTimeOut runs. If the
            // app is minimized and the activity is not finished now, onResume sees the stored flag
            // and finishes with the timeout result.
            txnTimeout = new TxnTimeoutHandler(this); txnTimeout.setIsTxnSessionExpire(true); showSessionTimeOut(); }
        else {
            String min = Integer.toString(minutes); String sec = Integer.toString(seconds);
            // Pads single digits, so 5 minutes 7 seconds shows as " 05:07 ".
            if (min.length() == 1) { min = "0" + min; } if (sec.length() == 1) { sec = "0" + sec; }
            if(create_options_menu_flag == 1) { mi.setTitle(" " + min + ":" + sec + " "); } }
    }

    /**
     * Fills the amount views from PayAmountHelper. If discounts are disabled or no coupon is
     * applied, the total is the mode's payment amount and the convenience fee goes in the header.
     * If a coupon is applied, the header shows the initial amount with no fee, and the discount,
     * discounted fee and discounted totals fill their own rows.
     */
    private void setBasicInfo() {
        float initial_conv_fee = 0, initial_payment_amount = 0;
        float final_payable_amount_with_discount = 0, final_conv_fee_with_discount = 0;
        String discount_type = "";
        String amt_payable_label = "Payable Amount";
        String applied_discount_code = "";
        float applied_discount_amount = 0, discounted_amount_payable = 0;
        initial_payment_amount = pamtHelper.getPaymentAmount(mode_selected);
        // Built even when no coupon is applied; a type of X shows as " (X)".
        discount_type = " (" + payinfoHandler.getAppliedDiscountType() + ")";
        if(is_discount_enabled) {
            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
            linearDiscountCodeParentHolder.setVisibility(View.VISIBLE);
            // With an empty list the count text keeps whatever it already showed.
            if(discount_list.size()>0) { tvAvailableCodesCount.setText(discount_list.size() + " discount code available"); }
            if (payinfoHandler.getIsDiscountCouponApplied()) {
                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);
                amt_payable_label = "Transaction Amount";
                initial_conv_fee = 0;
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
            linearDiscountCodeParentHolder.setVisibility(View.GONE);
            viewDiscountDivider.setVisibility(View.GONE);
            final_payable_amount_with_discount = pamtHelper.getPaymentAmount(mode_selected);
            initial_conv_fee = pamtHelper.getConvenienceFee(mode_selected);
        }
        // Floats are concatenated with Float.toString, so an amount of 100 shows as "100.0".
        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + initial_payment_amount);
        // A zero fee hides the header line instead of showing a zero amount.
        if(initial_conv_fee == 0){ tv_conv_fee_header.setVisibility(View.GONE); } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " + initial_conv_fee + " ( Convenience fee )");
        }
        tvAppliedDiscountCode.setText(applied_discount_code);
        tvAppliedDiscountType.setText(discount_type);
        tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) + " " + applied_discount_amount);
        // final_conv_fee_with_discount stays 0 unless a coupon is applied, so this row is hidden
        // in the other branches.
        if(final_conv_fee_with_discount == 0){
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        } else {
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " + getApplicationContext().getString(R.string.rupees) + " " + final_conv_fee_with_discount);
        }
        tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_amount_payable);
        tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + final_payable_amount_with_discount);
        tvAmtPayablelabel.setText(amt_payable_label);
    }

    /**
     * Attaches the bank tap handler only when online. Each tap rebuilds the request fields from
     * the chosen bank's bank_id.
     */
    private void onDebitAtmBankItemClick() {
        ConnectionDetector check_internet = new ConnectionDetector(this);
        if (check_internet.isConnectingToInternet()) {
            listviewDebitAtmPinBanks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    String selected_netBank_id = bankNames.get(i).bank_id;
                    access_key = payinfoHandler.getMerchantAccessKey();
                    paymentoption = "debitatmview";
                    bankname = selected_netBank_id;
                    userAgent = "android";
                    device = "mobile";
                    ismobile = 1;
                    // Clearing the flag before launching stops a second tap from starting a second
                    // payment before the next screen appears.
                    if(open_payment_option) {
                        open_payment_option = false;
                        sendDebitAtmPaymentRequest(access_key, paymentoption, bankname, card_num, name_on_card, cardType, exp_date,selected_coupon, otherbankname, cvv, userAgent, device, ismobile);
                    }
                }
            });
        } else { open_payment_option = true; showNoInternetSnack(); }
    }

    /**
     * Passes the remaining minutes, seconds and progress so the next screen can continue the
     * countdown. The saved-card extras are empty strings, and the reply arrives in
     * onActivityResult under PWE_REQUEST_CODE.
     */
    private void sendDebitAtmPaymentRequest(String access_key, String paymentoption, String bankname, String card_num, String name_on_card, String cardType, String exp_date,String selected_coupon, String otherbankname, String cvv, String userAgent, String device, int ismobile) {
        Intent intentProcessPayment = new Intent(this, PWEProcessPaymentActivity.class);
        intentProcessPayment.putExtra("rem_minutes", minutes);
        intentProcessPayment.putExtra("rem_seconds", seconds);
        intentProcessPayment.putExtra("current_progress", progress);
        intentProcessPayment.putExtra("access_key", access_key);
        intentProcessPayment.putExtra("paymentoption",paymentoption);
        intentProcessPayment.putExtra("bankname",bankname);
        intentProcessPayment.putExtra("card_num",card_num);
        intentProcessPayment.putExtra("name_on_card",name_on_card);
        intentProcessPayment.putExtra("cardType",cardType);
        intentProcessPayment.putExtra("exp_date", exp_date);
        intentProcessPayment.putExtra("selected_coupon", selected_coupon);
        intentProcessPayment.putExtra("otherbankname",otherbankname);
        intentProcessPayment.putExtra("cvv", cvv);
        intentProcessPayment.putExtra("userAgent",userAgent);
        intentProcessPayment.putExtra("device",device);
        intentProcessPayment.putExtra("ismobile",ismobile);
        intentProcessPayment.putExtra("flag_save_card","");
        intentProcessPayment.putExtra("saved_card_cvv","");
        intentProcessPayment.putExtra("card_id","");
        intentProcessPayment.putStringArrayListExtra("selectedCouponIdList",selectedCouponIdList);
        startActivityForResult(intentProcessPayment, StaticDataModel.PWE_REQUEST_CODE);
    }

    /**
     * Receives the "ConnectivityBroadCast" action and shows the no-internet label when the
     * is_connected extra is false.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras().getBoolean("is_connected")){ tv_internet_label.setVisibility(View.GONE); } else { tv_internet_label.setVisibility(View.VISIBLE); }
        }
    };

    public TextView tv_internet_label;
    private void initViews() {
        // Registered here and unregistered in onDestroy.
        registerReceiver(broadcastReceiver, new IntentFilter("ConnectivityBroadCast"));
        tv_internet_label = (TextView) findViewById(R.id.no_internet_text);
        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        linearLayoutRoot = (LinearLayout) findViewById(R.id.root_linear_debit_atm_pin);
        listviewDebitAtmPinBanks = (ListView) findViewById(R.id.list_atm_debit_pin_banks);
        tv_initial_amount_to_pay = (TextView) findViewById(R.id.text_payble_amt_pay_options);
        tv_conv_fee_header = (TextView) findViewById(R.id.txt_conv_fee);
        tv_total_amount_payable = (TextView) findViewById(R.id.text_total_payment_amount);
        linear_test_env_notif_holder = (LinearLayout) findViewById(R.id.linear_test_notification_holder);
        MerchentPaymentInfoHandler payHandler = new MerchentPaymentInfoHandler(this);
        // Test payment mode shows a notice bar at the top of the screen.
        if (payHandler.getPaymentMode().equals("test")) { linear_test_env_notif_holder.setVisibility(View.VISIBLE); } else { linear_test_env_notif_holder.setVisibility(View.GONE); }
        // discount
        linearAppliedDiscountCodeHolder = (LinearLayout) findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder = (LinearLayout) findViewById(R.id.linear_apply_discount_holder_n);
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
        linearDiscountCodeParentHolder = (LinearLayout) findViewById(R.id.linear_discount_code_parent_holder);
        tvDiscountedAmount = (TextView) findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = (TextView) findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder = (LinearLayout) findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = (LinearLayout) findViewById(R.id.linear_discounted_conv_fee_holder);
        tvAmtPayablelabel = (TextView) findViewById(R.id.text_amt_payable_label);
        txnSessionProgress = (ProgressBar) findViewById(R.id.txn_session_progress_bar);
        buttonUserCancell = (Button) findViewById(R.id.button_cancel_txn_cancel_debit_atm);
        buttonUserCancell.setOnClickListener(this);
        layoutManager_c_rasons =new LinearLayoutManager(this);
        recyclerView_cancellationReason = (RecyclerView) findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);
        buttonContinue = (Button) findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);
        buttonAbort = (Button) findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);
        linearCancellationReason = (LinearLayout) findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = (LinearLayout) findViewById(R.id.linear_deb_atm_holder);
        editOtherCancelReason = (EditText) findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = (LinearLayout) findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);
        TxnTimeoutHandler txnTimeOutHandler;
        txnTimeOutHandler = new TxnTimeoutHandler(this);
        // Clears any expiry stored by an earlier session; otherwise onResume, which runs after
        // onCreate, would finish with a timeout straight away.
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        // The list must be filled before the adapter is built from it.
        prepareBankNameList();
        setBankNameAdpter();
        edittext_search_bank_list = (EditText) findViewById(R.id.edit_searchview_atm_debit_pin);
        // The search field cannot take focus until it is touched. The touch listener returns false
        // so normal touch handling still runs.
        edittext_search_bank_list.setFocusable(false); edittext_search_bank_list.clearFocus();
        edittext_search_bank_list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) { edittext_search_bank_list.setFocusableInTouchMode(true); return false;}
        });
    }

    /**
     * Keeps only entries whose category is "Debit Card". Every entry gets the same atm_icon
     * drawable along with its image string. A parse failure is caught and logged, and the entries
     * added before it remain.
     */
    private void prepareBankNameList() {
        PWEBankCodeHandler pweBankCodes = new PWEBankCodeHandler(this);
        String Response = pweBankCodes.getBankCodeString();
        try {
            JSONArray bankCodeJSONARR = new JSONArray(Response);
            for (int i = 0; i < bankCodeJSONARR.length(); i++) {
                JSONObject bankObj = bankCodeJSONARR.getJSONObject(i);
                if(bankObj.getString("category").equals("Debit Card")) {
                    String bank_name = bankObj.getString("bank_name");
                    String image = bankObj.getString("image");
                    String bank_id = bankObj.getString("bank_id");
                    int image_id = R.drawable.atm_icon;
                    DebitAtmPinBankModel debit_atm = new DebitAtmPinBankModel(bank_name, image_id, bank_id, image);
                    bankNames.add(debit_atm);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void setBankNameAdpter() {
        adapterBankList = new DebitAtmPinAdapter(this, bankNames);
        listviewDebitAtmPinBanks.setAdapter(adapterBankList);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The ids are checked one by one; each view matches at most one branch.
        if(id == R.id.button_cancel_txn_cancel_debit_atm){
            // With reasons enabled, the reason panel opens first, and the abort button there leads
            // to the dialog.
            if(cancel_rsn_en_flag == 1){doContinueTransaction(false);}else {showUserCancelDialog();}
        }
        if(id == R.id.btn_continue_txn){if(cancel_rsn_en_flag == 1){doContinueTransaction(true);}}
        if(id == R.id.btn_abort_txn){ showUserCancelDialog(); }
        // discount
        if (id == R.id.image_apply_discount_forward || id == R.id.text_applied_discount_code_n) {
            JSONObject validationObj = validateCardNumber();
            try {
                if(validationObj.getBoolean("status")) {
                    discountCodeHelper.openBottomSheetApplyCoupon(this);
                } else {
                    Toast.makeText(getApplicationContext(), validationObj.getString("error_message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) { e.printStackTrace(); }
        }
        // Clears the applied coupon, then redraws every amount.
        if (id == R.id.btn_reset_applied_discount_code_n) { pamtHelper.resetAppliedCouponFlag(false,"","",""); setBasicInfo(); }
    }

    /**
     * Returns {"status": true, "error_message": ""}, the shape onClick reads before opening the
     * coupon sheet.
     */
    public JSONObject validateCardNumber(){
        boolean flag = true;
        String  error = "";
        JSONObject responseObj = new JSONObject();
        try {
            responseObj.put("status", flag);
            responseObj.put("error_message", error);
        } catch (JSONException e) { e.printStackTrace(); }
        return responseObj;
    }


    private void showUserCancelDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Do you really want to cancel the transaction ?");
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If validation fails, the dialog still closes and the user must press cancel
                // again.
                if(validateCancellation()){
                    status_cancel = 1; sendUserCancelRequest();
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
     * Set in onCreate from the payment mode; sendUserCancelRequest uses it as the Retrofit base
     * URL.
     */
    String EndPointUrl = "";
    /**
     * Posts access key, status_cancel and cancellation_reason, and reads the reply as a plain
     * string through ToStringConverterFactory. A response goes to handleUserCancelResponse; a
     * transport failure goes to retryCancelRequest.
     */
    private void sendUserCancelRequest() {
        access_key = payinfoHandler.getMerchantAccessKey();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(EndPointUrl).addConverterFactory(new ToStringConverterFactory()).build();
        RetroAPI rApi = retrofit.create(RetroAPI.class);
        rApi.userCancelRequest(access_key,status_cancel, cancellation_reason).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (progressDialog != null) { progressDialog.dismiss(); }
                try {
                    // Retrofit's body() is null for non-2xx responses, so an error status ends in
                    // the "Please try again" toast and this screen stays open.
                    String responseJson = response.body().toString(); handleUserCancelResponse(responseJson);
                } catch (Exception e) { Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (progressDialog != null) { progressDialog.dismiss(); }
                // Each failure bumps the count. retryCancelRequest acts only on counts 1 and 2,
                // and resets the count to 0 at 2.
                retry_cancel_count++;
                if(retry_cancel_count<=2) {
                    retryCancelRequest();
                }
            }
        });
    }

    /**
     * Finishes with result user_cancelled and passes on the server's final_response. If that key
     * is missing or the body is not JSON, payment_response is null.
     */
    private void handleUserCancelResponse(String responseJson) {
        stopTimer();
        String responseToMerchant = null;
        try {
            JSONObject obj = new JSONObject(responseJson);
            responseToMerchant = obj.getString("final_response");
        } catch (JSONException e) { e.printStackTrace(); }
        String result = "user_cancelled";
        Intent intent = new Intent();intent.putExtra("result", result);
        intent.putExtra("payment_response",responseToMerchant);
        setResult(0, intent);
        finish();
    }

    /**
     * First failure: a "Please retry" dialog whose Ok validates and resends, with status_cancel
     * still 1. Second failure: a dialog whose Ok finishes with user_cancelled and an error JSON in
     * place of a server reply.
     */
    private void retryCancelRequest() {
        if(retry_cancel_count == 1){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please retry ");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { if(validateCancellation()){ sendUserCancelRequest(); } dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
            });
            alertDialog.show();
        }
        if(retry_cancel_count == 2){
            retry_cancel_count =0;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false); alertDialog.setTitle("Failed");
            alertDialog.setMessage("Please check your internet connection !");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                JSONObject response = new JSONObject();
                try { response.put("error", "This transaction is dropped because weak internet connection"); } catch (JSONException e) { e.printStackTrace(); }
                String result = "user_cancelled";
                stopTimer();
                Intent intent = new Intent();intent.putExtra("result", result);
                intent.putExtra("payment_response",response.toString());
                setResult(0, intent);
                finish();
                dialog.dismiss(); } });
            alertDialog.show();
        }
    }

    /**
     * Lower-cases each edit with the default locale and passes the text to the adapter's filter.
     */
    private void searchForBank() {
        edittext_search_bank_list.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                String text = edittext_search_bank_list.getText().toString().toLowerCase(Locale.getDefault());
                adapterBankList.filter(text);
            }
        });
    }


    /**
     * stopTimer runs first so the old tasks stop. On invalid_input_data, the time left on the
     * payment screen is restored and the countdown restarts, or expires if no time is left. Any
     * other result is passed upward unchanged. Null data or a missing result extra throws into the
     * empty catch, and this screen stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{if (requestCode == StaticDataModel.PWE_REQUEST_CODE) {
            stopTimer();
            if (data.getStringExtra("result").equals("invalid_input_data")) {
                minutes = data.getIntExtra("rem_minutes", 0);
                seconds = data.getIntExtra("rem_seconds", 0);
                progress = data.getIntExtra("rem_progress", 0);
                do_continue_same_trxn = 1;
                // For example, a child that returns 0:00 goes straight to the expiry path and the
                // timeout result.
                if (minutes <= 0 && seconds <= 0) { updateRemainingTime(true);
                } else {
                    // The old timers are cancelled; a cancelled java.util.Timer cannot be
                    // scheduled again, so fresh Timer objects are needed before doTimerTask()
                    // restarts the countdown.
                    remaining_time_update_flag = 1; timerSession.cancel(); progressTimer.cancel(); timerSession = new Timer(); progressTimer = new Timer();
                    doTimerTask(); }
            } else { setResult(resultCode, data);
                finish(); }}
        }catch (Exception e) {  }
    }

    /**
     * Finishes with result txn_session_timeout and payment_response {"error":"Transaction
     * timeout."}.
     */
    public void setTimoutResult() {
        stopTimer();
        JSONObject response = new JSONObject();
        try { response.put("error", "Transaction timeout."); } catch (JSONException e) { e.printStackTrace(); }
        String result = "txn_session_timeout";
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("payment_response",response.toString());
        setResult(0, intent);
        finish();
    }


    @Override
    protected void onStart() {
        // Stores the value 5 and a reference to this activity in StaticDataModel fields.
        StaticDataModel.PAY_ACTIVITY_STACK_TOP = 5;
        StaticDataModel.topActivityDebAtm = this;
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Allows bank taps again after returning from another screen. If expiry was stored while
        // the app was minimized, this finishes with the timeout result.
        open_payment_option = true;
        TxnTimeoutHandler txnTimeOutHandler;
        txnTimeOutHandler = new TxnTimeoutHandler(this);
        txnTimeOutHandler.setIsMinimize(false);
        if (txnTimeOutHandler.IsTxnSessionExpire()) { setTimoutResult(); }
        super.onResume();
    }


    @Override
    protected void onPause() {
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(this);
        // While this flag is set, showSessionTimeOut does not finish, and onResume handles the
        // stored expiry.
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }

    /**
     * Both callbacks are empty; the snackbar only shows the message.
     */
    private void showNoInternetSnack() {
        Snackbar snackbar = Snackbar.make(linearLayoutRoot, "No Internet Connection !", Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) { }
            @Override
            public void onShown(Snackbar snackbar) { }
        });
    }

    /**
     * Sets the global flag that lets the countdown advance; false freezes it.
     */
    public void updateSessionStartFlag(boolean flag){
        if(flag){ StaticDataModel.txnSessionStartFlag = 1; } else { StaticDataModel.txnSessionStartFlag = 0; }
    }

    public void showSessionTimeOut(){
        TxnTimeoutHandler txnTimeOutHandler;
        txnTimeOutHandler = new TxnTimeoutHandler(this);
        // Finishing is held back while minimized; updateRemainingTime has already stored the
        // expiry for onResume.
        if(!txnTimeOutHandler.IsMinimize()) {
            updateSessionStartFlag(false); setTimoutResult();
        }
    }

    @Override
    protected void onDestroy() {
        // Errors from unregistering are ignored. The timers are cancelled so no posted tick
        // touches a destroyed activity.
        try { if (broadcastReceiver != null) { unregisterReceiver(broadcastReceiver); } } catch (Exception e) { }
        timerSession.cancel();
        progressTimer.cancel();
        super.onDestroy();
    }

    /**
     * Only starts the animation; the broadcast receiver sets the label's visibility.
     */
    private void NoInternetAnimation(){
        Animation a = AnimationUtils.loadAnimation(this, R.anim.no_internet); a.reset();
        tv_internet_label.clearAnimation(); tv_internet_label.startAnimation(a);
    }
}
