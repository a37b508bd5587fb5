/*
 * Carries one product: names, the company, the flyer it appears in and its page, an image and
 * external link, prices, a discount and validity dates. Fields use snake_case names, which Gson
 * writes as JSON keys when PromotedAndFeaturedWrapper.toString serializes it through
 * FeaturedProductWrapper, while the accessors use camelCase.
 */
package com.galtarel.android.wrappers;

public class ProductWrapper {

    /**
     * Package-private, so other classes in com.galtarel.android.wrappers can read and write these
     * fields without the accessors.
     */
    String product_name;
    String brand_name;
    CompanyWrapper company;
    /**
     * Numbers are boxed Integer and Float, so each is null until set, and unboxing one then would
     * throw.
     */
    Integer id_int;
    String ext_id;
    FlyerWrapper flyer;
    String external_url;
    Integer flyer_page;
    String image_url;
    /**
     * The field is new_price but its accessors are getPriceNew and setPriceNew, while old_price
     * uses getOldPrice.
     */
    Float new_price;
    Float old_price;
    /**
     * Stored as given; nothing here computes it from the two prices.
     */
    Float discount_percentage;
    /**
     * Dates are plain strings with no parsing or check.
     */
    String valid_from;
    String valid_to;

    public String getBrandName() {
        return brand_name;
    }

    public void setBrandName(String brand_name) {
        this.brand_name = brand_name;
    }

    public String getProductName() {
        return product_name;
    }

    public void setProductName(String product_name) {
        this.product_name = product_name;
    }

    public CompanyWrapper getCompany() {
        return company;
    }

    public void setCompany(CompanyWrapper company) {
        this.company = company;
    }

    public Integer getIdInt() {
        return id_int;
    }

    public void setIdInt(Integer id_int) {
        this.id_int = id_int;
    }

    public String getExtId() {
        return ext_id;
    }

    public void setExtId(String ext_id) {
        this.ext_id = ext_id;
    }

    public FlyerWrapper getFlyer() {
        return flyer;
    }

    public void setFlyer(FlyerWrapper flyer) {
        this.flyer = flyer;
    }

    public String getExternalUrl() {
        return external_url;
    }

    public void setExternalUrl(String external_url) {
        this.external_url = external_url;
    }

    public Integer getFlyerPage() {
        return flyer_page;
    }

    public void setFlyerPage(Integer flyer_page) {
        this.flyer_page = flyer_page;
    }

    public String getImageUrl() {
        return image_url;
    }

    public void setImageUrl(String image_url) {
        this.image_url = image_url;
    }

    public Float getPriceNew() {
        return new_price;
    }

    public void setPriceNew(Float price_new) {
        this.new_price = price_new;
    }

    public Float getOldPrice() {
        return old_price;
    }

    public void setOldPrice(Float old_price) {
        this.old_price = old_price;
    }

    public Float getDiscountPercentage() {
        return discount_percentage;
    }

    public void setDiscountPercentage(Float discount_percentage) {
        this.discount_percentage = discount_percentage;
    }

    public String getValidFrom() {
        return valid_from;
    }

    public void setValidFrom(String valid_from) {
        this.valid_from = valid_from;
    }

    public String getValidTo() {
        return valid_to;
    }

    public void setValidTo(String valid_to) {
        this.valid_to = valid_to;
    }


}
