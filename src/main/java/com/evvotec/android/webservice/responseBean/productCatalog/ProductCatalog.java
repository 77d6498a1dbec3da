/*
 * Root of a product catalogue: a list of ProductCategory entries, each with its own details. The
 * list is null until set.
 */
package com.evvotec.android.webservice.responseBean.productCatalog;

import java.util.List;

public class ProductCatalog {

    private List<ProductCategory> productCategories;

    public List<ProductCategory> getProductCategories() {
        return productCategories;
    }

    public void setProductCategories(List<ProductCategory> productCategories) {
        this.productCategories = productCategories;
    }
}
