/*
 * One image: its URL, its category, and its colours keyed by string.
 */
package com.evvotec.android.webservice.responseBean;

import java.util.Map;

public class ImagesData {

    public String url;
    public String category;
    public Map<String, ColorData> colors;
}
