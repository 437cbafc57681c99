/*
 * Declares an entity type with no fields or methods.
 */
package com.tornero.biz.customer.entities;

public class CloudFileBean {
}
