/*
 * Runs the saved-card payment screen: stored cards are parsed from a JSON string held by
 * MerchentPaymentInfoHandler, one is picked from a RecyclerView, a CVV is typed or waived, and the
 * Pay button hands an RSA-encrypted, Base64 CVV plus the card id to PWEProcessPaymentActivity
 * through startActivityForResult. Amounts, convenience fee and any discount coupon come from
 * PayAmountHelper and are redrawn by setBasicInfo, and any change of card or CVV drops an applied
 * coupon. A session countdown kept in static minutes/seconds/progress fields is ticked by two
 * java.util.Timer tasks posting to main-thread Handlers, shows mm:ss in a menu item and ends the
 * activity with a timeout result at zero. Card deletion and user cancellation go to REST endpoints
 * through Retrofit; cancellation can require a reason and offers one retry after a network
 * failure. onCreate must load the helpers, discount list and intent extras before initViews, which
 * starts the timers and draws the amounts from them.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.TxnTimeoutHandler;

import adapters.CancellationReasonAdapter;
import adapters.CardsAdapter;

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
import android.widget.TextView;
import android.widget.Toast;

import clientRequestsApi.RetroAPI;

import com.squareup.picasso.Picasso;

import datamodels.CancellationReasonModel;
import datamodels.CardDataModel;
import datamodels.DiscountCodeDataModel;
import datamodels.StaticDataModel;

import helper.PWEDiscountCodeHelper;
import helper.PayAmountHelper;
import helper.RsaHelper;
import helper.ToStringConverterFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import listeners.CancelReasonListener;
import listeners.ConnectionDetector;
import listeners.CvvListener;
import listeners.DiscountCodeListener;
import listeners.KeyBoardListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * One OnClickListener serves every button and discount view wired in initViews; onClick tells them
 * apart by view id.
 */
public class SavedCardActivity extends AppCompatActivity  implements View.OnClickListener {

    //define view variables

    private CardsAdapter card_list_adapter;
    private RecyclerView recyclerView_Cards;
    private LinearLayoutManager layoutManager_cards;

    /**
     * Layout manager for the cancellation-reason list, kept apart from the one used by the card
     * list.
     */
    private LinearLayoutManager layoutManager_c_rasons;
    /**
     * Holds the cards in the same order as the stored saved-card JSON array, so an adapter
     * position is also an index into that array; handleDeleteCardResponse depends on this when it
     * removes an entry from both.
     */
    private ArrayList<CardDataModel> cardDataList = new ArrayList<>();

    private static int lunhFlag = 0;
    private static int setErrorFlag = 0;
    /**
     * Counts failed cancel requests: one failure offers a retry, the second ends the transaction.
     * It is static, so onCreate resets it, and retryCancelRequest sets it back to 0 after the
     * second failure.
     */
    public static int retry_cancel_count = 0;
    /**
     * Snapshot that stopTimer takes of the live time before zeroing it; setCancelResult returns
     * these values to the caller so the countdown can resume there.
     */
    public static int minutes_to_back = 0 ,seconds_to_back = 0;
    public static int progress_to_back = 0;

    /**
     * Live countdown and progress state, seeded from the launching intent. Only the Handler-posted
     * runnables in doTimerTask change them, so every change happens on the main thread. Being
     * static, the values are shared with any other instance of this class.
     */
    public static int minutes = 0,seconds = 0,progress = 0;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper; timer ticks post through it and may therefore touch views and the menu.
     */
    final Handler handler = new Handler();
    /**
     * Not final because onActivityResult replaces both timers with new instances before
     * rescheduling.
     */
    Timer timerSession = new Timer();
    Timer progressTimer = new Timer();
    final Handler progresshandler = new Handler();
    TimerTask mTimerTask;
    TimerTask progressTimerTask;
    /**
     * 1 lets each tick write the remaining time to the menu and trigger expiry at 0:00; stopTimer
     * sets it to 0 so ticks after a stop change nothing visible.
     */
    public int remaining_time_update_flag = 1;
    public int count;
    /**
     * Becomes 1 only once the options menu exists. Timer ticks can start before that, so every
     * access to pwe_pay_opt_menu is guarded by this flag.
     */
    private int create_options_menu_flag = 0;
    /**
     * Set to 1 just before a confirmed cancel and sent as the status parameter of the cancel
     * request.
     */
    private static int status_cancel;
    boolean cancelTransaction = false;
    public String access_key = "";
    public MerchentPaymentInfoHandler payinfoHandler;

    /**
     * Set to 1 when the processing activity returns "invalid_input_data"; setCancelResult passes
     * it back as "continue_same_txn".
     */
    public static int do_continue_same_trxn = 0;

    /**
     * An empty card_id means no card is selected; validateCardNumber and validateApplyDiscountCode
     * both test it.
     */
    private String card_id       = "";
    private String card_type     = "";
    private String cvv           = "";

    /**
     * 1 while the CVV field is in use, 0 while the "don't have CVV" box is ticked; validation and
     * the payment parameters read it.
     */
    private int    is_cvv           = 1;
    private String saved_card       = "";
    private String paymentoption    = "";
    /**
     * Sent as "iscvv": "off" when a CVV is entered (is_cvv 1) and "on" when the no-CVV box is
     * ticked, so it follows the checkbox state, not is_cvv.
     */
    private String is_cvv_param     = "";

    private String exp_date         = "";

    private String selected_coupon = null;
    private String otherbankname    = "";

    private String userAgent        = "";
    private String device           = "";
    private String bankname         = "";

    public int ismobile = 1;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_card);

        // Needed by the no-CVV checkbox listener, which hides the keyboard when the box is ticked.
        keyBoardListener = new KeyBoardListener();

        // These flags are static and outlive a previous visit to this screen, so each new start
        // clears them.
        setErrorFlag = 0;
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        create_options_menu_flag = 0;

        remaining_time_update_flag = 1;

        is_cvv = 1;
        // Cleared when a payment starts and set again in onResume and on CVV failure, so a second
        // tap cannot launch a second processing activity.
        open_payment_option = true; // for disable repeated payment

        rsaHelper = new RsaHelper();
        //intit toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //add top bar back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both helpers must exist before setBasicInfo, the discount helper and the menu timer run,
        // since they all read payment state through them.
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        pamtHelper     = new PayAmountHelper(this);

        Intent intentRemTime = getIntent();

        // Passed through unchanged to the processing activity when paying.
        selectedCouponIdList = intentRemTime.getStringArrayListExtra("selectedCouponIdList");
        // A missing extra falls back to 0; with 0:00 the first tick finds zero time and cancels
        // the session timer.
        minutes = intentRemTime.getIntExtra("rem_minutes",0);
        seconds = intentRemTime.getIntExtra("rem_seconds",0);
        progress = intentRemTime.getIntExtra("current_progress",0);

        // JSON array string of stored cards, parsed by showCards.
        saved_card = payinfoHandler.getSavedCards();


        // Test mode switches the whole base URL. The trailing slash matters, because Retrofit
        // rejects a base URL that does not end in "/".
        if(payinfoHandler.getPaymentMode().equals("test"))
        {
            EndPointUrl = StaticDataModel.REST_BASE_URL_TEST+"/webservice/";
        }
        else
        {
            EndPointUrl = StaticDataModel.REST_BASE_URL+"/webservice/";
        }
        // validateApplyDiscountCode refuses a coupon while this is empty.
        txn_id = payinfoHandler.getMerchantTxnId();


        // set discount code listener
        discountCodeHelper = new PWEDiscountCodeHelper(this, mode_selected_for_discount, "creditcard");
        // Lets the discount helper call back into this activity: validation goes to
        // validateApplyDiscountCode and amount refresh to setBasicInfo, while the selected-code
        // callback has an empty body. mode_selected_for_discount already holds "savedcardview"
        // here, because field initialisers run before onCreate.
        discountCodeHelper.setDiscountCodeListener(new DiscountCodeListener() {
            @Override
            public void applySelectedDiscountCode(DiscountCodeDataModel discounCode, int selectedCouponPosition) {
            }

            @Override
            public JSONObject validateApplyDiscount(String discount_code) {
                return validateApplyDiscountCode(discount_code);
            }

            @Override
            public void setBasicPaymentInfo() {
                setBasicInfo();
            }
        });
        // Must be read before initViews, because setBasicInfo decides from it whether the discount
        // section is shown.
        is_discount_enabled = payinfoHandler.getIsDiscountCouponEnabled();

        // Starts every visit with no coupon applied, so amounts begin undiscounted.
        pamtHelper.resetAppliedCouponFlag(false,"","","");
        // Loaded before initViews because setBasicInfo shows its size as the available-code count.
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);
        // set merchant details
        try {
            // Any exception from the name lookup falls back to the same default title as an empty
            // name.
            if (!payinfoHandler.getMerchantName().isEmpty() && !payinfoHandler.getMerchantName().equals("") && payinfoHandler.getMerchantName() != null) {
               getSupportActionBar().setTitle(payinfoHandler.getMerchantName());
            } else {
               getSupportActionBar().setTitle("Pay with mellalix");
            }
        } catch (Exception e) {
            getSupportActionBar().setTitle("Pay with mellalix");
        }

        // Clears the shared minimise marker when this screen is created.
        StaticDataModel.IS_APP_MINIMIZE = 0;

        // Static, so a reason chosen on an earlier visit is cleared before the reason list is
        // built.
        cancellation_reason  ="";
        //init views
        initViews();
        // Runs after initViews because it works on views found there; it hides the selection panel
        // until a card is tapped.
        showSelectedCard(false);
        // Also depends on initViews, since it sets an adapter on the reason RecyclerView found
        // there.
        configureCancellationReason();
        // The label's visibility is driven by the connectivity receiver; this only starts its
        // animation.
        NoInternetAnimation();

    }

    /**
     * When reasons are enabled, the stored reason string is treated as a JSON-style array and
     * split by hand: brackets and double quotes are removed, then it is split on commas. For
     * example ["Too slow","Changed mind"] gives ids 0 and 1, and "Any other reason" is appended
     * with id 2. With reasons disabled, the cancel button goes straight to the confirmation
     * dialog.
     */
    private void configureCancellationReason()
    {
        if(payinfoHandler.getIsCReasonEabled() == 1)
        {
            cancel_rsn_en_flag = 1;

            String[] reasonArray = payinfoHandler.getCancelReasons()
                    .replace("[","")
                    .replace("]","")
                    .replace("\"","")
                    .split(",");

            crList = new ArrayList<>();

            for(int i=0;i<reasonArray.length;i++)
            {
                crList.add(new CancellationReasonModel(i,reasonArray[i],false));
            }
            // The free-text option must stay last, because selectReason treats the last position
            // as "other".
            crList.add(new CancellationReasonModel(reasonArray.length,"Any other reason",false));

            initCancelReasonAdapter();
        }
        else
        {
            cancel_rsn_en_flag = 0;
        }
    }
    /**
     * Wires reason selection: one tap selects exactly one row, and the chosen text is saved in the
     * static cancellation_reason.
     */
    private void initCancelReasonAdapter()
    {
        cancellation_reason_adapter = new CancellationReasonAdapter(crList,getApplicationContext(),this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);

        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel reason, boolean selection_flag, int Position) {
                // Single choice: only the tapped position stays selected, and the whole list is
                // redrawn.
                for(int i=0;i<crList.size();i++)
                {
                    if(i == Position)
                    {
                        crList.get(i).setSelected_flag(true);
                    }
                    else
                    {
                        crList.get(i).setSelected_flag(false);
                    }
                }
                cancellation_reason_adapter.notifyDataSetChanged();

                // The last row is the free-text option. cancellation_reason is cleared so
                // validateCancellation reads the typed text instead.
                if(Position == crList.size()-1)
                {
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                }
                else
                {
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    cancellation_reason = reason.getReason();
                }
            }
        });
    }
    /**
     * Returns true at once when reasons are disabled. Otherwise it needs either typed text (for
     * the other option) or a chosen row; a failure sets a field error or shows a centred toast and
     * returns false.
     */
    public boolean validateCancellation()
    {
        boolean flag = true;

        if(payinfoHandler.getIsCReasonEabled() == 1)
        {
            if(is_other_reason_flag)
            {
                // Copies the typed text into cancellation_reason, so the value sent by
                // sendUserCancelRequest is the one just checked.
                cancellation_reason = editOtherCancelReason.getText().toString();
                if(cancellation_reason != null && !cancellation_reason.equals("") && !cancellation_reason.isEmpty())
                {
                    flag = true;
                }
                else
                {
                    flag = false;
                    editOtherCancelReason.setError("Please enter reason");
                }
            }
            else
            {
                if(cancellation_reason != null && !cancellation_reason.equals("") && !cancellation_reason.isEmpty())
                {
                    flag = true;
                }
                else
                {
                    flag = false;
                    Toast toast = Toast.makeText(getApplicationContext(),"Please select cancellation reason",Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
            }
        }


        return flag;
    }
    /**
     * true brings back the payment view and hides the reason panel; false does the reverse, so the
     * two never show at the same time.
     */
    private void doContinueTransaction(boolean do_continue)
    {
        if(do_continue)
        {
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        }
        else
        {
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
        }
    }

    private KeyBoardListener keyBoardListener;
    /**
     * Finds every view, sets click listeners, then in order starts the countdown, draws the
     * amounts and fills the card list. Those last calls depend on payinfoHandler, pamtHelper,
     * discount_list and is_discount_enabled, which onCreate sets before calling this.
     */
    private void initViews()
    {
        // Listens for the app's own "ConnectivityBroadCast" action; onDestroy unregisters it.
        registerReceiver(broadcastReceiver, new IntentFilter("ConnectivityBroadCast"));
        tv_internet_label = (TextView) findViewById(R.id.no_internet_text);

        // Not cancelable, so the user cannot dismiss it while a delete or cancel request is
        // pending; every callback path dismisses it.
        progressDialog = new ProgressDialog(this,R.style.PweProgressDialogTheme);
        //set message
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        tv_initial_amount_to_pay = (TextView)findViewById(R.id.text_payble_amt_pay_options);
        tv_total_amount_payable = (TextView) findViewById(R.id.text_total_payment_amount);
        tv_conv_fee_header = (TextView) findViewById(R.id.txt_conv_fee);

        tvCvvError = (TextView) findViewById(R.id.text_cvv_error);

        recyclerView_Cards = (RecyclerView) findViewById(R.id.rvCards);
        layoutManager_cards = new LinearLayoutManager(this);
        recyclerView_Cards.setLayoutManager(layoutManager_cards);
        recyclerView_Cards.setHasFixedSize(true);

        linearLayoutcertificateHolder = (LinearLayout) findViewById(R.id.linear_layout_certificates);
        linearLayoutRoot              = (LinearLayout) findViewById(R.id.root_linear_saved_card);
        linear_test_env_notif_holder  = (LinearLayout) findViewById(R.id.linear_test_notification_holder);

        linearSelectedSavedCardLayout = (LinearLayout) findViewById(R.id.linear_selected_card_layout);
        imgSelectedCardType           = (ImageView) findViewById(R.id.img_selected_card_type);
        tvSelectedCard                = (TextView) findViewById(R.id.text_selected_saved_card_no);
        tvSelectedCardLabel           = (TextView) findViewById(R.id.text_selected_card_check_label);
        checkDontHaveCVVSelectedCard  = (CheckBox) findViewById(R.id.selected_check_dont_have_cvv);
        editCVVSelectedCard = (EditText) findViewById(R.id.selected_edit_cvv_number);

        // Ticking or unticking clears the CVV and drops any applied coupon. Ticked sets is_cvv to
        // 0 and hides the field and error; unticked shows the field and sets is_cvv back to 1.
        checkDontHaveCVVSelectedCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                editCVVSelectedCard.setText("");
                resetDiscounts();
                if(checkDontHaveCVVSelectedCard.isChecked())
                {
                    editCVVSelectedCard.setVisibility(View.GONE);
                    tvCvvError.setVisibility(View.GONE);
                    is_cvv = 0;
                    cvv = "";
                    keyBoardListener.hideKeyboard(SavedCardActivity.this);
                }
                else
                {
                    editCVVSelectedCard.setVisibility(View.VISIBLE);
                    is_cvv = 1;
                }
            }
        });

        // Every edit of the CVV drops an applied coupon through resetDiscounts, so a coupon never
        // stays applied to a CVV other than the one checked when it was applied.
        editCVVSelectedCard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                resetDiscounts();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Hidden at first; showSelectedCard(true) shows these views once a card is tapped.
        tvSelectedCard.setVisibility(View.INVISIBLE);
        imgSelectedCardType.setVisibility(View.INVISIBLE );
        checkDontHaveCVVSelectedCard.setVisibility(View.INVISIBLE);
        editCVVSelectedCard.setVisibility(View.INVISIBLE);
        tvSelectedCardLabel.setVisibility(View.INVISIBLE);

        linearAppliedDiscountCodeHolder   = (LinearLayout) findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder     = (LinearLayout) findViewById(R.id.linear_apply_discount_holder_n);
        // This row, the forward arrow and the reset icon all go to onClick, which checks card and
        // CVV before opening the coupon sheet.
        linearApplyDiscountCodeHolder.setOnClickListener(this);
        viewDiscountDivider               = findViewById(R.id.view_divider_discount_code);
        ivShowDiscountCodePopup           = (ImageView)findViewById(R.id.image_apply_discount_forward);
        tvAvailableCodesCount             = (TextView) findViewById(R.id.text_available_discount_count);
        ivShowDiscountCodePopup.setOnClickListener(this);

        tvAppliedDiscountCode             = (TextView) findViewById(R.id.text_applied_discount_code_n);
        tvAppliedDiscountType             = (TextView) findViewById(R.id.text_applied_discount_type);
        tvDiscountAmount                  = (TextView) findViewById(R.id.text_discount_amount);
        buttonResetAppliedDiscount        = (ImageView) findViewById(R.id.btn_reset_applied_discount_code_n);
        buttonResetAppliedDiscount.setOnClickListener(this);

        linearDiscountCodeHolder          = (LinearLayout) findViewById(R.id.linear_discount_code_holder);


        tvDiscountedAmount                = (TextView) findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount             = (TextView) findViewById(R.id.text_discounted_conv_fee);

        linearDiscountedAmountHolder      = (LinearLayout) findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder   = (LinearLayout) findViewById(R.id.linear_discounted_conv_fee_holder);

        tvAmtPayablelabel                 = (TextView)findViewById(R.id.text_amt_payable_label);

        // A banner shows only in test mode, matching the test base URL chosen in onCreate.
        if(payinfoHandler.getPaymentMode().equals("test"))
        {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        }
        else
        {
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
        linearMainViewHolder     = (LinearLayout) findViewById(R.id.linear_save_cardview_holder);

        editOtherCancelReason    = (EditText) findViewById(R.id.edit_other_reason);

        linearOtherReasonHolder  = (LinearLayout) findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);

        buttonPayDebit = (Button) findViewById(R.id.button_pay_saved_card);
        buttonPayDebit.setOnClickListener(this);

        buttonUserCancell = (Button) findViewById(R.id.button_cancel_trxn_sc);
        buttonUserCancell.setOnClickListener(this);

        // Starts the countdown before the menu exists; the ticks hold off on menu updates until
        // create_options_menu_flag is 1.
        doTimerTask();

        // Needs discount_list and is_discount_enabled, which onCreate sets before calling
        // initViews.
        setBasicInfo(); // set initial payment amount and applied discount coupon details

        showCards();
    }
    /**
     * Sent as they are in the result of validateApplyDiscountCode.
     */
    public String bin_number    = "";
    public String bank_wallet_name = "";

    /**
     * Works out which surcharge mode applies and fills the amount, fee and coupon views. The mode
     * is "savedcard" only if the customer-surcharge JSON has a "savedcard" key; a missing key or a
     * parse error gives "creditcard". With a coupon applied, the figures use
     * mode_selected_for_discount ("savedcardview"); otherwise they use mode_selected. Any figure
     * left at 0 hides its fee row.
     */
    private void setBasicInfo()
    {

        String payable_label    = " Payable Amount";
        float final_payable_amount_with_discount = 0;

        float initial_conv_fee  = 0;

        String applied_discount_code = "";
        float applied_discount_amount = 0 , discounted_amount_payable = 0, final_conv_fee_with_discount = 0;

        String tdrs = "";

        mode_selected = "creditcard";

        // Without customer surcharge the mode stays "creditcard", because it was set just above.
        if(payinfoHandler.getIsCustomerSurcharge() == 1) // change surcharge mode if true
        {
            tdrs = payinfoHandler.getCustomerSurchargeDetails();
            try {
                JSONObject tdrObject = new JSONObject(tdrs);
                if (tdrObject.has("savedcard")) {
                    mode_selected = "savedcard";
                } else {
                    mode_selected = "creditcard";
                }

            } catch (JSONException e)
            {
                mode_selected = "creditcard";
                e.printStackTrace();
            }
        }

        float initial_payment_amount = pamtHelper.getPaymentAmount(mode_selected);

        String discount_type = " (" + payinfoHandler.getAppliedDiscountType()+")";
        if(is_discount_enabled)
        {
            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
            // With an empty list the count text is left as it was.
            if(discount_list.size() > 0)
            {
                tvAvailableCodesCount.setText(discount_list.size()+" discount code available");
            }

            // In the applied branch initial_conv_fee stays 0, so the fee header is hidden below
            // and only the discounted fee row can show a fee.
            if(payinfoHandler.getIsDiscountCouponApplied()) {
                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);

                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);

                linearApplyDiscountCodeHolder.setVisibility(View.GONE);

                payable_label = "Transaction Amount";

                // set discount coupon applied details from payinfo handler
                initial_payment_amount = pamtHelper.getInitialPaymentAmount();
                applied_discount_code = payinfoHandler.getAppliedDiscountCouponCode()+" Applied";
                applied_discount_amount = pamtHelper.getDiscountAmount(mode_selected_for_discount);
                discounted_amount_payable = pamtHelper.getDiscountedAmountPayable(mode_selected_for_discount);

                final_payable_amount_with_discount = pamtHelper.getDiscountedPaymentAmount(mode_selected_for_discount);
                final_conv_fee_with_discount = pamtHelper.getDiscountedConvenienceFee(mode_selected_for_discount);
            }
            else
            {
                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);

                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                linearDiscountedAmountHolder.setVisibility(View.GONE);

                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);

                // Without a coupon, final_conv_fee_with_discount stays 0, which hides the
                // discounted-fee row further down.
                final_payable_amount_with_discount = pamtHelper.getPaymentAmount(mode_selected);
                initial_conv_fee        = pamtHelper.getConvenienceFee(mode_selected);
            }
        }
        else {
            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            viewDiscountDivider.setVisibility(View.GONE);

            final_payable_amount_with_discount = pamtHelper.getPaymentAmount(mode_selected);
            initial_conv_fee        = pamtHelper.getConvenienceFee(mode_selected);
        }

        // Floats are joined as text, so 250.5f shows as "250.5" and 100f as "100.0", after the
        // rupees string resource.
        tv_initial_amount_to_pay.setText(" "+getApplicationContext().getString(R.string.rupees)+" "+initial_payment_amount);

        // Exact float comparison: only a fee of exactly zero hides the header.
        if(initial_conv_fee == 0)
        {
            tv_conv_fee_header.setVisibility(View.GONE);
        }
        else
        {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " + initial_conv_fee + " ( Convenience fee )");
        }

        // set applied discount code details
        tvAppliedDiscountCode.setText(applied_discount_code);
        // Built from the stored discount type even when no coupon is applied; the holder showing
        // it is hidden then.
        tvAppliedDiscountType.setText(discount_type);
        tvDiscountAmount.setText("- "+getApplicationContext().getString(R.string.rupees)+" "+applied_discount_amount);

        if(final_conv_fee_with_discount == 0)
        {
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        }
        else
        {
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ "+getApplicationContext().getString(R.string.rupees)+" "+final_conv_fee_with_discount);
        }

        tvDiscountedAmount.setText(" "+getApplicationContext().getString(R.string.rupees)+" "+discounted_amount_payable);
        tv_total_amount_payable.setText(" "+getApplicationContext().getString(R.string.rupees) + " " + final_payable_amount_with_discount);


        // The pay button label is reset on every refresh.
        buttonPayDebit.setText(" Pay ");
        tvAmtPayablelabel.setText(payable_label);


    }

    private List<CancellationReasonModel> crList  = new ArrayList<>();
    private CancellationReasonAdapter cancellation_reason_adapter;

    private LinearLayout linear_test_env_notif_holder;
    private EditText editOtherCancelReason;
    public TextView tvCvvError;
    Button buttonPayDebit;
    Button buttonUserCancell;
    LinearLayout linearCancellationReason;
    LinearLayout linearOtherReasonHolder;
    LinearLayout linearMainViewHolder;
    private RecyclerView recyclerView_cancellationReason;
    private TextView tv_conv_fee_header, tv_initial_amount_to_pay;
    private TextView tv_total_amount_payable;
    public TextView tv_internet_label;
    public LinearLayout linearSelectedSavedCardLayout,linearApplyDiscountCodeHolder, linearAppliedDiscountCodeHolder, linearDiscountCodeHolder,linearDiscountedAmountHolder, linearConvFeeWithDiscountHolder;
    public ImageView imgSelectedCardType;
    public CheckBox checkDontHaveCVVSelectedCard;
    public EditText editCVVSelectedCard;
    public TextView tvSelectedCard, tvSelectedCardLabel;

    public   TextView tvAvailableCodesCount,tvAppliedDiscountCode, tvAppliedDiscountType, tvDiscountAmount;
    public   TextView tvDiscountedAmount,tvConvFeeWithDiscount, tvAmtPayablelabel;
    public   ImageView buttonResetAppliedDiscount, ivShowDiscountCodePopup ;


    public View viewDiscountDivider;

    private boolean is_other_reason_flag;
    /**
     * Static, so the reason survives until onCreate or a new selection changes it; it is the value
     * sent with the cancel request.
     */
    private static String cancellation_reason = "";
    private Button buttonAbort,buttonContinue ;
    private int cancel_rsn_en_flag;
    private PWEDiscountCodeHelper discountCodeHelper;
    public PayAmountHelper pamtHelper;

    /**
     * Rebuilds the card list from the saved-card JSON string. Each entry needs an int
     * "saved_card_id" and string "saved_card_number" and "card_type". A parse error stops the
     * loop, keeps the cards already added and still sets up the adapter; an empty array gives an
     * empty list.
     */
    private void showCards()
    {
        cardDataList.clear();
        try {
            JSONArray cardJArray = new JSONArray(saved_card);
            for (int i = 0; i < cardJArray.length(); i++)
            {
                JSONObject jObj = cardJArray.getJSONObject(i);

                cardDataList.add(new CardDataModel(jObj.getInt("saved_card_id"), jObj.getString("saved_card_number"), jObj.getString("card_type")));
            }
       } catch (JSONException e)
        {
            e.printStackTrace();
        }

        initializeAdapter(cardDataList);
    }

    /**
     * Both branches untick the no-CVV box and clear the CVV. CompoundButton only calls its
     * listener when the checked state really changes, so only a box that was ticked runs the
     * listener and sets is_cvv back to 1.
     */
    public void showSelectedCard(boolean do_show)
    {
        if(do_show)
        {
            linearSelectedSavedCardLayout.setVisibility(View.VISIBLE);
            tvSelectedCard.setVisibility(View.VISIBLE);
            imgSelectedCardType.setVisibility(View.VISIBLE);
            checkDontHaveCVVSelectedCard.setVisibility(View.VISIBLE);
            tvSelectedCardLabel.setVisibility(View.VISIBLE);
            editCVVSelectedCard.setVisibility(View.VISIBLE);

            checkDontHaveCVVSelectedCard.setChecked(false);
            editCVVSelectedCard.setText("");
        }
        else
        {
            linearSelectedSavedCardLayout.setVisibility(View.GONE);
            tvSelectedCard.setVisibility(View.GONE);
            imgSelectedCardType.setVisibility(View.GONE );

            checkDontHaveCVVSelectedCard.setVisibility(View.GONE);
            editCVVSelectedCard.setVisibility(View.GONE);
            tvCvvError.setVisibility(View.GONE);
            tvSelectedCardLabel.setVisibility(View.GONE);


            checkDontHaveCVVSelectedCard.setChecked(false);
            editCVVSelectedCard.setText("");
        }

    }
    /**
     * Sets the card adapter and its callbacks. Selecting a card shows the CVV panel, stores the
     * card's id and type, and drops any coupon; deleting sends the delete request and hides the
     * panel straight away, before the server answers.
     */
    private void initializeAdapter(ArrayList<CardDataModel> cardDataLists){

        cardDataList = cardDataLists;

        card_list_adapter = new CardsAdapter(cardDataList, getApplicationContext(), SavedCardActivity.this);
        recyclerView_Cards.setAdapter(card_list_adapter);

        card_list_adapter.setSelectedCvvListener(new CvvListener() {
            @Override
            public void selectedCardDetails(CardDataModel card, String cvvv, int selectedCardPosition, boolean is_cvvv)
            {
            }

            @Override
            public void selectCard(CardDataModel card_data, int selectedCardPosition)
            {
                showSelectedCard(true);
                setSelectedCardDetails(card_data);
                resetDiscounts();
            }

            @Override
            public void deleteCard(CardDataModel card, int  selectedCardPosition)
            {
                // This local copy hides the card_id field, so deleting does not change the
                // currently selected id.
                String card_id = Integer.toString(card.card_id);
                deleteSavedCard(card_id,selectedCardPosition);

                showSelectedCard(false);
                resetDiscounts();

            }
        });
    }

    /**
     * Stores the card id and type used by validation and payment, and picks an icon by exact,
     * case-sensitive type match. An unknown type leaves the image view as it was.
     */
    private void setSelectedCardDetails(CardDataModel card)
    {
        card_id       = Integer.toString(card.card_id);
        card_type     = card.card_type;
        tvSelectedCard.setText("" + card.card_str);

        if (card.card_type.equals("mastercard")) {
            Picasso.get().load(R.drawable.icon_mastercard_large).fit().error(R.drawable.placeholder).into(imgSelectedCardType);
        } else if (card.card_type.equals("rupay")) {
            Picasso.get().load(R.drawable.rupay_icon).fit().error(R.drawable.placeholder).into(imgSelectedCardType);
        } else if(card.card_type.equals("elo")){
            Picasso.get().load(R.drawable.elo_icon).fit().error(R.drawable.placeholder).into(imgSelectedCardType);
        }else if(card.card_type.equals("visaelectron")){
            Picasso.get().load(R.drawable.visa_electron).fit().error(R.drawable.placeholder).into(imgSelectedCardType);
        }else if(card.card_type.equals("maestro")){
            Picasso.get().load(R.drawable.maestro_icon).fit().error(R.drawable.placeholder).into(imgSelectedCardType);
        }else if(card.card_type.equals("forbrugsforeningen")){
            Picasso.get().load(R.drawable.elo_icon).fit().error(R.drawable.placeholder).into(imgSelectedCardType);
        }
        else if(card.card_type.equals("dankort")){
            Picasso.get().load(R.drawable.dankort_icon).fit().error(R.drawable.placeholder).into(imgSelectedCardType);
        }

        else if (card.card_type.equals("visa"))
        {
            Picasso.get().load(R.drawable.icon_visa_large).fit().error(R.drawable.placeholder).into(imgSelectedCardType);
        }
        else if (card.card_type.equals("amex"))
        {
            Picasso.get().load(R.drawable.amex_icon).fit().error(R.drawable.placeholder).into(imgSelectedCardType);
        }
        else if (card.card_type.equals("dinersclub"))
        {
            Picasso.get().load(R.drawable.diners_club_icon).fit().error(R.drawable.placeholder).into(imgSelectedCardType);
        }
        else if (card.card_type.equals("discover"))
        {
            Picasso.get().load(R.drawable.discover_icon).fit().error(R.drawable.placeholder).into(imgSelectedCardType);
        }
        else if (card.card_type.equals("unionpay"))
        {
            Picasso.get().load(R.drawable.union_pay_icon).fit().error(R.drawable.placeholder).into(imgSelectedCardType);
        }
        else if (card.card_type.equals("jcb"))
        {
            Picasso.get().load(R.drawable.jcb_icon).fit().error(R.drawable.placeholder).into(imgSelectedCardType);
        }

    }

    /**
     * Builds a new Retrofit client for each call. ToStringConverterFactory is used so the body
     * arrives as a raw String. Retrofit on Android runs these callbacks on the main thread, so
     * they can touch views and dialogs directly.
     */
    public void deleteSavedCard(String card_id,int selected_card_position)
    {

        progressDialog.show();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(EndPointUrl).addConverterFactory(new ToStringConverterFactory()).build();
        RetroAPI rApi = retrofit.create(RetroAPI.class);
        String access_id = payinfoHandler.getMerchantAccessKey();

        rApi.deleteSavedCard(access_id,card_id).enqueue(new retrofit2.Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response)
            {

                try
                {

                    // On a non-success HTTP status the body is null; the exception that follows is
                    // caught below and shown as "Please try again".
                    String responseJson = response.body().toString();

                    handleDeleteCardResponse(responseJson,selected_card_position);

                }
                catch (Exception e)
                {
                    if(progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }

                    Toast toast = Toast.makeText(getApplicationContext(),"Please try again",Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t)
            {

                if(progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }

                Toast toast = Toast.makeText(getApplicationContext(),"Server error occured,Please try again",Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();

            }
        });
    }

    /**
     * When "status" is true, removes the card at the same index from the in-memory list and from
     * the stored JSON, then saves the rebuilt array. For example, with stored cards [A,B,C] and
     * position 1, both become [A,C]. A false status shows a toast; a missing or non-boolean status
     * goes to the JSONException branch.
     */
    private void handleDeleteCardResponse(String responseJson,int position)
    {
        try
        {
            JSONObject responseObj = new JSONObject(responseJson);

            boolean status = responseObj.getBoolean("status");

            if(status)
            {
                cardDataList.remove(position);
                card_list_adapter.removeCard(cardDataList);
                JSONArray savedCards = new JSONArray(payinfoHandler.getSavedCards());


                JSONArray newlist = new JSONArray();

                int len = savedCards.length();
                if (savedCards != null) {
                    for (int i=0;i<len;i++)
                    {
                        if(i != position)
                        {
                            newlist.put(savedCards.get(i));
                        }

                    }
                }
                payinfoHandler.setSavedCards(newlist.toString());

            }
            else
            {
                Toast toast = Toast.makeText(getApplicationContext(),"Unable to delete the card ,Please try again",Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();

                if(progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }

            // Reached on both status branches, so the dialog is always closed when parsing
            // succeeds.
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

        }
        catch (JSONException e)
        {
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            Toast toast = Toast.makeText(getApplicationContext(),"Exception occured,Please try again",Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
    }

    private ProgressDialog progressDialog;

    public String    txn_id = "";

    private Menu pwe_pay_opt_menu;

    /**
     * mode_selected is overwritten by setBasicInfo; mode_selected_for_discount keeps
     * "savedcardview" and is the key for every discounted figure.
     */
    public String mode_selected = "savedcard", mode_selected_for_discount="savedcardview";

    public boolean is_discount_enabled = false;

    /**
     * Keeps the latest menu reference in case the system passes a new Menu when preparing it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        pwe_pay_opt_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * From here on the timer ticks may write the remaining time into menu_txn_session_time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.saved_card_menu_file, menu);
        pwe_pay_opt_menu         = menu;
        create_options_menu_flag = 1;
        return true;
    }

    /**
     * Schedules two fixed-rate tasks starting at once: the session tick every 1000 ms and the
     * progress tick every TXN_SESSION_PROGRESS_INTERVAL. Both run on Timer threads and only post
     * runnables, so the static state changes on the main thread. Calling this again on the same
     * cancelled Timer would throw, which is why onActivityResult creates new timers first.
     */
    public void doTimerTask()
    {
        mTimerTask = new TimerTask()
        {
            public void run()
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        // Zero time at the start of a tick means the session was stopped or ran
                        // out, for example after stopTimer. The session timer is cancelled, but
                        // runnables already posted still run.
                        if (minutes == 0 && seconds == 0)
                        {
                            if(create_options_menu_flag == 1) {
                                pwe_pay_opt_menu.findItem(R.id.menu_txn_session_time).setTitle("Session cancelled");
                            }

                            timerSession.cancel();
                        }
                        // The countdown only moves while txnSessionStartFlag is 1;
                        // updateSessionStartFlag(false) freezes it.
                        if (StaticDataModel.txnSessionStartFlag == 1)
                        {
                            if ((minutes == 0) && (StaticDataModel.txnSessionStartFlag == 1))
                            {
                                // Only one of this decrement and the next can run, because minutes
                                // is either 0 or above 0, so each tick removes exactly one second.
                                seconds--;
                            }
                            if(minutes > 0)
                            {
                                seconds--;
                            }
                            // At a minute boundary, seconds is set to 59 once it goes below 0.
                            // Example: 1:01 ticks to 1:00, and the next tick turns that into 0:59;
                            // from there the minutes == 0 path counts on.
                            if (seconds < 0 && minutes > 0)
                            {
                                seconds = 59;
                                minutes--;
                                // count goes up once for each minute rollover.
                                count++;
                            }

                            // Example: 0:01 ticks to 0:00, so updateRemainingTime(true) marks the
                            // session expired and may finish the activity, and the session timer
                            // is cancelled.
                            if (minutes == 0 && seconds == 0)
                            {
                                if(remaining_time_update_flag == 1) {
                                    //set remaining time information in global variable
                                    updateRemainingTime(true);
                                }
                                timerSession.cancel();

                            }else
                                {
                                if(remaining_time_update_flag == 1) {
                                    //set remaining time information in global variable
                                    updateRemainingTime(false);
                                }
                            }
                        }
                    }
                });
            }
        };
        timerSession.scheduleAtFixedRate(mTimerTask, 0, 1000);

        // Raises progress by one per interval and stops at 100, since only values up to 99 are
        // incremented. The timer is cancelled when progress equals TXN_STOP_PROGRESS_CODE, the
        // value stopTimer writes.
        progressTimerTask = new TimerTask() {

            public void run() {
                progresshandler.post(new Runnable() {
                    public void run() {
                        if(progress == StaticDataModel.TXN_STOP_PROGRESS_CODE)
                        {
                            progressTimer.cancel();
                        }
                        if (progress <= 99)
                        {
                            progress++;
                        }
                    }
                });
            }
        };

        progressTimer.scheduleAtFixedRate(progressTimerTask, 0,StaticDataModel.TXN_SESSION_PROGRESS_INTERVAL);

    }
    /**
     * When expired, sets the menu title, stores the expired flag through TxnTimeoutHandler so
     * onResume can end the screen later, and calls showSessionTimeOut. Otherwise shows zero-padded
     * mm:ss, for example minutes 3 and seconds 7 give " 03:07 ".
     */
    private void updateRemainingTime(boolean sessionExpired)
    {
        MenuItem mi = null;
        if(create_options_menu_flag == 1) {
            mi = pwe_pay_opt_menu.findItem(R.id.menu_txn_session_time);
        }
        if( sessionExpired)
        {

            if(create_options_menu_flag == 1) {
                mi.setTitle("Session Expired !");
            }
            TxnTimeoutHandler txnTimeout = new TxnTimeoutHandler(this);
            txnTimeout.setIsTxnSessionExpire(true);

            showSessionTimeOut();
        }
        else
        {
            String min = Integer.toString(minutes);
            String sec = Integer.toString(seconds);

            if(min.length() == 1)
            {
                min = "0"+min;
            }
            if(sec.length() == 1)
            {
                sec = "0"+sec;
            }
            if(create_options_menu_flag == 1) {
                mi.setTitle(" " + min + ":" + sec + " ");
            }
        }

    }
    /**
     * setCancelResult sets the result and calls finish before the default back handling runs.
     */
    @Override
    public void onBackPressed()
    {
        setCancelResult();
        super.onBackPressed();
    }

    /**
     * stopTimer runs first so the _to_back values hold the live time. For example, at 4:12 with
     * progress 30 the caller gets rem_minutes 4, rem_seconds 12, rem_progress 30.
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
     * Returns RESULT_CANCELED with result "txn_session_timeout" and a JSON payment_response whose
     * only key is "error".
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

    /**
     * Stops both countdowns through shared state instead of cancelling the timers. Zero time makes
     * the next session tick cancel its timer, the stop code ends the progress timer, and the flag
     * set to 0 stops menu updates. The live values are saved first so they can be handed back.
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
     * Registers this instance as the top payment activity in StaticDataModel before the default
     * start handling.
     */
    @Override
    protected void onStart()
    {
        StaticDataModel.PAY_ACTIVITY_STACK_TOP = 9;

        StaticDataModel.topActivitySC = this;
        super.onStart();
    }

    /**
     * Only finishes while the app is in the foreground. If it is minimised, the expired flag
     * stored by updateRemainingTime makes onResume call setTimoutResult on return.
     */
    public void showSessionTimeOut()
    {
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(this);


        if(!txnTimeOutHandler.IsMinimize())
        {
            updateSessionStartFlag(false);
            setTimoutResult();
        }
    }

    /**
     * Writes the global flag that lets the session tick count down; false stops the countdown.
     */
    public void updateSessionStartFlag(boolean flag)
    {
        if(flag)
        {
            StaticDataModel.txnSessionStartFlag = 1;
        }
        else
        {
            StaticDataModel.txnSessionStartFlag = 0;
        }
    }


    /**
     * Checks connectivity before anything else, so with no connection every handled button only
     * shows the snackbar, cancel buttons included. The ids are all different, so at most one
     * branch below runs per click.
     */
    @Override
    public void onClick(View v) {

        ConnectionDetector check_internet = new ConnectionDetector(this);
        int id = v.getId();
        if(check_internet.isConnectingToInternet())
        {
            if(id == R.id.button_pay_saved_card)
            {
                // Passes when a CVV has been typed or the no-CVV box is ticked.
                if(checkIfCardSelected()) // to check card selected or not
                {

                // Card number, name and expiry stay empty for a saved card; the server identifies
                // the card by card_id.
                String base_cvv = "";
                String base_exp_dt = "";
                String base_cn = "";
                String base_name_on_c = "";

                 access_key = payinfoHandler.getMerchantAccessKey();
                 paymentoption = "savedcardview";

                    if(is_cvv == 1)
                    {
                        is_cvv_param = "off";
                    }
                    else
                    {
                        is_cvv_param = "on";
                    }

                    try {
                        // The CVV is RSA-encrypted with the public key from StaticDataModel and
                        // Base64-encoded without line breaks. If encryption throws, base_cvv stays
                        // empty and payment still goes ahead. With no CVV, an empty string is
                        // encrypted.
                        byte[] cvv_arr = rsaHelper.RSAEncrypt(cvv, rsaHelper.loadPublicKey(StaticDataModel.public_key_for_rsa));
                        base_cvv = Base64.encodeToString(cvv_arr, Base64.NO_WRAP);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    userAgent = "android";
                    device = "mobile";
                    ismobile = 1;

                    // Clears the guard before launching so a second quick tap does nothing;
                    // onResume sets it again when the user comes back.
                    if(open_payment_option)
                    {
                        open_payment_option  = false;
                        processPayment(card_id, access_key, paymentoption, bankname, base_cn, base_name_on_c, card_type, base_exp_dt, selectedCouponIdList, otherbankname, base_cvv, userAgent, device, ismobile, is_cvv_param);
                    }

                }
                else
                {
                    // Reached when a CVV is needed but the field is empty.
                    open_payment_option = true;

                    String error= "Enter CVV number";
                    tvCvvError.setText(error);
                    tvCvvError.setVisibility(View.VISIBLE);

                }

            }

            // With reasons enabled, the reason panel opens first and the dialog waits for the
            // abort button; otherwise the dialog opens now.
            if(id == R.id.button_cancel_trxn_sc)
            {
                if(cancel_rsn_en_flag == 1)
                {
                    doContinueTransaction(false);
                }
                else
                {
                    showUserCancelDialog();
                }
            }
            if(id == R.id.btn_continue_txn)
            {
                if(cancel_rsn_en_flag == 1)
                {
                    doContinueTransaction(true);
                }
            }
            if(id == R.id.btn_abort_txn)
            {
                showUserCancelDialog();
            }

            // The coupon sheet only opens after a card is chosen and, when needed, a CVV of at
            // least three characters is entered; otherwise both messages from validateCardNumber
            // are shown.
            if(id == R.id.image_apply_discount_forward || id == R.id.text_applied_discount_code_n || id ==R.id.linear_apply_discount_holder_n )
            {
                //validate discount code input field
                JSONObject validationObj = validateCardNumber();

                try {
                    if (validationObj.getBoolean("status"))
                    {
                        discountCodeHelper.openBottomSheetApplyCoupon(this);

                    } else {
                        String error = validationObj.getString("text_error_message");
                        String toast_error = validationObj.getString("toast_error_message");

                        discountCodeHelper.showPweToast(toast_error);
                        tvCvvError.setText(error);
                        tvCvvError.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
            // Clears the applied coupon and redraws the amounts without it.
            if(id == R.id.btn_reset_applied_discount_code_n )
            {
                pamtHelper.resetAppliedCouponFlag(false,"","","");// reset coupon values from payinfo handler
                setBasicInfo();

            }

        }
        else
        {
            showNoInternetSnack();
        }
    }

    /**
     * Checks in order for a selected card, then (when a CVV is needed) for a CVV of at least three
     * characters. A later failure overwrites the earlier messages: with no card and CVV "12" the
     * result carries "Invalid CVV number". It also copies the field into cvv and shows or hides
     * tvCvvError. Returns a JSON object with status, toast_error_message and text_error_message.
     */
    public JSONObject validateCardNumber()
    {

        boolean flag = true;
        String error = "",text_error="";
        JSONObject responseObj = new JSONObject();

        if(card_id == null || card_id.isEmpty() || card_id.equals(""))
        {
            flag  = false;
            error = "Please select saved card";
            text_error = "Select saved card";
        }

        if(is_cvv == 1)
        {
            cvv       = editCVVSelectedCard.getText().toString();

            if(cvv != null && !cvv.isEmpty() && !cvv.equals(""))
            {
                if(cvv.length() < 3)
                {
                    flag  = false;
                    error = "Please enter valid CVV number before applying discount code";
                    text_error = "Invalid CVV number";
                    tvCvvError.setText(error);
                    tvCvvError.setVisibility(View.VISIBLE);
                }
                else
                {
                    tvCvvError.setVisibility(View.GONE);
                }
            }
            else
            {
                flag  = false;
                error = "Please enter CVV number before applying discount code";
                text_error = "Enter CVV number";

                tvCvvError.setText(error);
                tvCvvError.setVisibility(View.VISIBLE);
            }
        }

        if(flag)
        {
            tvCvvError.setVisibility(View.GONE);
        }

        try {
            responseObj.put("status",flag);
            responseObj.put("toast_error_message",error);
            responseObj.put("text_error_message",text_error);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  responseObj;
    }

    /**
     * Returns false only when a CVV is needed and the field is empty; the field text is also
     * copied into cvv for the payment step, and the CVV error is hidden on success.
     */
    private boolean checkIfCardSelected()
    {
        boolean flag = true;
        cvv       = editCVVSelectedCard.getText().toString();
        if((is_cvv == 1) && (cvv.equals("") || cvv.isEmpty()))
        {
            flag = false;
        }
        else if(is_cvv == 0)
        {
            flag = true;
        }

        if(flag)
        {
            tvCvvError.setVisibility(View.GONE);
        }

        return flag;
    }
    private RsaHelper rsaHelper;

    public  boolean open_payment_option = true;

    private   ArrayList<String> selectedCouponIdList;
    /**
     * Starts the processing activity with the live countdown values so the session keeps counting
     * there. The CVV is sent only in encrypted form under "saved_card_cvv", with "cvv" left empty.
     * The String parameter is_cvv hides the int field of the same name and carries the "on"/"off"
     * value.
     */
    private void processPayment(String card_id,String access_key,String paymentoption,String bankname,String base_cn,String base_name_on_c,String card_type,String base_exp_dt,ArrayList<String> selectedCouponIdList,String otherbankname,String base_cvv,String userAgent,String device,int ismobile,String is_cvv)
    {
        Intent intentProcessPayment = new Intent(this, PWEProcessPaymentActivity.class);


        intentProcessPayment.putExtra("rem_minutes",minutes);
        intentProcessPayment.putExtra("rem_seconds",seconds);
        intentProcessPayment.putExtra("current_progress",progress);


        intentProcessPayment.putExtra("access_key",access_key);
        intentProcessPayment.putExtra("paymentoption", paymentoption);
        intentProcessPayment.putExtra("bankname", bankname);
        intentProcessPayment.putExtra("card_num", base_cn);
        intentProcessPayment.putExtra("name_on_card", base_name_on_c);
        intentProcessPayment.putExtra("cardType", card_type);
        intentProcessPayment.putExtra("exp_date", exp_date);
        intentProcessPayment.putExtra("selected_coupon", selected_coupon);
        intentProcessPayment.putExtra("otherbankname",otherbankname);
        intentProcessPayment.putExtra("cvv","");
        intentProcessPayment.putExtra("userAgent",userAgent);
        intentProcessPayment.putExtra("device",device);
        intentProcessPayment.putExtra("ismobile",ismobile);
        intentProcessPayment.putExtra("iscvv",is_cvv);
        intentProcessPayment.putExtra("flag_save_card","");
        intentProcessPayment.putExtra("saved_card_cvv",base_cvv);
        intentProcessPayment.putExtra("card_id",card_id);
        intentProcessPayment.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);


        // The outcome arrives in onActivityResult under PWE_REQUEST_CODE.
        startActivityForResult(intentProcessPayment,StaticDataModel.PWE_REQUEST_CODE);

    }
    String EndPointUrl = "";
    LinearLayout linearLayoutcertificateHolder,linearLayoutRoot;

    /**
     * The snackbar is attached to the root layout, and its callbacks have empty bodies.
     */
    private void showNoInternetSnack()
    {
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
     * A result of "invalid_input_data" brings back the time returned by the processing activity
     * and keeps this screen open so the user can try again; any other result is passed to this
     * activity's caller and ends the screen. Everything runs inside a try whose catch does
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try {
            if (requestCode == StaticDataModel.PWE_REQUEST_CODE)
            {
                // Stops the countdown before the result is read, so the old ticks stop changing
                // the menu.
                stopTimer();
                if(data.getStringExtra("result").equals("invalid_input_data"))
                {
                    minutes = data.getIntExtra("rem_minutes", 0);
                    seconds = data.getIntExtra("rem_seconds", 0);
                    progress = data.getIntExtra("rem_progress", 0);
                    do_continue_same_trxn = 1;

                    // Returned time of 0:00 or less counts as expiry and goes straight to the
                    // timeout path.
                    if (minutes <= 0 && seconds <= 0)
                    {
                        updateRemainingTime(true);
                    }
                    else
                    {
                        // stopTimer set this to 0, and the restarted ticks need it back at 1 to
                        // update the menu and detect expiry.
                        remaining_time_update_flag = 1;
                        // stopTimer() at the top of this method zeroes the time only, and the
                        // restore comes before the next tick, so the old timers are cancelled here.
                        // A cancelled java.util.Timer cannot be rescheduled, so fresh instances are
                        // needed before doTimerTask() runs again.
                        timerSession.cancel();
                        progressTimer.cancel();
                        timerSession = new Timer();
                        progressTimer = new Timer();
                        doTimerTask();
                    }
                }
                else {
                    setResult(resultCode, data);
                    finish();
                }
            }
        }catch (Exception e){}

    }
    /**
     * Confirmation before cancelling. Ok sends the request only if validateCancellation passes; in
     * both cases the dialog closes, so a failed check leaves the error showing and the user must
     * start the cancel again.
     */
    private void showUserCancelDialog()
    {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, 5);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Do you really want to cancel the transaction ?");

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                if(validateCancellation())
                {
                    cancelTransaction = true;
                    // Marks the request as a user cancel; sendUserCancelRequest sends it along
                    // with the key and reason.
                    status_cancel     = 1;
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
     * Posts the access key, status_cancel and cancellation_reason. A reply is handled by
     * handleUserCancelResponse, and a non-success status (null body) shows a toast and leaves the
     * screen open. A network failure counts towards retry_cancel_count and calls
     * retryCancelRequest.
     */
    private void sendUserCancelRequest()
    {

        access_key = payinfoHandler.getMerchantAccessKey();
        progressDialog.show();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(EndPointUrl).addConverterFactory(new ToStringConverterFactory()).build();
        RetroAPI rApi = retrofit.create(RetroAPI.class);
        rApi.userCancelRequest(access_key,status_cancel, cancellation_reason).enqueue(new retrofit2.Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
                try {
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

                // Trace: the first failure makes the count 1 and offers "Please retry"; a failure
                // of that retry makes it 2, which shows the "Failed" dialog and resets the count
                // to 0.
                retry_cancel_count++;
                if (retry_cancel_count <= 2) {
                    retryCancelRequest();
                }
            }
        });
    }

    /**
     * Ends the screen with "user_cancelled" whatever the reply holds. If "final_response" is
     * missing or the JSON does not parse, payment_response is null.
     */
    private void handleUserCancelResponse(String responseJson)
    {
        stopTimer();
        String responseToMerchant = null;
        try {
        JSONObject responseObj = new JSONObject(responseJson);

            responseToMerchant = responseObj.getString("final_response");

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
     * After the first failure the user may resend after the reason is validated again. After the
     * second, the only choice ends the transaction with an error JSON.
     */
    private void retryCancelRequest()
    {
        if (retry_cancel_count == 1)
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please retry ");

            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which)
                {
                    if(validateCancellation())
                    {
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

        if (retry_cancel_count == 2)
        {
            // Reset here so a later cancel attempt starts counting from zero.
            retry_cancel_count = 0;

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setTitle("Failed");
            alertDialog.setMessage("Please check your internet connection !");

            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which)
                {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("error", "This transaction is dropped because weak internet connection.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String result = "user_cancelled";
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
     * Coming back to this screen allows paying again and clears the minimise flag. If the session
     * ran out while the app was in the background, the screen ends at once with the timeout
     * result.
     */
    @Override
    protected void onResume()
    {
        open_payment_option = true;
        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(this);
        txnTimeOutHandler.setIsMinimize(false);
        if (txnTimeOutHandler.IsTxnSessionExpire())
        {
            setTimoutResult();
        }

        super.onResume();
    }
    /**
     * The toolbar back arrow takes the same path as the hardware back button, so the caller gets
     * the same time snapshot.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the progress dialog so no window is left attached to the destroyed activity.
     * unregisterReceiver throws if the receiver is not registered, which the catch absorbs.
     * Cancelling both timers stops any further posts to the handlers.
     */
    @Override
    protected void onDestroy() {

        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        try
        {
            if (broadcastReceiver != null)
            {
                unregisterReceiver(broadcastReceiver);
            }
        }
        catch (Exception e)
        {

        }


        timerSession.cancel();
        progressTimer.cancel();
        super.onDestroy();
    }

    /**
     * Shows the no-internet label when the "is_connected" extra is false and hides it when true.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isConnected = intent.getExtras().getBoolean("is_connected");
            if (!isConnected) {
                tv_internet_label.setVisibility(View.VISIBLE);
            } else {
                tv_internet_label.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Restarts the label animation from the beginning; clearAnimation first removes any animation
     * still running.
     */
    private void NoInternetAnimation() {

        Animation a = AnimationUtils.loadAnimation(this, R.anim.no_internet);
        a.reset();
        tv_internet_label.clearAnimation();
        tv_internet_label.startAnimation(a);
    }


    /**
     * Marks the app as minimised so an expiry while in the background waits for onResume instead
     * of finishing right away.
     */
    @Override
    protected void onPause() {
        super.onPause();

        StaticDataModel.PAY_ACTIVITY_STACK_TOP = 9;
        StaticDataModel.topActivitySC = this;

        TxnTimeoutHandler txnTimeOutHandler = new TxnTimeoutHandler(this);

        txnTimeOutHandler.setIsMinimize(true);

    }

    private ArrayList<DiscountCodeDataModel> discount_list    = new ArrayList<>();
    /**
     * Called on card selection, card deletion, the no-CVV toggle and every CVV edit, so no coupon
     * stays applied to a card or CVV other than the one it was checked with.
     */
    private void resetDiscounts()
    {
        pamtHelper.resetAppliedCouponFlag(false,"","","");// reset coupon values from payinfo handler
        setBasicInfo();
    }

    /**
     * Holds the message of the last check that failed; for example, with a coupon already applied
     * and no card selected it ends as "Select saved card".
     */
    public String discount_validation_error = "";

    public   int last_selected_card_position = -1;
    /**
     * Called by the discount helper before a code is applied. Checks a non-blank code, no coupon
     * already applied, a transaction id, a selected card and, when needed, a typed CVV; each
     * failure overwrites the message. Returns status, bin_number, bank_wallet_name, card_id and
     * error_message as a JSON object.
     */
    public JSONObject validateApplyDiscountCode(String discount_code)
    {
        JSONObject responseObj = new JSONObject();
        try {
            String code = discount_code.trim();

            boolean flag = true;

            discount_validation_error = "";

            code          = code.trim();

            if(code == null || code.isEmpty() || code.equals(""))
            {
                flag  = false;
                discount_validation_error = "Please enter valid discount code";
            }

            if(payinfoHandler.getIsDiscountCouponApplied())
            {
                flag  = false;
                discount_validation_error = "Remove existing discount code";
            }

            // check transaction id

            if(txn_id == null || txn_id.isEmpty() || txn_id.equals(""))
            {
                flag  = false;
                discount_validation_error = "Invalid transaction id";
            }

            if(card_id == null || card_id.isEmpty() || card_id.equals(""))
            {
                flag  = false;
                discount_validation_error = "Select saved card";

            }

            if(is_cvv == 1)
            {
                // Reads the field again so the check uses the current text, not a value kept from
                // an earlier validation.
                cvv       = editCVVSelectedCard.getText().toString();

                if(cvv == null || cvv.isEmpty() || cvv.equals(""))
                {
                    flag  = false;
                    discount_validation_error = "Enter CVV number";


                }
            }
            // The CVV error is hidden only when every check passes; a failure does not show it
            // here.
            if(flag)
            {
                tvCvvError.setVisibility(View.GONE);
            }


            responseObj.put("status", flag);
            responseObj.put("bin_number", bin_number);
            responseObj.put("bank_wallet_name", bank_wallet_name);
            responseObj.put("card_id", card_id);
            responseObj.put("error_message", discount_validation_error);

        }catch (JSONException e)
        {
            e.printStackTrace();
        }
        return responseObj;
    }


}
