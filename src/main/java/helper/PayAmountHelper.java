package helper;

import android.content.Context;

import PWESharedPreferences.MerchentPaymentInfoHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The amounts a screen shows for its payment mode.
 * Convenience fee: with the customer surcharge on, the surcharge details give a percentage of the
 * amount per mode ({"creditcard":2.0, …}); a mode that is not listed pays none.
 * Discount: the gateway's possible_tdr of the applied code gives, per discount mode
 * ("creditcardview", …), its offer_type, the discount_amount taken off the amount and the
 * convenience_fee charged on what is left.
 */
public class PayAmountHelper {
    private MerchentPaymentInfoHandler paymentInfoHandler;

    public PayAmountHelper(Context context) {
        paymentInfoHandler = new MerchentPaymentInfoHandler(context);
    }

    public void resetAppliedCouponFlag(boolean applied, String possibleTdr, String discountCode, String offerType) {
        paymentInfoHandler.setAppliedDiscount(applied, possibleTdr, discountCode, offerType);
    }

    public float getInitialPaymentAmount() {
        return paymentInfoHandler.getPayAmount();
    }

    public float getConvenienceFee(String mode) {
        if (paymentInfoHandler.getIsCustomerSurcharge() != 1)
            return 0;
        try {
            JSONObject surcharge = new JSONObject(paymentInfoHandler.getCustomerSurchargeDetails());
            return round(getInitialPaymentAmount() * (float) surcharge.optDouble(mode, 0) / 100f);
        } catch (JSONException e) {
            return 0;
        }
    }

    public float getPaymentAmount(String mode) {
        return round(getInitialPaymentAmount() + getConvenienceFee(mode));
    }

    public float getDiscountAmount(String modeForDiscount) {
        return getDiscountValue(modeForDiscount, "discount_amount");
    }

    public float getDiscountedAmountPayable(String modeForDiscount) {
        return round(getInitialPaymentAmount() - getDiscountAmount(modeForDiscount));
    }

    public float getDiscountedConvenienceFee(String modeForDiscount) {
        return getDiscountValue(modeForDiscount, "convenience_fee");
    }

    public float getDiscountedPaymentAmount(String modeForDiscount) {
        return round(getDiscountedAmountPayable(modeForDiscount) + getDiscountedConvenienceFee(modeForDiscount));
    }

    private float getDiscountValue(String modeForDiscount, String key) {
        if (!paymentInfoHandler.getIsDiscountCouponApplied())
            return 0;
        try {
            JSONObject discount = new JSONObject(paymentInfoHandler.getAppliedDiscountDetails()).getJSONObject(modeForDiscount);
            return round((float) discount.optDouble(key, 0));
        } catch (JSONException e) {
            return 0;
        }
    }

    private static float round(float amount) {
        return Math.round(amount * 100f) / 100f;
    }
}
