/*
 * Builds the coupon detail screen from the CouponDataModel carried in the launching intent,
 * filling the toolbar title, the text fields and the image. Each start records the screen in
 * StaticDataModel.topActivityCoupDet, and the toolbar's up arrow finishes it.
 */
package com.mellalix.payment.kit;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import datamodels.CouponDataModel;
import datamodels.StaticDataModel;

/**
 * Shows the coupon passed as "selectedCoupon": its brand, offer, price and image. Back closes it.
 */
public class PWECouponsDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwecoupons_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar only after setSupportActionBar above, so this
        // call and the setTitle below must come after it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The intent must carry extras with a "selectedCoupon" entry holding a CouponDataModel, or
        // this line throws.
        CouponDataModel coupon = (CouponDataModel) getIntent().getExtras().getSerializable("selectedCoupon");
        getSupportActionBar().setTitle(coupon.coupon_brand);
        ((TextView) findViewById(R.id.text_coupon_detail_brand)).setText(coupon.coupon_brand);
        ((TextView) findViewById(R.id.text_coupon_detail_offer_title)).setText(coupon.coupon_offer_title);
        ((TextView) findViewById(R.id.text_coupon_detail_price)).setText(getString(R.string.rupees) + " " + coupon.coupon_price);
        // Picasso loads the image in the background and fills the view later; if the load fails,
        // the placeholder drawable is shown instead.
        Picasso.get().load(coupon.coupon_image_location).error(R.drawable.placeholder).into((ImageView) findViewById(R.id.img_coupon_detail));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; other items get the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // This runs before super.onStart() on every start, so the static field always points at
        // the most recently started detail screen.
        StaticDataModel.topActivityCoupDet = this;
        super.onStart();
    }
}
