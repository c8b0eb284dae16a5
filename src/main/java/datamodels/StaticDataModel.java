/*
 * Holds constants and mutable static state shared across the payment screens: integer request
 * codes, string codes for payment options and transaction outcomes, session timing values, and one
 * static reference slot for each payment screen class. Every member is static, so any class can
 * read or assign them without an instance, and all callers see the same values. The fields under
 * app state are not final, so they hold whatever was last assigned. The progress interval is
 * derived once, when the class is initialized.
 */
package datamodels;

import android.view.MenuItem;

import com.mellalix.payment.kit.PWECouponsActivity;
import com.mellalix.payment.kit.PWECouponsDetailActivity;
import com.mellalix.payment.kit.PWECreditCardActivity;
import com.mellalix.payment.kit.PWEDebitAtmPin;
import com.mellalix.payment.kit.PWEDebitCardActivity;
import com.mellalix.payment.kit.PWEEmiActivity;
import com.mellalix.payment.kit.PWENetBankingActivity;
import com.mellalix.payment.kit.PWEOlaActivity;
import com.mellalix.payment.kit.PWEPaymentOptionActivity;
import com.mellalix.payment.kit.PWEProcessPaymentActivity;
import com.mellalix.payment.kit.PWEUpiActivity;
import com.mellalix.payment.kit.PWEWalletActivity;
import com.mellalix.payment.kit.SavedCardActivity;

public class StaticDataModel {

    /**
     * The request codes 100, 101, 102 and 105 are distinct, so a result handler can tell which
     * request returned; the stop-timer code is 0.
     */
    public final static int PWE_REQUEST_CODE = 100;
    public final static int COUPON_VIEW_REQUEST_CODE = 101;
    public final static int TXN_REM_TIME_REQUEST_CODE = 102;
    public final static int TXN_STOP_PROGRESS_CODE = 105;
    public final static int TXN_STOP_REM_TIMER_CODE = 0;

    //PAYMENT OPTION CODES
    public final static String PAYOPT_NETBANK_CODE = "net_bank";
    /**
     * Each payment option is a distinct lowercase string; being String values, they must be
     * compared with equals rather than ==.
     */
    public final static String PAYOPT_DEBITCARD_CODE = "debit_card";
    public final static String PAYOPT_CREDITCARD_CODE = "credit_card";
    public final static String PAYOPT_WALLET_CODE = "wallet_card";
    public final static String PAYOPT_SAVED_CARD_CODE = "saved_card";
    public final static String PAYOPT_DEBIT_ATM_CODE = "debit_atm";
    public final static String PAYOPT_UPI_CODE = "upi";
    public final static String EMI_CODE = "emi";
    public final static String OLA_MONEY_CODE = "ola_money";

    // TRANSACTION CODES
    public final static String TXN_SESSION_STARTED_CODE = "session_started";
    /**
     * Transaction outcomes are matched as exact strings; the two session-cancelled variants differ
     * only in their true or false suffix.
     */
    public final static String TXN_SESSION_EXPIRED_CODE = "session_expired";
    public final static String TXN_SUCCESS_CODE = "payment_successfull";
    public final static String TXN_FAILED_CODE = "payment_failed";
    public final static String TXN_DROPPED_CODE = "dropped";
    public final static String TXN_USERCANCELLED_CODE = "user_cancelled";
    public final static String TXN_BANK_BACK_PRESSED_CODE = "bank_back_pressed";
    public final static String TXN_BACKPRESSED_CODE = "back_pressed";
    public final static String TXN_USER_FAILED_CODE = "user_failed";
    public final static String TXN_INVALID_INPUT_DATA_CODE = "invalid_input_data";
    public final static String TXN_ERROR_NO_RETRY_CODE = "error_noretry";
    public final static String TXN_ERROR_RETRY_FAILED_CODE = "retry_fail_error";
    public final static String TXN_ERROR_TXN_NOT_ALLOWED_CODE = "trxn_not_allowed";
    public final static String TXN_ERROR_SERVER_ERROR_CODE = "error_server_error";
    public final static String TXN_SESSION_CANCELLED_CODE_FALSE = "session_expired_cancell_false";
    public final static String TXN_SESSION_CANCELLED_CODE_TRUE = "session_expired_cancell_true";
    public final static String TXN_TIMEOUT_CODE = "txn_session_timeout";

    //APP STATE VARIABLES
    public static String PAY_MODE = "test";
    /**
     * Both base addresses are non-final, so either can be reassigned at run time; nothing in this
     * class selects between them.
     */
    public static String REST_BASE_URL ="https://pay.mellalix.in";
    public static String REST_BASE_URL_TEST ="https://testpay.mellalix.in";
    public static int PAY_ACTIVITY_STACK_TOP = 0;
    public static int IS_SESSION_TIMEOUT_EXPIRED = 0;
    public static int IS_APP_MINIMIZE = 0;
    public static MenuItem sessionBadge;
    /**
     * Remaining time starts at 14 minutes plus 60 seconds, which adds up to the 15 defined minutes
     * below.
     */
    public  static int TXN_SESSION_REM_MINUTES = 14;
    public static long TXN_SESSION_DEFINED_MINUTES =15;
    public  static int TXN_SESSION_REM_SECONDS = 60;
    public  static int KEYBOARD_SETTING_HEIGHT_PX = 400;
    /**
     * Computed once at class initialization: 15 × 60000 ms / 100 = 9000 ms, one hundredth of the
     * session; reassigning the defined minutes later does not recompute it.
     */
    public static long TXN_SESSION_PROGRESS_INTERVAL = (StaticDataModel.TXN_SESSION_DEFINED_MINUTES* 60000L)/ 100L;
    public static int txnSessionStartFlag = 0;
    public static String public_key_for_rsa ="";
    public static String private_key_for_rsa = "";
    public static String CUSTOMER_PHONE = "";

    // ACTIVITY REFERENCES
    public static PWEPaymentOptionActivity topActivityPayOpt;
    /**
     * Each payment screen class has its own static slot, which is null until assigned and keeps
     * that instance until the field is reassigned.
     */
    public static PWECouponsActivity topActivityCoup;
    public static PWECouponsDetailActivity topActivityCoupDet;
    public static  PWENetBankingActivity topActivityNB;
    public static  PWEEmiActivity topActivityEMI;
    public static  PWECreditCardActivity topActivityCC;
    public static  PWEDebitCardActivity topActivityDC;
    public static  PWEDebitAtmPin topActivityDebAtm;
    public static PWEWalletActivity topActivityWallet;
    public static PWEUpiActivity topActivityUPI;
    public static SavedCardActivity topActivitySC;
    public static  PWEOlaActivity topActivityOla;
    public static PWEProcessPaymentActivity topActivityProcPay;


}
