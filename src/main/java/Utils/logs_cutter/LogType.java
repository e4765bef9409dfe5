/*
 * Names six log sources, each holding a label set by its constructor and returned by getProduct.
 */
package Utils.logs_cutter;

public enum LogType {
    SEETEST("SeeTest"), CLOUD("Cloud"), CLOUD_SERVER("Cloud_Server"), CLOUD_AGENT("Cloud_Agent"), GRID("Grid"), APPIUM("Appium");

    String product;

    public String getProduct() {
        return product;
    }

    LogType(String product) {
        this.product = product;
    }
}
