/*
 * Describes one calculator product for CalculatorModel: its name, description and id, the main and
 * sub category ids it holds, coverage, pack sizes, and image and store URLs. Members are plain
 * accessors with no checks. List and string fields stay null until set.
 */
package com.evvotec.android.webservice.responseBean.calculator;

import java.util.List;

public class Product {

    private String name;
    private String description;
    /**
     * Defaults to 0 when never set, the same value as an explicit id of 0, so the two cannot be
     * told apart.
     */
    private int productId;
    /**
     * A list, so one product may hold several main category ids; subCategoryIds below works the
     * same way.
     */
    private List<Integer> mainCategoryIds;
    private List<Integer> subCategoryIds;
    private int coverage;
    /**
     * A list, so one product can offer several pack sizes.
     */
    private List<Float> packSize;
    private String imageUrl;
    private String storeUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public List<Integer> getMainCategoryIds() {
        return mainCategoryIds;
    }

    public void setMainCategoryIds(List<Integer> mainCategoryIds) {
        this.mainCategoryIds = mainCategoryIds;
    }

    public List<Integer> getSubCategoryIds() {
        return subCategoryIds;
    }

    public void setSubCategoryIds(List<Integer> subCategoryIds) {
        this.subCategoryIds = subCategoryIds;
    }

    public int getCoverage() {
        return coverage;
    }

    public void setCoverage(int coverage) {
        this.coverage = coverage;
    }

    public List<Float> getPackSize() {
        return packSize;
    }

    public void setPackSize(List<Float> packSize) {
        this.packSize = packSize;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }
}
