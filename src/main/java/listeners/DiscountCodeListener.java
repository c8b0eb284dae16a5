package listeners;

import datamodels.DiscountCodeDataModel;

import org.json.JSONObject;

/**
 * The screen behind the discount code sheet: it checks its own fields before a code is applied and
 * redraws its amounts after.
 */
public interface DiscountCodeListener {
    void applySelectedDiscountCode(DiscountCodeDataModel discountCode, int position);

    JSONObject validateApplyDiscount(String discount_code);

    void setBasicPaymentInfo();
}
