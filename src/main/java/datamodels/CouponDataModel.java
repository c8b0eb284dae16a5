package datamodels;

import java.io.Serializable;

/**
 * A coupon of the session. coupon_selectedFlag is 1 while the customer has it selected.
 */
public class CouponDataModel implements Serializable {
    public String coupon_id;
    public String coupon_brand;
    public String coupon_offer_title;
    public float coupon_price;
    public String coupon_image_location;
    public int coupon_selectedFlag = 0;
}
