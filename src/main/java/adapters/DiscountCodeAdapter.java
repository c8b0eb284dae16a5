/*
 * Lists discount codes, each row with its code, a description and an Apply button. Pressing Apply
 * hands that code's model and row position to the DiscountCodeListener, which must be set through
 * setDiscountCodeListener before any button is pressed.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.mellalix.payment.kit.R;

import datamodels.DiscountCodeDataModel;

import java.util.ArrayList;

import listeners.DiscountCodeListener;

public class DiscountCodeAdapter extends ArrayAdapter<DiscountCodeDataModel> {
    private final Context context;
    private ArrayList<DiscountCodeDataModel> discount_code_list;
    private DiscountCodeListener discountCodeListener;

    public DiscountCodeAdapter(Context context, ArrayList<DiscountCodeDataModel> discount_code_list) {
        super(context, R.layout.item_discount_code,discount_code_list);
        this.context = context;
        this.discount_code_list = discount_code_list;
    }

    public void setDiscountCodeListener(DiscountCodeListener discountCodeListener) {
        this.discountCodeListener = discountCodeListener;
    }

    public View getView(final int position, View view, ViewGroup parent) {

        // The row is inflated against the parent without attaching it, so the layout's own sizes
        // apply. A new row is built on every call, and the recycled view is not reused.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discount_code, parent, false);

        TextView txtDiscountCode = (TextView) rowView.findViewById(R.id.text_discount_code_list);
        TextView txtDiscountDescription = (TextView) rowView.findViewById(R.id.text_description_discount_code_list);
        Button btnApplyDiscount = (Button) rowView.findViewById(R.id.btn_apply_discount_code_list);

        txtDiscountCode.setText(discount_code_list.get(position).getDiscount_code());
        txtDiscountDescription.setText(discount_code_list.get(position).getDiscount_description());

        // The click handler captures this row's position, so the listener receives the code that
        // was shown when the row was built.
        btnApplyDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discountCodeListener.applySelectedDiscountCode(discount_code_list.get(position), position);
            }
        });

        return rowView;
    }

}
