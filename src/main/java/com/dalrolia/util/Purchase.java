package com.dalrolia.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item, read from the billing service's purchase JSON.
 */
public class Purchase {
    private final String sku;
    private final String json;

    Purchase(String json) throws JSONException {
        this.json = json;
        this.sku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + json;
    }
}
