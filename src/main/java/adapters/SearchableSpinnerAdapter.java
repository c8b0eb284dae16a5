/*
 * Supplies the rows of a bank spinner from NetBankingChild items, and uses the same row for both
 * the closed spinner and its drop-down. Each row shows the bank's name and either a bundled
 * drawable or a logo that Picasso fetches from the gateway.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellalix.payment.kit.R;
import com.squareup.picasso.Picasso;

import datamodels.NetBankingChild;
import datamodels.StaticDataModel;

import java.util.ArrayList;

/**
 * The banks of the searchable spinner, each with its name and its local icon, or else its logo.
 */
public class SearchableSpinnerAdapter extends ArrayAdapter<NetBankingChild> {
    private final Activity context;
    private final int resource;

    public SearchableSpinnerAdapter(Activity context, int resource, ArrayList<NetBankingChild> bankList) {
        super(context, resource, bankList);
        this.context = context;
        this.resource = resource;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The caller's layout resource must contain text_netbanking_child and
        // img_netbanking_child, because both are looked up by those ids.
        View rowView = context.getLayoutInflater().inflate(resource, parent, false);

        TextView textBankName = (TextView) rowView.findViewById(R.id.text_netbanking_child);
        ImageView imageBank = (ImageView) rowView.findViewById(R.id.img_netbanking_child);

        NetBankingChild bank = getItem(position);
        textBankName.setText(bank.getName());
        // An image id of 0 means the bank has no bundled drawable. The logo URL is then
        // REST_BASE_URL with the image path appended as is, fitted to the view, and net_bank_icon
        // shows until the logo loads.
        if (bank.getImage() != 0)
            imageBank.setImageResource(bank.getImage());
        else
            Picasso.get().load(StaticDataModel.REST_BASE_URL + bank.getImage_Path()).fit().placeholder(R.drawable.net_bank_icon).into(imageBank);

        return rowView;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        // The drop-down reuses getView so the open list looks the same as the closed spinner.
        return getView(position, view, parent);
    }
}
