/*
 * Abstract callback with one handler each for IOException and JSONException failures.
 */
package com.tornero.biz.customer.country;

import java.io.IOException;

import org.json.JSONException;

public abstract class ExceptionCallback {
    public abstract void onIOException(IOException e);
    public abstract void onJSONException(JSONException e);
}
