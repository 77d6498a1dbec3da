/*
 * Maps string keys to the image data of one category.
 */
package com.evvotec.android.webservice.responseBean;

import java.util.Map;

public class CategoriesData {

    public Map<String, ImagesData> images;
}
