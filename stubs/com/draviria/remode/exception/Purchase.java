// Stand-in for the in-app billing helper's purchase record (the Play billing service cannot be had
// here). The stand-in store never makes one; only a test creates one.
package com.draviria.remode.exception;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
