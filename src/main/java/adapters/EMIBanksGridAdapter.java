/*
 * Shows EMI banks in a grid, each cell with the bank's display name and a logo fetched through
 * Picasso from the REST base URL plus the bank's logo path. The cell uses the shared
 * payment-option layout, and the network-bank icon stands in until the logo loads.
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

import datamodels.EmiBanksModel;
import datamodels.StaticDataModel;

import java.util.ArrayList;

public class EMIBanksGridAdapter extends ArrayAdapter<EmiBanksModel> {
    private final Activity context;
    private ArrayList<EmiBanksModel> pay_opt_list, back_up_pay_opt_list;

    public EMIBanksGridAdapter(Activity context, ArrayList<EmiBanksModel> pay_opt_list) {
        super(context, R.layout.item_payment_option, pay_opt_list);
        this.context = context;
        this.pay_opt_list = pay_opt_list;

        this.back_up_pay_opt_list =  new ArrayList<EmiBanksModel>();
        back_up_pay_opt_list.addAll(pay_opt_list);
    }
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Each cell is inflated again with no parent, and the recycled view is not reused.
        View rowView = inflater.inflate(R.layout.item_payment_option, null, true);

        TextView textPaymentOpt = (TextView) rowView.findViewById(R.id.text_payment_option);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.img_payment_option);

        textPaymentOpt.setText(pay_opt_list.get(position).getBank_display_name());
        Picasso.get().load(StaticDataModel.REST_BASE_URL +pay_opt_list.get(position).getBank_logo()).fit().placeholder(R.drawable.net_bank_icon).into(imageView);

        return rowView;
    }


}
