/*
 * Holds one wallet in public fields that the constructor sets once, in its argument order. It
 * keeps both a logo path and an int image id, and the constructor stores each as given without
 * checks.
 */
package datamodels;

/**
 * A wallet from the session's bank code list (category "Cash Card").
 */
public class CashCardWalletDataModel {
    public String cash_card_name;
    public String cash_card_id;
    public String cash_card_image_path;
    public int cash_card_image_id;

    public CashCardWalletDataModel(String cash_card_name, String cash_card_id, String cash_card_image_path, int cash_card_image_id) {
        this.cash_card_name = cash_card_name;
        this.cash_card_id = cash_card_id;
        this.cash_card_image_path = cash_card_image_path;
        this.cash_card_image_id = cash_card_image_id;
    }
}
