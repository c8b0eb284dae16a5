/*
 * Binds each CancellationReasonModel to a radio row inflated from item_cancellation_reason,
 * checked from the model's selected flag. The adapter keeps no selection of its own, so after the
 * listener changes the flags the rows only redraw when the caller notifies the adapter.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.mellalix.payment.kit.R;

import datamodels.CancellationReasonModel;

import java.util.List;

import listeners.CancelReasonListener;

/**
 * The cancellation reasons, one radio row each. A tap reports the reason and its position to the
 * listener, which decides what is selected; the rows show the models' selected flags.
 */
public class CancellationReasonAdapter extends RecyclerView.Adapter<CancellationReasonAdapter.ReasonViewHolder> {
    private List<CancellationReasonModel> reasonList;
    private Context context;
    private Activity activity;
    private CancelReasonListener cancelReasonListener;

    public CancellationReasonAdapter(List<CancellationReasonModel> reasonList, Context context, Activity activity) {
        this.reasonList = reasonList;
        this.context = context;
        this.activity = activity;
    }

    /**
     * Must be set before any row can be tapped, because the click handler calls it directly.
     */
    public void setCancelReasonListener(CancelReasonListener cancelReasonListener) {
        this.cancelReasonListener = cancelReasonListener;
    }

    @Override
    public ReasonViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cancellation_reason, viewGroup, false);
        return new ReasonViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ReasonViewHolder holder, int position) {
        final CancellationReasonModel reason = reasonList.get(position);
        holder.radioReason.setText(reason.getReason());
        // The checked state is set on every bind because rows are recycled; without this, a reused
        // row would keep the previous reason's check mark.
        holder.radioReason.setChecked(reason.isSelected_flag());
        holder.radioReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call always passes true. The position is read at click time, so it matches
                // the current list even if the rows have shifted since this bind.
                cancelReasonListener.selectReason(reason, true, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return reasonList.size();
    }

    public class ReasonViewHolder extends RecyclerView.ViewHolder {
        RadioButton radioReason;

        ReasonViewHolder(View itemView) {
            super(itemView);
            radioReason = (RadioButton) itemView.findViewById(R.id.radio_cancel_reason);
        }
    }
}
