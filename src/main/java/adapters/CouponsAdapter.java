/*
 * Shows coupons in a RecyclerView, where each card has a brand, an offer title, a price and an
 * image, and tapping a card toggles whether that coupon is selected. The image opens a detail
 * screen for that coupon, and the coupon model is passed as a serializable extra. Selection is
 * capped by an allowed worth and a current selected worth read from MerchentPaymentInfoHandler.
 * The adapter keeps each coupon's state in its coupon_selectedFlag and reports every change
 * through selectedCouponListener, which must be set before a card is tapped.
 */
package adapters;

import PWESharedPreferences.MerchentPaymentInfoHandler;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellalix.payment.kit.PWECouponsDetailActivity;
import com.mellalix.payment.kit.R;
import com.squareup.picasso.Picasso;

import datamodels.CouponDataModel;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import listeners.selectedCouponListener;

public class CouponsAdapter extends RecyclerView.Adapter<CouponsAdapter.CouponViewHolder>{

    private selectedCouponListener selectedCouponListener;
    public Context context;
    public AppCompatActivity activity;
    private int is_filter_flag = 0;
    private List<CouponDataModel> CouponDataList;
    /**
     * Scratch values that the card click handler fills on every tap: the cap, the worth already
     * selected, the tapped coupon's price and their sum.
     */
    public float allowedCouponWorth, selectedCouponWorth, current_coupon_cost, new_selected_worth;
    private Dialog dialogCouponsDetail;
    public Drawable isSelectedDrawable;
    public static int selected_position = 0;
    public void setSelectedCouponListener(listeners.selectedCouponListener selectedCouponListener) {
        this.selectedCouponListener = selectedCouponListener;
    }

    public CouponsAdapter(List<CouponDataModel> CouponDataList, Context context, AppCompatActivity activity) {

        this.CouponDataList = CouponDataList;
        this.context = context;
        this.activity = activity;
        is_filter_flag = 0;
        // The tick icon is loaded once and shared by every row, so binding a row only swaps it in
        // or out.
        isSelectedDrawable = ContextCompat.getDrawable(context, R.drawable.selected_icon);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v =
                LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_coupon, viewGroup, false);

        return new CouponViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CouponViewHolder couponViewHolder,
                                 final int position) {
            couponViewHolder.textview_coupons_brand.setText(CouponDataList.get(position).coupon_brand);
        couponViewHolder.textview_coupons_title.setText(CouponDataList.get(position).coupon_offer_title);
        // Converting the float through its string form keeps its short decimal form; widening 0.1f
        // directly would give 0.10000000149011612.
        Double coupon_price = Double.parseDouble(new Float(CouponDataList.get(position).coupon_price).toString());
        // The "##.##" pattern drops trailing zeros and keeps at most two decimals, so 12.0 shows
        // as "12" and 12.456 as "12.46". With the extra space added below, the text starts with
        // two spaces.
        String price = " " + new DecimalFormat("##.##").format(coupon_price);
        couponViewHolder.textview_coupons_price.setText(" " + price);
        // The icon is set or cleared on every bind because recycled holders keep the icon from the
        // row they showed before.
        if(CouponDataList.get(position).coupon_selectedFlag == 1){
          couponViewHolder.  buttonSelect.setCompoundDrawablesWithIntrinsicBounds(null, null, isSelectedDrawable, null);
        }
        else{
            couponViewHolder.  buttonSelect.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // The handler uses the position captured when the row was bound. The list must be rebound
        // whenever it changes so taps still reach the right coupon.
        couponViewHolder.image_view_coupon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                CouponDataModel coupon = CouponDataList.get(position);

                Intent intentCouponDetail = new Intent(context,PWECouponsDetailActivity.class);

                Bundle mBundle = new Bundle();

                mBundle.putSerializable("selectedCoupon", coupon);

                intentCouponDetail.putExtras(mBundle);

                activity.startActivity(intentCouponDetail);

            }
        });



        String coupon_image_url = CouponDataList.get(position).coupon_image_location;
        // Picasso loads the image asynchronously, scales it to fit the view, and shows the
        // placeholder if the load fails.
        Picasso.get().load(coupon_image_url).fit().error(R.drawable.placeholder).into(couponViewHolder.image_coupon);


            couponViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cap and the current worth are read again on each tap. The adapter never
                    // writes the worth back, so the stored worth changes only if something outside
                    // it updates the handler.
                    MerchentPaymentInfoHandler merchat_info_handler = new MerchentPaymentInfoHandler(context);

                    allowedCouponWorth = merchat_info_handler.getCouponAllowedWorth();
                    selectedCouponWorth = merchat_info_handler.getCouponSelectedWorth();
                    current_coupon_cost = CouponDataList.get(position).coupon_price;
                    new_selected_worth = selectedCouponWorth + current_coupon_cost;

                    if(CouponDataList.get(position).coupon_selectedFlag == 0){
                        // Selection is allowed only while the new total stays within the cap. For
                        // example, with a cap of 500, 300 already selected and a coupon costing
                        // 250, the sum of 550 is over the cap and the toast is shown instead.
                        if (new_selected_worth <= allowedCouponWorth) {
                            CouponDataList.get(position).coupon_selectedFlag = 1;

                            couponViewHolder.  buttonSelect.setCompoundDrawablesWithIntrinsicBounds(null, null, isSelectedDrawable, null);

                            selectedCouponListener.selectedCouponPrice(CouponDataList.get(position), true, position);


                        } else {
                            Toast.makeText(context, "Sorry ! you can not select more coupons", Toast.LENGTH_LONG).show();

                        }
                    }
                    else{
                        // Deselecting needs no cap check. The listener gets false so it can take
                        // this coupon's price back out of its totals.
                        CouponDataList.get(position).coupon_selectedFlag = 0;
                        couponViewHolder.  buttonSelect.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                        selectedCouponListener.selectedCouponPrice(CouponDataList.get(position), false, position);
                    }
                }
            });

    }

    /**
     * Maps 1 to 12 to upper-case month abbreviations, where 9 gives the four-letter "SEPT". Any
     * other value comes back as its plain number, so 13 gives "13".
     */
    private String getMonthName(int month){

        String month_name;

        switch (month){
            case 1:
                month_name = "JAN";
                break;

            case 2:
                month_name = "FEB";
                break;

            case 3:
                month_name = "MAR";
                break;

            case 4:
                month_name = "APR";
                break;

            case 5:
                month_name = "MAY";
                break;

            case 6:
                month_name = "JUN";
                break;

            case 7:
                month_name = "JUL";
                break;

            case 8:
                month_name = "AUG";
                break;

            case 9:
                month_name = "SEPT";
                break;

            case 10:
                month_name = "OCT";
                break;

            case 11:
                month_name = "NOV";
                break;

            case 12:
                month_name = "DEC";
                break;

            default:
                month_name = month + "";
                break;
        }

        return month_name;
    }

    /**
     * Converts a "yyyy-MM-dd" string into day, English short month and year, with no leading zero
     * on the day. If parsing fails, the stack trace is printed and null is returned.
     */
    private String getDate(String ad_created_date){
        String formatedDate = null;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = formatter.parse(ad_created_date);
            formatedDate = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatedDate;
    }

    @Override
    public int getItemCount() {
        return CouponDataList.size();
    }

    /**
     * Swaps in a fresh ArrayList holding the given coupons, so later changes to the caller's list
     * do not reach the adapter. The coupon objects themselves are shared, so selection flags set
     * here show up in both lists.
     */
    public void setFilter(ArrayList<CouponDataModel> newCouponsList){
        CouponDataList = new ArrayList<CouponDataModel>();
        CouponDataList.addAll(newCouponsList);


        notifyDataSetChanged();
    }


    /**
     * Looks up the card's views once per inflated row so binding does not repeat findViewById.
     */
    public class CouponViewHolder extends RecyclerView.ViewHolder {
        private CardView cv;
        private TextView textview_coupons_brand;
        private TextView textview_coupons_title;
        private TextView textview_coupons_price;
        private ImageView image_coupon, image_view_coupon;
        private Button buttonView, buttonSelect;

        CouponViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.cardviewCoupons);
            textview_coupons_brand = (TextView)itemView.findViewById(R.id.text_coupons_brand_name);
            textview_coupons_title = (TextView)itemView.findViewById(R.id.text_coupons_offer_title);
            textview_coupons_price = (TextView)itemView.findViewById(R.id.text_coupon_price);
            image_coupon = (ImageView)itemView.findViewById(R.id.img_coupon);
            image_view_coupon = (ImageView)itemView.findViewById(R.id.image_view_view_coupon);
            buttonSelect = (Button) itemView.findViewById(R.id.button_select_coupon);
        }



    }
}
