package com.galtarel.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.galtarel.android.fragments.UserSignupFragment;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.wrappers.MessageWrapper;
import com.galtarel.android.wrappers.UserWrapper;

/**
 * Hosts UserSignupFragment, passing it the intent's extras. A login closes with RESULT_OK, a
 * signup goes on to the favourites, which then ask for the profile.
 */
public class UserSignupActivity extends ActionBarActivity implements UserSignupFragment.OnLoggedIn {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_signup_activity);

        if (savedInstanceState == null) {
            UserSignupFragment fragment = new UserSignupFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.signup_container, fragment).commit();
        }
    }

    // The fragment's tasks call these from a worker thread.
    @Override
    public void onUserLogin(UserWrapper user) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onUserSignup(UserWrapper user) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent in = new Intent(UserSignupActivity.this, FavoritesActivity.class);
                in.putExtra("post_signup", true);
                startActivity(in);
                finish();
            }
        });
    }

    @Override
    public void onError(MessageWrapper error) {
        DebugUtility.showLog("Signup error " + new Gson().toJson(error));
    }

    // The Facebook login reports back here; the fragment hands it to the session.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getSupportFragmentManager().findFragmentById(R.id.signup_container).onActivityResult(requestCode, resultCode, data);
    }
}
