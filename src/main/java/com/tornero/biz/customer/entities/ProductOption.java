package com.tornero.biz.customer.entities;

/**
 * One option value of an ordered product.
 */
public class ProductOption {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
