/*
 * Holds a calculator's main categories, subcategories and products as plain lists behind getters
 * and setters. Setters keep the caller's list itself and getters return it, so a change to a
 * returned list shows in the model. All three lists are null until set.
 */
package com.evvotec.android.webservice.responseBean.calculator;

import java.util.List;

public class CalculatorModel {

    private List<CalculatorCategory> mainCategories;
    private List<CalculatorCategory> subCategories;
    private List<Product> products;

    public List<CalculatorCategory> getMainCategories() {
        return mainCategories;
    }

    public void setMainCategories(List<CalculatorCategory> mainCategories) {
        this.mainCategories = mainCategories;
    }

    public List<CalculatorCategory> getSubCategories() {
        return subCategories;
    }

    public void setSubCategories(List<CalculatorCategory> subCategories) {
        this.subCategories = subCategories;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }
}
