package com.evvotec.android.webservice.responseBean;

public class MaksData {

    public String url;

    /**
     * Starts url as an empty string, so it is non-null.
     */
    public MaksData() {
        this.url = new String();
    }

    public MaksData(String url) {
        this.url = url;
    }

}
