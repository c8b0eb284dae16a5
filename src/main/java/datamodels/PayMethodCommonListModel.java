package datamodels;

/**
 * A payment option of the options grid: its name, its icon and the code that picks its screen.
 */
public class PayMethodCommonListModel {
    public String name;
    public int image;
    public String unique_code;

    public PayMethodCommonListModel(String name, int image, String unique_code) {
        this.name = name;
        this.image = image;
        this.unique_code = unique_code;
    }
}
