/*
 * One catalogue entry inside a ProductCategory: its name, description, URL and numeric product id,
 * reached through getters and setters. productId is 0 until set, and the other fields are null.
 */
package com.evvotec.android.webservice.responseBean.productCatalog;

public class ProductDetail {

    private String name;
    private String description;
    private String url;
    private int productId;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }
}
