/*
 * Adds no fields, so Gson reads any reply into it as an empty object.
 */
package com.evvotec.android.webservice;

public class DemoCheckResponse extends BaseResponse {
}
