/*
 * An ArrayAdapter over PayMethodCommonListModel entries that inflates an item_payment_option row
 * for each position and fills it from the entry's name and image resource id.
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

import datamodels.PayMethodCommonListModel;

import java.util.ArrayList;

/**
 * Grid of the enabled payment options, each with its name and icon.
 */
public class PaymentOptionAdapter extends ArrayAdapter<PayMethodCommonListModel> {
    private final Activity context;
    private ArrayList<PayMethodCommonListModel> pay_opt_list;

    public PaymentOptionAdapter(Activity context, ArrayList<PayMethodCommonListModel> pay_opt_list) {
        super(context, R.layout.item_payment_option, pay_opt_list);
        this.context = context;
        this.pay_opt_list = pay_opt_list;
    }

    /**
     * A new row is inflated on every call and the recycled view passed in is not reused. The data
     * is read by position from the same list handed to the superclass.
     */
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.item_payment_option, null, true);

        TextView textPaymentOpt = (TextView) rowView.findViewById(R.id.text_payment_option);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.img_payment_option);

        textPaymentOpt.setText(pay_opt_list.get(position).name);
        // image holds a drawable resource id, so it is set directly and nothing is loaded.
        imageView.setImageResource(pay_opt_list.get(position).image);

        return rowView;
    }
}
