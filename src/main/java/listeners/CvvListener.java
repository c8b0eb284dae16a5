package listeners;

import datamodels.CardDataModel;

/**
 * Told what the customer does with a saved card of the list.
 */
public interface CvvListener {
    void selectedCardDetails(CardDataModel card, String cvv, int selectedCardPosition, boolean is_cvv);

    void selectCard(CardDataModel card, int selectedCardPosition);

    void deleteCard(CardDataModel card, int selectedCardPosition);
}
