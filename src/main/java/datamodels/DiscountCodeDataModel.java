/*
 * Built with the default constructor and filled through setters; every field stays null until its
 * setter is called.
 */
package datamodels;

/**
 * A discount code of the session and the payment modes it is offered for.
 */
public class DiscountCodeDataModel {
    private String discount_code_id;
    private String discount_code;
    private String discount_description;
    /**
     * Stored exactly as the setter receives it; the class does not parse or check the modes.
     */
    private String payment_mode;

    /**
     * Returns null if setDiscount_code was never called.
     */
    public String getDiscount_code() {
        return discount_code;
    }

    /**
     * Returns null if setDiscount_description was never called.
     */
    public String getDiscount_description() {
        return discount_description;
    }

    public void setDiscount_code_id(String discount_code_id) {
        this.discount_code_id = discount_code_id;
    }

    public void setDiscount_code(String discount_code) {
        this.discount_code = discount_code;
    }

    public void setDiscount_description(String discount_description) {
        this.discount_description = discount_description;
    }

    public void setPayment_mode(String payment_mode) {
        this.payment_mode = payment_mode;
    }
}
