/*
 * Company record in which only the name can be replaced; id and logo are only read here.
 */
package com.galtarel.android.wrappers;

public class CompanyWrapper {

    int id;
    String name;
    String logo;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }
}
