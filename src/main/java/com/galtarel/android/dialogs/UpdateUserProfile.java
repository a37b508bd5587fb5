/*
 * A non-cancelable dialog collects the user's sex and birthday, checks them and sends them to the
 * server from a background task. The two radio buttons are kept mutually exclusive by their own
 * click listeners. On save, a sex must be chosen and the birthday must be at least 13 years back;
 * sex is then coded as "1" or "2", the birthday as dd/MM/yyyy, and both are passed to
 * UserUpdateTask. That task reads the stored logged user for its ext id and email, calls
 * ApiManager.updateUser, and finally closes its progress dialog and this dialog through mDialog,
 * which onCreateDialog must set first.
 */
package com.galtarel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.Toast;

import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.galtarel.android.adapters.CategoriesAdapter;
import com.galtarel.android.api.ApiManager;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.utils.SharedPrefManager;
import com.galtarel.android.wrappers.UserWrapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The fragment itself is passed to the birthday picker's init, so every date change on the picker
 * reaches onDateChanged.
 */
public class UpdateUserProfile extends DialogFragment implements DatePicker.OnDateChangedListener {

    private Context mContext;
    /**
     * Holds the dialog returned by onCreateDialog so the task's onPostExecute can close it once
     * the save finishes.
     */
    private Dialog mDialog;
    /**
     * Reset to false in onCreateDialog and set true by onDateChanged whenever the picker moves.
     */
    private boolean hasChangeDate = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both the dialog and the fragment are made non-cancelable, so back presses and outside
        // touches do not close it.
        final Dialog settingDialog = new Dialog(getActivity());
        settingDialog.setTitle("Aggiorna profilo");
        settingDialog.setContentView(R.layout.update_user_profile);
        settingDialog.setCancelable(false);
        setCancelable(false);
        mContext = getActivity();
        mDialog = settingDialog;

        final Date today = new Date();

        final RadioButton male = (RadioButton) settingDialog.findViewById(R.id.male);
        final RadioButton female = (RadioButton) settingDialog.findViewById(R.id.female);
        final DatePicker birthdayPicker = (DatePicker) settingDialog.findViewById(R.id.birthday);
        // The picker starts on today's date; month is 0-based, as Calendar.MONTH is.
        birthdayPicker.init(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH), this);

        final Button save = (Button) settingDialog.findViewById(R.id.save);

        // setButtonTintList exists only from API 21, so older devices keep the default radio
        // colours.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            male.setButtonTintList(getResources().getColorStateList(R.color.radio_button));
            female.setButtonTintList(getResources().getColorStateList(R.color.radio_button));
        }


        // Each listener unchecks the other button when one is clicked, so at most one sex is
        // selected.
        male.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(female.isChecked())
                    female.setChecked(false);
            }
        });

        female.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (male.isChecked())
                    male.setChecked(false);
            }
        });

        // setMaxDate needs API 11; where it applies, future dates cannot be picked, while the
        // 13-year check on save runs on every version.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            birthdayPicker.setMaxDate(today.getTime());

        hasChangeDate = false;


        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // minDate is now minus 13 years: a birthday 12 years back is after it and is
                // rejected, while one 14 years back passes.
                Calendar minDate = Calendar.getInstance();
                minDate.setTime(new Date());
                minDate.add(Calendar.YEAR, -13);

                int day = birthdayPicker.getDayOfMonth();
                int month = birthdayPicker.getMonth();
                int year = birthdayPicker.getYear();
                Calendar birthday = Calendar.getInstance();
                // set changes only year, month and day, so birthday keeps the time of day from its
                // own getInstance call.
                birthday.set(year, month, day);

                // Checks run in order: a missing sex is reported first, and the age check runs
                // only once a sex is chosen.
                if (!male.isChecked() && !female.isChecked()) {
                    Toast.makeText(getActivity(), "Per favore seleziona il tuo sesso",
                            Toast.LENGTH_SHORT).show();

                } else if (birthday.after(minDate)) {
                    Toast.makeText(getActivity(), "Data di nascita non valida",
                            Toast.LENGTH_SHORT).show();
                } else {
                    String dateformat = null;
                    String sex = null;
                    // If birthday and minDate compare equal, neither after nor before holds, so
                    // dateformat stays null and only the sex is sent.
                    if (birthday.before(minDate)) {
                        SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yyyy");
                        dateformat = df2.format(birthday.getTime());
                    }

                    if(male.isChecked())
                        sex = "1";
                    else if(female.isChecked())
                        sex = "2";

                    // This branch is reached only with a radio button checked, so sex is non-null
                    // and the task always starts; the argument order matches params[0] and
                    // params[1] in doInBackground.
                    if (sex != null || dateformat != null)
                        new UserUpdateTask().execute(sex, dateformat);
                }
            }
        });

        return settingDialog;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        hasChangeDate = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs a screen view each time the dialog becomes visible.
        GAnalytics.trackView(mContext, "UpdateUserProfile");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shows a progress dialog on the UI thread, sends the update in the background, then closes
     * both dialogs; params are sex then birthday, and the birthday may be null.
     */
    private class UserUpdateTask extends AsyncTask<String, Void, Void> {
        CategoriesAdapter adapter;
        Dialog progress;

        @Override
        protected Void doInBackground(String... params) {
            try {

                ApiManager am = new ApiManager();

                String sex = params[0];
                String dateOfBirth = params[1];

                Gson gs = new Gson();
                // The logged user is kept as JSON under "logged_user"; its ext id and email
                // identify whom to update.
                UserWrapper logged = gs.fromJson(
                        SharedPrefManager.getString(getActivity(), "logged_user"),
                        UserWrapper.class);

                am.updateUser(UpdateUserProfile.this.getActivity(), logged.getExt_id(), logged.getEmail(), sex, dateOfBirth);

                 // Tracked only when updateUser returns without throwing; any exception is just
                 // printed, and onPostExecute still closes the dialog without a message.
                 GAnalytics.trackEvent(getActivity(), "SavedUserProfileInfo");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in progress so onPostExecute can dismiss it after the background work ends.
            progress = ProgressDialog.show(mContext, "Caricamento", "Salvataggio in corso...");
        }

        @Override
        protected void onPostExecute(Void result) {
            // The progress dialog is closed first, then the profile dialog itself.
            progress.dismiss();
            mDialog.dismiss();
        }

    }

}
