/*
 * Holds one ordered product: its price, its quantity and its options, each option listing its
 * values.
 */
package com.tornero.biz.customer.entities;

import java.util.List;

/**
 * A product in a shop order.
 */
public class OrderProduct {
    private List<ProductInfo> option;
    /**
     * A float, so totals built from it carry binary rounding.
     */
    private float price;
    /**
     * Text, not a number, so parse it before multiplying by price.
     */
    private String quantity;

    public List<ProductInfo> getOption() {
        return option;
    }

    public void setOption(List<ProductInfo> option) {
        this.option = option;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }
}
