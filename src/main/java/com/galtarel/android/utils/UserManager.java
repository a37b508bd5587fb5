/*
 * Keeps the logged-in user as Gson JSON under the single key logged_user in SharedPrefManager and
 * parses it again on every read, with no in-memory copy. Being logged in means that JSON yields a
 * non-null user. The profile check opens an UpdateUserProfile dialog when a stored user lacks a
 * birthdate or gender.
 */
package com.galtarel.android.utils;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;

import com.google.gson.Gson;
import com.galtarel.android.dialogs.UpdateUserProfile;
import com.galtarel.android.wrappers.UserWrapper;

public class UserManager {

    private static final String USER_KEY = "logged_user";

    public static UserWrapper getCurrentUser(Context context){
        String jsonString = SharedPrefManager.getString(context,USER_KEY);
        UserWrapper user = null;
        if(jsonString!=null){
            try{
                Gson gson = new Gson();
                user = gson.fromJson(jsonString,UserWrapper.class);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return user;
    }

    public static void setCurrentUser(Context context, UserWrapper user){
        Gson gson = new Gson();
        SharedPrefManager.putString(context, USER_KEY, gson.toJson(user));
    }

    public static void logoutCurrentUser(Context context) {
        SharedPrefManager.putString(context, USER_KEY, null);
    }

    public static boolean isLoggedIn(Context context){
        if(UserManager.getCurrentUser(context)==null){
            return false;
        }else{
            return true;
        }
    }

    public static void checkIfUserProfileCompleted(ActionBarActivity activity) {
        UserWrapper user = UserManager.getCurrentUser(activity);
        // No stored user means no dialog; either missing field alone is enough to show it.
        if(user!=null && (user.getBirthdate()==null || user.getGender()==null)){
            DebugUtility.showLog("need to update user profile");
            DialogFragment updateUserProfile = new UpdateUserProfile();
            updateUserProfile.show(activity.getSupportFragmentManager(), "UpdateUserProfile");
        }
    }
}
