/*
 * Holds one URL; the no-argument constructor sets it to an empty string instead of leaving it
 * null.
 */
package com.evvotec.android.webservice.responseBean;

public class MasksData {

    public String url;

    public MasksData() {
        this.url = "";
    }

    public MasksData(String url) {
        this.url = url;
    }

}
