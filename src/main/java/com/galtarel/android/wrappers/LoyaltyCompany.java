/*
 * Holds a loyalty company's id, name, card name, card image URL and external id, plus its company
 * as both company_id and a nested CompanyWrapper. It defines no equals or hashCode, so two
 * instances compare by reference, unlike LoyaltyCard, which compares by id.
 */
package com.galtarel.android.wrappers;

public class LoyaltyCompany {

    private Integer id;
    private String name;
    private String card_name;
    /**
     * Set independently of the company field; the setters never cross-check the two.
     */
    private Integer company_id;
    private CompanyWrapper company;
    private String card_image_url;
    private String ext_id;

    public LoyaltyCompany() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCardName() {
        return card_name;
    }

    public void setCardName(String cardName) {
        this.card_name = cardName;
    }

    public Integer getCompanyId() {
        return company_id;
    }

    public void setCompanyId(Integer company_id) {
        this.company_id = company_id;
    }

    public CompanyWrapper getCompany() {
        return company;
    }

    public void setCompany(CompanyWrapper company) {
        this.company = company;
    }

    public String getCardImageUrl() {
        return card_image_url;
    }

    public void setCardImageUrl(String cardImageUrl) {
        this.card_image_url = cardImageUrl;
    }

    public String getExtId() {
        return ext_id;
    }

    public void setExtId(String extId) {
        this.ext_id = extId;
    }
}
