/*
 * Category record. id can only be read, while name_it and image have setters so callers can
 * overwrite them after creation.
 */
package com.galtarel.android.wrappers;

public class CategoryWrapper {

    int id;
    String name_it;
    String image;

    public int getId() {
        return id;
    }

    public String getName_it() {
        return name_it;
    }

    public void setName_it(String name_it) {
        this.name_it = name_it;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
