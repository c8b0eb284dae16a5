/*
 * Runs the payment-method picker for one transaction and finally returns a result to the screen
 * that started it. It does this while counting down a session clock in the menu and advancing a
 * progress bar. onCreate reads merchant settings, builds the grid of enabled methods and starts
 * two java.util.Timer tasks that post their work to the main thread through Handlers. Tapping a
 * method starts a child activity with the remaining minutes, seconds and progress, and
 * onActivityResult either takes those values back or passes the child's result on to the caller.
 * Cancelling may first ask for a reason, then sends a cancel request over Retrofit and finishes
 * with RESULT_CANCELED. Much of the state is in static fields, so every instance of this class
 * shares it.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.TxnTimeoutHandler;

import adapters.CancellationReasonAdapter;
import adapters.PaymentOptionAdapter;

import android.app.Activity;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.PayMethodCommonListModel;
import datamodels.StaticDataModel;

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

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * One onClick serves the cancel, continue, abort and test-mode fail buttons, since each of them
 * registers this activity as its listener.
 */
public  class PWEPaymentOptionActivity extends AppCompatActivity implements View.OnClickListener{

    private LinearLayoutManager layoutManager_c_rasons;
    /**
     * Holds only the enabled methods, filled once by preparePaymentOptionList; a grid position
     * indexes straight into this list, and the click handler reads each entry's unique_code.
     */
    private  ArrayList<PayMethodCommonListModel> payment_option_method_list = new ArrayList<PayMethodCommonListModel>();
    /**
     * While 1, each session tick writes the remaining time to the menu and may report expiry;
     * stopTimer sets it to 0 and a back_pressed child result sets it back to 1.
     */
    public int remaining_time_update_flag = 1;
    /**
     * Counts failed cancel calls: onFailure raises it, and retryCancelRequest acts on values 1 and
     * 2 and resets it at 2; onCreate also zeroes it because static values outlive the instance.
     */
    public static int retry_cancel_count = 0;
    /**
     * Set to false as soon as one child activity is launched, so a second tap can't start another;
     * onResume and the offline branch set it back to true.
     */
    private boolean open_payment_option = true;
    private LinearLayout linearLayoutRoot;
    private GridView listviewPaymentOption;
    private TextView tv_initial_amount_to_pay,tv_total_amount_payable;
    public TextView convinienceFeesTxt;
    PaymentOptionAdapter payoptAdapter;
    /**
     * Labels parallel to imageId by index; preparePaymentOptionList compares against these exact
     * strings, so changing a label also means changing the matching comparison there.
     */
    String[] payOptions = {"Saved Cards", "Debit Card", "Credit Card", "Net Banking", "Paytm & Wallets","Debit+ATM pin","UPI","EMI","Ola-Money"};
    /**
     * Must keep the same length and order as payOptions, because the entry at index i is paired
     * with payOptions[i].
     */
    private Integer[] imageId = {
            R.drawable.ic_saved_card_new,
            R.drawable.ic_debit_card_new,
            R.drawable.ic_credit_card_new,
            R.drawable.ic_netbanking_new,
            R.drawable.ic_wallet_new,
            R.drawable.ic_debit_atm_new,
            R.drawable.ic_upi_new,
            R.drawable.ic_emi_option ,
            R.drawable.ic_ola_money
    };

    /**
     * Set to true when the user confirms a cancel in showUserCancelDialog.
     */
    boolean cancelTransaction = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the main thread even though the Timer tasks fire on the Timer's own thread.
     */
    final Handler handler = new Handler();
    /**
     * Drives the once-a-second session tick; a cancelled java.util.Timer can't schedule again,
     * which is why onActivityResult replaces it before calling doTimerTask.
     */
    Timer timerSession = new Timer();
    Timer progressTimer = new Timer();
    TimerTask mTimerTask;
    TimerTask progressTimerTask;
    final Handler progresshandler = new Handler();
    /**
     * Remaining session time and bar progress, seeded from the starting intent, sent on to each
     * child, and zeroed or replaced by stopTimer and onActivityResult.
     */
    public static int minutes, seconds, progress = 0;
    /**
     * stopTimer copies minutes, seconds and progress here just before it zeroes them.
     */
    public static  int minutes_to_back, seconds_to_back, progress_to_back;
    public ProgressBar txnSessionProgress;
    /**
     * Method switches copied from merchant info in initViews; preparePaymentOptionList adds a
     * method only when its switch equals exactly 1.
     */
    public static  int is_debit, is_credit, is_net_bank, is_cash_card, is_debit_atm_pin,is_upi, is_emi,is_saved_card ,is_ola_money;
    MerchentPaymentInfoHandler paymentInfoHandler;
    private ProgressDialog progressDialog;
    public Button buttonUserFail;
    public Button buttonUserCancell;
    /**
     * Goes up by one each time the session tick borrows a minute into the seconds.
     */
    public int count;
    private Menu pwe_pay_opt_menu;
    /**
     * Stays 0 until a menu callback stores pwe_pay_opt_menu; the tick code checks it before
     * calling findItem, because the menu field is null until then.
     */
    private int create_options_menu_flag = 0;
    /**
     * Taken from a back_pressed child result; when it is 1, onActivityResult rebuilds and restarts
     * both timers.
     */
    public static int do_continue_same_trxn = 0;
    /**
     * Read from the starting intent and passed to the card, EMI and last listed method screens as
     * saved_card_flag.
     */
    public  static  int is_saved_card_main = 0;
    public String saved_cards = "";
    private LinearLayout  linear_test_env_notif_holder;
    public PayAmountHelper pamtHelper;
    public Button buttonShowDiscountCodePopup;
    public Dialog discountCodePopup;
    public LinearLayout linearDiscountCodeHolder,linearAppliedDiscountCodeHolder,linearApplyDiscountCodeHolder;
    public TextView tvAppliedDiscountCode;
    public ImageButton buttonResetAppliedDiscount;
    public ArrayList<String> selectedCouponIdList;
    /**
     * The reason sent with a cancel request; an empty string means none has been chosen, which
     * validateCancellation rejects while reasons are enabled.
     */
    private static String cancellation_reason = "";
    private EditText editOtherCancelReason;
    /**
     * Sent as the status of the cancel request: showUserCancelDialog sets 1 and the test-mode fail
     * dialog sets 3.
     */
    private static int status_cancel;
    public TextView tv_internet_label;
    private RecyclerView recyclerView_cancellationReason;
    private CancellationReasonAdapter cancellation_reason_adapter;
    private Button buttonContinue;
    private Button buttonAbort;
    private boolean is_other_reason_flag;
    /**
     * 1 when a reason list is configured; then cancel, back and the up arrow open the reason panel
     * instead of going straight to the confirm dialog.
     */
    private int cancel_rsn_en_flag;
    /**
     * The configured reasons followed by a final "Any other reason" entry, whose index is
     * crList.size() - 1.
     */
    private List<CancellationReasonModel> crList = new ArrayList<CancellationReasonModel>();
    LinearLayout linearCancellationReason,linearMainViewHolder,linearOtherReasonHolder;
    public TextView rsSymbolText;
    public View viewDiscountDivider;
    private String access_key;

    public String discount_code = "";
    public String txn_id = "";
    public String bin_number = "";
    public String bank_wallet_name = "";
    public boolean is_discount_available = false;
    public boolean is_discount_enabled = false;
    public String discount_validation_error = "";
    /**
     * Base URL chosen from the payment mode in onCreate and used by sendUserCancelRequest to build
     * the Retrofit client.
     */
    String EndPointUrl = "";

    /**
     * Sets up the toolbar, the helpers and the endpoint, resets the shared static state, and then
     * builds the screen.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwepayment_option);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        open_payment_option = true;
        paymentInfoHandler = new MerchentPaymentInfoHandler(PWEPaymentOptionActivity.this);
        pamtHelper = new PayAmountHelper(PWEPaymentOptionActivity.this);
        is_discount_enabled = false;
        pamtHelper.resetAppliedCouponFlag(false,"","","");


        // Only the exact mode "test" selects the test base URL; any other value gets the live one.
        if(paymentInfoHandler.getPaymentMode().equals("test")) {
            EndPointUrl = StaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        }
        else  {
            EndPointUrl = StaticDataModel.REST_BASE_URL + "/webservice/";
        }

        // If the merchant name is null, the isEmpty call throws a NullPointerException and the
        // catch sets the default title.
        try{
            if (!paymentInfoHandler.getMerchantName().isEmpty() && !paymentInfoHandler.getMerchantName().equals("") && paymentInfoHandler.getMerchantName() != null) {
                getSupportActionBar().setTitle(paymentInfoHandler.getMerchantName());
            } else {
                getSupportActionBar().setTitle("Pay with mellalix");
            }
        }catch(Exception e) {
            getSupportActionBar().setTitle("Pay with mellalix");
        }


        // These are static or could hold values from an earlier instance, so they are reset before
        // any timer or dialog reads them.
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        create_options_menu_flag = 0;
        StaticDataModel.IS_APP_MINIMIZE = 0;
        remaining_time_update_flag = 1;
        cancellation_reason = "";


        // Order matters: initViews assigns the RecyclerView that configureCancellationReason gives
        // an adapter, and the amount views that setBasicInfo fills.
        initViews();
        configureCancellationReason();
        setBasicInfo();
        NoInternetAnimation();
    }

    /**
     * Builds crList from the stored reason text when reasons are enabled, and sets
     * cancel_rsn_en_flag, which decides whether cancel shows the reason panel.
     */
    private void configureCancellationReason() {
        if(paymentInfoHandler.getIsCReasonEabled() == 1) {
            cancel_rsn_en_flag = 1;
            // Strips brackets and quotes and splits on commas; for example ["Too slow","Changed
            // mind"] gives two reasons with ids 0 and 1, and a comma inside a reason splits it in
            // two.
            String[] reasonArray = paymentInfoHandler.getCancelReasons().replace("[","").replace("]","").replace("\"","").split(",");
            crList = new ArrayList<CancellationReasonModel>();
            for(int i=0 ; i < reasonArray.length ; i++) {
                crList.add(new CancellationReasonModel(i,reasonArray[i],false));
            }
            // Gets id reasonArray.length, the last index, which is how selectReason recognises the
            // free-text choice.
            crList.add(new CancellationReasonModel(reasonArray.length,"Any other reason",false));
            initCancelReasonAdapter();
        }
        else {
            cancel_rsn_en_flag = 0;
        }
    }

    /**
     * Attaches the reason adapter and a listener that keeps exactly one reason selected and
     * records what cancellation_reason will send.
     */
    private void initCancelReasonAdapter() {

        cancellation_reason_adapter  = new CancellationReasonAdapter(crList,getApplicationContext(),this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);

        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel reason, boolean selection_flag, int Position) {

                // Marks only the tapped row as selected and clears every other row, so the list
                // acts as a single choice.
                for(int i = 0 ; i < crList.size() ; i++) {
                    if(i == Position)
                        crList.get(i).setSelected_flag(true);
                    else
                        crList.get(i).setSelected_flag(false);
                }

                cancellation_reason_adapter.notifyDataSetChanged();

                // the last entry is "Any other reason", which takes free text
                if(Position == crList.size() - 1) {
                    // Clears any earlier list choice; validateCancellation will take the reason
                    // from the text box instead.
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                }
                else {
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    // For a listed reason its text is stored directly and the free-text box is
                    // hidden.
                    cancellation_reason = reason.getReason();
                }
            }
        });

    }

    /**
     * Returns true straight away when reasons are disabled; otherwise it needs a non-empty reason,
     * taken from the text box when "Any other reason" is chosen, or else from the list. Each
     * confirm dialog calls it before sending, and on failure it shows a field error or a toast and
     * nothing is sent.
     */
    public boolean validateCancellation() {

        boolean flag = true;

        if(paymentInfoHandler.getIsCReasonEabled() == 1) {

            if(is_other_reason_flag) {
                // The typed text is read only here, at confirm time, so it becomes the value that
                // sendUserCancelRequest sends.
                cancellation_reason = editOtherCancelReason.getText().toString();

                if(cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {
                    flag = false;
                    editOtherCancelReason.setError("Please enter reason");
                }
            }
            else {
                if(cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {
                    flag = false;
                    Toast.makeText(getApplicationContext(),"Please select cancellation reason",Toast.LENGTH_LONG).show();
                }
            }
        }

        return flag;
    }

    /**
     * Switches between the payment panel (true) and the cancellation-reason panel (false); only
     * one of them is visible at a time.
     */
    private void doContinueTransaction(boolean do_continue) {
        if(do_continue) {
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        }
        else {
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Registers the connectivity receiver, binds the views, reads the session time and method
     * switches, and then starts the timers and builds the grid; paymentInfoHandler must already
     * exist.
     */
    private void initViews() {

        // Listens for the "ConnectivityBroadCast" action to show or hide the no-internet label;
        // onDestroy unregisters it.
        registerReceiver(broadcastReceiver,new IntentFilter("ConnectivityBroadCast"));
        tv_internet_label = (TextView) findViewById(R.id.no_internet_text);
        listviewPaymentOption = (GridView) findViewById(R.id.list_payment_option);
        tv_initial_amount_to_pay = (TextView) findViewById(R.id.text_payble_amt_pay_options);
        tv_total_amount_payable = (TextView) findViewById(R.id.text_total_payment_amount);
        convinienceFeesTxt = (TextView) findViewById(R.id.txt_conv_fee);
        convinienceFeesTxt.setVisibility(View.GONE);
        linearLayoutRoot = (LinearLayout) findViewById(R.id.root_linear_pwe_payment_option);
        txnSessionProgress = (ProgressBar) findViewById(R.id.txn_session_progress_bar);
        buttonUserFail                  = (Button) findViewById(R.id.button_fail_txn);
        buttonUserFail.setOnClickListener(this);
        linear_test_env_notif_holder  = (LinearLayout) findViewById(R.id.linear_test_notification_holder);

        // Only in test mode are the test banner and the fail button shown.
        if (paymentInfoHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
            buttonUserFail.setVisibility(View.VISIBLE);
        }

        else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
            buttonUserFail.setVisibility(View.GONE);
        }

        buttonUserCancell = (Button) findViewById(R.id.button_cancel_txn_payment_option);
        buttonUserCancell.setOnClickListener(this);

        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        linearDiscountCodeHolder    = (LinearLayout) findViewById(R.id.linear_discount_code_holder);
        linearAppliedDiscountCodeHolder    =   (LinearLayout)findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder   =  (LinearLayout)findViewById(R.id.linear_apply_discount_holder_n);
        linearApplyDiscountCodeHolder.setOnClickListener(this);
        viewDiscountDivider = findViewById(R.id.view_divider_discount_code);

        linearDiscountCodeHolder.setVisibility(View.GONE);
        linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
        linearApplyDiscountCodeHolder.setVisibility(View.GONE);
        viewDiscountDivider.setVisibility(View.GONE);

        layoutManager_c_rasons =  new LinearLayoutManager(this);
        recyclerView_cancellationReason = (RecyclerView) findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);

        buttonContinue = (Button) findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);
        buttonAbort = (Button) findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);

        linearCancellationReason = (LinearLayout) findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = (LinearLayout) findViewById(R.id.linear_payopt_view_holder);



        editOtherCancelReason = (EditText) findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = (LinearLayout) findViewById(R.id.linear_other_reason_text_holder);

        linearOtherReasonHolder.setVisibility(View.GONE);
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(PWEPaymentOptionActivity.this);
        // Cleared before the timers start, because onResume finishes the activity with a timeout
        // whenever this flag reads true.
        txnTimeOutHandler.setIsTxnSessionExpire(false);

        Intent intentRemTime = getIntent();
        selectedCouponIdList = intentRemTime.getStringArrayListExtra("selectedCouponIdList");

        // Remaining time and progress come from the starter; an extra that is missing gives 0.
        minutes = intentRemTime.getIntExtra("rem_minutes", 0);
        seconds = intentRemTime.getIntExtra("rem_seconds", 0);
        progress = intentRemTime.getIntExtra("current_progress", 0);
        is_debit = paymentInfoHandler.getIsEnableDebit();
        is_credit = paymentInfoHandler.getIsCreditEnable();
        is_net_bank = paymentInfoHandler.getIsEnableNetBanking();
        is_cash_card = paymentInfoHandler.getIsEnableCashcard();
        is_debit_atm_pin = paymentInfoHandler.getIsAtmPinEnable();
        is_upi = paymentInfoHandler.getIsUPIEnable();
        is_emi = paymentInfoHandler.getIsEMIEnable();

        is_saved_card = paymentInfoHandler.getIsSavedCard();
        is_saved_card_main = intentRemTime.getIntExtra("saved_card_flag_main",0);
        is_ola_money = paymentInfoHandler.getIsOlaMoneyEnabled();


        // The saved-cards string is read only when saved cards are enabled; otherwise an empty
        // string is passed on to the children.
        if (is_saved_card == 1) {
            saved_cards = intentRemTime.getStringExtra("saved_cards");
        }
        else
            saved_cards = "";

        // Starts the clock and the bar first, then fills the option list and connects it to the
        // grid.
        doTimerTask();
        preparePaymentOptionList();
        setPaymentOptionAdapter();


    }




    /**
     * Test-mode fail path: Ok validates the reason and sends the request with status 3; the dialog
     * closes either way, so a failed validation just leaves the shown error.
     */
    private void showUserFailedDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PWEPaymentOptionActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Are you sure ?");
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {

                if(validateCancellation()) {
                    status_cancel = 3;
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

    /**
     * Starts two timers. The session task ticks every 1000 ms and counts down only while
     * StaticDataModel.txnSessionStartFlag is 1; for example 2:00 becomes 1:59 on one tick (seconds
     * go to -1, a minute is borrowed, count becomes 1), and a tick at 0:01 reaches 0:00 and
     * reports expiry.
     */
    public void doTimerTask() {

        mTimerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        // Seeing 0:00 at the start of a tick means the time was already zeroed,
                        // usually by stopTimer, so the session timer cancels itself and the menu
                        // shows "Session cancelled".
                        if (minutes == 0 && seconds == 0) {
                            if(create_options_menu_flag == 1) {
                                pwe_pay_opt_menu.findItem(R.id.menu_txn_session_time).setTitle("Session cancelled");
                            }

                            timerSession.cancel();
                        }
                        if(StaticDataModel.txnSessionStartFlag == 1) {
                            // The minutes == 0 and minutes > 0 checks exclude each other, so a
                            // tick removes at most one second.
                            if (minutes == 0 && StaticDataModel.txnSessionStartFlag == 1) {
                                seconds--;

                            }

                            if (minutes > 0) {
                                seconds--;

                            }

                            // When seconds go below 0 with minutes left, a minute is borrowed into
                            // seconds, and count records how many minutes have passed.
                            if (seconds < 0 && minutes > 0) {
                                seconds = 59;
                                minutes--;
                                count = count + 1;

                            }

                            // Expiry is reported only while remaining_time_update_flag is 1, so a
                            // clock that stopTimer has halted never triggers the timeout screen.
                            if (minutes == 0 && seconds == 0) {


                                if (remaining_time_update_flag == 1)
                                    updateRemainingTime(true);
                                timerSession.cancel();
                            } else {
                                if (remaining_time_update_flag == 1)
                                    updateRemainingTime(false);
                            }
                        }
                    }

                });
            }
        };

        // No initial delay, so the first tick runs at once and then once every second.
        timerSession.scheduleAtFixedRate(mTimerTask, 0, 1000);



        // Each tick shows the current progress and then adds one, up to 99; for example 98 shows
        // 98 and becomes 99, then 99 shows 99 and becomes 100, after which the bar stays put. The
        // timer cancels itself once progress equals the stop code that stopTimer sets.
        progressTimerTask = new TimerTask() {
            public void run() {
                progresshandler.post(new Runnable() {
                    public void run() {
                        if (progress == StaticDataModel.TXN_STOP_PROGRESS_CODE)
                            progressTimer.cancel();

                        if (progress <= 99) {
                            txnSessionProgress.setProgress(progress);
                            progress++;
                        }
                    }

                });
            }
        };

        // The progress step interval comes from StaticDataModel, separate from the one-second
        // session tick.
        progressTimer.scheduleAtFixedRate(progressTimerTask, 0, StaticDataModel.TXN_SESSION_PROGRESS_INTERVAL);

    }

    /**
     * On expiry, marks the session expired and hands off to showSessionTimeOut; otherwise writes
     * the time zero-padded, so 4 minutes 7 seconds shows as " 04:07 ". The menu item is used only
     * once a menu exists.
     */
    private void updateRemainingTime(boolean Session_expired) {
        MenuItem mi = null;
        if(create_options_menu_flag == 1)
            mi  = pwe_pay_opt_menu.findItem(R.id.menu_txn_session_time);

        if (Session_expired) {
            if(create_options_menu_flag == 1)
                mi.setTitle("Session Expired");
            TxnTimeoutHandler txnTimeout = new TxnTimeoutHandler(PWEPaymentOptionActivity.this);
            // Stored so that, if the app is minimized and showSessionTimeOut skips finishing,
            // onResume still sees the expiry and finishes with a timeout.
            txnTimeout.setIsTxnSessionExpire(true);
            showSessionTimeOut();
        }else {
            String min = Integer.toString(minutes);
            String sec = Integer.toString(seconds);

            if (min.length() == 1)
                min = "0" + min;

            if (sec.length() == 1)
                sec = "0" + sec;

            if(create_options_menu_flag == 1)
                mi.setTitle(" " + min + ":" + sec + " ");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Records the menu here as well, so the tick can update it whichever menu callback runs
        // first.
        pwe_pay_opt_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pwe_pay_opt, menu);
        // Keeps the menu so each session tick can rewrite the time item's title.
        pwe_pay_opt_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }



    /**
     * Walks payOptions in order and adds each method whose switch is 1 along with the unique_code
     * the click handler matches, so grid order follows payOptions. Each label matches at most one
     * check, and the list is never cleared, so one call per instance adds each enabled method
     * once.
     */
    private void preparePaymentOptionList() {
        for (int i = 0; i < payOptions.length; i++) {

            if(payOptions[i].equals("Debit Card") && is_debit == 1)  {
                PayMethodCommonListModel bankModel = new PayMethodCommonListModel(payOptions[i], imageId[i],"debit_card");
                payment_option_method_list.add(bankModel);
            }

            if(payOptions[i].equals("Credit Card") && is_credit == 1)  {
                PayMethodCommonListModel bankModel = new PayMethodCommonListModel(payOptions[i], imageId[i],"credit_card");
                payment_option_method_list.add(bankModel);
            }

            if(payOptions[i].equals("Net Banking") && is_net_bank == 1)  {
                PayMethodCommonListModel bankModel = new PayMethodCommonListModel(payOptions[i], imageId[i],"net_bank");
                payment_option_method_list.add(bankModel);
            }

            if(payOptions[i].equals("Paytm & Wallets") && is_cash_card == 1)  {
                PayMethodCommonListModel bankModel = new PayMethodCommonListModel(payOptions[i], imageId[i],"wallet_card");
                payment_option_method_list.add(bankModel);
            }

            if(payOptions[i].equals("Debit+ATM pin") && is_debit_atm_pin == 1)  {
                PayMethodCommonListModel bankModel = new PayMethodCommonListModel(payOptions[i], imageId[i],"debit_atm");
                payment_option_method_list.add(bankModel);
            }

            if(payOptions[i].equals("Saved Cards") && is_saved_card == 1)  {
                PayMethodCommonListModel bankModel = new PayMethodCommonListModel(payOptions[i], imageId[i],"saved_card");
                payment_option_method_list.add(bankModel);
            }

            if(payOptions[i].equals("UPI") && is_upi == 1)  {
                PayMethodCommonListModel bankModel = new PayMethodCommonListModel(payOptions[i], imageId[i],"upi");
                payment_option_method_list.add(bankModel);
            }



            if(payOptions[i].equals("EMI") && is_emi == 1)  {
                PayMethodCommonListModel bankModel = new PayMethodCommonListModel(payOptions[i], imageId[i],"emi");
                payment_option_method_list.add(bankModel);
            }

            if(payOptions[i].equals("Ola-Money") && is_ola_money == 1)  {
                PayMethodCommonListModel bankModel = new PayMethodCommonListModel(payOptions[i], imageId[i],"ola_money");
                payment_option_method_list.add(bankModel);
            }
        }
    }


    /**
     * On a tap, checks connectivity and then matches the entry's unique_code to start that
     * method's child activity under PWE_REQUEST_CODE, passing the coupon list, remaining minutes,
     * seconds and progress. Clearing open_payment_option on the first match stops any later check
     * in the same tap, and any repeat tap, from starting a second screen until onResume.
     */
    private void setPaymentOptionAdapter() {
        final ConnectionDetector check_internet = new ConnectionDetector(PWEPaymentOptionActivity.this);
        payoptAdapter = new PaymentOptionAdapter(PWEPaymentOptionActivity.this, payment_option_method_list);
        listviewPaymentOption.setAdapter(payoptAdapter);
        listviewPaymentOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                if(check_internet.isConnectingToInternet()) {

                    // Debit and credit cards also get saved_card_flag; net banking, wallets, ATM
                    // pin and UPI get only the shared time and coupon extras.
                    if (payment_option_method_list.get(position).unique_code.equals("debit_card") && open_payment_option) {
                        open_payment_option = false;
                        Intent intentDebitOpt = new Intent(PWEPaymentOptionActivity.this, PWEDebitCardActivity.class);
                        intentDebitOpt.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
                        intentDebitOpt.putExtra("rem_minutes", minutes);
                        intentDebitOpt.putExtra("rem_seconds", seconds);
                        // Sent as "current_progress"; a back_pressed result reports it back under
                        // "rem_progress".
                        intentDebitOpt.putExtra("current_progress", progress);
                        intentDebitOpt.putExtra("saved_card_flag", is_saved_card_main);
                        startActivityForResult(intentDebitOpt, StaticDataModel.PWE_REQUEST_CODE);
                    }

                    if (payment_option_method_list.get(position).unique_code.equals("credit_card") && open_payment_option) {
                        open_payment_option = false;
                        Intent intentCreditOpt = new Intent(PWEPaymentOptionActivity.this, PWECreditCardActivity.class);
                        intentCreditOpt.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
                        intentCreditOpt.putExtra("rem_minutes", minutes);
                        intentCreditOpt.putExtra("rem_seconds", seconds);
                        intentCreditOpt.putExtra("current_progress", progress);
                        intentCreditOpt.putExtra("saved_card_flag", is_saved_card_main);
                        startActivityForResult(intentCreditOpt, StaticDataModel.PWE_REQUEST_CODE);
                    }

                    if (payment_option_method_list.get(position).unique_code.equals("net_bank") && open_payment_option) {
                        open_payment_option = false;
                        Intent intentNetBankOpt = new Intent(PWEPaymentOptionActivity.this, PWENetBankingActivity.class);
                        intentNetBankOpt.putStringArrayListExtra("selectedCouponIdList",selectedCouponIdList);
                        intentNetBankOpt.putExtra("rem_minutes", minutes);
                        intentNetBankOpt.putExtra("rem_seconds", seconds);
                        intentNetBankOpt.putExtra("current_progress", progress);
                        startActivityForResult(intentNetBankOpt, StaticDataModel.PWE_REQUEST_CODE);

                    }

                    if (payment_option_method_list.get(position).unique_code.equals("wallet_card") && open_payment_option) {
                        open_payment_option = false;
                        Intent intentWalletOpt = new Intent(PWEPaymentOptionActivity.this, PWEWalletActivity.class);
                        intentWalletOpt.putStringArrayListExtra("selectedCouponIdList",selectedCouponIdList);
                        intentWalletOpt.putExtra("rem_minutes", minutes);
                        intentWalletOpt.putExtra("rem_seconds", seconds);
                        intentWalletOpt.putExtra("current_progress", progress);
                        startActivityForResult(intentWalletOpt, StaticDataModel.PWE_REQUEST_CODE);
                    }

                    if (payment_option_method_list.get(position).unique_code.equals("debit_atm") && open_payment_option) {
                        open_payment_option = false;
                        Intent intentDebitAtmOpt = new Intent(PWEPaymentOptionActivity.this, PWEDebitAtmPin.class);
                        intentDebitAtmOpt.putStringArrayListExtra("selectedCouponIdList",selectedCouponIdList);
                        intentDebitAtmOpt.putExtra("rem_minutes", minutes);
                        intentDebitAtmOpt.putExtra("rem_seconds", seconds);
                        intentDebitAtmOpt.putExtra("current_progress", progress);
                        startActivityForResult(intentDebitAtmOpt, StaticDataModel.PWE_REQUEST_CODE);
                    }

                    if (payment_option_method_list.get(position).unique_code.equals("upi") && open_payment_option) {
                        open_payment_option = false;
                        Intent intentDebitAtmOpt = new Intent(PWEPaymentOptionActivity.this, PWEUpiActivity.class);
                        intentDebitAtmOpt.putStringArrayListExtra("selectedCouponIdList",selectedCouponIdList);
                        intentDebitAtmOpt.putExtra("rem_minutes", minutes);
                        intentDebitAtmOpt.putExtra("rem_seconds", seconds);
                        intentDebitAtmOpt.putExtra("current_progress", progress);
                        startActivityForResult(intentDebitAtmOpt, StaticDataModel.PWE_REQUEST_CODE);
                    }


                    // The saved-card screen gets the saved_cards string read in initViews.
                    if (payment_option_method_list.get(position).unique_code.equals("saved_card") && open_payment_option) {
                        open_payment_option = false;
                        Intent intentDebitAtmOpt = new Intent(PWEPaymentOptionActivity.this, SavedCardActivity.class);
                        intentDebitAtmOpt.putStringArrayListExtra("selectedCouponIdList",selectedCouponIdList);
                        intentDebitAtmOpt.putExtra("rem_minutes", minutes);
                        intentDebitAtmOpt.putExtra("rem_seconds", seconds);
                        intentDebitAtmOpt.putExtra("current_progress", progress);
                        intentDebitAtmOpt.putExtra("saved_cards",saved_cards);
                        startActivityForResult(intentDebitAtmOpt, StaticDataModel.PWE_REQUEST_CODE);
                    }

                    if (payment_option_method_list.get(position).unique_code.equals("emi") && open_payment_option) {
                        open_payment_option = false;
                        Intent intentEMI = new Intent(PWEPaymentOptionActivity.this, PWEEmiActivity.class);
                        intentEMI.putStringArrayListExtra("selectedCouponIdList",selectedCouponIdList);
                        intentEMI.putExtra("rem_minutes", minutes);
                        intentEMI.putExtra("rem_seconds", seconds);
                        intentEMI.putExtra("current_progress", progress);
                        intentEMI.putExtra("saved_cards",saved_cards);
                        intentEMI.putExtra("saved_card_flag", is_saved_card_main);
                        startActivityForResult(intentEMI, StaticDataModel.PWE_REQUEST_CODE);
                    }

                    if (payment_option_method_list.get(position).unique_code.equals("ola_money") && open_payment_option) {
                        open_payment_option = false;
                        Intent intentOLA = new Intent(PWEPaymentOptionActivity.this, PWEOlaActivity.class);
                        intentOLA.putStringArrayListExtra("selectedCouponIdList",selectedCouponIdList);
                        intentOLA.putExtra("rem_minutes", minutes);
                        intentOLA.putExtra("rem_seconds", seconds);
                        intentOLA.putExtra("current_progress", progress);
                        intentOLA.putExtra("saved_cards",saved_cards);
                        intentOLA.putExtra("saved_card_flag", is_saved_card_main);
                        startActivityForResult(intentOLA, StaticDataModel.PWE_REQUEST_CODE);
                    }

                }//check internet connection

                else {
                    // Offline: taps stay enabled and a snackbar is shown instead of starting a
                    // screen.
                    open_payment_option = true;
                    showNoInternetSnack();
                }


            }
        });
    }

    /**
     * The ids are distinct, so each click reaches at most one branch; continue only acts while
     * reasons are enabled.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.button_cancel_txn_payment_option) {
            if(cancel_rsn_en_flag == 1)
                doContinueTransaction(false);
            else
                showUserCancelDialog();
        }

        if(id == R.id.btn_continue_txn  && cancel_rsn_en_flag == 1) {
            doContinueTransaction(true);
        }
        if(id == R.id.btn_abort_txn) {
            showUserCancelDialog();
        }

        if(id == R.id.button_fail_txn) {
            showUserFailedDialog();
        }
    }

    /**
     * Confirm dialog for a user cancel: Ok validates the reason, sets status 1 and sends the
     * request; Cancel just closes it.
     */
    private void showUserCancelDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PWEPaymentOptionActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Do you really want to cancel the transaction ?");
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {

                if(validateCancellation()) {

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

    /**
     * Shows the blocking progress dialog and sends the access key, status and reason through
     * Retrofit with a string converter. Retrofit delivers these callbacks on the Android main
     * thread, so they can touch views. A response is handed to handleUserCancelResponse; a failure
     * raises retry_cancel_count and asks retryCancelRequest what to do.
     */
    private void sendUserCancelRequest() {

        access_key                  = paymentInfoHandler.getMerchantAccessKey();

        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(EndPointUrl).addConverterFactory(new ToStringConverterFactory()).build();
        RetroAPI rApi = retrofit.create(RetroAPI.class);
        retrofit2.Call<String> call = rApi.userCancelRequest(access_key, status_cancel,cancellation_reason);
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(retrofit2.Call<String> call, Response<String> response) {
                        if (progressDialog != null)
                          progressDialog.dismiss();
                try {
                    // For an unsuccessful HTTP status Retrofit gives a null body, so toString
                    // throws and the catch shows "Please try again" without finishing.
                    String responseJson = response.body().toString();
                    handleUserCancelResponse(responseJson);

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(retrofit2.Call<String> call, Throwable t) {

                if(progressDialog != null)
                    progressDialog.dismiss();

                // The first two failures lead to a dialog; the second one also resets the counter
                // to 0 inside retryCancelRequest.
                retry_cancel_count = retry_cancel_count + 1;
                if(retry_cancel_count <= 2)
                 retryCancelRequest();

            }
        });

    }

    /**
     * Stops the clock and finishes with RESULT_CANCELED and result "user_cancelled"; if the body
     * isn't JSON or has no final_response, org.json throws, and payment_response is sent as null.
     */
    private void handleUserCancelResponse(String responseJson) {
        stopTimer();
        String result = null;
        String responseToMerchant = null;
        JSONObject obj = null;
        try {
            obj = new JSONObject(responseJson);
            responseToMerchant = obj.getString("final_response");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        result          = "user_cancelled";
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("payment_response", responseToMerchant);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    /**
     * First failure: a retry dialog that resends after validating again. Second failure: a dialog
     * whose Ok finishes with user_cancelled and an error JSON. For example fail, retry, fail again
     * gives count 1 and then 2, which reaches the final dialog.
     */
    private void retryCancelRequest() {


        if(retry_cancel_count == 1) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PWEPaymentOptionActivity.this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please retry ");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if(validateCancellation())
                        sendUserCancelRequest();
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

        if(retry_cancel_count == 2) {
            // Reset so that a later cancel attempt starts counting again from its first failure.
            retry_cancel_count =  0;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PWEPaymentOptionActivity.this);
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
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }

    }

    /**
     * Halts the clock without cancelling the Timers: it zeroes the time so the next session tick
     * sees 0:00 and cancels timerSession, and sets progress to the stop code so the progress tick
     * cancels progressTimer. It turns off menu updates and saves the prior values in the *_to_back
     * fields.
     */
    public void stopTimer() {
        remaining_time_update_flag  = 0;
        minutes_to_back             = minutes;
        seconds_to_back             = seconds;
        progress_to_back            = progress;
        minutes                     = 0;
        seconds                     = 0;
        progress                    = StaticDataModel.TXN_STOP_PROGRESS_CODE;
    }


    /**
     * Back never finishes the screen directly; it opens the reason panel or the cancel confirm
     * dialog, just as the cancel button does.
     */
    public void onBackPressed() {
        if(cancel_rsn_en_flag == 1)
            doContinueTransaction(false);
        else
            showUserCancelDialog();
    }

    /**
     * Any child result under PWE_REQUEST_CODE stops the clock first. "back_pressed" takes back the
     * child's time and progress; any other result is passed unchanged to this activity's caller,
     * which then finishes. A null intent makes getStringExtra throw, and the empty catch leaves
     * the clock stopped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == StaticDataModel.PWE_REQUEST_CODE) {
               stopTimer();
                if(data.getStringExtra("result").equals("back_pressed")) {
                    // stopTimer and this restore run in the same main-thread call, and ticks are
                    // posted to the main thread, so no tick runs between the zeroing and the
                    // restore.
                    remaining_time_update_flag  = 1;
                    minutes                     = data.getIntExtra("rem_minutes", 0);
                    seconds                     = data.getIntExtra("rem_seconds", 0);
                    progress                    = data.getIntExtra("rem_progress", 0);
                    do_continue_same_trxn       = data.getIntExtra("continue_same_txn",0);

                    // The timers restart only when the child reports continue_same_txn as 1.
                    // Otherwise the running timers go on from the restored time.
                    if(do_continue_same_trxn == 1) {
                        // The old timers never saw the zeroed time, so they are cancelled here; a
                        // cancelled java.util.Timer takes no new tasks, so fresh instances are
                        // needed before doTimerTask schedules again.
                        timerSession.cancel();
                        progressTimer.cancel();
                        timerSession = new Timer();
                        progressTimer = new Timer();
                        doTimerTask();
                    }
                }
                else {
                    // Passes the child's result code and data on unchanged as this activity's
                    // result.
                    setResult(resultCode, data);
                    finish();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops the clock and finishes with RESULT_CANCELED, result "txn_session_timeout" and the
     * payment_response {"error":"Transaction timeout."}.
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
            setResult(Activity.RESULT_CANCELED, intent);
            finish();

    }

    protected void onStart() {
        // Publishes this instance in StaticDataModel as the top payment screen before the
        // framework's onStart.
        StaticDataModel.PAY_ACTIVITY_STACK_TOP = 4;
        StaticDataModel.topActivityPayOpt = PWEPaymentOptionActivity.this;
        super.onStart();
    }

    /**
     * Allows taps again, marks the app as not minimized, and finishes with a timeout if the
     * session expired while the app was in the background (see updateRemainingTime).
     */
    protected void onResume() {

      open_payment_option = true;
      TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(PWEPaymentOptionActivity.this);
      txnTimeOutHandler.setIsMinimize(false);


        if (txnTimeOutHandler.IsTxnSessionExpire()) {
            setTimoutResult();
        }
        super.onResume();
    }

    /**
     * Shows the amount in both amount fields. It goes float to double to Float string to Double,
     * so for 0.1f the widened double 0.10000000149011612 passes through Float.toString as "0.1"
     * and prints as 0.1.
     */
    private void setBasicInfo() {

        // set payable amount at required fields
        Float paymentAmount = paymentInfoHandler.getPayAmount();
        double amount = paymentAmount.floatValue();
        Double final_amount = Double.parseDouble(new Float(amount).toString());
        tv_initial_amount_to_pay.setText(" "+getApplicationContext().getString(R.string.rupees)+ " "+final_amount);
        tv_total_amount_payable.setText(" "+getApplicationContext().getString(R.string.rupees)+ " "+ final_amount);
    }

    /**
     * The toolbar up arrow acts like back; every other item goes to the framework handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        int id = item.getItemId();

        if(id == android.R.id.home){

            if(cancel_rsn_en_flag == 1)
                doContinueTransaction(false);
            else
                showUserCancelDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks the app as minimized so that an expiry while paused doesn't finish the screen at once;
     * onResume handles it instead.
     */
    protected void onPause() {
        TxnTimeoutHandler txnTimeoutHandler = new TxnTimeoutHandler(PWEPaymentOptionActivity.this);
        txnTimeoutHandler.setIsMinimize(true);
        super.onPause();
    }

    /**
     * Shows or hides the no-internet label from the "is_connected" extra; as a field it exists
     * before initViews registers it.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getExtras().getBoolean("is_connected")) {
                tv_internet_label.setVisibility(View.GONE);
            } else {
                tv_internet_label.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Shows a long "No Internet Connection" snackbar on the root layout; both callbacks do
     * nothing.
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

    /**
     * Sets the shared flag that gates the countdown: 1 lets ticks remove seconds, and 0 freezes
     * the clock.
     */
    public void updateSessionStartFlag(boolean flag)
    {
        if(flag)
            StaticDataModel.txnSessionStartFlag = 1;
        else
            StaticDataModel.txnSessionStartFlag = 0;

    }

    /**
     * Finishes with a timeout only while the app isn't minimized, freezing the countdown first;
     * otherwise the stored expiry flag leaves it to onResume.
     */
    public void showSessionTimeOut()
    {
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(PWEPaymentOptionActivity.this);

        if(!txnTimeOutHandler.IsMinimize()) {
            updateSessionStartFlag(false);
            setTimoutResult();
        }

    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered; the catch ignores it so teardown goes on.
        try{
            if (broadcastReceiver!=null)
                unregisterReceiver(broadcastReceiver);
        }
        catch (Exception e){
        }
        // Cancelling both timers stops any further ticks from posting view updates after the
        // activity is destroyed.
        timerSession.cancel();
        progressTimer.cancel();
        super.onDestroy();
    }

    /**
     * Plays the no_internet animation on the label once, at creation, after resetting any
     * animation already running on it.
     */
    private void NoInternetAnimation() {

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.no_internet);
        animation.reset();
        tv_internet_label.clearAnimation();
        tv_internet_label.startAnimation(animation);
    }

}
