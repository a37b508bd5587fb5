/*
 * Represents a loyalty card with its number, number format, owner and company ids, the nested
 * company, an external id and a selection flag. Identity rests on id alone: equals and hashCode
 * ignore every other field, so two cards with the same id but different numbers are equal, and
 * isEqualTo compares the id with a plain int.
 */
package com.galtarel.android.wrappers;

public class LoyaltyCard {

    private Integer id;
    private String card_number, card_number_format;
    private Integer user_id, loyalty_company_id;
    private LoyaltyCompany loyalty_company;
    private String ext_id;
    private boolean isSelected;

    public LoyaltyCard() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCardNumber() {
        return card_number;
    }

    public void setCardNumber(String cardNumber) {
        this.card_number = cardNumber;
    }

    public String getCardNumberFormat() {
        return card_number_format;
    }

    public void setCardNumberFormat(String cardNumberFormat) {
        this.card_number_format = cardNumberFormat;
    }

    public Integer getUserId() {
        return user_id;
    }

    public void setUserId(Integer userId) {
        this.user_id = userId;
    }

    public Integer getLoyaltyCompanyId() {
        return loyalty_company_id;
    }

    public void setLoyaltyCompanyId(Integer loyaltyCompanyId) {
        this.loyalty_company_id = loyaltyCompanyId;
    }

    public LoyaltyCompany getLoyaltyCompany() {
        return loyalty_company;
    }

    public void setLoyaltyCompany(LoyaltyCompany loyaltyCompany) {
        this.loyalty_company = loyaltyCompany;
    }

    public String getExtId() {
        return ext_id;
    }

    public void setExtId(String extId) {
        this.ext_id = extId;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Equality uses only id, and two cards with null ids count as equal; anything that is no card differs.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof LoyaltyCard)) return false;
        Integer otherId = ((LoyaltyCard) o).getId();
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, so every card without an id lands in the same bucket.
        return id == null ? 0 : id.hashCode();
    }

    public boolean isEqualTo(int otherId){
        // Unboxes id with intValue, so id must be set first; unlike equals there is no null
        // branch. Example: id 42 and otherId 42 give true.
        return id.intValue() == otherId;
    }
}
