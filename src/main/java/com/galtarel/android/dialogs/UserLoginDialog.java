/*
 * A login dialog sends the typed email and password to the server and reports the outcome to the
 * hosting activity. The login button starts LoginUserTask and stays disabled until the task ends,
 * and a second link opens a password-reset page in ExternalWebView. In the background the task
 * calls ApiManager.loginUser; a returned user with an email is stored through UserManager and
 * passed to onUserLogin. On an exception, its message is parsed as a MessageWrapper, code 1 shows
 * a wrong-credentials toast, and onError receives the error. The host activity must implement
 * UserSignupFragment.OnLoggedIn.
 */
package com.galtarel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.galtarel.android.activities.ExternalWebView;
import com.galtarel.android.adapters.CategoriesAdapter;
import com.galtarel.android.api.ApiManager;
import com.galtarel.android.fragments.UserSignupFragment;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.utils.UserManager;
import com.galtarel.android.wrappers.MessageWrapper;
import com.galtarel.android.wrappers.UserWrapper;

public class UserLoginDialog extends DialogFragment {

    private Context mContext;
    private Dialog mDialog;

    /**
     * Kept as a field so onPostExecute can enable it again.
     */
    Button login;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mContext = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View v = getActivity().getLayoutInflater().inflate(R.layout.user_login, null, false);
        final EditText email = (EditText)v.findViewById(R.id.email);
        final EditText password = (EditText)v.findViewById(R.id.password);
        login = (Button)v.findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The button is disabled right after the task starts, so repeated taps cannot
                // start parallel logins.
                new LoginUserTask().execute(email.getText().toString(), password.getText().toString());
                login.setEnabled(false);

            }
        });

        v.findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ExternalWebView gets the page address in "url" and hides its controls through
                // "show_controls" set to false.
                Intent in = new Intent(getActivity(), ExternalWebView.class);
                in.putExtra("url", "http://www.flyerhub.example/users/forgot_password");
                in.putExtra("show_controls", false);
                startActivity(in);
            }
        });

        builder.setView(v)
                .setInverseBackgroundForced(true)
                .setTitle("Login");
        // Saved in mDialog so the login task can dismiss it when it finishes.
        mDialog = builder.create();

        return mDialog;
    }

    private class LoginUserTask extends AsyncTask<String, Void, Void> {
        CategoriesAdapter adapter;
        Dialog progress;

        @Override
        protected Void doInBackground(String... params) {
            try {

                ApiManager am = new ApiManager();

                String email = params[0];
                String password = params[1];

                // Runs off the UI thread; a failed login is expected to surface as an exception
                // handled below.
                UserWrapper user = am.loginUser(mContext, email, password);

                // A user with a null email counts as not logged in: nothing is stored, no callback
                // fires, and the dialog still closes.
                if (user.getEmail() != null) {
                    UserManager.setCurrentUser(mContext, user);
                    ((UserSignupFragment.OnLoggedIn) getActivity()).onUserLogin(user);

                    GAnalytics.trackEvent(getActivity(), "UserLogin");
                }

            }  catch (Exception e) {
                // The exception message is parsed as JSON into a MessageWrapper; code 1 gets a
                // toast, which must be posted to the UI thread because this runs in the
                // background.
                Gson gs = new Gson();
                MessageWrapper error = gs.fromJson(e.getMessage(), MessageWrapper.class);
                if(error.getCode() == 1) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Email o password errate", Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
                ((UserSignupFragment.OnLoggedIn) getActivity()).onError(error);
                e.printStackTrace();
            }

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = ProgressDialog.show(mContext, "Caricamento", "Login in corso...");
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the background work, whether the login succeeded or
            // failed.
            login.setEnabled(true);
            progress.dismiss();
            mDialog.dismiss();
        }

    }

}
