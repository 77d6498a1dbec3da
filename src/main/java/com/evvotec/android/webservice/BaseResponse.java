/*
 * Empty base type that bounds the reply classes WebService reads into.
 */
package com.evvotec.android.webservice;

public class BaseResponse {
}
