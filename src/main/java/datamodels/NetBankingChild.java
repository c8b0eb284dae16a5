package datamodels;

/**
 * A net banking bank: its name, its id at the gateway, and either a local icon or a logo path.
 */
public class NetBankingChild {
    private String name;
    private String bankId;
    private String image_Path;
    private int image;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getImage_Path() {
        return image_Path;
    }

    public void setImage_Path(String image_Path) {
        this.image_Path = image_Path;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    /**
     * The name, as the searchable spinner lists and matches it.
     */
    @Override
    public String toString() {
        return name;
    }
}
