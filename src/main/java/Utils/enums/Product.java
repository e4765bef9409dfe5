/*
 * Names three products, each holding a label set by its constructor and read through getProduct.
 */
package Utils.enums;

public enum Product {
    SEETEST("SeeTest"),CLOUD_SERVER("Cloud_Server"), CLOUD_AGENT("Cloud_Agent");

    String product;

    public String getProduct() {
        return product;
    }

    Product(String product) {
        this.product = product;
    }
}
