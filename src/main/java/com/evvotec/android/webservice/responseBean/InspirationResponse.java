package com.evvotec.android.webservice.responseBean;

import java.util.Map;

public class InspirationResponse {

    public Map<String, CategoriesData> categories;

    /**
     * Premasked images by category, each under the key "images", sorted by sortorder.
     */
    public Map<String, Map<String, Masks[]>> premasked;
}
