/*
 * Lists EMI plans in a RecyclerView with single selection. Each row shows the plan description
 * with its rate, the instalment amount and the total cost. Tapping a row moves the selection to
 * it, lightly shades it, and passes the plan to EmiPlanListener. getSelectedEmi() returns the plan
 * at the stored position, or null if none has been tapped.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellalix.payment.kit.R;

import datamodels.EmiPlansModel;

import java.util.List;

import listeners.EmiPlanListener;

public class EmiPlansAdapter extends RecyclerView.Adapter<EmiPlansAdapter.EmiPlanViewHolder>{

    private EmiPlanListener emiPlanListener;
    private List<EmiPlansModel> emiPlansList;

    public Context context;
    /**
     * -1 means no plan is selected. Otherwise it holds the adapter position of the shaded row.
     */
    int selected_position = -1;

    public EmiPlansAdapter(List<EmiPlansModel> emi_plans_list, Context context) {
        super();
        this.emiPlansList = emi_plans_list;
        this.context = context;
    }



    public void setEmiPlanListener(EmiPlanListener selected_emi_plan) {
        this.emiPlanListener = selected_emi_plan;
    }

    /**
     * Returns null until a row has been tapped. After that it indexes emiPlansList directly, so
     * the list must not shrink below the stored position.
     */
    public EmiPlansModel getSelectedEmi(){
        EmiPlansModel selectedEmiPlan = null;
        if(selected_position!=-1) {
            selectedEmiPlan = emiPlansList.get(selected_position);
        }
        return selectedEmiPlan;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public EmiPlanViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v =
                LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_emi_plan, viewGroup, false);

        return new EmiPlanViewHolder(v);
    }

    @Override
    public void onBindViewHolder(EmiPlanViewHolder planVH,
                                 final int position) {

        String desc = emiPlansList.get(position).getEmi_desc() + "@" +emiPlansList.get(position).getEmi_roi() + "%";

        planVH.tvEmiPlan.setText(desc);

        // Double.toString prints the raw value, so 1000 shows as "1000.0" and long fractions are
        // not rounded.
        String emi_instalment = Double.toString(emiPlansList.get(position).getEmi_amount());

        planVH.tvEmiInstalment.setText(emi_instalment);

        String emi_total_cost = Double.toString(emiPlansList.get(position).getEmi_total_cost());

        planVH.tvEmiTotalCost.setText(emi_total_cost);


        // 0x0C000000 is black at alpha 12 of 255, a faint grey shade. Every other row is set back
        // to transparent so recycled holders lose an old highlight.
        planVH.itemView.setBackgroundColor(selected_position == position ? Color.parseColor("#0C000000")
                : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return emiPlansList.size();
    }

    public class EmiPlanViewHolder extends RecyclerView.ViewHolder {
        private TextView tvEmiPlan, tvEmiInstalment, tvEmiTotalCost;

        EmiPlanViewHolder(final View itemView) {
            super(itemView);
            tvEmiPlan = (TextView)itemView.findViewById(R.id.txt_emi_plan);
            tvEmiInstalment = (TextView)itemView.findViewById(R.id.txt_emi_instalment);
            tvEmiTotalCost = (TextView)itemView.findViewById(R.id.txt_emi_total_cost);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row being removed or not yet laid out reports NO_POSITION, and the click
                    // is ignored rather than indexing the list with -1.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The previously selected row is refreshed first so its shade is cleared. The
                    // new position is then stored and refreshed so it gets shaded. The listener is
                    // called only after both refreshes are requested.
                    notifyItemChanged(selected_position);
                    selected_position = getAdapterPosition();
                    notifyItemChanged(selected_position);
                    // The listener is called without a null check, so setEmiPlanListener must run
                    // before any row is tapped.
                    emiPlanListener.selectPlan(emiPlansList.get(selected_position), selected_position);
                }
            });
        }


    }
}
