/*
 * Gson response body that adds a registered field, kept as a string, to the BaseResponse fields.
 */
package com.evvotec.android.webservice;

import com.google.gson.annotations.SerializedName;

public class SerialKeyCheckResponse extends BaseResponse {

    @SerializedName("registered")
    public String registered;

}
