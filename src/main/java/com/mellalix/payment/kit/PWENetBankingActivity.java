/*
 * Shows the net banking choices for a payment: a grid of the banks in the "Popular Bank" group and
 * a searchable spinner of every bank, both built from a stored JSON string of bank codes. Picking
 * a bank starts PWEProcessPaymentActivity for a result and passes along the session time left,
 * then relays or reacts to what it returns. Two timers post to main-thread handlers to run a
 * one-second countdown and a progress bar. They share the static minutes, seconds and progress
 * fields with stopTimer and the result methods. When the countdown reaches zero while the app is
 * in the foreground, the activity finishes with a timeout result. Cancelling can first ask for a
 * reason, then confirms, sends a cancel request over Retrofit with up to two attempts, and returns
 * the server response.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.PWEBankCodeHandler;
import PWESharedPreferences.TxnTimeoutHandler;

import adapters.CancellationReasonAdapter;
import adapters.NetBankingGridAdapter;
import adapters.SearchableSpinnerAdapter;

import android.annotation.TargetApi;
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
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.DiscountCodeDataModel;
import datamodels.NetBankingChild;
import datamodels.NetBankingGroupModel;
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

import listfilter.SearchableSpinner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import receivers.ConnectivityReceiver;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PWENetBankingActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * The cancellation reason panel and the main bank view replace each other through
     * doContinueTransaction; at any moment only one of them is visible.
     */
    LinearLayout linearMainViewHolder,linearCancellationReason,linearOtherReasonHolder;
    private EditText editOtherCancelReason;
    private LinearLayout linearLayoutRoot;

    public Button  buttonUserCancell;
    public ProgressBar txnSessionProgress;
    public TextView tv_internet_label;
    private ConnectivityReceiver inn_conn_rec;
    private LinearLayoutManager layoutManager_c_rasons;
    private RecyclerView recyclerView_cancellationReason;
    private CancellationReasonAdapter cancellation_reason_adapter;
    /**
     * Reasons parsed from the stored cancel reason string, plus a final "Any other reason" entry;
     * the index of that last entry is what switches the screen to free text.
     */
    private  List<CancellationReasonModel> crList = new ArrayList<>();
    /**
     * True while the last ("Any other reason") entry is selected; validateCancellation then reads
     * the reason from editOtherCancelReason instead of cancellation_reason.
     */
    private boolean is_other_reason_flag;
    /**
     * 1 when cancel reasons are enabled; it decides whether the cancel button opens the reason
     * panel or the confirm dialog straight away.
     */
    private int cancel_rsn_en_flag;
    private LinearLayout linear_test_env_notif_holder;
    private TextView tv_conv_fee_header,tv_initial_amount_to_pay,tv_total_amount_payable;
    private Button buttonContinue,buttonAbort;
    /**
     * Static, so onCreate clears it to keep a reason from an earlier instance out of the next
     * cancel request.
     */
    private static String cancellation_reason = "";
    private static int status_cancel;
    /**
     * Static counters shared across instances and reset in onCreate. retry_cancel_count counts
     * failed cancel requests (1 asks for a retry, 2 gives up). do_continue_same_trxn becomes 1
     * when the payment screen returns invalid input, and it is sent back with the back result.
     */
    public static int retry_cancel_count = 0,do_continue_same_trxn = 0;


    public PayAmountHelper pamtHelper;
    public  MerchentPaymentInfoHandler payinfoHandler;
    private ArrayList<String> selectedCouponIdList,selected_coupon;
    public String discount_code = "",txn_id = "";
    /**
     * Key passed to pamtHelper for the amount and fee of this payment mode;
     * mode_selected_for_discount is the key for the discounted figures.
     */
    public String mode_selected = "netbanking";
    public String mode_selected_for_discount = "netbankingview";

    public String bin_number = "";
    public String bank_wallet_name = "";
    public boolean is_discount_available = false;
    /**
     * onCreate sets this false before setBasicInfo runs, so the first layout hides the discount
     * views unless some other code sets this public field to true.
     */
    public boolean is_discount_enabled  = false;
    public String discount_validation_error = "";
    private PWEDiscountCodeHelper discountCodeHelper;
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();

    public LinearLayout linearAppliedDiscountCodeHolder,linearApplyDiscountCodeHolder;
    public View viewDiscountDivider;
    public ImageView ivShowDiscountCodePopup,buttonResetAppliedDiscount;
    public TextView tvAvailableCodesCount,tvAppliedDiscountCode,tvAppliedDiscountType,tvDiscountAmount,
            tvDiscountedAmount,tvConvFeeWithDiscount,tvAmtPayablelabel;
    public LinearLayout  linearConvFeeWithDiscountHolder,linearDiscountedAmountHolder,linearDiscountCodeHolder;
    public Button buttonShowDiscountCodePopup;
    public Dialog discountCodePopup;

    GridView gridView;
    SearchableSpinner searchableSpinner;

    private ArrayList<NetBankingGroupModel> bankListItems = new ArrayList<>();
    private String selected_net_bank_id = null;
    /**
     * Payment fields copied into the intent extras by sendNetBankPaymentRequest. The card-related
     * ones are not assigned anywhere in this class, so they go out as null unless set from
     * outside.
     */
    public String access_key = null,paymentoption = null, bankname = null,card_num = null,
            name_on_card = null, cardType = null, otherbankname = null , exp_date = null,cvv = null,
            userAgent = null,device = null;

    public int ismobile =1;
    private Menu pwe_net_bank_menu;
    private ProgressDialog progressDialog;
    ArrayList<NetBankingChild> allBanksList;
    NetBankingGridAdapter netBankingGridAdapter;

    /**
     * 1 lets countdown ticks update the menu title and trigger expiry; stopTimer sets it to 0 so a
     * stopped session can no longer expire here.
     */
    public int remaining_time_update_flag = 1;
    /**
     * Static countdown state. It is seeded from the launching intent, decremented on the main
     * thread by the countdown task, and zeroed by stopTimer.
     */
    public static int minutes,seconds,progress;
    private MenuItem timerMenuItem;
    /**
     * Set to 1 once the options menu exists; every access to pwe_net_bank_menu is guarded by it
     * because timer ticks can arrive before the menu is created.
     */
    private int create_options_menu_flag = 0;
    private int is_filter_flag = 0;
    TimerTask mTimerTask;
    TimerTask progressTimerTask;
    /**
     * Both handlers are built when the activity is built on the main thread, so the runnables the
     * timer threads post to them change views and statics on the UI thread.
     */
    final Handler handler = new Handler();
    /**
     * A cancelled java.util.Timer cannot be scheduled again, so any restart must replace these
     * objects, as onActivityResult does.
     */
    Timer timerSession = new Timer();
    Timer progressTimer = new Timer();
    final Handler progresshandler = new Handler();
    public int count;
    /**
     * Snapshot taken by stopTimer just before it zeroes the live countdown; setCancelResult
     * returns these values so the caller can resume the same session.
     */
    public static int minutes_to_back,seconds_to_back,progress_to_back;
    String EndPointUrl = "";
    /**
     * Guard so that fast repeated taps launch the payment screen once; it is cleared before
     * launching and set again in onResume or when no connection is found.
     */
    public boolean open_payment_option = true;

     /**
      * Registered in initViews for the "ConnectivityBroadCast" action and unregistered in
      * onDestroy. The boolean "is_connected" extra hides the no-internet label when true and shows
      * it when false.
      */
     BroadcastReceiver broadcastReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean status= intent.getExtras().getBoolean("is_connected");
            if (status)
            {
                tv_internet_label.setVisibility(View.GONE);
            }
            else
            {
               tv_internet_label.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwenet_banking);

//initialise the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The helpers are created first because initViews reads payinfoHandler for the payment
        // mode and setBasicInfo reads pamtHelper.
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        pamtHelper = new PayAmountHelper(this);
        mode_selected = "netbanking";
        open_payment_option = true;
        discountCodeHelper = new PWEDiscountCodeHelper(this,mode_selected_for_discount,mode_selected);
        is_discount_enabled = false;
        // Clears any applied coupon so amounts on this screen start without a discount carried
        // over from an earlier screen.
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);



        // A "test" payment mode picks the test base URL. EndPointUrl is later the Retrofit base
        // URL, and Retrofit needs a base URL that ends in a slash, hence the trailing "/".
        if (payinfoHandler.getPaymentMode().equals("test")) {
            EndPointUrl = StaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        } else {
            EndPointUrl = StaticDataModel.REST_BASE_URL + "/webservice/";
        }

        // The merchant name becomes the title; a null or empty name, or an exception from the
        // getter, falls back to the default title.
        try {
            if(payinfoHandler.getMerchantName() == null || payinfoHandler.getMerchantName().isEmpty()
                    || payinfoHandler.getMerchantName().equals("")){
                getSupportActionBar().setTitle("Pay with mellalix");
            }else{
                getSupportActionBar().setTitle(payinfoHandler.getMerchantName());
            }
        } catch (Exception e) {
            getSupportActionBar().setTitle("Pay with mellalix");
        }

        StaticDataModel.IS_APP_MINIMIZE = 0;

        cancellation_reason = "";


        // Order matters: initViews binds the recycler view, the label and the amount views that
        // configureCancellationReason, NoInternetAnimation and setBasicInfo then use.
        initViews();
        configureCancellationReason();
        NoInternetAnimation();

        Intent intentRemTime = getIntent();

        // Time left in the session comes from the caller; missing extras default to 0, and a zero
        // minutes and seconds pair makes the first countdown tick take the "Session cancelled"
        // path.
        selectedCouponIdList = intentRemTime.getStringArrayListExtra("selectedCouponIdList");
        minutes = intentRemTime.getIntExtra("rem_minutes",0);
        seconds = intentRemTime.getIntExtra("rem_seconds", 0);
        progress = intentRemTime.getIntExtra("current_progress", 0);



        // These are static, so a new instance resets them; otherwise retry counts or the continue
        // marker from an earlier visit would leak into this one.
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;

        remaining_time_update_flag = 1;
        create_options_menu_flag = 0;
        is_filter_flag = 0;

        // The countdown starts before the amounts are drawn. Ticks are posted to the handler, so
        // they do not run until onCreate has returned.
        doTimerTask();
        setBasicInfo();


        // A tap on a popular bank sends that bank's id as bankname. Offline, it shows a snackbar
        // and leaves selection open; online, the open_payment_option guard lets only the first tap
        // through until onResume.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ConnectionDetector check_internet = new ConnectionDetector(PWENetBankingActivity.this);

                NetBankingChild netBankingChild = (NetBankingChild) parent.getItemAtPosition(position);
                selected_net_bank_id = netBankingChild.getBankId();

                if (check_internet.isConnectingToInternet()) {

                    access_key = payinfoHandler.getMerchantAccessKey();

                    paymentoption = "netbankingview";
                    bankname = selected_net_bank_id;
                    userAgent = "android";
                    device = "mobile";
                    ismobile = 1;
                    selected_coupon = selectedCouponIdList;
                    if (open_payment_option) {
                        open_payment_option = false;
                        sendNetBankPaymentRequest(access_key, paymentoption, bankname, card_num, name_on_card, cardType, exp_date, selected_coupon, otherbankname, cvv, userAgent, device, ismobile);
                    }
                } else {
                    open_payment_option = true;
                    showNoInternetSnack();
                }

            }
        });


        // Position 0 is the "Try Other Bank" placeholder that initViews inserts at index 0, so it
        // starts nothing. Any other position sends "otherbank" as bankname and the chosen id as
        // otherbankname, indexing allBanksList in the same order the spinner adapter shows.
        searchableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                ConnectionDetector check_internet = new ConnectionDetector(PWENetBankingActivity.this);

                if (check_internet.isConnectingToInternet()) {

                    if(position!=0) {

                        selected_net_bank_id = allBanksList.get(position).getBankId();
                        access_key = payinfoHandler.getMerchantAccessKey();

                        paymentoption="netbankingview";
                        bankname="otherbank";
                        otherbankname=selected_net_bank_id;
                        userAgent = "android";
                        device = "mobile";
                        ismobile = 1;
                        selected_coupon = selectedCouponIdList;
                        if(open_payment_option){
                            open_payment_option = false;

                            sendNetBankPaymentRequest(access_key,paymentoption, bankname, card_num,name_on_card,cardType,exp_date,selected_coupon,otherbankname,cvv,userAgent,device,ismobile);

                        }

                    }

                }
                else{
                    // This branch also runs for position 0, so choosing the placeholder while
                    // offline still shows the no-internet snackbar.
                    open_payment_option = true;
                    showNoInternetSnack();
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    } // onCreate ends here......

    /**
     * With reasons enabled, the stored string has its brackets and quotes removed and is split on
     * commas; ["Too slow","Changed mind"] gives two entries with ids 0 and 1, then "Any other
     * reason" with id 2. An empty string still splits into one blank entry.
     */
    private void configureCancellationReason() {


        if (payinfoHandler.getIsCReasonEabled() == 1) {
            cancel_rsn_en_flag = 1;

            String cancelReasons = payinfoHandler.getCancelReasons();
            String[] reasonArray = cancelReasons.replace("[", "").replace("]", "").replace("\"", "").split(",");
            crList = new ArrayList<>();

            for (int i = 0; i < reasonArray.length; i++) {
                crList.add(new CancellationReasonModel(i,reasonArray[i],false));
            }


            crList.add(new CancellationReasonModel(reasonArray.length, "Any other reason", false));


            initCancelReasonAdapter();
        } else {
            cancel_rsn_en_flag = 0;

        }
    }

    /**
     * The adapter gets the live crList, so selection flags set in the listener are what
     * notifyDataSetChanged redraws.
     */
    private void initCancelReasonAdapter() {

        cancellation_reason_adapter = new CancellationReasonAdapter(crList,getApplicationContext(),PWENetBankingActivity.this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);

        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel reason, boolean selection_flag, int Position) {

                // Keeps single selection: the tapped position is flagged and every other entry is
                // cleared, whatever its previous state.
                for (int i = 0; i < crList.size(); i++) {
                    if (i == Position) {
                        crList.get(i).setSelected_flag(true);
                    } else {
                        crList.get(i).setSelected_flag(false);
                    }
                }
                cancellation_reason_adapter.notifyDataSetChanged();

                // The last index is always the appended "Any other reason" entry. Choosing it
                // clears cancellation_reason so the typed text supplies the reason at validation
                // time.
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
     * Returns true whenever reasons are disabled. When they are enabled, it needs a non-empty
     * reason, either typed for "Any other reason" (an error on the field) or picked from the list
     * (a toast), and it stores the typed text into cancellation_reason.
     */
    public boolean validateCancellation() {

        boolean flag = true;

        if (payinfoHandler.getIsCReasonEabled() == 1) {
            if (is_other_reason_flag) {
                cancellation_reason = editOtherCancelReason.getText().toString();

                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty())
                {
                    flag = false;
                    editOtherCancelReason.setError("Please enter reason");
                } else {
                    flag = true;
                }
            } else {
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty())
                {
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
     * true returns to the bank list after the reason panel, false hides the list and shows the
     * reason panel.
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
     * Both menu callbacks keep the menu and raise the flag, so the countdown can retitle
     * menu_txn_session_time whichever callback runs first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        pwe_net_bank_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pwe_debit_atm_pin, menu);
        pwe_net_bank_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar up arrow goes through onBackPressed, so it returns the same back_pressed
        // result with the remaining time.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @TargetApi(23)
    private void initViews() {
        // Registered here and unregistered in onDestroy; the broadcast is app-defined and carries
        // the connectivity state in the "is_connected" extra.
        registerReceiver(broadcastReceiver, new IntentFilter("ConnectivityBroadCast"));

        gridView = (GridView) findViewById(R.id.popular_banks_grid);
        searchableSpinner = (SearchableSpinner) findViewById(R.id.search_spinner);
        tv_internet_label = (TextView) findViewById(R.id.no_internet_text);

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
        tvDiscountedAmount = (TextView)  findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = (TextView)  findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder = (LinearLayout) findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = (LinearLayout) findViewById(R.id.linear_discounted_conv_fee_holder);
        tvAmtPayablelabel = (TextView) findViewById(R.id.text_amt_payable_label);

        linear_test_env_notif_holder = (LinearLayout) findViewById(R.id.linear_test_notification_holder);
        // The test-environment notice is visible only when the payment mode is exactly "test".
        if (payinfoHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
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
        linearMainViewHolder = (LinearLayout) findViewById(R.id.linear_nb_view_holder);
        editOtherCancelReason = (EditText) findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = (LinearLayout) findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);

        // gridList takes only the "Popular Bank" group, while allBanksList takes every group plus
        // a placeholder at index 0. With 3 popular and 5 other banks, the grid shows 3 and the
        // spinner shows 9, with banks at indices 1 to 8.
        bankListItems = SetNetBankGroups();
        ArrayList<NetBankingChild> gridList = new ArrayList<>();
        allBanksList = new ArrayList<>();



        // An empty group list, as after a parse failure, leaves both adapters unset, so the grid
        // and the spinner stay empty.
        if(bankListItems.size()!=0) {

            for (int i = 0; i < bankListItems.size(); i++) {

               if(bankListItems.get(i).getName().equals("Popular Bank")) {
                   gridList.addAll(bankListItems.get(i).getItems());
               }

                allBanksList.addAll(bankListItems.get(i).getItems());
            }

            NetBankingChild netBankingChild = new NetBankingChild();
            netBankingChild.setName("Try Other Bank");
            netBankingChild.setImage(R.drawable.search_icon_grey);
            allBanksList.add(0,netBankingChild);

            netBankingGridAdapter = new NetBankingGridAdapter(this, gridList);
            gridView.setAdapter(netBankingGridAdapter);

            SearchableSpinnerAdapter searchableSpinnerAdapter = new SearchableSpinnerAdapter(this,R.layout.item_netbanking_child,allBanksList);
            searchableSpinner.setAdapter(searchableSpinnerAdapter);

        }
        tv_conv_fee_header = (TextView) findViewById(R.id.txt_conv_fee);
        tv_initial_amount_to_pay = (TextView) findViewById(R.id.text_payble_amt_pay_options);
        tv_total_amount_payable = (TextView) findViewById(R.id.text_total_payment_amount);
        linearLayoutRoot =(LinearLayout)findViewById(R.id.linear_root_pwenet);
        txnSessionProgress = (ProgressBar) findViewById(R.id.txn_session_progress_bar);
        buttonUserCancell = (Button) findViewById(R.id.button_cancel_txn_pwe_net_banking);
        buttonUserCancell.setOnClickListener(this);


        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(this);
        // Clears any expired-session mark left from before, so onResume does not finish this new
        // screen at once with a timeout.
        txnTimeOutHandler.setIsTxnSessionExpire(false);

        // Not cancellable, so the user cannot dismiss it while a cancel request is in flight; the
        // response and failure callbacks dismiss it.
        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);


    }

    /**
     * stopTimer must run first because it fills the *_to_back fields sent here. Result code 0 is
     * the value of RESULT_CANCELED, and the "result" extra tells the caller why.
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
        setResult(0, intent);
        finish();
    }

    /**
     * Snapshots the live countdown, then zeroes it. On its next tick the countdown task sees 0:00,
     * retitles the menu "Session cancelled" and cancels its timer; the progress task cancels its
     * own timer when it sees the stop code.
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
        // setCancelResult already calls finish; the super call keeps the default back handling.
        setCancelResult();
        super.onBackPressed();
    }

    /**
     * Converts density-independent pixels with the display density; for example, 16 dp at density
     * 2.0 gives 32 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    /**
     * Schedules the one-second countdown, starting at once, and the progress animation. Both tasks
     * only post to handlers, so the static fields and views change on the main thread. The
     * countdown moves only while StaticDataModel.txnSessionStartFlag is 1.
     */
    public void doTimerTask() {


        mTimerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {


                        // Reached when the time was zero on entry or zeroed by stopTimer: the
                        // timer is cancelled, but the rest of this tick still runs.
                        if ((minutes == 0) && (seconds == 0)) {
                            if (create_options_menu_flag == 1) {
                                pwe_net_bank_menu.findItem(R.id.menu_txn_session_time).setTitle("Session cancelled");
                            }
                            timerSession.cancel();

                        }


                        // The two checks below decrement seconds once per tick for any minutes
                        // value of 0 or more. From 0:01 the tick reaches 0:00 and, if updates are
                        // allowed, calls updateRemainingTime(true) to expire the session.
                        if (StaticDataModel.txnSessionStartFlag == 1) {
                            if (minutes == 0 && StaticDataModel.txnSessionStartFlag == 1) {
                                seconds--;
                            }
                            if (minutes > 0) {
                                seconds--;
                            }
                            // A minute is borrowed as 59 seconds in the tick after seconds reach
                            // 0. From 2:01 the next tick shows 02:00, then 01:59.
                            if (seconds < 0 && minutes > 0) {
                                seconds = 59;
                                minutes--;
                                count++;
                            }

                            // Expiry is only acted on while remaining_time_update_flag is 1; after
                            // stopTimer the countdown stops without a timeout result.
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
        timerSession.scheduleAtFixedRate(mTimerTask, 0, 1000);


        // Advances the bar by one each interval from the value passed in, drawing 0 to 99. Once
        // progress reaches 100 the task ticks without change until progress equals the stop code
        // stopTimer sets.
        progressTimerTask = new TimerTask() {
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

        // The interval comes from StaticDataModel, so the bar's total length depends on that value
        // and not on the countdown.
        progressTimer.scheduleAtFixedRate(progressTimerTask, 0, StaticDataModel.TXN_SESSION_PROGRESS_INTERVAL);

    }

    /**
     * The menu item is looked up only when the menu exists, and every use of mi is guarded by the
     * same flag, so a tick that comes before the menu only skips the title.
     */
    private void updateRemainingTime(boolean sessionExpired) {
        MenuItem mi = null;
        if (create_options_menu_flag == 1) {
            mi = pwe_net_bank_menu.findItem(R.id.menu_txn_session_time);
        }
        if (sessionExpired) {
            if (create_options_menu_flag == 1) {
                mi.setTitle("Session Expired !");
            }

            // The expired mark is stored even when the screen is minimized, so onResume can finish
            // with a timeout later if showSessionTimeOut skips it now.
            TxnTimeoutHandler txnTimeout = new TxnTimeoutHandler(this);
            txnTimeout.setIsTxnSessionExpire(true);


            showSessionTimeOut();


        } else {
            // update option menu title
            String min = Integer.toString(minutes);
            // Zero-pads both parts to two digits; 5 minutes and 7 seconds give the title " 05:07
            // ".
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
     * Fills the amount views in three cases: discounts disabled, enabled without a coupon, and
     * enabled with a coupon applied. Amounts are floats joined to text, so 100 shows as "100.0".
     * Figures not set in a case stay 0, which hides the matching fee rows below.
     */
    private void setBasicInfo() {

        float initial_payment_amount = pamtHelper.getPaymentAmount(mode_selected), initial_conv_fee = 0,
                final_payable_amount_with_discount = 0, discounted_amount_payable = 0,
                applied_discount_amount = 0, final_conv_fee_with_discount = 0;
        String discount_type = "",applied_discount_code = "",payable_label = "";

        payable_label = "Payable Amount";

        // Built in every case, though its view is only on screen while the applied-discount holder
        // is visible.
        discount_type = " ("+payinfoHandler.getAppliedDiscountType()+")";

        if (is_discount_enabled) {

            linearDiscountCodeHolder.setVisibility(View.VISIBLE);

            if (discount_list.size() > 0) {
                // The count text is only set when there are codes; with none, the view keeps
                // whatever text it already had.
                tvAvailableCodesCount.setText(""+discount_list.size() + " discount code available");

            }

            if (payinfoHandler.getIsDiscountCouponApplied())
            {

                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);

                // With a coupon applied, the top line shows the initial amount and the label
                // becomes "Transaction Amount". initial_conv_fee stays 0 on this path, so the
                // plain fee header is hidden and the discounted fee row is shown instead.
                initial_payment_amount = pamtHelper.getInitialPaymentAmount();
                applied_discount_code = payinfoHandler.getAppliedDiscountCouponCode()+" Applied";
                applied_discount_amount = pamtHelper.getDiscountAmount(mode_selected_for_discount);
                discounted_amount_payable = pamtHelper.getDiscountedAmountPayable(mode_selected_for_discount);
                final_payable_amount_with_discount = pamtHelper.getDiscountedPaymentAmount(mode_selected_for_discount);
                final_conv_fee_with_discount = pamtHelper.getDiscountedConvenienceFee(mode_selected_for_discount);
                payable_label = "Transaction Amount";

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

        // A fee of exactly 0 hides the header; any other value shows it as, for example, "<rupee
        // symbol> 12.5 ( Convenience fee )".
        if (initial_conv_fee == 0) {
            tv_conv_fee_header.setVisibility(View.GONE);
        } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText("" + getApplicationContext().getString(R.string.rupees) + " " + initial_conv_fee + " ( Convenience fee )");
        }

        tvAppliedDiscountCode.setText(applied_discount_code);
        tvAppliedDiscountType.setText(discount_type);
        tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) + " " + applied_discount_amount);

        // Outside the applied-coupon path this value is still 0, so the discounted fee row is
        // hidden there too.
        if (final_conv_fee_with_discount == 0) {
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        } else {
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            String conv = "+ " + getApplicationContext().getString(R.string.rupees) + " " + final_conv_fee_with_discount;
            tvConvFeeWithDiscount.setText(conv);
        }

        tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_amount_payable);

        tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + final_payable_amount_with_discount);

        tvAmtPayablelabel.setText(payable_label);

    }

    /**
     * Builds exactly two groups, "Popular Bank" and "Other Bank", from the stored JSON array,
     * keeping only entries whose category is "Net Banking". An "eb_category" of "major" puts an
     * entry in the first group; anything else puts it in the second.
     */
    private ArrayList<NetBankingGroupModel> SetNetBankGroups() {
        String[] net_bank_group_names = {"Popular Bank","Other Bank"};
        String Response = new PWEBankCodeHandler(this).getBankCodeString();


        ArrayList<NetBankingGroupModel> list = new ArrayList<>();

        // A missing key or malformed JSON during the scan throws before any group is added, so the
        // method returns an empty list.
        try {
            JSONArray bankCodeJSONARR = new JSONArray(Response);

            ArrayList<String> bank_name_minor = new ArrayList<>();
            ArrayList<String> bank_name_major = new ArrayList<>();
            ArrayList<String> bank_id_major = new ArrayList<>();
            ArrayList<String> bank_id_minor = new ArrayList<>();
            ArrayList<String> bank_image_major = new ArrayList<>();
            ArrayList<String> bank_image_minor = new ArrayList<>();

            // The exclusive upper index of the "Popular Bank" group. Each major bank adds one.
            int majorBankCount = 0;

            for (int i = 0; i < bankCodeJSONARR.length(); i++) {
                bankCodeJSONARR.getJSONObject(i);
                JSONObject bankDetJson = bankCodeJSONARR.getJSONObject(i);
                String category = bankDetJson.getString("category");
                if (category.equals("Net Banking")) {
                    String eb_category = bankDetJson.getString("eb_category");
                    if (eb_category.equals("major")) {
                        bank_name_major.add(bankDetJson.getString("bank_name"));
                        bank_image_major.add(bankDetJson.getString("image"));
                        bank_id_major.add(bankDetJson.getString("bank_id"));
                        majorBankCount++;
                    } else {
                        bank_name_minor.add(bankDetJson.getString("bank_name"));
                        bank_image_minor.add(bankDetJson.getString("image"));
                        bank_id_minor.add(bankDetJson.getString("bank_id"));
                    }
                }
            }
            // major banks first, followed by the remaining ones
            bank_name_major.addAll(bank_name_minor);
            bank_id_major.addAll(bank_id_minor);
            bank_image_major.addAll(bank_image_minor);
            // j carries the next unread index from one group to the next; size is the exclusive
            // end for the current group.
            int j = 0;
            int size = majorBankCount;

            for (String group_name : net_bank_group_names) {

                NetBankingGroupModel group = new NetBankingGroupModel();
                group.setName(group_name);
                //setting childtems
                ArrayList<NetBankingChild> ch_list = new ArrayList<>();

                // The second group starts at index j, where the first group stopped, and runs to
                // the end of the merged list. After the first group, size is reset to the merged
                // list's length. With 3 majors, majorBankCount is 3, so the first group reads
                // indices 0 to 2.
                for (int i = j; i < size; i++) {
                    NetBankingChild ch = new NetBankingChild();
                    ch.setName(bank_name_major.get(i));
                    ch.setBankId(bank_id_major.get(i));
                    ch.setImage_Path(bank_image_major.get(i));
                    ch_list.add(ch);
                    j++;
                }

                group.setItems(ch_list);
                list.add(group);
                // For the second group this makes the loop run from j to the end of the merged
                // lists; with 3 majors and 5 others, it reads indices 3 to 7.
                size = bank_name_major.size();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }



    /**
     * Packs the bank choice and the current remaining time into extras and starts the payment
     * screen for a result under PWE_REQUEST_CODE. The countdown here keeps running while that
     * screen is open, and onActivityResult stops it. The coupon list goes out under both
     * "selected_coupon" and "selectedCouponIdList".
     */
    private void sendNetBankPaymentRequest(String access_key, String paymentoption, String bankname, String card_num,
                                           String name_on_card, String cardType, String exp_date, ArrayList<String> selected_coupon, String otherbankname,
                                           String cvv, String userAgent, String device, int ismobile) {

        Intent intentProcessPayment = new Intent(PWENetBankingActivity.this, PWEProcessPaymentActivity.class);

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
        // The saved-card extras are sent as empty strings because net banking uses no saved card.
        intentProcessPayment.putExtra("flag_save_card", "");
        intentProcessPayment.putExtra("saved_card_cvv", "");
        intentProcessPayment.putExtra("card_id", "");

        intentProcessPayment.putStringArrayListExtra("selectedCouponIdList",selectedCouponIdList);
        startActivityForResult(intentProcessPayment, StaticDataModel.PWE_REQUEST_CODE);

    }



    /**
     * Stops the countdown first, so the child's own remaining time can replace it. If data is null
     * or has no "result", the exception is caught and nothing more happens, which leaves the
     * countdown stopped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == StaticDataModel.PWE_REQUEST_CODE) {
                stopTimer();

                // "invalid_input_data" keeps the user on this screen to choose again, and the
                // continue marker is set for the back result. Any other result is passed up
                // unchanged and this screen finishes.
                if (data.getStringExtra("result").equals("invalid_input_data")) {
                    do_continue_same_trxn = 1;
                    minutes = data.getIntExtra("rem_minutes", 0);
                    seconds = data.getIntExtra("rem_seconds", 0);
                    progress = data.getIntExtra("rem_progress", 0);

                    // With time left the countdown is rebuilt; with none, the session is treated
                    // as expired right away.
                    if ((minutes > 0) || (seconds > 0)) {
                        remaining_time_update_flag = 1;
                        // The old timers are cancelled; a cancelled java.util.Timer cannot be
                        // scheduled again, so fresh timers are created before the countdown
                        // resumes.
                        timerSession.cancel();
                        progressTimer.cancel();
                        timerSession = new Timer();
                        progressTimer = new Timer();
                        doTimerTask();
                    } else {
                        updateRemainingTime(true);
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
     * Stops the timers and returns result code 0 with "txn_session_timeout" and a JSON object
     * holding only an "error" message.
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

        // Publishes this instance and a stack marker in static fields for other classes to read;
        // they stay set after this screen finishes.
        StaticDataModel.PAY_ACTIVITY_STACK_TOP = 3;
        StaticDataModel.topActivityNB = this;
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Coming back from the payment screen or from the background re-enables bank selection and
        // clears the minimized mark.
        open_payment_option = true;
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(this);
        txnTimeOutHandler.setIsMinimize(false);



        // If the session expired while paused, where showSessionTimeOut skips finishing, the
        // timeout result is sent now.
        if (txnTimeOutHandler.IsTxnSessionExpire()) {
            setTimoutResult();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Marks the app as minimized, so a countdown expiry while in the background records the
        // expiry but does not finish this screen.
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(this);
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }

    private void showNoInternetSnack() {

        // Shown on the root layout for the long duration; the callback methods are empty, so
        // dismissal changes nothing.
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

    /**
     * Separate if checks, not else-if, so each id is tested on its own against every branch below.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        // With reasons enabled, the cancel button only opens the reason panel; the confirm dialog
        // comes from the abort button on that panel.
        if (id == R.id.button_cancel_txn_pwe_net_banking) {
            if (cancel_rsn_en_flag == 1)
                doContinueTransaction(false);
            else {
                showUserCancelDialog();
            }
        }

        if (id == R.id.btn_continue_txn && cancel_rsn_en_flag == 1) {
            doContinueTransaction(true);
        }

        if (id == R.id.btn_abort_txn) {
            showUserCancelDialog();
        }

        if (id == R.id.image_apply_discount_forward || id == R.id.text_applied_discount_code_n
                || id == R.id.linear_apply_discount_holder_n) {

            // validateCardNumber returns status true with an empty error, so here the coupon sheet
            // always opens.
            JSONObject validationObj = validateCardNumber();

            try {
                if(validationObj.getBoolean("status")){
                    discountCodeHelper.openBottomSheetApplyCoupon(this);
                }else{
                    Toast.makeText(getApplicationContext(),validationObj.getString("error_message"),Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Clears the applied coupon, then redraws every amount with setBasicInfo.
        if (id == R.id.btn_reset_applied_discount_code_n) {
            pamtHelper.resetAppliedCouponFlag(false, "", "", "");
            setBasicInfo();
        }

       }

    /**
     * Builds the fixed result {"status": true, "error_message": ""}; the put calls only throw
     * JSONException for invalid values, which these are not.
     */
    public JSONObject validateCardNumber() {
        boolean flag = true;
        String error = "";
        JSONObject responseObj = new JSONObject();

        try {
            responseObj.put("status",flag);
            responseObj.put("error_message",error);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return responseObj;

    }





    /**
     * Not cancellable. Ok sends the cancel request only when validateCancellation passes;
     * otherwise its error stays visible and the user must open the dialog again.
     */
    private void showUserCancelDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Do you really want to cancel the transaction ?");
        alertDialog.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (validateCancellation()) {
                            status_cancel = 1;
                            sendUserCancelRequest();
                        }

                        dialog.dismiss();
                    }
                });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    /**
     * Builds a Retrofit client for each call, using EndPointUrl and a converter that gives the
     * body as a String. The request carries the access key, status_cancel and cancellation_reason,
     * and the progress dialog stays up until a callback dismisses it.
     */
    private void sendUserCancelRequest() {
        access_key = payinfoHandler.getMerchantAccessKey();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();

        RetroAPI rApi = retrofit.create(RetroAPI.class);

        rApi.userCancelRequest(access_key, status_cancel, cancellation_reason).enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                try {
                    // A null body throws here, and the catch turns it into a "Please try again"
                    // toast while this screen stays open.
                    String responseJson = response.body().toString();
                    handleUserCancelResponse(responseJson);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {


                progressDialog.dismiss();
                // First failure: count 1 opens a retry dialog. Second failure: count 2 resets the
                // count to 0 and shows a final dialog that ends the transaction.
                retry_cancel_count++;
                if (retry_cancel_count <= 2) {

                    retryCancelRequest();
                }

            }
        });
    }

    /**
     * Sends "user_cancelled" with the server's "final_response" text; if that key is missing or
     * the body is not JSON, payment_response goes out as null.
     */
    private void handleUserCancelResponse(String responseJson) {
        stopTimer();
        String responseToMerchant = null;
        try {
            JSONObject responseObj =  new JSONObject(responseJson);
            responseToMerchant = responseObj.getString("final_response");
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

    private void retryCancelRequest() {
        // The retry reuses the static status_cancel still set to 1 and checks the reason again
        // before resending.
        if (retry_cancel_count == 1) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PWENetBankingActivity.this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please retry ");
            alertDialog.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (validateCancellation()) {
                                sendUserCancelRequest();
                            }

                            dialog.dismiss();
                        }
                    });

            alertDialog.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.show();
        }

        // Resetting the count to 0 here means a later cancel attempt begins the two-try cycle
        // again.
        if (retry_cancel_count == 2) {
            retry_cancel_count = 0;


            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PWENetBankingActivity.this);
            alertDialog.setCancelable(false);
            alertDialog.setTitle("Failed");
            alertDialog.setMessage("Please check your internet connection !");
            alertDialog.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Ends the session without a server answer; the caller receives
                            // "user_cancelled" with a JSON error message in place of a server
                            // response.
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

    /**
     * StaticDataModel.txnSessionStartFlag is shared state; while it is 0 every countdown tick
     * leaves minutes and seconds unchanged.
     */
    public void updateSessionStartFlag(boolean flag) {
        if (flag) {
            StaticDataModel.txnSessionStartFlag = 1;
        } else {
            StaticDataModel.txnSessionStartFlag = 0;
        }
    }

    public void showSessionTimeOut() {


        // Expiry while minimized only leaves the expired mark saved by updateRemainingTime, and
        // onResume acts on it.
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(this);
        // show only when application is not in minimize state
        if (!txnTimeOutHandler.IsMinimize()) {
            updateSessionStartFlag(false);
            setTimoutResult();
        }

    }

    /**
     * Dismisses a showing progress dialog so the window does not outlive the activity, and
     * unregisters the receiver. An exception here, such as unregistering a receiver that was never
     * registered, is swallowed, and the timers are still cancelled so no posts reach a destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {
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
     * Started once from onCreate whether or not the label is visible; reset clears any earlier
     * state of the loaded animation before it starts.
     */
    private void NoInternetAnimation() {
        Animation a = AnimationUtils.loadAnimation(this, R.anim.no_internet);
        a.reset();
        tv_internet_label.clearAnimation();
        tv_internet_label.startAnimation(a);
    }
}
