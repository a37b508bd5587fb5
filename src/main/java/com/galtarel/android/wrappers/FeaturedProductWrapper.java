/*
 * Bundles one featured product with its external id, a title and a product count. Gson, as in
 * PromotedAndFeaturedWrapper.toString, writes the snake_case field names as JSON keys, while the
 * accessors use camelCase names.
 */
package com.galtarel.android.wrappers;

public class FeaturedProductWrapper {

    ProductWrapper featured_product;
    String featured_product_ext_id;
    String featured_title;
    /**
     * Boxed, so it stays null until set; unboxing it to int then would throw.
     */
    Integer products_count;


    public ProductWrapper getFeaturedProduct() {
        return featured_product;
    }

    public void setFeaturedProduct(ProductWrapper featured_product) {
        this.featured_product = featured_product;
    }

    public String getFeaturedProductExtId() {
        return featured_product_ext_id;
    }

    public void setFeaturedProductExtId(String featured_product_ext_id) {
        this.featured_product_ext_id = featured_product_ext_id;
    }

    public String getFeaturedTitle() {
        return featured_title;
    }

    public void setFeaturedTitle(String featured_title) {
        this.featured_title = featured_title;
    }

    public Integer getProductsCount() {
        return products_count;
    }

    public void setProductsCount(Integer products_count) {
        this.products_count = products_count;
    }
}
