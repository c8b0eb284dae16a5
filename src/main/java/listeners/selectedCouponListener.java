package listeners;

import datamodels.CouponDataModel;

/**
 * Told when the customer selects or deselects a coupon.
 */
public interface selectedCouponListener {
    void selectedCouponPrice(CouponDataModel coupon, boolean selected, int position);
}
