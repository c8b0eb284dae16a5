/*
 * Runs the last payment step in a WebView. onCreate collects the chosen payment details from
 * intent extras, and initViews builds an HTML form that submits itself to the test or live gateway
 * endpoint. The gateway page reports the outcome through the PwePayStatus JavaScript bridge, and
 * onResponse turns that report into an activity result or opens an error screen. Back press,
 * timeout and error paths each finish with their own result string. A session countdown and a
 * progress bar run on two Timers that post to main-thread Handlers and share static minutes,
 * seconds and progress; stopTimer zeroes these so both tasks cancel their own timers on the next
 * tick.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.TxnTimeoutHandler;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import datamodels.StaticDataModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PWEProcessPaymentActivity extends AppCompatActivity{
    WebView webviewProcessPayment;
    String paymentUrl = "";
    /**
     * Set to true by PWEPaymentStatus.onResponse as soon as the page calls the bridge, before the
     * response is checked; onCreate resets it to false.
     */
    public boolean isTransactionCompleted = false;
    String paymentPostData = "";
    private ProgressDialog progressDialog;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * Timer threads can touch views; stoploader's task posts here too.
     */
    final Handler handler = new Handler();
    /**
     * A cancelled java.util.Timer cannot be scheduled again, so each of these two timers serves
     * one doTimerTask call per instance.
     */
    Timer timerSession = new Timer();
    Timer progressTimer = new Timer();
    TimerTask mTimerTask;
    TimerTask progressTimerTask;
    TimerTask mTimerTaskLoader;
    Timer timerLoader;
    final Handler progresshandler = new Handler();
    /**
     * Static, so the countdown state is shared by every instance of this class and visible to
     * other classes; onCreate loads it from the intent, the timer tasks change it each tick and
     * stopTimer zeroes it.
     */
    public static int minutes, seconds, progress,status_cancel = 0;
    /**
     * Snapshot taken by stopTimer just before it zeroes the live values; backToPaymentOptions
     * sends these back to the caller.
     */
    public static int minutes_to_back, seconds_to_back, progress_to_back;
    /**
     * Counts minute rollovers of the countdown, e.g. starting at 2:00 it reaches 2 when 0:59 is
     * shown.
     */
    public int count;
    private TextView textview_rem_txn_time;
    public ProgressBar txnSessionProgress;
    private Toolbar toolbar;
    /**
     * Source of the stored merchant name, payment mode ("test" selects the test gateway) and
     * applied coupon code.
     */
    public MerchentPaymentInfoHandler payinfoHandler;
    public ProgressBar page_loading_progress_bar;
    public int ismobile = 1;
    // set to 0 once stopTimer() has stopped the transaction session timer
    public int remaining_time_update_flag = 1;
    public static int retry_cancel_count = 0;
    /**
     * Set by shouldOverrideUrlLoading and cleared by onPageStarted; onPageFinished hides the
     * loader only if no redirect was flagged since the page started.
     */
    private boolean isRedirected;
    /**
     * Payment details read from intent extras in onCreate and posted as hidden fields of the form
     * built in initViews.
     */
    private String save_card_flag = "", card_id = "",saved_card_cvv="",emibank = "",emiid = "",access_key = "",paymentoption = "",
            bankname = "",card_num = "",name_on_card = "",cardType = "",emi_dict = "",exp_date = "",selected_coupon = "",otherbankname = "";
    /**
     * onCreate sets these to the literal strings "userAgent" and "device", which are posted as
     * they are.
     */
    private String userAgent = "",device = "";
    private ArrayList<String> selectedCouponIdList;
    private LinearLayout linear_test_env_notif_holder;
    /**
     * Posted as checkboxdebit; stays "off" when the iscvv extra is missing.
     */
    private String is_cvv_param = "off";
    private String cvv_string = "";
    /**
     * Read from payinfoHandler in onCreate and posted as discount_code.
     */
    private String coupon_code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pweprocess_payment);
        // Reset here because the bridge sets it once any response arrives.
        isTransactionCompleted = false;

        //Getting the payment parameters passed in the intent, needed for paying through the web view
        Intent intentProcessPay = getIntent();
        paymentUrl = intentProcessPay.getStringExtra("processPaymentUrl");
        paymentPostData = intentProcessPay.getStringExtra("post_data");
        StaticDataModel.IS_APP_MINIMIZE = 0;
        // Missing extras give 0. With minutes and seconds both 0, the session task shows Session
        // cancelled and cancels its timer on its first tick.
        minutes = intentProcessPay.getIntExtra("rem_minutes", 0);
        seconds = intentProcessPay.getIntExtra("rem_seconds", 0);
        progress = intentProcessPay.getIntExtra("current_progress", 0);
        // Static, so it is reset on each onCreate rather than per instance.
        retry_cancel_count = 0;
        remaining_time_update_flag = 1;
        selectedCouponIdList =  intentProcessPay.getStringArrayListExtra("selectedCouponIdList");
        // A missing list becomes [""], which String.valueOf renders as "[]" in the selected_coupon
        // field.
        if(selectedCouponIdList == null){
            selectedCouponIdList = new ArrayList<>();
            selectedCouponIdList.add("");
        }

        try {
            // A missing extra comes back as null. Where a null check follows, it is replaced by ""
            // (or "off" for iscvv), so the form sends an empty value rather than the text null
            // that escapeHtmlValue produces.
            access_key = intentProcessPay.getStringExtra("access_key");
        } catch (Exception e) {
            access_key = "";
        }
        if(access_key == null){access_key = "";}
        try {
            paymentoption = intentProcessPay.getStringExtra("paymentoption");
        } catch (Exception e) {
            paymentoption = "";
        }
        if(paymentoption == null){paymentoption = "";}
        try {
            bankname = intentProcessPay.getStringExtra("bankname");
        } catch (Exception e) {
            bankname = "";
        }
        if(bankname == null){bankname = "";}
        try {
            card_num = intentProcessPay.getStringExtra("card_num");
        } catch (Exception e) {
            card_num = "";
        }
        if(card_num == null){card_num = "";}
        try {
            name_on_card = intentProcessPay.getStringExtra("name_on_card");
        } catch (Exception e) {
            name_on_card = "";
        }
        if(name_on_card == null){name_on_card = "";}
        try {
            cardType = intentProcessPay.getStringExtra("cardType");
        } catch (Exception e) {
            cardType = "";
        }
        if(cardType == null){cardType = "";}
        try {
            exp_date = intentProcessPay.getStringExtra("exp_date");
        } catch (Exception e) {
            exp_date = "";
        }
        if(exp_date == null){exp_date = "";}
        try{
            is_cvv_param = intentProcessPay.getStringExtra("iscvv");
        } catch (Exception e){
            is_cvv_param = "off";
        }
        if(is_cvv_param == null){is_cvv_param = "off";}
        try {
            save_card_flag = intentProcessPay.getStringExtra("flag_save_card");
        } catch (Exception e) {
            save_card_flag = "";
        }
        // Defaults to 0 when the extra is absent.
        ismobile = intentProcessPay.getIntExtra("ismobile",0);
        userAgent = "userAgent";
        device = "device";
        if(save_card_flag == null){save_card_flag = "";}
        try {
            card_id = intentProcessPay.getStringExtra("card_id");
        } catch (Exception e) {
            card_id = "";
        }
        try {
            saved_card_cvv = intentProcessPay.getStringExtra("saved_card_cvv");
        } catch (Exception e) {
            saved_card_cvv = "";
        }
        if(saved_card_cvv == null){saved_card_cvv = "";}
        try {
            emibank = intentProcessPay.getStringExtra("emi_bank");
        } catch (Exception e) {
            emibank = "";
        }
        if(emibank == null){emibank = "";}
        try {
            emiid = intentProcessPay.getStringExtra("emi_id");
        } catch (Exception e) {
            emiid = "";
        }
        if(emiid == null){emiid = "";}
        try {
            otherbankname = intentProcessPay.getStringExtra("otherbankname");
        } catch (Exception e) {
            otherbankname = "";
        }
        if(otherbankname == null){otherbankname = "";}
        try{
            cvv_string = intentProcessPay.getStringExtra("cvv");
        } catch (Exception e){
            cvv_string = "";
        }
        if(cvv_string == null){cvv_string = "";}
        try {
            emi_dict = intentProcessPay.getStringExtra("emi_dict");
        } catch (Exception e) {
            emi_dict = "";
        }
        if(emi_dict == null){emi_dict = "";}
        // The coupon code comes from stored payment info, not from the intent.
        payinfoHandler = new MerchentPaymentInfoHandler(PWEProcessPaymentActivity.this);
        coupon_code = payinfoHandler.getAppliedDiscountCouponCode();
        // Cookies are cleared before initViews loads the form, so the gateway request carries none
        // left by earlier WebView pages.
        removeCookies();
        initViews();
        // Must follow initViews: the timer runnables use textview_rem_txn_time and
        // txnSessionProgress, which initViews looks up.
        doTimerTask();
    }
    /**
     * Starts two fixed-rate timers: a one-second minutes:seconds countdown, and a progress tick
     * every TXN_SESSION_PROGRESS_INTERVAL ms. Each TimerTask only posts a Runnable, so the shared
     * counters and views change on the main thread.
     */
    public void doTimerTask() {
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    public void run() {
                        // Zero time at the start of a tick, as left by stopTimer, ends the
                        // countdown.
                        if (minutes == 0 && seconds == 0) {
                            textview_rem_txn_time.setText("Session cancelled");
                            timerSession.cancel();
                        }
                        // Counting happens only while StaticDataModel.txnSessionStartFlag is 1;
                        // otherwise the time stays frozen while the timer keeps ticking.
                        if(StaticDataModel.txnSessionStartFlag == 1) {
                            if (minutes == 0 && StaticDataModel.txnSessionStartFlag == 1) {
                                seconds--;
                            }
                            if (minutes > 0) {
                                seconds--;
                            }
                            // Trace from 1:00: seconds drops to -1, so it wraps to 59 and minutes
                            // becomes 0. Later ticks take 0:59 down to 0:00, where the timer is
                            // cancelled.
                            if (seconds < 0 && minutes > 0) {
                                seconds = 59;
                                minutes--;
                                count = count + 1;
                            }
                            if (minutes == 0 && seconds == 0) {
                                timerSession.cancel();
                            }
                        }
                    }
                });
            }
        };
        timerSession.scheduleAtFixedRate(mTimerTask, 0, 1000);
        progressTimerTask = new TimerTask() {
            @Override
            public void run() {
                progresshandler.post(new Runnable() {
                    public void run() {
                        // stopTimer sets progress to this code, so this task cancels its own timer
                        // on the next tick.
                        if (progress == StaticDataModel.TXN_STOP_PROGRESS_CODE) {
                            progressTimer.cancel();
                        }
                        // The bar shows at most 99: from 98 it shows 98, then 99, then progress is
                        // 100 and fails the check, so it stays.
                        if(progress <= 99) {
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
     * Stops the countdowns of other payment screens, then sets up the toolbar, test banner and
     * WebView, and loads a form that posts the payment details as soon as it renders.
     */
    private void initViews() {
        // Calls stopTimer on every payment screen that StaticDataModel currently holds; null
        // entries are skipped.
        if(StaticDataModel.topActivityCoup != null) {
            StaticDataModel.topActivityCoup.stopTimer();
        }
        if(StaticDataModel.topActivityPayOpt != null) {
            StaticDataModel.topActivityPayOpt.stopTimer();
        }
        if(StaticDataModel.topActivityNB != null) {
            StaticDataModel.topActivityNB.stopTimer();
        }
        if(StaticDataModel.topActivityCC != null) {
            StaticDataModel.topActivityCC.stopTimer();
        }
        if(StaticDataModel.topActivityDC != null) {
            StaticDataModel.topActivityDC.stopTimer();
        }
        if(StaticDataModel.topActivityWallet != null) {
            StaticDataModel.topActivityWallet.stopTimer();
        }
        if(StaticDataModel.topActivityDebAtm != null) {
            StaticDataModel.topActivityDebAtm.stopTimer();
        }
        if(StaticDataModel.topActivityEMI != null) {
            StaticDataModel.topActivityEMI.stopTimer();
        }
        if(StaticDataModel.topActivityUPI != null) {
            StaticDataModel.topActivityUPI.stopTimer();
        }
        if(StaticDataModel.topActivitySC != null) {
            StaticDataModel.topActivitySC.stopTimer();
        }
        if(StaticDataModel.topActivityOla != null) {
            StaticDataModel.topActivityOla.stopTimer();
        }
        webviewProcessPayment = (WebView) findViewById(R.id.webview_process_payment);
        textview_rem_txn_time = (TextView) findViewById(R.id.txn_session_remaining_time);
        txnSessionProgress = (ProgressBar) findViewById(R.id.txn_session_progress_bar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            // If the name lookup throws, including a null name reaching isEmpty, the catch falls
            // back to the default title, as an empty name does.
            if (!payinfoHandler.getMerchantName().isEmpty() && !payinfoHandler.getMerchantName().equals("") && payinfoHandler.getMerchantName() != null) {
                getSupportActionBar().setTitle(payinfoHandler.getMerchantName());
            } else {
                getSupportActionBar().setTitle("Pay with mellalix");
            }
        }catch (Exception e){
            getSupportActionBar().setTitle("Pay with mellalix");
        }
        linear_test_env_notif_holder = (LinearLayout) findViewById(R.id.linear_test_notification_holder);
        MerchentPaymentInfoHandler payHandler = new MerchentPaymentInfoHandler(PWEProcessPaymentActivity.this);
        // Payment mode "test" shows the test-environment banner; any other value hides it.
        if (payHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }
        // The countdown text and progress bar stay hidden, though doTimerTask still updates them.
        txnSessionProgress.setVisibility(View.GONE);
        textview_rem_txn_time.setVisibility(View.GONE);
        page_loading_progress_bar = (ProgressBar) findViewById(R.id.process_payment_circular_progress_bar);
        // The spinner stays visible until onPageFinished calls stoploader, which hides it 2
        // seconds later.
        page_loading_progress_bar.setVisibility(View.VISIBLE);
        progressDialog = new ProgressDialog(PWEProcessPaymentActivity.this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        TxnTimeoutHandler txnTimeoutHandler = new TxnTimeoutHandler(PWEProcessPaymentActivity.this);
        // Clears a stored expiry flag so that onResume does not report a timeout for this new
        // session.
        txnTimeoutHandler.setIsTxnSessionExpire(false);
        WebSettings PWEwebSettings = webviewProcessPayment
                .getSettings();
        // JavaScript is required: the form submits itself by script, and the gateway page reports
        // back through the bridge.
        PWEwebSettings.setJavaScriptEnabled(true);
        PWEwebSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On HTTPS pages, subresources loaded over plain HTTP are blocked.
            PWEwebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        PWEwebSettings.setDomStorageEnabled(true);
        // Pages are always fetched from the network, never from cache.
        PWEwebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        PWEwebSettings.setSupportMultipleWindows(false);
        PWEwebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // API 19 and above render the WebView on a hardware layer; older versions use a software
        // layer.
        if (Build.VERSION.SDK_INT >= 19) {
            webviewProcessPayment.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            webviewProcessPayment.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PWEwebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        PWEWebViewClient webViewClient = new PWEWebViewClient(PWEProcessPaymentActivity.this);
        webviewProcessPayment.setWebViewClient(webViewClient);
        PWEPaymentStatus pwePay = new PWEPaymentStatus(PWEProcessPaymentActivity.this,webviewProcessPayment);
        // Exposes pwePay to page scripts as the JavaScript object PwePayStatus; its onResponse is
        // how the gateway page reports the result.
        webviewProcessPayment.addJavascriptInterface(pwePay, "PwePayStatus");
        // Each value passes through escapeHtmlValue because it sits inside a single-quoted
        // attribute, so a name like O'Neil is posted intact instead of ending the attribute early.
        // The inline script submits the form as soon as the page loads.
        String TesthtmlDocument = "<html>\n" +
                "    <head lang=\"en\">\n" +
                "        <meta charset=\"UTF-8\">\n" +
                "        <title></title>\n" +
                "    </head>\n" +
                "    <body>\n" +
                "    <form action=\"" + StaticDataModel.REST_BASE_URL_TEST + "/webservice/submitInitiatePayment\" method=\"post\" id = 'autosubmit-form'>\n" +
                "            <input  type='hidden' name='access_key' value='"+escapeHtmlValue(access_key)+"'>\n" +
                "            <input  type='hidden' name='saved_card_id' value='"+escapeHtmlValue(card_id)+"'>\n" +
                "            <input  type='hidden' name='paymentoption' value='"+escapeHtmlValue(paymentoption)+"'>\n" +
                "            <input  type='hidden' name='checkboxdebit' value='"+escapeHtmlValue(is_cvv_param)+"'>\n" +
                "            <input  type='hidden' name='bankname' value='"+escapeHtmlValue(bankname)+"'>\n" +
                "            <input  type='hidden' name='card_num' value='"+escapeHtmlValue(card_num)+"'>\n" +
                "            <input  type='hidden' name='name_on_card' value='"+escapeHtmlValue(name_on_card)+"'>\n" +
                "            <input  type='hidden' name='cardType' value='"+escapeHtmlValue(cardType)+"'>\n" +
                "            <input  type='hidden' name ='exp_date' value='"+escapeHtmlValue(exp_date)+"'>\n" +
                "            <input  type='hidden' name='selected_coupon' value='"+escapeHtmlValue(String.valueOf(selectedCouponIdList))+"'>\n" +
                "            <input  type='hidden' name='otherbankname' value='"+escapeHtmlValue(otherbankname)+"'>\n" +
                "            <input  type='hidden' name ='cvv' value='"+escapeHtmlValue(cvv_string)+"'>\n" +
                "            <input  type='hidden' name ='saved_card_cvv' value='"+escapeHtmlValue(saved_card_cvv)+"'>\n" +
                "            <input  type='hidden' name='userAgent' value='"+escapeHtmlValue(userAgent)+"'>\n" +
                "            <input  type='hidden' name='device' value='"+escapeHtmlValue(device)+"'>\n" +
                "            <input  type='hidden' name='checkboxcarddetail' value='"+escapeHtmlValue(save_card_flag)+"'>\n" +
                "            <input  type='hidden' name='emi_dict' value='"+escapeHtmlValue(emi_dict)+"'>\n" +
                "            <input  type='hidden' name='discount_code' value='"+escapeHtmlValue(coupon_code)+"'>\n" +
                "            <input  type='hidden' name='mode_selected' value='"+escapeHtmlValue(paymentoption)+"'>\n" +
                "            <input  type='hidden' name ='isMobile' value='1'>\n" +
                "        </form>\n" +
                "        <script>\n" +
                "    document.getElementById(\"autosubmit-form\").submit();\n" +
                "</script>\n" +
                "    </body>\n" +
                "</html>";
        // Same fields and auto-submit as the test document; only the form action differs, using
        // REST_BASE_URL.
        String LivehtmlDocument = "<html>\n" +
                "    <head lang=\"en\">\n" +
                "        <meta charset=\"UTF-8\">\n" +
                "        <title></title>\n" +
                "    </head>\n" +
                "    <body>\n" +
                "    <form action=\"" + StaticDataModel.REST_BASE_URL + "/webservice/submitInitiatePayment\" method=\"post\" id = 'autosubmit-form'>\n" +
                "            <input  type='hidden' name='access_key' value='"+escapeHtmlValue(access_key)+"'>\n" +
                "            <input  type='hidden' name='saved_card_id' value='"+escapeHtmlValue(card_id)+"'>\n" +
                "            <input  type='hidden' name='paymentoption' value='"+escapeHtmlValue(paymentoption)+"'>\n" +
                "            <input  type='hidden' name='checkboxdebit' value='"+escapeHtmlValue(is_cvv_param)+"'>\n" +
                "            <input  type='hidden' name='bankname' value='"+escapeHtmlValue(bankname)+"'>\n" +
                "            <input  type='hidden' name='card_num' value='"+escapeHtmlValue(card_num)+"'>\n" +
                "            <input  type='hidden' name='name_on_card' value='"+escapeHtmlValue(name_on_card)+"'>\n" +
                "            <input  type='hidden' name='cardType' value='"+escapeHtmlValue(cardType)+"'>\n" +
                "            <input  type='hidden' name ='exp_date' value='"+escapeHtmlValue(exp_date)+"'>\n" +
                "            <input  type='hidden' name='selected_coupon' value='"+escapeHtmlValue(String.valueOf(selectedCouponIdList))+"'>\n" +
                "            <input  type='hidden' name='otherbankname' value='"+escapeHtmlValue(otherbankname)+"'>\n" +
                "            <input  type='hidden' name ='cvv' value='"+escapeHtmlValue(cvv_string)+"'>\n" +
                "            <input  type='hidden' name ='saved_card_cvv' value='"+escapeHtmlValue(saved_card_cvv)+"'>\n" +
                "            <input  type='hidden' name='userAgent' value='"+escapeHtmlValue(userAgent)+"'>\n" +
                "            <input  type='hidden' name='device' value='"+escapeHtmlValue(device)+"'>\n" +
                "            <input  type='hidden' name='checkboxcarddetail' value='"+escapeHtmlValue(save_card_flag)+"'>\n" +
                "            <input  type='hidden' name='emi_dict' value='"+escapeHtmlValue(emi_dict)+"'>\n" +
                "            <input  type='hidden' name='discount_code' value='"+escapeHtmlValue(coupon_code)+"'>\n" +
                "            <input  type='hidden' name='mode_selected' value='"+escapeHtmlValue(paymentoption)+"'>\n" +
                "            <input  type='hidden' name ='isMobile' value='1'>\n" +
                "        </form>\n" +
                "        <script>\n" +
                "    document.getElementById(\"autosubmit-form\").submit();\n" +
                "</script>\n" +
                "    </body>\n" +
                "</html>";
        String htmlDocument;
        // This is the same "test" check used for the banner and for the bridge's gateway check, so
        // the form target and the accepted reporting page come from one mode.
        if (payinfoHandler.getPaymentMode().equals("test")) {
            //testing env
            htmlDocument = TesthtmlDocument;
        } else {
            //live env
            htmlDocument = LivehtmlDocument;
        }
        // Base64, since a plain data URL ends at the '#' of an escaped apostrophe (&#39;).
        webviewProcessPayment.loadData(Base64.encodeToString(htmlDocument.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html", "base64");
    }

    // escapes a value for use inside a quoted HTML attribute; null stays "null" as in plain concatenation
    private static String escapeHtmlValue(String value) {
        // Example: a'b<c becomes a&#39;b&lt;c.
        return value == null ? "null" : TextUtils.htmlEncode(value);
    }

    /**
     * Saves the countdown into the _to_back fields, then zeroes minutes and seconds and sets
     * progress to TXN_STOP_PROGRESS_CODE. The two timer tasks see these values and cancel their
     * timers on their next tick; nothing is cancelled directly here. A second call overwrites the
     * snapshot with the values left by the first.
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
     * Clears every cookie in the app's WebView cookie store, not only the gateway's.
     */
    public void removeCookies(){
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    public void backToPaymentOptions() {
        // stopTimer must come first: it fills the _to_back fields that are sent back as
        // rem_minutes, rem_seconds and rem_progress.
        stopTimer();
        String result = "invalid_input_data";
        Intent intent = new Intent();
        intent.putExtra("result",result);
        intent.putExtra("rem_minutes", minutes_to_back);
        intent.putExtra("rem_seconds", seconds_to_back);
        intent.putExtra("rem_progress", progress_to_back);
        setResult(RESULT_CANCELED,intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it asks for confirmation first.
        showStopTransactionDialog();
    }

    /**
     * Stops the countdown and finishes with RESULT_CANCELED, result trxn_not_allowed and the given
     * response passed back unchanged.
     */
    public void setErrorResult(int stop_on_back, String response,int is_server_error){
        stopTimer();
        String result = "trxn_not_allowed";
        Intent intent = new Intent();
        intent.putExtra("result",result);
        intent.putExtra("payment_response",response);
        setResult(RESULT_CANCELED,intent);
        finish();
    }

    /**
     * Called from onResume when TxnTimeoutHandler reports an expired session; payment_response
     * carries {"error":"Transaction timeout."}.
     */
    public void setTimoutResult(){
        stopTimer();
        JSONObject response = new JSONObject();
        try {
            response.put("error","Transaction timeout.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String result = "txn_session_timeout";
        Intent intent = new Intent();
        intent.putExtra("result",result);
        intent.putExtra("payment_response",response.toString());
        setResult(RESULT_CANCELED,intent);
        finish();
    }

    @Override
    protected void onStart() {
        // Registers this instance in StaticDataModel as the top payment screen, with stack code 7.
        StaticDataModel.PAY_ACTIVITY_STACK_TOP = 7;
        StaticDataModel.topActivityProcPay = PWEProcessPaymentActivity.this;
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Both branches do the same thing: any result from a child activity is handed to this
        // activity's caller and this activity finishes; exceptions are swallowed.
        try {
            if (requestCode == StaticDataModel.PWE_REQUEST_CODE) {
                setResult(resultCode,data);
                finish();
            }else{
                setResult(resultCode,data);
                finish();
            }
        }catch (Exception e){

        }
    }

    @Override
    protected void onResume() {
        // onPause sets the minimize flag and this clears it. If TxnTimeoutHandler then reports the
        // session expired, the payment ends with the timeout result.
        TxnTimeoutHandler txnTimOutHandler = new TxnTimeoutHandler(PWEProcessPaymentActivity.this);
        txnTimOutHandler.setIsMinimize(false);
        if(txnTimOutHandler.IsTxnSessionExpire()){
            setTimoutResult();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        TxnTimeoutHandler txnTimeoutHandler = new TxnTimeoutHandler(PWEProcessPaymentActivity.this);
        txnTimeoutHandler.setIsMinimize(true);
        super.onPause();
    }

    /**
     * Hides the page spinner 2 seconds after the call, using a one-shot Timer whose task posts to
     * the main-thread handler and then cancels that timer. Each call creates a new Timer in
     * timerLoader.
     */
    public void stoploader(){

        mTimerTaskLoader = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        page_loading_progress_bar.setVisibility(View.GONE);
                        timerLoader.cancel();
                    }
                });
            }
        };
        timerLoader = new Timer();
        timerLoader.schedule(mTimerTaskLoader,2000);
    }
    private class PWEWebViewClient extends WebViewClient {

        /**
         * Records the URL and flags a redirect, then returns false so the WebView loads the URL
         * itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            this.url = url;
            isRedirected = true;
            return false;
        }
        private String url = "";
        AppCompatActivity activity;
        public PWEWebViewClient(AppCompatActivity activity) {
            this.activity = activity;
        }

        /**
         * Clears the redirect flag, so onPageFinished for this page hides the loader unless
         * another redirect is flagged first.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (!isRedirected) {
            }
            isRedirected = false;
        }

        /**
         * Leaves the certificate error to the default WebViewClient handling, which cancels the
         * load.
         */
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A page that finishes with no redirect flagged schedules the spinner to hide; a
            // flagged redirect skips this, so the spinner stays up for the next page.
            if (!isRedirected) {
                stoploader();
            }
            super.onPageFinished(view, url);
        }
    }

    //JavaScript bridge: on payment completion finish the current activity and
    //return the result to the calling activity
    public class PWEPaymentStatus {

        /**
         * Its runOnUiThread carries the handling; setResult and finish act on the enclosing
         * activity.
         */
        private AppCompatActivity activityPWE = null;
        private WebView webviewProcessPaymentPWE;

        /**
         * Leaves the WebView unset; initViews uses the two-argument form, whose WebView onResponse
         * reads for the page URL.
         */
        public PWEPaymentStatus(AppCompatActivity activity) {
            this.activityPWE = activity;

        }

        public PWEPaymentStatus(AppCompatActivity activity,WebView webviewProcessPayment) {
            this.activityPWE = activity;
            this.webviewProcessPaymentPWE = webviewProcessPayment;
        }

        @JavascriptInterface
        public void onResponse(String json_response) {
            final AppCompatActivity payActivity = this.activityPWE;
            final WebView webviewProcessPaymentPWE = this.webviewProcessPaymentPWE;
            isTransactionCompleted = true;
            final String responseJsonString = json_response;

            try {
                final JSONObject resultJson = new JSONObject(json_response);
                final String errorFlag = resultJson.getString("flag");
                payActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a page of the gateway the form was posted to reports the payment.
                        String gateway = payinfoHandler.getPaymentMode().equals("test") ? StaticDataModel.REST_BASE_URL_TEST : StaticDataModel.REST_BASE_URL;
                        // A null URL becomes the text "null" and is ignored. The trailing slash
                        // keeps a URL that only shares the base's first characters, such as the
                        // base followed by more host text, from matching.
                        if (!String.valueOf(webviewProcessPaymentPWE.getUrl()).startsWith(gateway + "/")) {
                            return;
                        }
                        // A flag of "1" opens PWEErrorActivity on top and leaves this screen, its
                        // result and its timers untouched.
                        if (errorFlag.equals("1")) {
                            try {
                                //start error activity with the parameters below
                                String error_status = resultJson.getString("error_status");
                                String error = resultJson.getString("msg");
                                String error_desc = resultJson.getString("msg_desc");
                                int is_server_error = 0;
                                int is_invalid_input_details = 0;
                                // Only an error_status of cardvalidation marks the input details
                                // invalid. A missing error_status, msg or msg_desc throws, and no
                                // error screen opens.
                                if (error_status.equals("cardvalidation")) {
                                    is_invalid_input_details = 1;
                                }

                                Intent intentShowError = new Intent(PWEProcessPaymentActivity.this, PWEErrorActivity.class);
                                intentShowError.putExtra("error", error);
                                intentShowError.putExtra("error_desc", error_desc);
                                intentShowError.putExtra("is_server_error", is_server_error);
                                intentShowError.putExtra("false_response", "NA");
                                intentShowError.putExtra("is_invalid_input_details", is_invalid_input_details);
                                startActivity(intentShowError);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            //if no error occurred then return a success or failure result
                            //depending upon the transaction status
                            stopTimer();
                            // A missing status leaves null, which fails the success check and
                            // reports payment_failed.
                            String txn_status = null;
                            try {
                                txn_status = resultJson.getString("status");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Only the exact string success gives RESULT_OK with
                            // payment_successfull; either way, the raw JSON is passed back in
                            // payment_response.
                            if ("success".equals(txn_status)) {
                                String result = "payment_successfull";
                                Intent intent = new Intent();
                                intent.putExtra("result",result);
                                intent.putExtra("payment_response",responseJsonString);
                                setResult(RESULT_OK,intent);
                                finish();
                            } else {
                                String result = "payment_failed";
                                Intent intent = new Intent();
                                intent.putExtra("result",result);
                                intent.putExtra("payment_response",responseJsonString);
                                setResult(RESULT_CANCELED,intent);
                                finish();
                            }

                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the session and progress tasks from posting to the handlers after
        // the activity is gone.
        timerSession.cancel();
        progressTimer.cancel();
        super.onDestroy();
    }

    /**
     * The dialog is not cancelable, so only Ok or Cancel closes it; Cancel leaves the payment page
     * running.
     */
    private void showStopTransactionDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PWEProcessPaymentActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Do you really want to stop the transaction ?");
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops the countdown before finishing with the bank_back_pressed result.
                stopTimer();
                setCancelResult();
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
     * Finishes with RESULT_CANCELED, result bank_back_pressed and payment_response {"error":"User
     * pressed back button on bank page."}.
     */
    private void setCancelResult(){
        String result = "bank_back_pressed";
        JSONObject response = new JSONObject();
        try {
            response.put("error","User pressed back button on bank page.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.putExtra("result",result);
        intent.putExtra("payment_response",response.toString());
        setResult(RESULT_CANCELED,intent);
        finish();
    }
}
