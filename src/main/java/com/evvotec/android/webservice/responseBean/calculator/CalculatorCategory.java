package com.evvotec.android.webservice.responseBean.calculator;

import com.google.gson.JsonObject;

/**
 * A calculator category: its id, the key it stands under, and its JSON row.
 */
public class CalculatorCategory {

    private final int id;
    private final JsonObject row;

    public CalculatorCategory(int id, JsonObject row) {
        this.id = id;
        this.row = row;
    }

    public int getId() {
        return id;
    }

    public JsonObject getRow() {
        return row;
    }
}
