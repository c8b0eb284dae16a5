package datamodels;

/**
 * A card brand: its name, the pattern a card number (digits only) must match, and its icon.
 */
public class CardValidationModel {
    private String card_type;
    private String card_reg_exp;
    private int card_image;
    private boolean luhnFlag;

    public CardValidationModel(String card_type, String card_reg_exp, int card_image, boolean luhnFlag) {
        this.card_type = card_type;
        this.card_reg_exp = card_reg_exp;
        this.card_image = card_image;
        this.luhnFlag = luhnFlag;
    }

    public String getCard_type() {
        return card_type;
    }

    public String getCard_reg_exp() {
        return card_reg_exp;
    }

    public int getCard_image() {
        return card_image;
    }
}
