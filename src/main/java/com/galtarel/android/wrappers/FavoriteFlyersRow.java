/*
 * Groups two flyers and a company into one row object, plus a flag marking it a company row; the
 * fields are public, so they can be set directly or through the setters.
 */
package com.galtarel.android.wrappers;

public class FavoriteFlyersRow {
    public FlyerWrapper flyer1;
    public FlyerWrapper flyer2;
    public CompanyWrapper company;
    /**
     * Starts false, so a new row is not a company row until set.
     */
    public boolean isCompanyRow = false;

    public FlyerWrapper getFlyer1() {
        return flyer1;
    }

    public void setFlyer1(FlyerWrapper flyer1) {
        this.flyer1 = flyer1;
    }

    public FlyerWrapper getFlyer2() {
        return flyer2;
    }

    public void setFlyer2(FlyerWrapper flyer2) {
        this.flyer2 = flyer2;
    }

    public CompanyWrapper getCompany() {
        return company;
    }

    public void setCompany(CompanyWrapper company) {
        this.company = company;
    }

    public boolean isCompanyRow() {
        return isCompanyRow;
    }

    public void setCompanyRow(boolean isCompanyRow) {
        this.isCompanyRow = isCompanyRow;
    }
}
