/*
 * Groups product details under a category name within a ProductCatalog. Both fields are null until
 * set, and the setter keeps the caller's list rather than a copy.
 */
package com.evvotec.android.webservice.responseBean.productCatalog;

import java.util.List;

public class ProductCategory {

    private String categoryName;
    private List<ProductDetail> productDetails;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public List<ProductDetail> getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(List<ProductDetail> productDetails) {
        this.productDetails = productDetails;
    }
}
