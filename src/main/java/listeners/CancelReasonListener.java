package listeners;

import datamodels.CancellationReasonModel;

/**
 * Told which cancellation reason the customer tapped.
 */
public interface CancelReasonListener {
    void selectReason(CancellationReasonModel reason, boolean selection_flag, int Position);
}
