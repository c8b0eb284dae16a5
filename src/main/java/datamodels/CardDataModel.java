package datamodels;

/**
 * A saved card: the id the gateway knows it by, the masked number shown and the card brand.
 */
public class CardDataModel {
    public int card_id;
    public String card_str;
    public String card_type;

    public CardDataModel(int saved_card_id, String saved_card_number, String card_type) {
        this.card_id = saved_card_id;
        this.card_str = saved_card_number;
        this.card_type = card_type;
    }
}
