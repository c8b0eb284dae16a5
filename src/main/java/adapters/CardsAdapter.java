/*
 * Lists saved cards as item_saved_card rows showing each card's card_str and forwards taps to a
 * CvvListener. A row tap goes to selectCard and a delete-icon tap goes to deleteCard, each with
 * the card and its current position. Deleting is left to the caller, which hands the resulting
 * list back through removeCard.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellalix.payment.kit.R;

import datamodels.CardDataModel;

import java.util.ArrayList;

import listeners.CvvListener;

/**
 * The saved cards: a tap on a row selects that card, a tap on its delete icon asks to delete it.
 */
public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardViewHolder> {
    private ArrayList<CardDataModel> cardList;
    private Context context;
    private Activity activity;
    private CvvListener cvvListener;

    public CardsAdapter(ArrayList<CardDataModel> cardList, Context context, Activity activity) {
        this.cardList = cardList;
        this.context = context;
        this.activity = activity;
    }

    /**
     * Must be set before the rows are tapped, because both click handlers call it directly.
     */
    public void setSelectedCvvListener(CvvListener cvvListener) {
        this.cvvListener = cvvListener;
    }

    /**
     * Swaps in the caller's whole new list instead of removing one item, and notifyDataSetChanged
     * rebinds every row from that list.
     */
    public void removeCard(ArrayList<CardDataModel> cardList) {
        this.cardList = cardList;
        notifyDataSetChanged();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_saved_card, viewGroup, false);
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, int position) {
        holder.textCardNumber.setText(cardList.get(position).card_str);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is taken at click time rather than bind time, so after removeCard
                // the card looked up is the one that row now shows.
                int position = holder.getAdapterPosition();
                cvvListener.selectCard(cardList.get(position), position);
            }
        });
        holder.imageDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                cvvListener.deleteCard(cardList.get(position), position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return cardList.size();
    }

    public class CardViewHolder extends RecyclerView.ViewHolder {
        TextView textCardNumber;
        ImageView imageDelete;

        CardViewHolder(View itemView) {
            super(itemView);
            textCardNumber = (TextView) itemView.findViewById(R.id.text_saved_card_number);
            imageDelete = (ImageView) itemView.findViewById(R.id.img_delete_saved_card);
        }
    }
}
