/*
 * Declares the gateway calls for Retrofit. Each call returns Call<String>, so the body arrives as
 * raw text that callers parse as JSON themselves; PWECouponsActivity builds its Retrofit with
 * ToStringConverterFactory for this. Retrofit sends every argument as a form field and leaves out
 * any field whose argument is null.
 */
package clientRequestsApi;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The gateway's endpoints. Each is a form POST whose path is the method's name and whose fields are
 * named as the arguments, relative to the base URL the caller builds (…/webservice/ or …/upi/).
 */
public interface RetroAPI {

    /**
     * PWECouponsActivity reads this reply's status, merchant fields, option flags, coupons, saved
     * cards, bank codes and keys.
     */
    @FormUrlEncoded
    @POST("getPaymentInfo")
    Call<String> getPaymentInfo(@Field("access_key") String access_key);

    /**
     * status_cancel is sent as the decimal text of the int.
     */
    @FormUrlEncoded
    @POST("userCancelRequest")
    Call<String> userCancelRequest(@Field("access_key") String access_key, @Field("status_cancel") int status_cancel,
                                   @Field("cancellation_reason") String cancellation_reason);

    /**
     * Both the card's bin_number and its card_id are sent; a null argument simply drops that field
     * from the form.
     */
    @FormUrlEncoded
    @POST("applyCoupon")
    Call<String> applyCoupon(@Field("access_key") String access_key, @Field("txn_id") String txn_id,
                             @Field("mode_selected_for_discount") String mode_selected_for_discount,
                             @Field("bin_number") String bin_number, @Field("bank_wallet_name") String bank_wallet_name,
                             @Field("discount_code") String discount_code, @Field("card_id") String card_id);

    @FormUrlEncoded
    @POST("deleteSavedCard")
    Call<String> deleteSavedCard(@Field("access_key") String access_key, @Field("card_id") String card_id);

    /**
     * The path string is sent exactly as written, so it must match the gateway's path character
     * for character.
     */
    @FormUrlEncoded
    @POST("checkOlaEligibilty")
    Call<String> checkOlaEligibilty(@Field("access_key") String access_key);

    /**
     * Sends the same fields as checkUpiTransactionStatus, plus ismobile.
     */
    @FormUrlEncoded
    @POST("submitInitiateUPI")
    Call<String> submitInitiateUPI(@Field("paymentoption") String paymentoption, @Field("upiVA") String upiVA,
                                   @Field("access_key") String access_key, @Field("selected_coupon") String selected_coupon,
                                   @Field("userAgent") String userAgent, @Field("device") String device,
                                   @Field("ismobile") String ismobile);

    @FormUrlEncoded
    @POST("checkUpiTransactionStatus")
    Call<String> checkUpiTransactionStatus(@Field("paymentoption") String paymentoption, @Field("upiVA") String upiVA,
                                           @Field("access_key") String access_key, @Field("selected_coupon") String selected_coupon,
                                           @Field("userAgent") String userAgent, @Field("device") String device);

    /**
     * Only the access key is needed to cancel the pending UPI request.
     */
    @FormUrlEncoded
    @POST("cancelUPIRequest")
    Call<String> cancelUPIRequest(@Field("access_key") String access_key);
}
