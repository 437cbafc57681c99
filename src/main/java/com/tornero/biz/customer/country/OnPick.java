/*
 * Single-method callback interface that is handed a Country instance.
 */
package com.tornero.biz.customer.country;

public interface OnPick {
    void onPick(Country country);
}
