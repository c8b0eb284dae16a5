/*
 * Collects a UPI address, shows the amount payable with optional discount and convenience fee,
 * sends a UPI payment request, then polls the server every three seconds until a final status
 * arrives, and returns the outcome to the caller through setResult. Two timers run alongside: a
 * one-second session countdown and a progress-bar ticker. They share static fields (minutes,
 * seconds, progress, StaticDataModel.txnSessionStartFlag) with the caller, which passes the
 * remaining time in as intent extras and gets it back on back-press. Cancelling goes either
 * through an optional reason panel and a user-cancel call, or through a UPI-cancel call made from
 * the bottom sheet while polling. Every exit path calls stopTimer before finish so the timers wind
 * down.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.TxnTimeoutHandler;

import adapters.CancellationReasonAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Registered as the click listener for every button set up in initViews, so one onClick routes all
 * of them by view id.
 */
public class PWEUpiActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Created on the main thread when the activity is built, so runnables posted from the Timer's
     * own thread run on the UI thread, where the menu and views may be touched.
     */
    final Handler handler = new Handler();
    /**
     * Drives the one-second session countdown. A cancelled java.util.Timer cannot be scheduled
     * again, so doTimerTask must run only once per instance.
     */
    Timer timerSession = new Timer();
    /**
     * Static, so the countdown state is shared across instances. onCreate loads it from the intent
     * extras, and stopTimer zeroes it after copying it into the *_to_back fields.
     */
    public static int minutes, seconds, progress;

    TimerTask progressTimerTask;
    Timer progressTimer = new Timer();
    final Handler progresshandler = new Handler();

    /**
     * Snapshot taken by stopTimer before it zeroes the live values. setCancelResult returns it so
     * the caller can resume the session countdown where it stopped.
     */
    public static int minutes_to_back, seconds_to_back, progress_to_back;
    /**
     * Counts failed user-cancel calls. A value of 1 shows a retry dialog, and 2 resets it to 0 and
     * shows the give-up dialog that ends the activity.
     */
    public static int retry_cancel_count = 0;
    /**
     * Returned as continue_same_txn in setCancelResult. This class itself only assigns 0 to it.
     */
    public static int do_continue_same_trxn = 0;
    /**
     * Holds either the selected reason row's text or the free-text reason. It is sent with the
     * user-cancel call.
     */
    private static String cancellation_reason = "";
    /**
     * Set to 1 before the first user-cancel call. Because it is static, the retry dialog's resend
     * reuses the same value.
     */
    private static int status_cancel;

    /**
     * Poll-failure counters, static and reset in onCreate. Each poll callback allows up to three
     * failures with a re-poll. The fourth opens the error screen.
     */
    private static int TXN_CHECK_STATUS_EXCEPT_COUNT_1 = 0;
    private static int TXN_CHECK_STATUS_EXCEPT_COUNT_2 = 0;
    private static int TXN_CHECK_STATUS_SERVER_COUNT_ERROR = 0;

    /**
     * Same scheme as the poll counters, for the UPI-cancel call: three failures show a toast, and
     * the fourth opens the error screen.
     */
    private static int CANCEL_UPI_EXCEPT_COUNT_1 = 0;
    private static int CANCEL_UPI_EXCEPT_COUNT_2 = 0;
    private static int CANCEL_UPI_SERVER_ERROR_COUNT = 0;

    // api request variables
    public String access_key = "";
    /**
     * Filled in sendUpiRequest and reused by checkUPITransactionStatus, so each poll sends the
     * same parameters as the initiate call.
     */
    public String paymentoption = "";
    public String upiVA = "";
    public String userAgent = "";
    public String device = "";
    public int ismobile = 1;

    // BottomSheet
    public Dialog mBottomSheetDialog;
    /**
     * While 1, each countdown tick refreshes the menu title. stopTimer sets it to 0 so that a
     * stopped session no longer updates the title or triggers expiry handling.
     */
    public int remaining_time_update_flag = 1;
    public int count;
    private ProgressDialog progressDialog;

    /**
     * Set when the user cancels from the bottom sheet. A later poll that reports status "true" is
     * then ignored, so the cancel response alone decides the result.
     */
    boolean cancelRequest = false;
    /**
     * Stays false until the initiate call returns status "true", so the sheet's cancel button does
     * nothing before there is a request to cancel.
     */
    boolean allowCancel = false;

    // UI elements
    private TextView tv_total_amount_payable, tv_conv_fee_header, tv_initial_amount_to_pay;
    public TextView tvUpiAddressError;
    private TextView tv_upi_req_text;
    public TextView tv_internet_label; // for internet availability
    private EditText editOtherCancelReason, et_upi_address;
    public Button buttonProceedPay, buttonUserCancell;
    private Button buttonAbort, buttonContinue, btn_cancel_upi_request;
    private ProgressBar progressUpiLoader;
    private Menu pwe_net_bank_menu;
    /**
     * Set to 1 once the options menu exists. The timer ticks check it before looking up the menu
     * item, because the first tick runs at once and can come before the menu is created.
     */
    private int create_options_menu_flag = 0;

    // cancellation reason
    private RecyclerView recyclerView_cancellationReason;
    private List<CancellationReasonModel> crList = new ArrayList<>();
    private LinearLayoutManager layoutManager_c_rasons;
    private CancellationReasonAdapter cancellation_reason_adapter;
    /**
     * 1 when cancellation reasons are enabled. The cancel button then opens the reason panel
     * instead of going straight to the confirm dialog.
     */
    private int cancel_rsn_en_flag;
    /**
     * True while the final "Any other reason" row is selected. validateCancellation then reads the
     * free-text box instead of the row text.
     */
    private boolean is_other_reason_flag;
    LinearLayout linearMainViewHolder, linearCancellationReason, linearOtherReasonHolder;
    private LinearLayout linearConvFeeHolder, linear_test_env_notif_holder;
    private ImageView ivSendRequest;

    // Merchant Payment Information
    public PayAmountHelper pamtHelper;
    public MerchentPaymentInfoHandler payinfoHandler;

    public LinearLayout linearAppliedDiscountCodeHolder, linearApplyDiscountCodeHolder;
    public Dialog discountCodePopup;

    private PWEDiscountCodeHelper discountCodeHelper;

    public String discount_code = "";
    public String txn_id = "";
    /**
     * mode_selected keys the plain amount and fee lookups in PayAmountHelper.
     * mode_selected_for_discount keys the discount lookups and holds the same string that
     * sendUpiRequest uses as paymentoption.
     */
    public String mode_selected = "upi";
    public String mode_selected_for_discount = "upiview";
    public String bin_number = "";
    public String bank_wallet_name = "";

    public boolean is_discount_available = false;
    public boolean is_discount_enabled = false;
    public String discount_validation_error = "";

    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();
    /**
     * Sent to the server in its List.toString form. The fallback in onCreate is a list holding one
     * empty string, which prints as "[]".
     */
    private ArrayList<String> selectedCouponIdList;
    private ArrayList<String> selected_coupon;

    /**
     * Base URL for the initiate and user-cancel calls. The UPI-cancel and poll calls build their
     * own base ending in "/upi/".
     */
    String EndPointUrl="";
    public LinearLayout linearDiscountCodeHolder, linearDiscountedAmountHolder,linearConvFeeWithDiscountHolder;
    public TextView tvAppliedDiscountCode, tvAppliedDiscountType, tvDiscountAmount, tvDiscountedAmount, tvConvFeeWithDiscount, tvAvailableCodesCount, tvAmtPayablelabel;
    public Button buttonShowDiscountCodePopup;
    public ImageView buttonResetAppliedDiscount, ivShowDiscountCodePopup;
    public View viewDiscountDivider;
    public ProgressBar txnSessionProgress;

    /**
     * Guards against sending a second payment request. sendUpiRequest clears it before calling
     * processPayment, and the callbacks, onResume, back, cancel and continue set it back to true.
     */
    public boolean open_payment_option = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The failure counters are static, so they are reset here to keep an earlier instance's
        // failures from counting against this session.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upi_layout);
        TXN_CHECK_STATUS_EXCEPT_COUNT_1 = 0;
        TXN_CHECK_STATUS_EXCEPT_COUNT_2 = 0;
        TXN_CHECK_STATUS_SERVER_COUNT_ERROR = 0;

        CANCEL_UPI_EXCEPT_COUNT_1 = 0;
        CANCEL_UPI_EXCEPT_COUNT_2 = 0;
        CANCEL_UPI_SERVER_ERROR_COUNT = 0;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        pamtHelper = new PayAmountHelper(this);
        discountCodeHelper = new PWEDiscountCodeHelper(this, mode_selected_for_discount,mode_selected);

        allowCancel = false;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The test payment mode switches the base URL to the test host. cancelUPIRequest and
        // checkUPITransactionStatus repeat the same check for their own URLs.
        if(payinfoHandler.getPaymentMode().equals("test")){
            EndPointUrl= StaticDataModel.REST_BASE_URL_TEST+"/webservice/";
        }else{
            EndPointUrl= StaticDataModel.REST_BASE_URL+"/webservice/";
        }

        // Any exception while reading the merchant name falls back to the default title instead of
        // failing onCreate.
        try{
            if (payinfoHandler.getMerchantName().isEmpty() || payinfoHandler.getMerchantName().equals("") || payinfoHandler.getMerchantName() == null) {
                getSupportActionBar().setTitle("Pay with mellalix");
            } else {
                getSupportActionBar().setTitle(payinfoHandler.getMerchantName());
            }

        }catch(Exception e){
            getSupportActionBar().setTitle("Pay with mellalix");
        }

        // Clears any applied coupon and discount state so that setBasicInfo starts from
        // undiscounted amounts. The discount list is loaded only for the available-count label.
        open_payment_option = true;
        is_discount_enabled = false;
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);
        StaticDataModel.IS_APP_MINIMIZE = 0;
        cancellation_reason = "";

        // initViews must run first: configureCancellationReason needs the RecyclerView,
        // NoInternetAnimation needs tv_internet_label, and setBasicInfo needs every amount view.
        initViews();
        configureCancellationReason();
        NoInternetAnimation();

        Intent intentRemTime = getIntent();

        // With no extra, a one-element list holding an empty string is used, so the later toString
        // calls always have a list to print.
        selectedCouponIdList = intentRemTime.getStringArrayListExtra("selectedCouponIdList");
        if(selectedCouponIdList==null){
            selectedCouponIdList=new ArrayList<>();
            selectedCouponIdList.add("");
        }

        // Remaining session time and progress handed over by the caller. Each defaults to 0 when
        // the extra is missing.
        minutes = intentRemTime.getIntExtra("rem_minutes", 0);
        seconds = intentRemTime.getIntExtra("rem_seconds", 0);
        progress = intentRemTime.getIntExtra("current_progress", 0);
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        remaining_time_update_flag = 1;
        create_options_menu_flag = 0;
        access_key= payinfoHandler.getMerchantAccessKey();
        // Starts both timers after minutes, seconds and progress are loaded, because each timer's
        // first run is scheduled with no delay.
        doTimerTask();

        setBasicInfo();

    }

    /**
     * Opens the error screen with the error text and flags as extras, and clears activities above
     * it if it is already in the task. This activity sets no result here and does not finish
     * itself.
     */
    public void showError(int server_error, int invalid_input_details, String error, String error_desc, String response_false){
        Intent intentShowError=new Intent(PWEUpiActivity.this, PWEErrorActivity.class);
        intentShowError.putExtra("error", error);
        intentShowError.putExtra("error_desc",error_desc);
        intentShowError.putExtra("false_response",response_false);
        intentShowError.putExtra("is_server_error",server_error);
        intentShowError.putExtra("is_invalid_input_details",invalid_input_details);
        intentShowError.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentShowError);
    }

    /**
     * Builds the reason rows from the stored reason string by stripping brackets and double quotes
     * and splitting on commas. For example, ["Too slow","Changed mind"] becomes "Too slow,Changed
     * mind", giving rows 0 and 1, and then "Any other reason" as row 2.
     */
    private void configureCancellationReason(){
        if (payinfoHandler.getIsCReasonEabled() == 1) {
            cancel_rsn_en_flag=1;
            String reason_data = payinfoHandler.getCancelReasons();
            String[] reasonArray = reason_data.replace("[", "").replace("]", "").replace("\"", "").split(",");
            crList = new ArrayList<>();

            for(int i=0;i<reasonArray.length; i++){
                crList.add(new CancellationReasonModel(i,reasonArray[i], false));
            }
            // The free-text row is always added last. The adapter listener relies on Position ==
            // crList.size() - 1 to recognise it.
            crList.add(new CancellationReasonModel(reasonArray.length,"Any other reason", false));
            initCancelReasonAdapter();

        }else{
            cancel_rsn_en_flag=0;
        }
    }

    /**
     * Shows the bottom sheet that reports request progress and then starts the initiate call. The
     * sheet ends up non-cancelable, so back cannot close it while a request is pending. Its cancel
     * button acts only after allowCancel is set.
     */
    public void openBottomUPI(){
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_upi, null);

        mBottomSheetDialog = new Dialog(this, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(view);

        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ivSendRequest = view.findViewById(R.id.image_upi_req);
        progressUpiLoader = view.findViewById(R.id.progress_upi_request);
        tv_upi_req_text = view.findViewById(R.id.txt_upi_req);

        btn_cancel_upi_request = view.findViewById(R.id.button_cancel_upi_request);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.setCancelable(false);

        btn_cancel_upi_request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(allowCancel) {
                    open_payment_option = true;
                    cancelRequest = true;
                    cancelUPIRequest();
                }
            }
        });

        mBottomSheetDialog.show();

        sendUpiRequest();
    }

    /**
     * Reads the typed address and fills the request fields. If open_payment_option is already
     * false because a request is in flight, nothing is sent and the sheet stays showing.
     */
    private void sendUpiRequest(){
        paymentoption="upiview";
        upiVA= et_upi_address.getText().toString();
        userAgent="userAgent";
        device="android";
        ismobile=1;
        if(open_payment_option){
            open_payment_option = false;
            processPayment(paymentoption, upiVA, userAgent, device, ismobile);
        }
    }

    /**
     * Builds a Retrofit client with ToStringConverterFactory for each call, so the body comes back
     * as a raw String. On Android, Retrofit runs these callbacks on the main thread, which lets
     * them update the sheet views directly.
     */
    private void processPayment(String paymentoption, String upiVA, String userAgent, String device, int ismobile){
        access_key= payinfoHandler.getMerchantAccessKey();

        ivSendRequest.setVisibility(View.INVISIBLE);
        progressUpiLoader.setVisibility(View.VISIBLE);

        tv_upi_req_text.setText("Sending request");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();

        RetroAPI rApi = retrofit.create(RetroAPI.class);

        rApi.submitInitiateUPI(paymentoption, upiVA, access_key, selectedCouponIdList.toString(), userAgent, device, Integer.toString(ismobile))
                .enqueue(new retrofit2.Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {

                        // Re-enables the pay guard whatever the outcome, so the user can try
                        // again.
                        open_payment_option = true;

                        if (response != null) {
                            try {
                                // A null body, as Retrofit gives for a non-2xx reply, throws here.
                                // The catch then shows a toast and closes the sheet.
                                String responseJson = response.body().toString();

                                handleSubmitInitiateResponse(responseJson);

                            } catch (Exception e) {
                                discountCodeHelper.showPweToast("Exception occured, Please try again");
                                if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                                    mBottomSheetDialog.dismiss();
                                }
                            }
                        } else {
                            try {
                                discountCodeHelper.showPweToast("Please try again");
                                if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                                    mBottomSheetDialog.dismiss();
                                }
                            }catch(Exception ex){
                                discountCodeHelper.showPweToast("Exception occured, Please try again");
                                if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                                    mBottomSheetDialog.dismiss();
                                }
                            }
                        }
                        }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        open_payment_option = true;
                        discountCodeHelper.showPweToast("Server error occured, Please try again");
                        if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                            mBottomSheetDialog.dismiss();
                        }

                    }
                });
    }

    /**
     * The org.json getString coerces values, so both a JSON boolean true and the string "true"
     * pass the status check. Success starts the polling chain. Anything else, including malformed
     * JSON, closes the sheet with a toast.
     */
    private void handleSubmitInitiateResponse(String responseJson){
        if(responseJson!=null) {
            try {
                JSONObject jObj=new JSONObject(responseJson);
                if(jObj.getString("status").equals("true")){
                    ivSendRequest.setVisibility(View.GONE);
                    progressUpiLoader.setVisibility(View.VISIBLE);
                    tv_upi_req_text.setText(jObj.getString("message"));

                    // Cancel is enabled before polling starts, so the user can stop a request the
                    // server has already accepted.
                    allowCancel = true;

                    checkUPITransactionStatus();


                }else {
                    // The error key is optional. The sheet is closed whether or not a message is
                    // shown.
                    if(jObj.has("error")){
                        String errors = jObj.getString("error");
                        discountCodeHelper.showPweToast(errors);
                    }
                    if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                        mBottomSheetDialog.dismiss();
                    }
                }
            } catch (JSONException e) {
                if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                    mBottomSheetDialog.dismiss();
                }
                discountCodeHelper.showPweToast("Exception occured - UPI Initiate, Please try again");
                e.printStackTrace();
            }

        }else{
            if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                mBottomSheetDialog.dismiss();
            }
            discountCodeHelper.showPweToast("Empty response UPI Initiate,Please try again");
        }
    }


    /**
     * Gives the list single selection: the loop marks only the tapped Position, and
     * notifyDataSetChanged redraws every row.
     */
    private void initCancelReasonAdapter() {
        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), PWEUpiActivity.this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);

        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel reason, boolean selection_flag, int Position) {

                for (int i = 0; i < crList.size(); i++) {
                    if (i == Position) {
                        crList.get(i).setSelected_flag(true);
                    } else {
                        crList.get(i).setSelected_flag(false);
                    }
                }

                cancellation_reason_adapter.notifyDataSetChanged();

                // Choosing the free-text row clears cancellation_reason, so an earlier row choice
                // cannot pass validation in its place.
                if (Position == crList.size() - 1) {
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason="";
                } else {
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    cancellation_reason = reason.getReason();
                }

            }
        });
    }

    /**
     * Returns true at once when reasons are disabled. Otherwise the free-text branch reads the box
     * at validation time, and the row branch requires that a row was tapped. Each failure shows
     * its own message.
     */
    public boolean validateCancellation() {
        boolean flag = true;

        if (payinfoHandler.getIsCReasonEabled() == 1) {

            if (is_other_reason_flag) {
                cancellation_reason = editOtherCancelReason.getText().toString();

                if (cancellation_reason == null ||
                        cancellation_reason.equals("") ||  cancellation_reason.isEmpty()) {
                    flag = false;
                    editOtherCancelReason.setError("Please enter reason");

                } else {

                    flag = true;
                }

            } else {
                // Reason Selection Validation
                if (cancellation_reason == null || cancellation_reason.equals("") ||  cancellation_reason.isEmpty()) {
                    flag = false;
                    discountCodeHelper.showPweToast("Please select cancellation reason");

                } else {
                    flag = true;
                }
            }
        }

        return flag;
    }


    /**
     * Switches between the payment view and the reason panel. true returns to payment, and false
     * shows the reasons.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        pwe_net_bank_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pwe_debit_atm_pin, menu);
        pwe_net_bank_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation goes through onBackPressed, so it returns the same back_pressed result
        // with the remaining time.
        if (item.getItemId() == android.R.id.home) {
            open_payment_option = true;

            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Registers the receiver for the "ConnectivityBroadCast" action, which onDestroy unregisters.
     * Looks up all views, shows the test-environment banner in test mode, and sets up the reason
     * list.
     */
    private void initViews() {

        registerReceiver(broadcastReceiver, new IntentFilter("ConnectivityBroadCast"));
        tv_internet_label = findViewById(R.id.no_internet_text);
        tv_conv_fee_header = findViewById(R.id.txt_conv_fee);
        tvUpiAddressError = (TextView) findViewById(R.id.text_upi_address_error);
        et_upi_address = (EditText) findViewById(R.id.edit_upi_address);
        linear_test_env_notif_holder = (LinearLayout) findViewById(R.id.linear_test_notification_holder);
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
        tvAmtPayablelabel  = (TextView) findViewById(R.id.text_amt_payable_label);

        if(payinfoHandler.getPaymentMode().equals("test")){
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        }else{
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }

        layoutManager_c_rasons = new LinearLayoutManager(PWEUpiActivity.this);
        recyclerView_cancellationReason = (RecyclerView) findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);

        buttonContinue = (Button) findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);
        buttonAbort = (Button) findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);

        linearCancellationReason = (LinearLayout) findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = (LinearLayout) findViewById(R.id.linear_nb_view_holder);
        editOtherCancelReason = (EditText) findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = (LinearLayout) findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);

        tv_initial_amount_to_pay = (TextView) findViewById(R.id.text_payble_amt_pay_options);
        tv_total_amount_payable  = (TextView) findViewById(R.id.text_total_payment_amount);
        txnSessionProgress = (ProgressBar) findViewById(R.id.txn_session_progress_bar);

        buttonUserCancell = (Button) findViewById(R.id.button_cancel_upi);
        buttonUserCancell.setOnClickListener(this);
        buttonProceedPay = (Button) findViewById(R.id.button_pay_upi);
        buttonProceedPay.setOnClickListener(this);

        // Clears any stored expiry flag. Otherwise onResume, which runs right after onCreate,
        // would find a flag left by an earlier session and finish at once with a timeout.
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(this);
        txnTimeOutHandler.setIsTxnSessionExpire(false);

        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);


        // Hides the address error as soon as the user edits the field.
        et_upi_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                tvUpiAddressError.setText("");
                tvUpiAddressError.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }



    /**
     * stopTimer must run first, because it copies the live countdown into the *_to_back fields
     * that go into the result.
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

    /**
     * Copies the live values for setCancelResult, then stops the timers indirectly. Zero minutes
     * and seconds make the next countdown tick cancel timerSession, and the stop code in progress
     * makes the next progress tick cancel progressTimer.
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
        setCancelResult();
        super.onBackPressed();

    }

    /**
     * Converts density-independent pixels to screen pixels using the display metrics. For example,
     * 16 dp on a screen with density 2.0 gives 32 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }


    /**
     * method to take decision based on time
     */
    TimerTask mTimerTask;

    /**
     * Schedules the session countdown and the progress bar on separate Timers. Both post their
     * work to main-thread handlers.
     */
    public void doTimerTask() {
        mTimerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        // A session that enters a tick already at 0:00, which is the state
                        // stopTimer leaves, shows "Session cancelled" and stops the countdown
                        // timer.
                        if (minutes == 0 && seconds == 0) {
                            if (create_options_menu_flag == 1) {
                                MenuItem mi = pwe_net_bank_menu.findItem(R.id.menu_txn_session_time);
                                mi.setTitle("Session cancelled");
                            }
                            timerSession.cancel();
                        }

                        // The countdown only runs while the shared start flag is 1;
                        // updateSessionStartFlag(false) freezes it. With minutes at 0, each tick
                        // takes one second in the first branch. With minutes above 0, the second
                        // branch takes it. When seconds go below 0 with minutes left, seconds
                        // refill to 59 and one minute is taken. Example: 1:01 goes to 1:00 on the
                        // next tick, then 0:59.
                        if (StaticDataModel.txnSessionStartFlag == 1) {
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

                            // Reaching 0:00 by counting down takes the expiry path, but only while
                            // title updates are still allowed.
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

        // No initial delay and a one-second period, so the first tick happens at once.
        timerSession.scheduleAtFixedRate(mTimerTask, 0, 1000);

        progressTimerTask = new TimerTask() {
            public void run() {
                progresshandler.post(new Runnable() {
                    public void run() {
                        // The stop code is a marker value written by stopTimer. Seeing it cancels
                        // this timer.
                        if (progress == StaticDataModel.TXN_STOP_PROGRESS_CODE) {
                            progressTimer.cancel();
                        }

                        // Moves the bar one step per interval until it reaches 100. For example,
                        // progress 99 is drawn and becomes 100, after which it stops increasing.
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

    /**
     * Expiry marks the shared timeout flag and then calls showSessionTimeOut, which finishes only
     * when the app is in the foreground. Otherwise onResume sees the flag later and finishes then.
     * Normal ticks zero-pad both parts, so 4 minutes and 7 seconds shows as " 04:07 ".
     */
    private void updateRemainingTime(boolean sessionExpired) {
        MenuItem mi = null;
        if (create_options_menu_flag == 1) {
            mi = pwe_net_bank_menu.findItem(R.id.menu_txn_session_time);
        }

        if (sessionExpired) {
            if (create_options_menu_flag == 1) {
                mi.setTitle("Session Expired");
            }

            TxnTimeoutHandler txnTimeout = new TxnTimeoutHandler(this);
            txnTimeout.setIsTxnSessionExpire(true);
            showSessionTimeOut();
        } else {

            String seconds_text = "";
            String minutes_text = "";

            minutes_text = Integer.toString(minutes);
            seconds_text = Integer.toString(seconds);

            if (minutes_text.length() == 1) {
                minutes_text = "0" + minutes_text;
            }

            if (seconds_text.length() == 1) {
                seconds_text = "0" + seconds_text;
            }
            if (create_options_menu_flag == 1) {
                mi.setTitle(" " + minutes_text + ":" + seconds_text + " ");
            }

        }
    }



    /**
     * Fills the amount views for three cases: discounts off, discounts on with no coupon, and a
     * coupon applied. Only the applied case reads the discount figures and relabels the total
     * "Transaction Amount". Amounts are floats joined into strings, so 100 prints as 100.0.
     */
    private void setBasicInfo() {

        float initial_payment_amount=0, final_payable_amount_with_discount=0, initial_conv_fee=0, final_conv_fee_with_discount=0, discounted_amount_payable=0 , applied_discount_amount=0;
        String applied_discount_code="", payable_label="Payable Amount";

        initial_payment_amount = pamtHelper.getPaymentAmount(mode_selected);
        String discount_type = " ("+payinfoHandler.getAppliedDiscountType()+")";
        if(is_discount_enabled){
            linearDiscountCodeHolder.setVisibility(View.VISIBLE);

            if(discount_list.size()>0){
                tvAvailableCodesCount.setText(discount_list.size()+" discount code available");
            }

            // With a coupon applied, initial_conv_fee stays 0, so the plain fee header below is
            // hidden and the discounted fee row is used instead.
            if(payinfoHandler.getIsDiscountCouponApplied()){
                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);

                linearApplyDiscountCodeHolder.setVisibility(View.GONE);

                payable_label = "Transaction Amount";

                initial_payment_amount =  pamtHelper.getInitialPaymentAmount();
                applied_discount_code = payinfoHandler.getAppliedDiscountCouponCode()+" Applied";
                applied_discount_amount = pamtHelper.getDiscountAmount(mode_selected_for_discount);
                discounted_amount_payable = pamtHelper.getDiscountedAmountPayable(mode_selected_for_discount);
                final_payable_amount_with_discount = pamtHelper.getDiscountedPaymentAmount(mode_selected_for_discount);
                final_conv_fee_with_discount = pamtHelper.getDiscountedConvenienceFee(mode_selected_for_discount);

            }else{
                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                linearDiscountedAmountHolder.setVisibility(View.GONE);

                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);
                final_payable_amount_with_discount = pamtHelper.getPaymentAmount(mode_selected);
                initial_conv_fee = pamtHelper.getConvenienceFee(mode_selected);
            }

        }else{

            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            viewDiscountDivider.setVisibility(View.GONE);

            final_payable_amount_with_discount = pamtHelper.getPaymentAmount(mode_selected);
            initial_conv_fee = pamtHelper.getConvenienceFee(mode_selected);
        }


        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " +  initial_payment_amount);

        if(initial_conv_fee == 0.0){
            tv_conv_fee_header.setVisibility(View.GONE);
        }else{
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " +  initial_conv_fee + " ( Convenience fee )");
        }

        tvAppliedDiscountCode.setText(applied_discount_code);
        tvAppliedDiscountType.setText(discount_type);
        tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees)+" "+applied_discount_amount);

        // A zero discounted fee hides its whole row, even when a coupon is applied.
        if(final_conv_fee_with_discount == 0.0){

            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);

        }else{
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " + getApplicationContext().getString(R.string.rupees) + " "+final_conv_fee_with_discount);
        }

        tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees)+" "+discounted_amount_payable);


        tv_total_amount_payable.setText(" "+ getApplicationContext().getString(R.string.rupees)+" "+final_payable_amount_with_discount);

        tvAmtPayablelabel.setText(payable_label);

    }

    /**
     * Finishes with RESULT_CANCELED, result "txn_session_timeout" and a small JSON error body as
     * payment_response.
     */
    public void setTimoutResult(){
        stopTimer();
        JSONObject response=new JSONObject();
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
        // Records this instance as the top payment screen in shared statics before the activity
        // starts.
        StaticDataModel.PAY_ACTIVITY_STACK_TOP = 10;
        StaticDataModel.topActivityUPI = this;
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Clears the minimized flag. If the session expired while the app was in the background,
        // this finishes now with the timeout result.
        open_payment_option=true;
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(PWEUpiActivity.this);
        txnTimeOutHandler.setIsMinimize(false);
        if(txnTimeOutHandler.IsTxnSessionExpire()){
            setTimoutResult();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Marks the app as minimized, so an expiry during that time is deferred until onResume.
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(PWEUpiActivity.this);
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }


    @Override
    public void onClick(View view) {
        final int id = view.getId();

        if(id==R.id.button_cancel_upi){
            open_payment_option = true;
            if(cancel_rsn_en_flag==1) {
                doContinueTransaction(false);
            }else{
                showUserCancelDialog();
            }
        }

        if(id==R.id.btn_continue_txn){
            open_payment_option = true;
            if(cancel_rsn_en_flag==1) {
                doContinueTransaction(true);
            }
        }
        if(id == R.id.button_pay_upi){
            if(validateAllFields()){
                openBottomUPI();
            }
        }
        if(id == R.id.btn_abort_txn) {
            showUserCancelDialog();
        }

        if(id==R.id.image_apply_discount_forward || id == R.id.text_applied_discount_code_n || id == R.id.linear_apply_discount_holder_n) {
            // validateCardNumber always reports status true here, so the coupon sheet opens and
            // the error branch is not reached.
            JSONObject validationObj = validateCardNumber();
            try {
                if (validationObj.getBoolean("status")) {
                    discountCodeHelper.openBottomSheetApplyCoupon(PWEUpiActivity.this);
                }else{
                    discountCodeHelper.showPweToast(validationObj.getString("error_message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (id==R.id.btn_reset_applied_discount_code_n) {
            pamtHelper.resetAppliedCouponFlag(false,"","","");
            setBasicInfo();
        }
    }

    /**
     * Returns a JSON object with status true and an empty error_message. onClick reads both keys.
     */
    public JSONObject validateCardNumber() {
        boolean flag = true;
        String error="";
        JSONObject responseObj = new JSONObject();
        try {
            responseObj.put("status",flag);
            responseObj.put("error_message",error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  responseObj;
    }

    private boolean validateAllFields() {
        boolean validationFlag = true;

        String upiVia = et_upi_address.getText().toString();
        if (upiVia == null) {
            validationFlag = false;
            tvUpiAddressError.setText("Please enter UPI address");
            tvUpiAddressError.setVisibility(View.VISIBLE);
        } else if (upiVia.isEmpty() || upiVia.equals("")) {
            validationFlag = false;
            tvUpiAddressError.setText("Please enter UPI address");
            tvUpiAddressError.setVisibility(View.VISIBLE);
        } else {
            if (upiVia.contains("@")) {
                if (upiVia.startsWith("@")) {
                    validationFlag = false;
                    tvUpiAddressError.setText("Please enter valid UPI address");
                    tvUpiAddressError.setVisibility(View.VISIBLE);
                } if (upiVia.endsWith("@")) {
                    validationFlag = false;
                    tvUpiAddressError.setText("Please enter valid UPI address");
                    tvUpiAddressError.setVisibility(View.VISIBLE);
                }
            } else {
                validationFlag = false;
                tvUpiAddressError.setText("Please enter valid UPI address");
                tvUpiAddressError.setVisibility(View.VISIBLE);
            }
        }

        if (validationFlag) {
            tvUpiAddressError.setText("");
            tvUpiAddressError.setVisibility(View.GONE);
         }
        return validationFlag;
    }

    /**
     * alert dialog for after press of button cancel
     */

    private void showUserCancelDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PWEUpiActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Do you really want to cancel the transaction ?");
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (validateCancellation()) {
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
     * Re-reads the access key, shows the blocking progress dialog and sends the status with the
     * reason. A reply whose body cannot be read shows a toast, and the activity stays open. A
     * network failure counts toward the two-step retry.
     */
    private void sendUserCancelRequest() {
        payinfoHandler = new MerchentPaymentInfoHandler(PWEUpiActivity.this);
        access_key = payinfoHandler.getMerchantAccessKey();
        progressDialog.show();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();

        RetroAPI rApi = retrofit.create(RetroAPI.class);

        rApi.userCancelRequest(access_key, status_cancel, cancellation_reason)
                .enqueue(new retrofit2.Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        try {
                            String responseJson = response.body().toString();
                            handleUserCancelResponse(responseJson);

                        } catch (Exception e) {
                            discountCodeHelper.showPweToast("Please try again");
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        progressDialog.dismiss();
                        retry_cancel_count++;
                        // The first failure offers a retry, and the second offers only the give-up
                        // dialog. Because the give-up step resets the counter to 0, the count
                        // never passes 2.
                        if (retry_cancel_count <= 2) {
                            retryCancelRequest();
                        }

                    }
                });
    }

    /**
     * Always finishes with "user_cancelled". If the reply is not JSON or lacks final_response,
     * payment_response is sent as null.
     */
    private void handleUserCancelResponse(String responseJson){
        stopTimer();

        String responseToMerchant=null;
        try {
            JSONObject jObj=new JSONObject(responseJson);
            responseToMerchant= jObj.getString("final_response");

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
     * Picks the dialog from the failure count. The retry dialog resends through
     * validateCancellation, so the saved reason must still be valid.
     */
    private void retryCancelRequest() {
        if (retry_cancel_count == 1) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PWEUpiActivity.this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please retry ");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (validateCancellation()) {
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

        // The give-up path finishes with "user_cancelled" and a locally built error body instead
        // of a server response.
        if (retry_cancel_count == 2) {
            retry_cancel_count = 0;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PWEUpiActivity.this);
            alertDialog.setCancelable(false);
            alertDialog.setTitle("Failed");
            alertDialog.setMessage("Please check your internet connection");

            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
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
     * Writes the shared flag that the countdown checks each tick. 0 freezes the countdown and 1
     * lets it run.
     */
    public void updateSessionStartFlag(boolean flag) {
        if (flag) {
            StaticDataModel.txnSessionStartFlag = 1;
        } else {
            StaticDataModel.txnSessionStartFlag = 0;
        }
    }


    /**
     * Acts only when the app is in the foreground: it freezes the countdown and finishes with the
     * timeout result. When minimized, onResume does this later.
     */
    public void showSessionTimeOut() {
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(PWEUpiActivity.this);
        if (!txnTimeOutHandler.IsMinimize()) {
            updateSessionStartFlag(false);
            setTimoutResult();
        }
    }


    /**
     * Shows or hides the no-internet label according to the boolean "is_connected" extra of the
     * connectivity broadcast.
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
        // The try keeps an exception from dismissing or unregistering, such as unregistering a
        // receiver that is not registered, from skipping the timer cancels below. Those cancels
        // stop ticks from touching views after destroy.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {

        }
        timerSession.cancel();
        progressTimer.cancel();
        super.onDestroy();
    }

    /**
     * Restarts the label's animation from the beginning, even while the label is hidden.
     */
    private void NoInternetAnimation() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.no_internet);
        animation.reset();
        tv_internet_label.clearAnimation();
        tv_internet_label.startAnimation(animation);
    }

    /**
     * Cancels the pending UPI request on the "/upi/" base and resets the sheet to its idle look.
     * The sheet stays open until a reply with status "true" arrives. Parse failures and network
     * failures each allow three toasts before the error screen.
     */
    public void cancelUPIRequest(){
        if (progressDialog != null) {
            progressDialog.show();
        }
        payinfoHandler = new MerchentPaymentInfoHandler(PWEUpiActivity.this);
        access_key=payinfoHandler.getMerchantAccessKey();
        ivSendRequest.setVisibility(View.VISIBLE);
        progressUpiLoader.setVisibility(View.GONE);
        tv_upi_req_text.setText("Cancelling your upi payment");
        String api_url="";
        if(payinfoHandler.getPaymentMode().equals("test")){
            api_url=StaticDataModel.REST_BASE_URL_TEST+"/upi/";
        }else{
            api_url=StaticDataModel.REST_BASE_URL+"/upi/";
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(api_url)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        RetroAPI rApi = retrofit.create(RetroAPI.class);
        rApi.cancelUPIRequest(access_key)
                .enqueue(new retrofit2.Callback<String>(){
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (response != null) {
                            try {
                                String responseJson = response.body().toString();
                                handlecancelUPIRequest(responseJson);
                            } catch (Exception e) {
                                CANCEL_UPI_EXCEPT_COUNT_1 = CANCEL_UPI_EXCEPT_COUNT_1 + 1;
                                if (CANCEL_UPI_EXCEPT_COUNT_1 <= 3) {
                                    discountCodeHelper.showPweToast("Please try again");
                                } else {
                                    showError(0,0,"UPI Exception.","Kindly initiate new transaction","NA");
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        CANCEL_UPI_SERVER_ERROR_COUNT = CANCEL_UPI_SERVER_ERROR_COUNT + 1;

                        if (CANCEL_UPI_SERVER_ERROR_COUNT <= 3) {
                            discountCodeHelper.showPweToast("Please try again");
                        } else {
                            showError(1,0,"Server error occured.","Kindly initiate new transaction","NA");
                        }
                    }
                });
    }

    /**
     * Status "true" closes the sheet and passes the embedded payment_response to onUPIResponse,
     * which finishes the activity. Any other status leaves the sheet open, and allowCancel stays
     * set so the user can tap cancel again.
     */
    private void handlecancelUPIRequest(String responseJson){
        if (responseJson != null) {
            try {
                JSONObject jObj = new JSONObject(responseJson);
                if (jObj.getString("status").equals("true")) {
                    if(mBottomSheetDialog != null){
                        mBottomSheetDialog.dismiss();
                    }
                    onUPIResponse(jObj.getString("payment_response"));
                } else {
                    discountCodeHelper.showPweToast("Please try again");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                CANCEL_UPI_EXCEPT_COUNT_2 = CANCEL_UPI_EXCEPT_COUNT_2+1;
                if (CANCEL_UPI_EXCEPT_COUNT_2 <= 3) {
                    discountCodeHelper.showPweToast("Please try again");
                }else{
                    showError(0,0,"UPI Exception.","Kindly initiate new transaction.","NA");
                }
            }
        }else{
            showError(0,0,"UPI Exception.","Empty server response.","NA");
        }
    }

    /**
     * Runs on the UI thread so it can be called from any thread. Status "success" finishes with
     * RESULT_OK and "payment_successfull", and any other status finishes with RESULT_CANCELED and
     * "payment_failed". Both return the raw JSON string. An unparseable response opens the error
     * screen.
     */
    public void onUPIResponse(final String json_response) {
        final String responseJsonString = json_response;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject resultJson = new JSONObject(json_response);

                    stopTimer();
                    if (resultJson.getString("status").equals("success")) {
                        String result = "payment_successfull";
                        Intent intent = new Intent();
                        intent.putExtra("result", result);
                        intent.putExtra("payment_response", responseJsonString);
                        setResult(RESULT_OK, intent);
                        finish();
                    }else{
                        String result = "payment_failed";
                        Intent intent = new Intent();
                        intent.putExtra("result", result);
                        intent.putExtra("payment_response", responseJsonString);
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }

                }catch(JSONException e){
                    e.printStackTrace();
                    showError(0,0,"Exception occured.","Kindly initiate new transaction","NA");
                }
            }
        });

    }

    /**
     * Starts the next poll from an AsyncTask worker thread. checkUPITransactionStatus only
     * enqueues the call, so its callbacks still arrive on the main thread.
     */
    public class PerformBackgroundTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
           checkUPITransactionStatus();

            return null;
        }
    }

    /**
     * One round of the polling loop, reusing the fields set by sendUpiRequest and processPayment.
     * Status "false" schedules another poll three seconds later. Status "true" delivers the result
     * unless a cancel is in progress. Any other status, or a cancel in progress, stops the loop.
     */
    public void checkUPITransactionStatus(){


        String api_url="";
        if(payinfoHandler.getPaymentMode().equals("test")){
            api_url=StaticDataModel.REST_BASE_URL_TEST+"/upi/";
        }else{
            api_url=StaticDataModel.REST_BASE_URL+"/upi/";
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(api_url)
                .addConverterFactory(new ToStringConverterFactory())
                .build();

        RetroAPI rApi = retrofit.create(RetroAPI.class);
        rApi.checkUpiTransactionStatus(paymentoption, upiVA, access_key, selectedCouponIdList.toString(), userAgent, device)
                .enqueue(new retrofit2.Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {

                        if (response != null) {
                            try {
                                String responseJson = response.body().toString();
                                JSONObject jsonObject = new JSONObject(responseJson);

                                // For example, a reply of "false" at time 0 leads to the next poll
                                // at about 3 s, then at about 6 s, and so on until the status
                                // changes.
                                if (jsonObject.getString("status").equals("false")) {
                                    callAsynchronousTask();

                                } else if (jsonObject.getString("status").equals("true")) {
                                    // During a cancel, the cancel reply decides the result. This
                                    // branch then schedules no further poll.
                                    if (!cancelRequest) {

                                        if (mBottomSheetDialog != null) {
                                            mBottomSheetDialog.dismiss();
                                        }

                                        onUPIResponse(jsonObject.getString("payment_response"));
                                    }
                                }

                            } catch (Exception e) {
                                // The counter is static and is never reset on a good reply, so
                                // failures add up across polls. The first three re-poll, and the
                                // fourth opens the error screen.
                                TXN_CHECK_STATUS_EXCEPT_COUNT_1 = TXN_CHECK_STATUS_EXCEPT_COUNT_1 + 1;

                                if (TXN_CHECK_STATUS_EXCEPT_COUNT_1 <= 3) {
                                    callAsynchronousTask();
                                } else {
                                    showError(0,0,"UPI Exception.","Kindly inititate new transaction","NA");
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        TXN_CHECK_STATUS_SERVER_COUNT_ERROR = TXN_CHECK_STATUS_SERVER_COUNT_ERROR + 1;
                        if (TXN_CHECK_STATUS_SERVER_COUNT_ERROR <= 3) {
                            callAsynchronousTask();
                        } else {

                            showError(1, 0,"Server error occured.","Kindly inititate new transaction","NA");
                        }
                    }
                });
    }

    /**
     * The Handler binds to the calling thread's looper, which is the main looper since it is
     * called from Retrofit callbacks. After three seconds it starts a new PerformBackgroundTask.
     */
    public void callAsynchronousTask() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                PerformBackgroundTask performBackgroundTask = new PerformBackgroundTask();
                // PerformBackgroundTask this class is the class that extends AsynchTask
                performBackgroundTask.execute();
            }
        }, 3000);
    }

    /**
     * Stops the timers and finishes with RESULT_CANCELED, result "payment_failed" and the given
     * response string.
     */
    public void setErrorResult(int stop_on_back, String response, int is_server_error) {
        stopTimer();

        String result = "payment_failed";

        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("payment_response", response);
        setResult(RESULT_CANCELED, intent);

        finish();
    }


}
