package com.tornero.biz.customer.entities;

import java.util.List;

/**
 * An option of an ordered product, with its values.
 */
public class ProductInfo {
    private List<ProductOption> product_option_value;

    public List<ProductOption> getProduct_option_value() {
        return product_option_value;
    }

    public void setProduct_option_value(List<ProductOption> product_option_value) {
        this.product_option_value = product_option_value;
    }
}
