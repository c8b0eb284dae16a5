/*
 * Shows a searchable list of cash-card wallets, the amount to pay, and a countdown for the payment
 * session, then hands the chosen wallet to PWEProcessPaymentActivity. onCreate reads merchant and
 * amount data through MerchentPaymentInfoHandler and PayAmountHelper, builds the views, fills the
 * wallet list from a stored bank-code JSON array, and starts two Timers that post to main-thread
 * Handlers. The remaining minutes, seconds and progress live in static fields. They come in
 * through the launching Intent, go out to the next activity and back again through
 * onActivityResult, and stopTimer snapshots them for the back-press result. Cancelling can pass
 * through an optional reason panel and a confirm dialog before a Retrofit cancel call, which is
 * retried once through a dialog. Every way out sets a result Intent with a "result" string and
 * then calls finish. Expiry is stored with TxnTimeoutHandler, so a session that runs out while the
 * app is minimised is reported in onResume.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.PWEBankCodeHandler;
import PWESharedPreferences.TxnTimeoutHandler;

import adapters.CancellationReasonAdapter;
import adapters.WalletListAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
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
import datamodels.CashCardWalletDataModel;
import datamodels.DiscountCodeDataModel;
import datamodels.StaticDataModel;

import helper.PWEDiscountCodeHelper;
import helper.PayAmountHelper;
import helper.ToStringConverterFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import listeners.CancelReasonListener;
import listeners.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import receivers.ConnectivityReceiver;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * One onClick handles every button that registers this activity as its listener, telling them
 * apart by view id.
 */
public class PWEWalletActivity extends AppCompatActivity implements View.OnClickListener {


    //xml-objects
    LinearLayout linearCancellationReason, linearMainViewHolder;
    LinearLayout linearOtherReasonHolder;
    private LinearLayout linearLayoutRoot;
    private ListView listviewWalletType;
    WalletListAdapter walletAdapter;
    private EditText edit_text_search_cash_card, editOtherCancelReason;
    TextView textview_rem_txn_time;
    public TextView tv_internet_label, tvDiscountAmount, tvAppliedDiscountCode, tvAvailableCodesCount, tvAppliedDiscountType, tvAmtPayablelabel;
    public TextView tvDiscountedAmount, tvConvFeeWithDiscount;
    public LinearLayout linearAppliedDiscountCodeHolder, linearDiscountCodeParentHolder, linearConvFeeWithDiscountHolder;
    public LinearLayout linearApplyDiscountCodeHolder, linearDiscountedAmountHolder, linearDiscountCodeHolder;
    public View viewDiscountDivider;
    private TextView tv_initial_amount_to_pay, tv_total_amount_payable, tv_conv_fee_header;
    private Button buttonContinue, buttonAbort;
    public ImageView ivShowDiscountCodePopup, buttonResetAppliedDiscount;
    /**
     * Holds only the entries whose category is "Cash Card", in JSON order. The item-click handler
     * reads the wallet id from this list by the clicked position.
     */
    private ArrayList<CashCardWalletDataModel> cash_card_names = new ArrayList<CashCardWalletDataModel>();
    private LinearLayoutManager layoutManager_c_rasons;
    private RecyclerView recyclerView_cancellationReason;
    private LinearLayout linear_test_env_notif_holder;
    private CancellationReasonAdapter cancellation_reason_adapter;

    public ProgressBar txnSessionProgress;

    public Dialog discountCodePopup;
    public Button buttonShowDiscountCodePopup, buttonUserCancell;

    private ProgressDialog progressDialog;
    private Menu pwe_net_bank_menu;

    //boolean
    private boolean is_other_reason_flag;

    //Timer
    final Handler handler = new Handler();
    /**
     * One-second countdown timer run by doTimerTask. It cancels itself at 0:00 and is also
     * cancelled in onDestroy, or replaced in onActivityResult.
     */
    Timer timerSession = new Timer();
    TimerTask mTimerTask;

    //timer
    Timer progressTimer = new Timer();
    /**
     * Moves the session progress bar forward every StaticDataModel.TXN_SESSION_PROGRESS_INTERVAL
     * milliseconds until progress holds the stop code.
     */
    TimerTask progressTimerTask;
    /**
     * Snapshot that stopTimer takes of the live countdown; setCancelResult sends it back to the
     * caller. do_continue_same_trxn is reset to 0 in onCreate and set to 1 when the next activity
     * returns "invalid_input_data".
     */
    public static int minutes_to_back, seconds_to_back, progress_to_back, do_continue_same_trxn;
    /**
     * Live countdown state. It is static, so it is shared with any other instance of this class.
     * It is seeded from the launching Intent and forwarded to PWEProcessPaymentActivity when a
     * wallet is chosen.
     */
    public static int minutes, seconds, progress;
    /**
     * Goes up by one each time the countdown uses up a minute.
     */
    public int count;
    final Handler progresshandler = new Handler();

    /**
     * Counts failed cancel calls. At 1 retryCancelRequest offers a retry; at 2 it resets to 0 and
     * ends the activity with a failure result.
     */
    public static int retry_cancel_count = 0;
    /**
     * Sent as a parameter of the cancel request; set to 1 in the confirm dialog before the first
     * send.
     */
    private static int status_cancel;
    /**
     * Static, so it is cleared in onCreate. It is filled either by the reason list listener or,
     * for "Any other reason", from the text box inside validateCancellation.
     */
    private static String cancellation_reason = "";
    /**
     * 1 when cancellation reasons are enabled. The Cancel button then opens the reason panel
     * instead of going straight to the confirm dialog.
     */
    private int cancel_rsn_en_flag;

    //Strings
    public String access_key = null;
    public String paymentoption = null;
    public String bankname = null;
    public String card_num = null;
    public String name_on_card = null;
    public String cardType = null;
    public String exp_date = null;
    public String selected_coupon = null;
    public String otherbankname = null;
    public String cvv = null;
    public String userAgent = null;
    public String device = null;
    public int ismobile = 1;
    /**
     * Gate on updateRemainingTime. stopTimer sets it to 0, so later ticks neither change the menu
     * title nor report expiry until onActivityResult sets it back to 1.
     */
    public int remaining_time_update_flag = 1;
    public PayAmountHelper pamtHelper;
    private PWEDiscountCodeHelper discountCodeHelper;
    private List<CancellationReasonModel> crList = new ArrayList<CancellationReasonModel>();
    /**
     * Set to 1 once the options menu exists. pwe_net_bank_menu is dereferenced only when this is
     * 1, because the timer can tick before the menu is created.
     */
    private int create_options_menu_flag = 0;

    public String discount_code = "";
    public String txn_id = "";
    /**
     * These two keys select which amounts PayAmountHelper and PWEDiscountCodeHelper return:
     * mode_selected for the plain amount and fee, the other for the discount values.
     */
    public String mode_selected = "cashcard";
    public String mode_selected_for_discount = "cashcardview";
    public String bin_number = "";
    public String bank_wallet_name = "";
    public boolean is_discount_available = false;
    public boolean is_discount_enabled = false;
    public String discount_validation_error = "";
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<DiscountCodeDataModel>();
    /**
     * Read from the launching Intent and passed on unchanged to PWEProcessPaymentActivity.
     */
    private ArrayList<String> selectedCouponIdList;
    /**
     * Base URL for the Retrofit cancel call, chosen in onCreate from the payment mode.
     */
    String EndPointUrl = "";
    /**
     * Guard against a double launch. sendWalletPaymentRequest goes ahead only while this is true
     * and clears it at once. onResume and the no-internet branch set it back, so only one launch
     * happens until this screen is resumed or a tap fails for lack of connection.
     */
    public boolean open_payment_option = true;


    //Others
    public MerchentPaymentInfoHandler payinfoHandler;
    private ConnectivityReceiver inn_conn_rec;

    /**
     * The order matters: the helpers must exist before initViews, which reads the payment mode,
     * and initViews must run before configureCancellationReason, setBasicInfo and
     * NoInternetAnimation, which use the views it finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwewallet);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        pamtHelper = new PayAmountHelper(this);
        // The discount helper is bound to both mode keys here, so changing those field values
        // later does not affect it.
        discountCodeHelper = new PWEDiscountCodeHelper(this, mode_selected_for_discount, mode_selected);

        // Only the exact value "test" selects the test base URL; any other mode uses the live one.
        if (payinfoHandler.getPaymentMode().equals("test")) {
            EndPointUrl = StaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        } else {
            EndPointUrl = StaticDataModel.REST_BASE_URL + "/webservice/";
        }

        open_payment_option = true;
        is_discount_enabled = false;
        // Clears any coupon applied on an earlier screen, so setBasicInfo starts from the
        // undiscounted amounts.
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");

        // Must be loaded before setBasicInfo, which reads its size for the "discount code
        // available" text.
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);
        try {
            // getMerchantName() is called before the null check, so a null name throws, and the
            // catch then sets the same default title that an empty name gets.
            if (payinfoHandler.getMerchantName().isEmpty() || payinfoHandler.getMerchantName().equals("") || payinfoHandler.getMerchantName() == null) {
                getSupportActionBar().setTitle("Pay with mellalix");
            } else {
                getSupportActionBar().setTitle(payinfoHandler.getMerchantName());
            }
        } catch (Exception e) {
            getSupportActionBar().setTitle("Pay with mellalix");
        }

        // Reset on every create; onPause sets it to 1 again.
        StaticDataModel.IS_APP_MINIMIZE = 0;
        cancellation_reason = "";
        initViews();
        configureCancellationReason();
        NoInternetAnimation();
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        remaining_time_update_flag = 1;
        Intent intentRemTime = getIntent();
        // Missing extras give 0 for the minutes, seconds and progress, and null for the coupon id
        // list.
        selectedCouponIdList = intentRemTime.getStringArrayListExtra("selectedCouponIdList");
        minutes = intentRemTime.getIntExtra("rem_minutes", 0);
        seconds = intentRemTime.getIntExtra("rem_seconds", 0);
        progress = intentRemTime.getIntExtra("current_progress", 0);

        // Both timers start with no delay, so the first tick runs right away.
        doTimerTask();
        setBasicInfo();
        searchCashCards();


    }

    /*************************************
     * Re-Configure Cancellation Reason  *
     *************************************/

    private void configureCancellationReason() {

        // Parses the stored reasons by stripping brackets and quotes and splitting on commas. For
        // example, ["Slow","Wrong"] becomes "Slow,Wrong" and then two reasons with ids 0 and 1. A
        // reason that contains a comma is split in two, and an empty string gives one empty
        // reason.
        if (payinfoHandler.getIsCReasonEabled() == 1) {
            cancel_rsn_en_flag = 1;
            String allReason = payinfoHandler.getCancelReasons();
            String reasonString = allReason.replace("[", "").replace("]", "").replace("\"", "");
            String[] reasonArray = reasonString.split(",");
            crList = new ArrayList<>();
            for (int i = 0; i < reasonArray.length; i++) {
                crList.add(new CancellationReasonModel(i, reasonArray[i], false));
            }
            // "Any other reason" is always added last. The selection listener relies on this and
            // treats the last position as the free-text option.
            crList.add(new CancellationReasonModel(reasonArray.length, "Any other reason", false));
            initCancelReasonAdapter();
        } else {
            cancel_rsn_en_flag = 0;
        }

    }

    /**
     * Keeps the list to a single selection and keeps cancellation_reason in step with the row the
     * user taps.
     */
    private void initCancelReasonAdapter() {
        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel reason, boolean selection_flag, int Position) {

                // Marks only the tapped row as selected, so any earlier choice is cleared before
                // the redraw.
                for (int i = 0; i < crList.size(); i++) {
                    if (i == Position) {
                        crList.get(i).setSelected_flag(true);
                    } else {
                        crList.get(i).setSelected_flag(false);
                    }
                }

                cancellation_reason_adapter.notifyDataSetChanged();

                // Choosing the last row shows the text box and empties cancellation_reason. The
                // typed text is then read only when validateCancellation runs.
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
     * Returns true at once when reasons are disabled. Otherwise it needs a non-empty reason: for
     * "Any other reason" it marks the text box with an error, and for a list reason it shows a
     * toast.
     */
    public boolean validateCancellation() {

        boolean flag = true;
        if (payinfoHandler.getIsCReasonEabled() == 1) {
            if (is_other_reason_flag) {
                // Read at validation time, so text typed after the row was chosen is included.
                cancellation_reason = editOtherCancelReason.getText().toString();
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {
                    flag = false;
                    editOtherCancelReason.setError("Please enter reason");
                } else {
                    flag = true;
                }


            } else {
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {
                    flag = false;
                    Toast.makeText(getApplicationContext(), "Please select cancellation reason", Toast.LENGTH_LONG).show();
                } else {
                    flag = true;
                }

            }
        }
        return flag;
    }

    /**
     * Switches between the wallet view (true) and the reason panel (false). Exactly one of the two
     * is visible after each call.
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


    /**
     * Fills the amount area in one of three cases. With discounts disabled, it shows the plain
     * amount and convenience fee for mode_selected. With discounts enabled but no coupon applied,
     * it shows the same amounts plus the apply-code row. With a coupon applied, it shows the
     * initial amount, the discount, the discounted amount and fee, and relabels the total
     * "Transaction Amount".
     */
    private void setBasicInfo() {

        float discounted_amount_payable = 0, applied_discount_amount = 0, final_payable_amount_with_discount = 0, final_conversion_fee = 0;
        float final_conv_fee_with_discount = 0;
        String discount_type = "", payable_label = "Payable Amount", applied_discount_code = "";

        float initial_payment_amount = pamtHelper.getPaymentAmount(mode_selected);
        // Wraps the type in parentheses, so a type X is shown as " (X)". It is set even when no
        // coupon is applied.
        discount_type = " (" + payinfoHandler.getAppliedDiscountType() + ")";

        if (is_discount_enabled) {
            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
            linearDiscountCodeParentHolder.setVisibility(View.VISIBLE);
            if (discount_list.size() > 0) {
                tvAvailableCodesCount.setText(discount_list.size() + " discount code available");
            }

            if (payinfoHandler.getIsDiscountCouponApplied()) {
                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);
                payable_label = "Transaction Amount";
                // With a coupon, the plain fee header is hidden. Any fee is shown instead through
                // final_conv_fee_with_discount in the discounted-fee row.
                final_conversion_fee = 0;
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
                final_conversion_fee = pamtHelper.getConvenienceFee(mode_selected);
            }
        } else {
            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeParentHolder.setVisibility(View.GONE);
            viewDiscountDivider.setVisibility(View.GONE);
            final_payable_amount_with_discount = pamtHelper.getPaymentAmount(mode_selected);
            final_conversion_fee = pamtHelper.getConvenienceFee(mode_selected);
        }

        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + initial_payment_amount);
        // A float compared with the double 0.00 matches only an exact zero fee, which hides the
        // header row.
        if (final_conversion_fee == 0.00) {
            tv_conv_fee_header.setVisibility(View.GONE);
        } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " + final_conversion_fee + " ( Convenience fee )");
        }
        tvAppliedDiscountCode.setText(applied_discount_code);
        tvAppliedDiscountType.setText(discount_type);
        tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) + " " + applied_discount_amount);

        // A zero discounted fee also hides its holder, even though the coupon branch above made
        // that holder visible.
        if (final_conv_fee_with_discount == 0) {
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        } else {
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " + getApplicationContext().getString(R.string.rupees) + " " + final_conv_fee_with_discount);
        }

        tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_amount_payable);
        tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + final_payable_amount_with_discount);
        tvAmtPayablelabel.setText(payable_label);
    }

    /**
     * Re-filters the wallet adapter after every edit, using the whole current text of the search
     * box.
     */
    private void searchCashCards() {
        edit_text_search_cash_card.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                walletAdapter.filter(text);
            }
        });
    }

    private void initViews() {
        // The receiver field is set when the object is built, before onCreate runs, so it is not
        // null here. It is unregistered in onDestroy.
        registerReceiver(broadcastReceiver, new IntentFilter("ConnectivityBroadCast"));
        tv_internet_label = (TextView) findViewById(R.id.no_internet_text);
        tv_conv_fee_header = (TextView) findViewById(R.id.txt_conv_fee);
        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        // Records this activity as the top payment screen in shared static state. onStart,
        // onResume and onPause record it again.
        StaticDataModel.PAY_ACTIVITY_STACK_TOP = 6;
        StaticDataModel.topActivityWallet = PWEWalletActivity.this;

        listviewWalletType = (ListView) findViewById(R.id.list_cash_card);
        edit_text_search_cash_card = (EditText) findViewById(R.id.edit_searchview_cash_card);
        // The search box cannot take focus when the screen opens. The touch listener makes it
        // focusable on the first touch and returns false, so the EditText still handles that touch
        // itself.
        edit_text_search_cash_card.setFocusable(false);
        edit_text_search_cash_card.clearFocus();

        edit_text_search_cash_card.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                edit_text_search_cash_card.setFocusableInTouchMode(true);
                return false;
            }
        });


        tv_initial_amount_to_pay = (TextView) findViewById(R.id.text_payble_amt_pay_options);
        tv_total_amount_payable = (TextView) findViewById(R.id.text_total_payment_amount);
        linearLayoutRoot = (LinearLayout) findViewById(R.id.linear_root_wallet);
        textview_rem_txn_time = (TextView) findViewById(R.id.txn_session_remaining_time);
        txnSessionProgress = (ProgressBar) findViewById(R.id.txn_session_progress_bar);

        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = (RecyclerView) findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);

        buttonContinue = (Button) findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);

        buttonAbort = (Button) findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);

        linearCancellationReason = (LinearLayout) findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = (LinearLayout) findViewById(R.id.linear_wallet_view_holder);

        editOtherCancelReason = (EditText) findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = (LinearLayout) findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);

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
        linearDiscountCodeParentHolder = (LinearLayout) findViewById(R.id.linear_discount_code_parent_holder);
        tvDiscountedAmount = (TextView) findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = (TextView) findViewById(R.id.text_discounted_conv_fee);

        linearDiscountedAmountHolder = (LinearLayout) findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = (LinearLayout) findViewById(R.id.linear_discounted_conv_fee_holder);
        tvAmtPayablelabel = (TextView) findViewById(R.id.text_amt_payable_label);

        linear_test_env_notif_holder = (LinearLayout) findViewById(R.id.linear_test_notification_holder);
        if (payinfoHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }
        buttonUserCancell = (Button) findViewById(R.id.button_cancel_pwe_wallet);
        buttonUserCancell.setOnClickListener(this);

        // Clears any expired flag stored by an earlier session, so the expiry check in onResume
        // does not end this screen at once.
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(PWEWalletActivity.this);
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        // The list must be filled before the adapter is built from it.
        prepareCashCardNames();
        setCashCardListAdapter();

    }


    /**
     * Back-press result: "back_pressed" with the remaining time, so the caller can resume its own
     * countdown. A result code of 0 is Activity.RESULT_CANCELED.
     */
    private void setCancelResult() {
        // Must run first, because it copies the live countdown into the _to_back fields that the
        // Intent reads.
        stopTimer();
        String result = "back_pressed";
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("rem_minutes", minutes_to_back);
        intent.putExtra("rem_seconds", seconds_to_back);
        intent.putExtra("rem_progress", progress_to_back);
        intent.putExtra("continue_same_txn", do_continue_same_trxn);
        setResult(0, intent);
        finish();
    }

    /**
     * Saves the live countdown into the _to_back fields and then zeroes it. The session timer
     * cancels itself at 0:00 on its next tick. The progress task cancels its timer when it sees
     * the stop code. Clearing the update flag stops those ticks from reporting expiry.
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
        // setCancelResult already calls finish; super.onBackPressed runs after the result is set.
        setCancelResult();
        super.onBackPressed();
    }


    /**
     * Timer threads only post Runnables, so the static counters and the views are read and changed
     * on the main thread.
     */
    public void doTimerTask() {

        mTimerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        // Timer.cancel lets the running task finish, so the rest of this tick
                        // still runs after the cancel.
                        if (minutes == 0 && seconds == 0) {
                            if (create_options_menu_flag == 1) {
                                pwe_net_bank_menu.findItem(R.id.menu_txn_session_time).setTitle("Session cancelled");
                            }

                            timerSession.cancel();
                        }


                        // The countdown moves only while StaticDataModel.txnSessionStartFlag is 1;
                        // updateSessionStartFlag(false) freezes it.
                        if (StaticDataModel.txnSessionStartFlag == 1) {
                            if (minutes == 0) {
                                if (StaticDataModel.txnSessionStartFlag == 1) {
                                    seconds--;
                                }
                            }
                            // Together with the branch above, this takes one second off on every
                            // tick. For example, 2:00 becomes 2:-1, and the refill below turns
                            // that into 1:59.
                            if (minutes > 0) {
                                seconds--;
                            }
                            // Seconds below 0 refill to 59 and take one minute. For example, 1:00
                            // becomes 0:59 on the next tick, and the minutes == 0 branch counts on
                            // from there. count records each minute used.
                            if (seconds < 0 && minutes > 0) {
                                seconds = 59;
                                minutes--;
                                count++;
                            }

                            // Reached once, at 0:01 to 0:00. Expiry is reported only if updates
                            // are still enabled, and the timer is cancelled so it cannot fire
                            // again.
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

        timerSession.scheduleAtFixedRate(mTimerTask, 0, 1000);


        progressTimerTask = new TimerTask() {
            public void run() {
                progresshandler.post(new Runnable() {
                    public void run() {
                        // The stop code cancels the timer. Only values up to 99 are drawn: at 99
                        // the bar is set to 99 and progress becomes 100, after which nothing
                        // changes.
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

        progressTimer.scheduleAtFixedRate(progressTimerTask, 0, StaticDataModel.TXN_SESSION_PROGRESS_INTERVAL);
    }


    /**
     * Writes the countdown to the menu title when the menu exists. For example, 3 minutes and 7
     * seconds gives " 03:07 ", because one-digit parts get a leading zero. The expired case stores
     * expiry and may end the activity.
     */
    private void updateRemainingTime(boolean sessionExpired) {
        MenuItem mi = null;
        // mi stays null until the menu exists, and every later use is guarded by the same flag.
        if (create_options_menu_flag == 1) {
            mi = pwe_net_bank_menu.findItem(R.id.menu_txn_session_time);
        }

        if (sessionExpired) {
            if (create_options_menu_flag == 1) {
                mi.setTitle("Session Expired !");
            }

            // Expiry is stored so that, if the app is minimised now, onResume can still end the
            // screen with the timeout result.
            TxnTimeoutHandler txnTimeout = new TxnTimeoutHandler(this);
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


    /**
     * Reads the stored bank-code JSON array and keeps only objects whose "category" is exactly
     * "Cash Card". A parse or missing-key error stops the loop and is only printed, so entries
     * added before it stay in the list.
     */
    private void prepareCashCardNames() {

        PWEBankCodeHandler pweBankCodes = new PWEBankCodeHandler(this);
        String Response = pweBankCodes.getBankCodeString();

        try {
            JSONArray bankCodeJSONARR = new JSONArray(Response);
            for (int i = 0; i < bankCodeJSONARR.length(); i++) {
                JSONObject bankObj = bankCodeJSONARR.getJSONObject(i);
                if (bankObj.getString("category").equals("Cash Card")) {
                    String walletType = bankObj.getString("bank_name");
                    String walletImage = bankObj.getString("image");
                    String walletId = bankObj.getString("bank_id");
                    // Every wallet gets the same local icon; the "image" value from the JSON is
                    // stored alongside it.
                    int imageId = R.drawable.wallet_icon;
                    CashCardWalletDataModel bankModel = new CashCardWalletDataModel(walletType, walletId, walletImage, imageId);
                    cash_card_names.add(bankModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each tap checks connectivity, fills the request fields with the wallet's id and fixed mobile
     * values, and passes them to sendWalletPaymentRequest. The card fields are passed as they
     * stand and are null unless set elsewhere.
     */
    private void setCashCardListAdapter() {
        walletAdapter = new WalletListAdapter(this, cash_card_names);
        listviewWalletType.setAdapter(walletAdapter);
        final ConnectionDetector check_internet = new ConnectionDetector(PWEWalletActivity.this);
        listviewWalletType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (check_internet.isConnectingToInternet()) {
                    String cash_card_id = cash_card_names.get(position).cash_card_id;
                    access_key = payinfoHandler.getMerchantAccessKey();
                    paymentoption = "cashcardview";
                    bankname = cash_card_id;
                    userAgent = "android";
                    device = "mobile";
                    ismobile = 1;
                    sendWalletPaymentRequest(access_key, paymentoption, bankname, card_num, name_on_card, cardType, exp_date, selected_coupon, otherbankname,
                            cvv, userAgent, device, ismobile);

                } else {
                    // Re-arms the launch guard so the next tap can go ahead once the connection is
                    // back.
                    open_payment_option = true;
                    showNoInternetSnack();
                }


            }
        });

    }


    /***************************************************
     * OnCLick Function of All Buttons                  *
     ***************************************************/

    @Override
    public void onClick(View view) {
        // The ifs below are independent checks, not else-ifs, and each id matches at most one of
        // them.
        int id = view.getId();
        if (id == R.id.button_cancel_pwe_wallet) {
            // With reasons enabled, Cancel first shows the reason panel; Abort on that panel opens
            // the confirm dialog. Without reasons, Cancel opens the dialog directly.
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
        // validateCardNumber in this class always returns status true, so these clicks open the
        // coupon sheet.
        if (id == R.id.image_apply_discount_forward || id == R.id.text_applied_discount_code_n || id == R.id.linear_apply_discount_holder_n) {
            JSONObject validationObj = validateCardNumber();
            try {
                if (validationObj.getBoolean("status")) {
                    discountCodeHelper.openBottomSheetApplyCoupon(PWEWalletActivity.this);
                } else {
                    Toast.makeText(getApplicationContext(), validationObj.getString("error_message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (id == R.id.btn_reset_applied_discount_code_n) {
            // Clears the applied coupon and then recomputes the amount area without it.
            pamtHelper.resetAppliedCouponFlag(false, "", "", "");
            setBasicInfo();
        }
    }


    /**
     * Builds the {"status", "error_message"} object that onClick reads; here status is always true
     * and the message is empty.
     */
    public JSONObject validateCardNumber() {

        boolean flag = true;
        String error = "";
        JSONObject responseObj = new JSONObject();

        try {
            responseObj.put("status", flag);
            responseObj.put("error_message", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseObj;
    }

    private void showUserCancelDialog() {
        AlertDialog.Builder alertDialog;
        // Non-cancellable confirm dialog. If the reason check fails, Ok still closes the dialog,
        // and the user must fix the reason and confirm again.
        alertDialog = new AlertDialog.Builder(this, 5);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Do you really want to cancel the transaction ?");
        alertDialog.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (validateCancellation()) {
                            status_cancel = 1;
                            sendUserCancelRequest();
                        }
                        dialog.dismiss();
                    }
                });
        alertDialog.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Builds a new Retrofit client on each call. ToStringConverterFactory delivers the body as a
     * raw String, which handleUserCancelResponse parses as JSON. The progress dialog stays up
     * until onResponse or onFailure.
     */
    private void sendUserCancelRequest() {
        access_key = payinfoHandler.getMerchantAccessKey();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        RetroAPI rApi = retrofit.create(RetroAPI.class);

        rApi.userCancelRequest(access_key, status_cancel, cancellation_reason).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                try {
                    // Retrofit returns a null body for a non-2xx response, so toString throws. The
                    // catch shows "Please try again" and leaves the screen open.
                    String responseJson = response.body().toString();
                    handleUserCancelResponse(responseJson);
                } catch (Exception e) {

                    Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_LONG).show();
                }


            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The first failure offers a retry dialog. The second shows the final failure
                // dialog, and retryCancelRequest resets the count to 0 there.
                retry_cancel_count++;
                if (retry_cancel_count <= 2) {
                    retryCancelRequest();
                }

            }
        });


    }

    /**
     * Ends the activity as "user_cancelled" and forwards the server's "final_response". If the
     * body is not JSON or lacks that key, the extra is null.
     */
    private void handleUserCancelResponse(String responseJson) {
        stopTimer();
        String responseToMerchant = null;
        try {
            JSONObject rJson = new JSONObject(responseJson);
            responseToMerchant = rJson.getString("final_response");
        } catch (JSONException e) {

            e.printStackTrace();
        }
        String result = "user_cancelled";
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("payment_response", responseToMerchant);
        setResult(0, intent);
        finish();
    }

    /**
     * Two stages by failure count. After one failure, Ok checks the reason again and re-sends,
     * with status_cancel still 1. After two, the only button ends the activity with a local error
     * JSON as the payment response.
     */
    private void retryCancelRequest() {
        if (retry_cancel_count == 1) {
            android.app.AlertDialog.Builder alertDialog;
            alertDialog = new android.app.AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please retry ");
            alertDialog.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (validateCancellation()) {
                                sendUserCancelRequest();
                            }
                            dialog.dismiss();
                        }
                    });
            alertDialog.setNegativeButton(
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
        if (retry_cancel_count == 2) {
            retry_cancel_count = 0;
            android.app.AlertDialog.Builder alertDialog;
            alertDialog = new android.app.AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setTitle("Failed");
            alertDialog.setMessage("Please check your internet connection !");
            alertDialog.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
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
                            setResult(0, intent);
                            finish();
                            dialog.dismiss();
                        }
                    });

            alertDialog.show();
        }
    }


    /*****************************************************
     * Start Process Payment Activity                     *
     *****************************************************/

    private void sendWalletPaymentRequest(String access_key, String paymentoption, String bankname, String card_num, String name_on_card, String cardType, String exp_date, String selected_coupon, String otherbankname,
                                          String cvv, String userAgent, String device, int ismobile) {

        // Passes the live countdown so the next activity carries on the same session. The
        // saved-card extras are empty strings because a wallet payment uses no stored card.
        if (open_payment_option) {
            open_payment_option = false;
            Intent intentProcessPayment = new Intent(PWEWalletActivity.this, PWEProcessPaymentActivity.class);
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
            intentProcessPayment.putExtra("selected_coupon", selected_coupon);
            intentProcessPayment.putExtra("otherbankname", otherbankname);
            intentProcessPayment.putExtra("cvv", cvv);
            intentProcessPayment.putExtra("userAgent", userAgent);
            intentProcessPayment.putExtra("device", device);
            intentProcessPayment.putExtra("ismobile", ismobile);
            intentProcessPayment.putExtra("flag_save_card", "");
            intentProcessPayment.putExtra("saved_card_cvv", "");
            intentProcessPayment.putExtra("card_id", "");
            intentProcessPayment.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
            startActivityForResult(intentProcessPayment, StaticDataModel.PWE_REQUEST_CODE);
        }

    }

    /*****************************************************
     * Generate Hash of input String                      *
     *****************************************************/


    public String hashCal(String type, String str) {
        // Encodes the digest as lower-case hex with two digits per byte. The 0xFF mask turns a
        // signed byte such as -1 into 255, giving "ff", and 0x0a gets a leading zero as "0a". An
        // unknown algorithm name returns an empty string. getBytes uses the platform default
        // charset.
        byte[] hashseq = str.getBytes();
        StringBuffer hexString = new StringBuffer();
        try {

            MessageDigest algorithm = MessageDigest.getInstance(type);
            algorithm.reset();
            algorithm.update(hashseq);
            byte messageDigest[] = algorithm.digest();


            for (int i = 0; i < messageDigest.length; i++) {
                String hex = Integer.toHexString(0xFF & messageDigest[i]);
                if (hex.length() == 1) hexString.append("0");
                hexString.append(hex);
            }

        } catch (NoSuchAlgorithmException nsae) {
        }

        return hexString.toString();
    }

    /*****************************************************
     * OnActivityResult Calls At Process Payment Activity *
     *****************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // stopTimer first freezes and snapshots the countdown. "invalid_input_data" means the user
        // comes back to this list with the time the child activity reports. Any other result is
        // passed through unchanged to this activity's caller. Other request codes are ignored, and
        // a null data Intent throws and is swallowed.
        try {
            if (requestCode == StaticDataModel.PWE_REQUEST_CODE) {
                stopTimer();
                if (data.getStringExtra("result").equals("invalid_input_data")) {
                    do_continue_same_trxn = 1;
                    minutes = data.getIntExtra("rem_minutes", 0);
                    seconds = data.getIntExtra("rem_seconds", 0);
                    progress = data.getIntExtra("rem_progress", 0);

                    // If the returned time has already run out, the expiry path runs directly,
                    // because stopTimer has just disabled the timer-driven updates.
                    if (minutes <= 0 && seconds <= 0) {
                        updateRemainingTime(true);
                    } else {
                        // Turns updates back on after stopTimer cleared them, so the new timers
                        // can show and expire the session again.
                        remaining_time_update_flag = 1;
                        // The old timers are cancelled, and new Timer objects are needed because
                        // a cancelled Timer rejects new tasks.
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


    /**
     * Timeout result: "txn_session_timeout" with {"error":"Transaction timeout."} as the payment
     * response. The countdown is stopped first.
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
        setResult(0, intent);
        finish();
    }

    @Override
    protected void onStart() {
        StaticDataModel.PAY_ACTIVITY_STACK_TOP = 6;
        StaticDataModel.topActivityWallet = PWEWalletActivity.this;
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Re-arms the launch guard whenever the screen becomes active, including on return from
        // PWEProcessPaymentActivity.
        open_payment_option = true;
        StaticDataModel.PAY_ACTIVITY_STACK_TOP = 6;
        StaticDataModel.topActivityWallet = PWEWalletActivity.this;
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(PWEWalletActivity.this);
        // Marks the app as in the foreground before the expiry check, so a session that expired
        // while minimised ends here with the timeout result.
        txnTimeOutHandler.setIsMinimize(false);
        if (txnTimeOutHandler.IsTxnSessionExpire()) {
            setTimoutResult();
        }
        super.onResume();
    }


    @Override
    protected void onPause() {
        // While minimised, showSessionTimeOut does not finish the screen; the stored expiry is
        // handled by onResume instead.
        StaticDataModel.IS_APP_MINIMIZE = 1;
        StaticDataModel.PAY_ACTIVITY_STACK_TOP = 6;
        StaticDataModel.topActivityWallet = PWEWalletActivity.this;
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(PWEWalletActivity.this);
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }


    private void showNoInternetSnack() {
        // Long snackbar on the root layout; both callbacks are empty.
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

    /***********************************************
     * Update session start flag                   *
     ***********************************************/

    public void updateSessionStartFlag(boolean flag) {

        // This static flag decides whether doTimerTask takes a second off on each tick.
        if (flag) {
            StaticDataModel.txnSessionStartFlag = 1;
        } else {
            StaticDataModel.txnSessionStartFlag = 0;
        }

    }

    /********************************************
     * Handle Session Time Out                  *
     ********************************************/

    public void showSessionTimeOut() {
        // Ends the screen with the timeout result only when the app is in the foreground. The
        // start flag is cleared first so the countdown stops.
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(PWEWalletActivity.this);
        if (!txnTimeOutHandler.IsMinimize()) {
            updateSessionStartFlag(false);
            setTimoutResult();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow takes the same path as the back key, so it returns the
        // remaining-time result.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Also saves the menu here, so the timer can find the session-time item whichever callback
        // runs first.
        pwe_net_bank_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu holds menu_txn_session_time, whose title the timer rewrites on each
        // tick.
        getMenuInflater().inflate(R.menu.menu_pwe_debit_atm_pin, menu);
        pwe_net_bank_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    /**
     * Toggles the no-internet label from the boolean "is_connected" extra; Bundle.getBoolean gives
     * false when that key is absent.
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
        // Any exception from unregistering is ignored so that teardown goes on to cancel the
        // timers.
        try {
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
        }

        // Stops both timers so no more ticks post work for a destroyed activity.
        timerSession.cancel();
        progressTimer.cancel();
        super.onDestroy();
    }

    /**
     * Plays the no_internet animation on the label once, when the screen is created.
     */
    private void NoInternetAnimation() {
        Animation a = AnimationUtils.loadAnimation(this,
                R.anim.no_internet);
        a.reset();
        tv_internet_label.clearAnimation();
        tv_internet_label.startAnimation(a);
    }


}
