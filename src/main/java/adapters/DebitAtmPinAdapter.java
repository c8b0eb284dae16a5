/*
 * Lists the banks for debit ATM PIN payment, each row showing a bank name and a logo loaded from
 * the REST base URL. A copy of the full list is kept from construction, and filter() rebuilds the
 * live list from that copy by a case-insensitive name match, then tells the view to refresh.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellalix.payment.kit.R;
import com.squareup.picasso.Picasso;

import datamodels.DebitAtmPinBankModel;
import datamodels.StaticDataModel;

import java.util.ArrayList;
import java.util.Locale;

public class DebitAtmPinAdapter extends ArrayAdapter<DebitAtmPinBankModel> {
    private final Activity context;
    /**
     * debit_atm_list is the same list handed to ArrayAdapter, so changing it in filter changes
     * what is shown. back_up_debit_atm_list is a separate copy that is never changed.
     */
    private ArrayList<DebitAtmPinBankModel> debit_atm_list, back_up_debit_atm_list;


    public DebitAtmPinAdapter(Activity context, ArrayList<DebitAtmPinBankModel> debit_atm_list) {
        super(context, R.layout.item_debit_atm_pin, debit_atm_list);
        this.context = context;
        this.debit_atm_list = debit_atm_list;

        this.back_up_debit_atm_list =  new ArrayList<DebitAtmPinBankModel>();
        back_up_debit_atm_list.addAll(debit_atm_list);
    }
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Each call inflates a new row with no parent and ignores the recycled view.
        View rowView = inflater.inflate(R.layout.item_debit_atm_pin, null, true);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.text_debit_atm_pin_bank);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.img_debit_atm_pin);

        txtTitle.setText(debit_atm_list.get(position).bank_name);

        String bank_code_image_url = StaticDataModel.REST_BASE_URL + debit_atm_list.get(position).image_path;

        // The network-bank icon is shown while the logo loads.
        Picasso.get().load(bank_code_image_url).fit().placeholder(R.drawable.net_bank_icon).into(imageView);

        return rowView;
    }

    /**
     * Lower-cases the query and each bank name with the default locale, then keeps the names that
     * contain the query. For example, "STA" becomes "sta" and matches any name containing it in
     * any case. An empty query restores every bank. A null query throws.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());

        debit_atm_list.clear();

        if (charText.length() == 0) {
            debit_atm_list.addAll(back_up_debit_atm_list);
        } else {
            for (DebitAtmPinBankModel debit_atm : back_up_debit_atm_list) {
                if (debit_atm.bank_name.toLowerCase(Locale.getDefault()).contains(charText)) {
                    debit_atm_list.add(debit_atm);
                }
            }
        }

        notifyDataSetChanged();
    }

}
