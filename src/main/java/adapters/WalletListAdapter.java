package adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellalix.payment.kit.R;
import com.squareup.picasso.Picasso;

import datamodels.CashCardWalletDataModel;
import datamodels.StaticDataModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The wallets. As DebitAtmPinAdapter, filter() clears and refills the caller's own list from a
 * copy of the full one, so a position in the caller's list is the row shown there.
 */
public class WalletListAdapter extends ArrayAdapter<CashCardWalletDataModel> {
    private final Activity context;
    private ArrayList<CashCardWalletDataModel> wallet_list, back_up_wallet_list;

    public WalletListAdapter(Activity context, ArrayList<CashCardWalletDataModel> wallet_list) {
        super(context, R.layout.item_debit_atm_pin, wallet_list);
        this.context = context;
        this.wallet_list = wallet_list;
        this.back_up_wallet_list = new ArrayList<CashCardWalletDataModel>(wallet_list);
    }

    public View getView(int position, View view, ViewGroup parent) {
        View rowView = context.getLayoutInflater().inflate(R.layout.item_debit_atm_pin, null, true);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.text_debit_atm_pin_bank);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.img_debit_atm_pin);

        CashCardWalletDataModel wallet = wallet_list.get(position);
        txtTitle.setText(wallet.cash_card_name);
        Picasso.get().load(StaticDataModel.REST_BASE_URL + wallet.cash_card_image_path).fit().placeholder(wallet.cash_card_image_id).into(imageView);

        return rowView;
    }

    /**
     * Keeps the wallets whose name holds the text, ignoring case; an empty text keeps all.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        wallet_list.clear();
        for (CashCardWalletDataModel wallet : back_up_wallet_list) {
            if (wallet.cash_card_name.toLowerCase(Locale.getDefault()).contains(charText)) {
                wallet_list.add(wallet);
            }
        }
        notifyDataSetChanged();
    }
}
