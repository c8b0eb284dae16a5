package listeners;

import datamodels.EmiPlansModel;

/**
 * Told which EMI plan the customer picked.
 */
public interface EmiPlanListener {
    void selectPlan(EmiPlansModel emiPlan, int position);
}
