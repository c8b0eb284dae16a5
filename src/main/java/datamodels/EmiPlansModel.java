package datamodels;

import org.json.JSONObject;

/**
 * One EMI plan of a bank, as the gateway sends it; the JSON is posted back as emi_dict when it is
 * chosen.
 */
public class EmiPlansModel {
    private JSONObject emi_dict;

    public EmiPlansModel(JSONObject emi_dict) {
        this.emi_dict = emi_dict;
    }

    public String getEmi_id() {
        return emi_dict.optString("emi_id");
    }

    public String getEmi_desc() {
        return emi_dict.optString("emi_desc");
    }

    public String getEmi_roi() {
        return emi_dict.optString("emi_roi");
    }

    public double getEmi_amount() {
        return emi_dict.optDouble("emi_amount");
    }

    public double getEmi_total_cost() {
        return emi_dict.optDouble("emi_total_cost");
    }

    public String getEmi_dict() {
        return emi_dict.toString();
    }
}
