/*
 * One premasked image: its file name, sort position and mask data.
 */
package com.evvotec.android.webservice.responseBean;

public class Masks {

    public String filename;
    public int sortorder;
    public MasksData masksData;
}
