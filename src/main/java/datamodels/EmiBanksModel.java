/*
 * Fields are set only by the constructor and have no setters. The plans list is kept by reference,
 * so getEmi_plans returns the same list object the caller passed in, and changes to it show here.
 */
package datamodels;

import java.util.ArrayList;

/**
 * A bank that offers EMI, with its plans.
 */
public class EmiBanksModel {
    private String bank_code;
    private String bank_display_name;
    private String bank_logo;
    private ArrayList<EmiPlansModel> emi_plans;

    public EmiBanksModel(String bank_code, String bank_display_name, String bank_logo, ArrayList<EmiPlansModel> emi_plans) {
        this.bank_code = bank_code;
        this.bank_display_name = bank_display_name;
        this.bank_logo = bank_logo;
        this.emi_plans = emi_plans;
    }

    public String getBank_code() {
        return bank_code;
    }

    public String getBank_display_name() {
        return bank_display_name;
    }

    public String getBank_logo() {
        return bank_logo;
    }

    /**
     * PWEEmiActivity builds its plans adapter directly on this list.
     */
    public ArrayList<EmiPlansModel> getEmi_plans() {
        return emi_plans;
    }
}
