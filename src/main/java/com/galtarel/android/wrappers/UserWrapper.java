/*
 * Read-only account data. id is boxed, so it is null when absent. The account tests read email,
 * gender, birthdate and the auth token from objects returned by sign-up and login.
 */
package com.galtarel.android.wrappers;

public class UserWrapper {

    Integer id;
    String ext_id;
    String email;
    String auth_token;
    String gender;
    String birthdate;

    public Integer getId() {
        return id;
    }

    public String getExt_id() {
        return ext_id;
    }

    public String getEmail() {
        return email;
    }

    public String getAuthToken() {
        return auth_token;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthdate() {
        return birthdate;
    }
}
