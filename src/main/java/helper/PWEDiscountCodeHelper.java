/*
 * Runs the discount-coupon popup of a payment screen. It filters stored discount codes by payment
 * mode, lists them in a full-screen dialog, and checks a picked or typed code through an outside
 * DiscountCodeListener. A code that passes is posted to a web service with Retrofit. The
 * constructor reads merchant settings and picks the test or live endpoint.
 * openBottomSheetApplyCoupon must run before setBasicInfo, applyCoupon or the button helpers,
 * because they use the views it looks up; setDiscountCodeListener must run before any apply
 * attempt. Applied-coupon state lives in PayAmountHelper and MerchentPaymentInfoHandler, and
 * setBasicInfo reads it back to redraw the amounts.
 */
package helper;

import PWESharedPreferences.MerchentPaymentInfoHandler;

import adapters.DiscountCodeAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import clientRequestsApi.RetroAPI;

import com.mellalix.payment.kit.R;

import datamodels.DiscountCodeDataModel;
import datamodels.StaticDataModel;

import java.util.ArrayList;

import listeners.DiscountCodeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PWEDiscountCodeHelper {
    public Button applyCouponCode;
    public Dialog discountCodePopup;
    public EditText editCouponCode;
    public ImageView buttonResetAppliedDiscount;
    public LinearLayout linearApplyDiscountCodeHolder;
    public LinearLayout linearAppliedDiscountCodeHolder;
    public TextView tvAppliedDiscountCode;
    public TextView tvDiscountAmount;
    public TextView tvDiscountedAmount;
    public TextView tv_domain_name;
    public View viewDiscountDivider;
    public PayAmountHelper pamtHelper;
    private Context context;
    public MerchentPaymentInfoHandler paymentInfoHandler;
    private TextView tv_initial_amount_to_pay, tv_conv_fee_header, tv_total_amount_payable;
    /**
     * discount_code holds the last code that was picked or typed; applyCoupon sends it and hands
     * it to PayAmountHelper on success.
     */
    public String discount_code = "", txn_id = "";
    public String bank_wallet_name = "", discount_validation_error = "";
    private DiscountCodeListener discountCodeListener;
    public LinearLayout linearNoDiscountCodes;
    /**
     * mode_selected_for_discount filters the code list and is the key looked up inside the
     * server's possible_tdr object. mode_selected is used only for the plain amount and fee
     * lookups in setBasicInfo.
     */
    private String mode_selected_for_discount, mode_selected;
    private ProgressDialog progressDialog;
    public TextView tvAvailableCodesCount, tvConvFeeWithDiscount;
    public LinearLayout linearDiscountedAmountHolder, linearConvFeeWithDiscountHolder, linearDiscountCodeHolder;
    /**
     * bin_number and the card_id field below are overwritten from each successful validation
     * response before applyCoupon sends them.
     */
    private String access_key, EndPointUrl, bin_number = "";
    String card_id = "";
    private TextView tvDiscountCodeApplyError;
    /**
     * Filled once in the constructor, and used only for the available-count text in setBasicInfo.
     * The popup builds its own fresh list each time it opens.
     */
    private ArrayList<DiscountCodeDataModel> discount_list=new ArrayList<>();
    private String discount_description="";
    private String discount_type;

    /**
     * Needs the merchant settings to be stored already, because the payment mode, access key and
     * transaction id are read here once and kept for every later request.
     */
    public PWEDiscountCodeHelper(Context context,String mode_selected_for_discount,String mode_selected) {
        this.context = context;
        paymentInfoHandler = new MerchentPaymentInfoHandler(this.context);
        pamtHelper = new PayAmountHelper(context);
        progressDialog = new ProgressDialog(this.context, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        // Any mode other than "test" selects the live base URL. Both URLs end in a slash, which
        // Retrofit requires of a base URL.
        if (paymentInfoHandler.getPaymentMode().equals("test")) {
            EndPointUrl = StaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        } else {
            EndPointUrl = StaticDataModel.REST_BASE_URL + "/webservice/";
        }
        access_key = paymentInfoHandler.getMerchantAccessKey();

        this.mode_selected_for_discount=mode_selected_for_discount;
        this.mode_selected=mode_selected;
        txn_id= paymentInfoHandler.getMerchantTxnId();
        discount_list=getDiscountCodeList(mode_selected_for_discount);
    }


    /**
     * Parses the stored JSON array and keeps an entry when its payment_mode string contains the
     * requested mode as a substring. For example, with mode "creditcardview", an entry whose
     * payment_mode is "creditcardview,netbanking" is kept. Any JSONException, such as a malformed
     * array or a missing "id", "discount_code", "description" or "payment_mode" key, stops parsing
     * and returns the entries gathered so far, or an empty list.
     */
    public ArrayList<DiscountCodeDataModel> getDiscountCodeList(String payment_mode) {

        ArrayList<DiscountCodeDataModel> discount_code_list = new ArrayList<>();
        String discount_list_data = paymentInfoHandler.getDiscountCodeListDetails();

        try {
            JSONArray discount_list_json_array = new JSONArray(discount_list_data);

            for (int i = 0; i < discount_list_json_array.length(); i++) {

                JSONObject code_json = discount_list_json_array.getJSONObject(i);
                String payment_mode_from_json = code_json.getString("payment_mode");

                // Handling for saved cards
                if(payment_mode.equals("savedcardview")) {

                    if (payment_mode_from_json.contains("creditcardview") || payment_mode_from_json.contains("debitcardview")) {

                        DiscountCodeDataModel dcdm = new DiscountCodeDataModel();
                        dcdm.setDiscount_code_id(code_json.getString("id"));
                        dcdm.setDiscount_code(code_json.getString("discount_code"));
                        dcdm.setDiscount_description(code_json.getString("description"));
                        dcdm.setPayment_mode(code_json.getString("payment_mode"));

                        discount_code_list.add(dcdm);

                    }

                }else {

                    if (payment_mode_from_json.contains(payment_mode)) {

                        DiscountCodeDataModel dcdm = new DiscountCodeDataModel();
                        dcdm.setDiscount_code_id(code_json.getString("id"));
                        dcdm.setDiscount_code(code_json.getString("discount_code"));
                        dcdm.setDiscount_description(code_json.getString("description"));
                        dcdm.setPayment_mode(code_json.getString("payment_mode"));

                        discount_code_list.add(dcdm);

                    }

                }


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return discount_code_list;
    }

    public void setDiscountCodeListener(DiscountCodeListener discountCodeListener){
        this.discountCodeListener=discountCodeListener;
    }

    /**
     * Builds and shows the full-screen coupon dialog and wires all of its listeners. Each call
     * inflates a new view and replaces the view fields, so the other methods always act on the
     * most recently opened popup.
     */
    public void openBottomSheetApplyCoupon(final Context context_) {

        LayoutInflater inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.bottom_sheet_apply_coupon_new, null);
        discountCodePopup = new Dialog(context_, R.style.MaterialDialogSheetTop);
        discountCodePopup.setContentView(view);
        discountCodePopup.setCancelable(true);
        discountCodePopup.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);

        editCouponCode =  view.findViewById(R.id.edit_discount_coupon_code);
        applyCouponCode =  view.findViewById(R.id.btn_apply_discount_coupon_code);
        // The apply button starts disabled; the TextWatcher below enables it once the code field
        // holds text.
        disableApplyButton();

        linearAppliedDiscountCodeHolder = view.findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder =  view.findViewById(R.id.linear_apply_discount_holder_n);
        linearApplyDiscountCodeHolder.setVisibility(View.GONE);
        viewDiscountDivider =  view.findViewById(R.id.view_divider_discount_code);

        buttonResetAppliedDiscount =  view.findViewById(R.id.btn_reset_applied_discount_code_n);
        ImageView imgBack =  view.findViewById(R.id.image_apply_discount_back);

        tvAppliedDiscountCode = view.findViewById(R.id.text_applied_discount_code_n);
        tvDiscountAmount = view.findViewById(R.id.text_discount_amount);
        tv_initial_amount_to_pay = view.findViewById(R.id.text_payble_amt_pay_options);
        tv_domain_name = view.findViewById(R.id.text_domain_name);
        tv_conv_fee_header = view.findViewById(R.id.txt_conv_fee);
        tv_total_amount_payable = view.findViewById(R.id.text_total_payment_amount);
        tvDiscountCodeApplyError = view.findViewById(R.id.text_discount_code_apply_error);
        tvDiscountCodeApplyError.setVisibility(View.GONE);

        ListView lvDiscountcodes =  view.findViewById(R.id.list_discount_codes);
        linearNoDiscountCodes =  view.findViewById(R.id.linear_no_data_holder);
        linearNoDiscountCodes.setVisibility(View.GONE);

        tvAvailableCodesCount = view.findViewById(R.id.text_available_discount_count);

        linearDiscountCodeHolder = view.findViewById(R.id.linear_discount_code_holder);
        tvDiscountedAmount = view.findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = view.findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder =  view.findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = view.findViewById(R.id.linear_discounted_conv_fee_holder);

        // Back first redraws the amounts from stored state, then closes the popup. The null and
        // isShowing checks keep it from dismissing a dialog that is already gone.
        imgBack.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { setBasicInfo();if (discountCodePopup != null && discountCodePopup.isShowing()) discountCodePopup.dismiss(); } });

        // Re-read at every open, so codes stored after construction still appear in the list. The
        // count text comes from the constructor's list, which can differ.
        final ArrayList<DiscountCodeDataModel> discount_list=getDiscountCodeList(mode_selected_for_discount);

        // Handling Discount Code List
        if(discount_list.size()>0) {

            linearNoDiscountCodes.setVisibility(View.GONE);
            final DiscountCodeAdapter discountCodeAdapter = new DiscountCodeAdapter(context_, discount_list);
            lvDiscountcodes.setAdapter(discountCodeAdapter);

            discountCodeAdapter.setDiscountCodeListener(new DiscountCodeListener() {
                @Override
                public void applySelectedDiscountCode(DiscountCodeDataModel discounCode, int selectedCouponPosition) {
                    discount_code=discounCode.getDiscount_code();

                    // The outside listener decides whether the code fits the current payment
                    // details. A true status must carry bin_number, bank_wallet_name and card_id,
                    // and a false status must carry error_message. A missing key throws
                    // JSONException, which is only printed, so nothing is applied or shown.
                    JSONObject validationResponse=discountCodeListener.validateApplyDiscount(discount_code);

                    try {

                        if(validationResponse.getBoolean("status")) {

                            editCouponCode.setText(discount_code);
                            bin_number= validationResponse.getString("bin_number");
                            bank_wallet_name= validationResponse.getString("bank_wallet_name");
                            card_id= validationResponse.getString("card_id");
                            applyCoupon();
                        }else{
                            tvDiscountCodeApplyError.setVisibility(View.VISIBLE);
                            tvDiscountCodeApplyError.setText(validationResponse.getString("error_message"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public JSONObject validateApplyDiscount(String discount_code) {
                    return null;
                }

                @Override
                public void setBasicPaymentInfo() {

                }
            });

        }else{
            linearNoDiscountCodes.setVisibility(View.VISIBLE);
            lvDiscountcodes.setVisibility(View.GONE);
        }

        // Run after the views are found so the first draw already reflects any coupon applied
        // earlier.
        setBasicInfo();

        buttonResetAppliedDiscount.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {

            // Clears the stored coupon by passing false and empty values, then swaps the applied
            // row back to the entry row. The outside listener is told before this popup redraws,
            // so both show the un-discounted amounts.
            pamtHelper.resetAppliedCouponFlag(false, "", "","");

            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);
            discountCodeListener.setBasicPaymentInfo();
            setBasicInfo();
        }
        });

        applyCouponCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Takes the field text as it stands; the button is disabled only while the field
                // is empty, so a code made only of spaces still goes to validation.
                discount_code = editCouponCode.getText().toString();

                JSONObject validationResponse=discountCodeListener.validateApplyDiscount(discount_code);

                try {

                    if(validationResponse.getBoolean("status")) {

                        bin_number= validationResponse.getString("bin_number");
                        bank_wallet_name= validationResponse.getString("bank_wallet_name");
                        card_id= validationResponse.getString("card_id");
                        applyCoupon();
                    }else{

                        tvDiscountCodeApplyError.setVisibility(View.VISIBLE);
                        tvDiscountCodeApplyError.setText(validationResponse.getString("error_message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });


        editCouponCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {
                    disableApplyButton();
                }else{
                    enableApplyButton();
                }


            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The dialog is shown last, so every listener is in place before the user can touch a
        // view.
        discountCodePopup.getWindow().setGravity(Gravity.TOP);
        discountCodePopup.setCancelable(true);
        discountCodePopup.show();
    }

    /**
     * Grey means disabled; the colour is set by hand because only the background is changed, with
     * no state-list drawable.
     */
    public void disableApplyButton(){
        applyCouponCode.setEnabled(false);
        applyCouponCode.setBackgroundColor(Color.parseColor("#c7c7c7"));
    }

    public void enableApplyButton(){
        applyCouponCode.setEnabled(true);
        applyCouponCode.setBackgroundColor(Color.parseColor("#4a4a4a"));

    }

    /**
     * Posts the current code with the access key, transaction id, discount mode and the card
     * details from validation. The progress dialog is not cancelable and blocks input until
     * onResponse or onFailure dismisses it. The callback runs on the main thread, so it can touch
     * views directly.
     */
    public void applyCoupon() {
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(EndPointUrl).addConverterFactory(new ToStringConverterFactory()).build();
        RetroAPI rApi = retrofit.create(RetroAPI.class);

        Call<String> call;

        call = rApi.applyCoupon(access_key, txn_id, mode_selected_for_discount,bin_number,bank_wallet_name,discount_code,card_id);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                try {

                    // A null body, as a non-success status gives, throws here and lands in the
                    // outer catch, which handles it as a failed request.
                    String responseJson=response.body().toString();

                    try {
                        JSONObject jObj = new JSONObject(responseJson);
                        boolean status = jObj.getBoolean("status");

                        if (status) {

                            // possible_tdr arrives as a string holding JSON; it is parsed again
                            // and must contain an object under the discount mode, whose offer_type
                            // is stored as the discount type.
                            String discount_details= jObj.getString("possible_tdr");
                            discount_description=jObj.getString("discount_desc");
                            JSONObject discountDetailsObj=new JSONObject(discount_details);
                            JSONObject PayModeObj=discountDetailsObj.getJSONObject(mode_selected_for_discount);

                            discount_type=PayModeObj.getString("offer_type");
                            // The raw possible_tdr string goes to PayAmountHelper, which
                            // setBasicInfo later reads for the discounted amounts and fees of this
                            // mode.
                            pamtHelper.resetAppliedCouponFlag(true, discount_details,discount_code,discount_type);

                            tvDiscountCodeApplyError.setVisibility(View.GONE);

                            showDiscountCodeResultDialog(jObj.getString("msg"));

                        } else {
                            // Without an "error" key the fallback text is used. The stored coupon
                            // is cleared so a failed attempt does not leave an earlier discount
                            // shown.
                            String error_desc = "";
                            if (jObj.has("error")) {
                                error_desc = jObj.getString("error");
                            } else {
                                error_desc = "Can not apply discount";
                            }
                            showPweToast(error_desc);
                            tvDiscountCodeApplyError.setVisibility(View.VISIBLE);
                            tvDiscountCodeApplyError.setText(error_desc);
                            pamtHelper.resetAppliedCouponFlag(false, "", "", "");

                        }
                        // After any parsed response, success or failure, the button is disabled.
                        // Only a failed request re-enables it.
                        disableApplyButton();
                    } catch (JSONException e) {
                        // A malformed body only shows the error view, without updating its text,
                        // and leaves the button state unchanged. The outer listener is still
                        // refreshed below.
                        tvDiscountCodeApplyError.setVisibility(View.VISIBLE);
                    }
                    // Called for every parsed or malformed body so the outside screen redraws from
                    // whatever coupon state is now stored.
                    discountCodeListener.setBasicPaymentInfo();

                } catch (Exception e) {
                    // Any other exception, such as a null body, is sent to the same handler as a
                    // network failure, so the user can retry.
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                showPweToast("Please try again");
                // Re-enabled so the same code can be sent again without retyping it.
                enableApplyButton();
                tvDiscountCodeApplyError.setVisibility(View.VISIBLE);
                tvDiscountCodeApplyError.setText("Please try again.");
            }
        });

    }

    /**
     * Shows the server's success message in a modal dialog that cannot be cancelled. Only OK
     * closes it; OK redraws the amounts, closes the coupon popup and then itself.
     */
    public void showDiscountCodeResultDialog(String error_title){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.pwe_custom_alert_dialog, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        TextView tvMessage = (TextView) dialogView.findViewById(R.id.text_alert_message);
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_alert_ok);

        final android.app.AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        tvMessage.setText(error_title);

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setBasicInfo();

                if (discountCodePopup != null && discountCodePopup.isShowing()) {
                    discountCodePopup.dismiss();
                }

                alertDialog.dismiss();
            }
        });

    }

    /**
     * Shows the message in a long, centred toast with a custom layout; it uses the constructor's
     * context, not the popup's.
     */
    public void showPweToast(String error){

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastView = inflater.inflate(R.layout.pwe_toast_view, null);

        TextView tvError = (TextView) toastView.findViewById(R.id.toast_text_messsage);
        tvError.setText(error);

        Toast toast=new Toast(context);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Redraws every amount view from stored state, so it must run after openBottomSheetApplyCoupon
     * has looked up the views. With no coupon applied, say amount 100 and fee 2, it shows 100.0 as
     * the initial amount, the fee header with 2.0, and 100.0 as the total. Java's float-to-string
     * conversion adds the ".0".
     */
    public void setBasicInfo() {

        float initial_payment_amount = 0, initial_conv_fee = 0, applied_discount_amount = 0, discounted_amount_payable = 0,
                final_payable_amount_with_discount = 0, final_conv_fee_with_discount = 0;
        String applied_discount_code = "";

        // This default is replaced by the pre-discount amount when a coupon is applied.
        initial_payment_amount = pamtHelper.getPaymentAmount(mode_selected);

        // The discount-code holder is hidden on every redraw, whatever the coupon state.
        linearDiscountCodeHolder.setVisibility(View.GONE);

        // Handling Discount Code List
        if(discount_list.size()>0)
            tvAvailableCodesCount.setText(discount_list.size() + " discount code available");

        // The applied flag set by PayAmountHelper chooses between the discounted breakdown and the
        // plain entry row.
        if (paymentInfoHandler.getIsDiscountCouponApplied()) {

            linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
            linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
            linearDiscountedAmountHolder.setVisibility(View.VISIBLE);

            linearApplyDiscountCodeHolder.setVisibility(View.GONE);

            initial_payment_amount = pamtHelper.getInitialPaymentAmount();
            applied_discount_code = paymentInfoHandler.getAppliedDiscountCouponCode() + " Applied";
            // All discounted figures are looked up by the discount mode, matching the possible_tdr
            // key stored when the coupon was applied.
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
            // The initial fee is read only here, so with a coupon applied it stays 0 and the fee
            // header below is hidden.
            initial_conv_fee = pamtHelper.getConvenienceFee(mode_selected);

        }

        tv_initial_amount_to_pay.setText(context.getString(R.string.rupees) + " " + initial_payment_amount);

        // An exact zero hides the fee header; any other value, even a small one, shows it.
        if (initial_conv_fee == 0.0) {
            tv_conv_fee_header.setVisibility(View.GONE);
        } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText("Convenience fee( " + context.getString(R.string.rupees) + " " + initial_conv_fee + " )");
        }

        tvAppliedDiscountCode.setText(applied_discount_code);
        tvDiscountAmount.setText("- " + context.getString(R.string.rupees) + " " + applied_discount_amount);

        // A zero discounted fee hides the holder as well, overriding the VISIBLE set in the
        // applied branch.
        if (final_conv_fee_with_discount == 0.0) {
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        } else {
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " + context.getString(R.string.rupees) + " " + final_conv_fee_with_discount);
        }

        tvDiscountedAmount.setText(" " + context.getString(R.string.rupees) + " " + discounted_amount_payable);
        tv_total_amount_payable.setText(context.getString(R.string.rupees) + " " + final_payable_amount_with_discount);

        try {
            // If getMerchantName returns null, isEmpty throws first; the catch below turns that
            // into the same default label as an empty name.
            if (paymentInfoHandler.getMerchantName().isEmpty() || paymentInfoHandler.getMerchantName().equals("") || paymentInfoHandler.getMerchantName() == null) {
                tv_domain_name.setText("Pay with mellalix");
            } else {
                tv_domain_name.setText(paymentInfoHandler.getMerchantName());
            }
        } catch (Exception e) {
            tv_domain_name.setText("Pay with mellalix");
        }

    }
}
