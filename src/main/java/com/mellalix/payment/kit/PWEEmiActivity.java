/*
 * Extends the credit card screen by inserting an EMI section into its card details layout. The
 * section holds a grid of banks, read from the JSON EMI bank list in MerchentPaymentInfoHandler,
 * and a list of the tapped bank's plans. Tapping a bank shows its plans and clears any earlier
 * plan, and tapping a plan stores it. Pay is refused until a plan is stored. When the card screen
 * then starts PWEProcessPaymentActivity, the overridden startActivityForResult adds the bank and
 * plan to that intent.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;

import adapters.EMIBanksGridAdapter;
import adapters.EmiPlansAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import datamodels.EmiBanksModel;
import datamodels.EmiPlansModel;
import datamodels.StaticDataModel;

import java.util.ArrayList;

import listeners.EmiPlanListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EMI: the credit card screen with the session's EMI banks and a picked bank's plans above the card
 * fields. The card is checked and encrypted by PWECreditCardActivity; Pay needs a plan, and the
 * payment page gets paymentoption "emiview" with the bank and the plan.
 */
public class PWEEmiActivity extends PWECreditCardActivity {

    /**
     * readEmiBanks fills this list once, and the grid's click positions index it, so its order
     * must match the adapter's.
     */
    private ArrayList<EmiBanksModel> emiBanksList = new ArrayList<EmiBanksModel>();
    private EmiBanksModel selectedBank;
    /**
     * showPlans resets this to null whenever a bank is tapped, so a plan from a previously shown
     * bank can never be paid.
     */
    private EmiPlansModel selectedPlan;
    private RecyclerView recyclerViewPlans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the card layout, which must exist before the holder and card number
        // field are looked up.
        super.onCreate(savedInstanceState);
        LinearLayout cardDetailsHolder = (LinearLayout) findViewById(R.id.linear_cc_details_holder);
        View emiView = getLayoutInflater().inflate(R.layout.pwe_emi_plans, cardDetailsHolder, false);
        // The section is inserted at the card number field's index, so it sits just above that
        // field. If the field is not a direct child of the holder, indexOfChild gives -1 and
        // addView appends the section at the end.
        cardDetailsHolder.addView(emiView, cardDetailsHolder.indexOfChild(findViewById(R.id.edit_credit_card_number)));

        recyclerViewPlans = (RecyclerView) findViewById(R.id.rvEmiPlans);
        recyclerViewPlans.setLayoutManager(new LinearLayoutManager(this));
        GridView gridBanks = (GridView) findViewById(R.id.emi_banks_grid);
        // On malformed JSON the grid still gets every bank parsed before the error.
        gridBanks.setAdapter(new EMIBanksGridAdapter(this, readEmiBanks()));
        gridBanks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes emiBanksList, the same list the adapter was given.
                showPlans(emiBanksList.get(position));
            }
        });
    }

    private ArrayList<EmiBanksModel> readEmiBanks() {
        try {
            // The text must be a JSON array of banks, each with bank_code, bank_display_name,
            // bank_logo and an emi_plans array. A missing key or bad text throws, which stops
            // parsing: earlier banks stay, while the failing bank and every bank after it are
            // dropped.
            JSONArray banks = new JSONArray(new MerchentPaymentInfoHandler(this).getEmiBanks());
            for (int i = 0; i < banks.length(); i++) {
                JSONObject bank = banks.getJSONObject(i);
                ArrayList<EmiPlansModel> plans = new ArrayList<EmiPlansModel>();
                JSONArray plansArray = bank.getJSONArray("emi_plans");
                for (int j = 0; j < plansArray.length(); j++) {
                    plans.add(new EmiPlansModel(plansArray.getJSONObject(j)));
                }
                emiBanksList.add(new EmiBanksModel(bank.getString("bank_code"), bank.getString("bank_display_name"), bank.getString("bank_logo"), plans));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns the field itself, so the adapter and the click handler share one list.
        return emiBanksList;
    }

    private void showPlans(EmiBanksModel bank) {
        selectedBank = bank;
        selectedPlan = null;
        // Each tap builds a new adapter, so a plan highlighted for the previous bank does not
        // carry over.
        EmiPlansAdapter plansAdapter = new EmiPlansAdapter(bank.getEmi_plans(), this);
        plansAdapter.setEmiPlanListener(new EmiPlanListener() {
            @Override
            public void selectPlan(EmiPlansModel emiPlan, int position) {
                // The plan is only stored here; the pay button and startActivityForResult read it
                // later.
                selectedPlan = emiPlan;
            }
        });
        recyclerViewPlans.setAdapter(plansAdapter);
    }

    @Override
    public void onClick(View view) {
        // Only the pay button needs a plan; every other click goes straight to the card screen.
        if (view.getId() == R.id.button_pay_credit_card_opt && selectedPlan == null) {
            Toast.makeText(getApplicationContext(), "Please select an EMI plan", Toast.LENGTH_LONG).show();
            return;
        }
        super.onClick(view);
    }

    /**
     * The card screen starts the payment page; the payment is made as EMI on the chosen plan.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Only intents aimed explicitly at PWEProcessPaymentActivity get EMI extras. Both
        // selections must be set by then: onClick requires a plan for the pay button, and a plan
        // can only be picked after showPlans has set the bank.
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(PWEProcessPaymentActivity.class.getName())) {
            intent.putExtra("paymentoption", "emiview");
            intent.putExtra("emi_bank", selectedBank.getBank_code());
            intent.putExtra("emi_id", selectedPlan.getEmi_id());
            // emi_dict is the whole plan JSON as text.
            intent.putExtra("emi_dict", selectedPlan.getEmi_dict());
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs after super.onStart() on every start, marking this screen as the current
        // payment screen in shared static state.
        StaticDataModel.PAY_ACTIVITY_STACK_TOP = 8;
        StaticDataModel.topActivityEMI = this;
    }
}
