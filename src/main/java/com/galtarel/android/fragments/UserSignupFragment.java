/*
 * Lets a user register with email and password or through Facebook, and hands the outcome to the
 * hosting activity. An optional signup_reason argument picks the explanatory text shown above the
 * form. The signup button validates the fields locally and runs SignupUserTask; the Facebook
 * button opens a Facebook session, asks for the email and birthday read permissions when they are
 * missing, then runs FacebookConnectTask with the access token. Both tasks store the user through
 * UserManager on success and report to the activity, which must implement OnLoggedIn, through
 * onUserSignup, onUserLogin or onError. onActivityResult forwards results to the active Facebook
 * session so its login and permission screens can finish.
 */
package com.galtarel.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.galtarel.android.activities.UserSignupActivity;
import com.galtarel.android.adapters.CategoriesAdapter;
import com.galtarel.android.api.ApiManager;
import com.galtarel.android.dialogs.UserLoginDialog;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.utils.Hockeyapp;
import com.galtarel.android.utils.UserManager;
import com.galtarel.android.wrappers.MessageWrapper;
import com.galtarel.android.wrappers.UserWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserSignupFragment extends Fragment {

	/**
	 * Each reason carries a fixed int so it can travel in the fragment arguments as
	 * "signup_reason".
	 */
	public static enum SignupReasons {

		SIGNUP(0), SIGNUP_FOR_LOYALTY_CARDS(1), SIGNUP_FOR_FAVORITES(2);

		private int value;

		private SignupReasons(int value) {
			this.value = value;
		}

		public boolean compare(int value) {
			return this.value == value;
		}

		/**
		 * Linear search over the constants; an int with no matching constant, such as 3, returns
		 * null.
		 */
		public static SignupReasons getValue(int value) {
			SignupReasons[] reasons = SignupReasons.values();

			for (int i = 0; i < reasons.length; i++) {

				if (reasons[i].compare(value))
					return reasons[i];
			}
			return null;
		}

		public int toInt() {
			return this.value;
		}
	}

	/**
	 * Stays null when no reason or an unknown one was passed, which keeps the layout's default
	 * info text.
	 */
	private SignupReasons mSignupReason;
	private Context mContext;
	/**
	 * True only when the host's class is exactly UserSignupActivity; a subclass leaves it false.
	 */
	private boolean mIsActivityContained;
	private View mView;
	Button signup;
	LinearLayout facebookConnect;
	Button login;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getArguments();

		// Verifico se mi è stato passato un motivo / skin per la signup
		if (extras != null) {
			// -1 stands for an absent argument, so the value is read a second time only when a
			// real one is present.
			if (extras.getInt("signup_reason", -1) != -1)
				mSignupReason = SignupReasons.getValue(extras
						.getInt("signup_reason"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.user_signup, container, false);

		TextView infoText = (TextView) mView.findViewById(R.id.info);

		// SIGNUP has no special text and falls through like a null reason.
		if (mSignupReason != null) {
			if (mSignupReason == SignupReasons.SIGNUP_FOR_FAVORITES) {
				infoText.setText(getString(R.string.signup_for_favorites));
			} else if (mSignupReason == SignupReasons.SIGNUP_FOR_LOYALTY_CARDS) {
				infoText.setText(getString(R.string.signup_for_loyalty_cards));
			}
		}

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mContext = getActivity();

		if (getActivity().getClass() == UserSignupActivity.class) {
			mIsActivityContained = true;
		}

		final EditText email = (EditText) mView.findViewById(R.id.email);
		final EditText password = (EditText) mView.findViewById(R.id.password);
		signup = (Button) mView.findViewById(R.id.signup);
		login = (Button) mView.findViewById(R.id.login);
		facebookConnect = (LinearLayout) mView
				.findViewById(R.id.facebookConnect);

		TextView privacyPolicy = (TextView) mView.findViewById(R.id.privacy_policy);
		// The markup turns the policy phrase into a link; the movement method on the next line
		// makes it respond to taps.
		privacyPolicy.setText(Html.fromHtml("Registrandoti a ShopFlyer accetti la <a href=\"http://www.shopflyer.example/privacy_mobile\"><u>privacy policy</u></a>"));
		privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		
		signup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				boolean emailValid = false;
				boolean passwordValid = false;

				if (isValidEmail(email.getText().toString())) {
					emailValid = true;
				}
				// More than four characters are required: "abcd" fails, "abcde" passes.
				if (password.getText().toString().length() > 4) {
					passwordValid = true;
				}

				// Only the first failing check is reported; with a bad email the password message
				// is not shown.
				if (emailValid && passwordValid) {
					new SignupUserTask().execute(email.getText().toString(),
							password.getText().toString());
				} else {
					if (!emailValid) {
						Toast.makeText(mContext, "Email non valida",
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!passwordValid) {
						Toast.makeText(mContext,
								"La password deve essere lunga almeno 5 caratteri",
								Toast.LENGTH_LONG).show();
						return;
					}
				}

				// Nascondo la tastiera
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Reached only after the task starts; the invalid branches return before the
				// keyboard is hidden or the button disabled.
				imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

				// Disable button
				signup.setEnabled(false);
				
			}
		});

		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				DebugUtility.showLog("----> login");
				new UserLoginDialog().show(getActivity()
						.getSupportFragmentManager(), "UserLogin");
			}
		});

		facebookConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The button is disabled only if the session request did not throw;
					// FacebookConnectTask re-enables it when it finishes.
					facebookLogin();
					// Disable button
					facebookConnect.setEnabled(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * A null target returns false; any other value must match the platform's email address pattern
	 * in full.
	 */
	public static boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target)
					.matches();
		}
	}

	// FACEBOOK CONNECT
	private void facebookLogin() throws Exception {

		// The outer callback acts only when the session opens, not on the token update that the
		// permission request below brings, so the connect runs once.
		Session
				.openActiveSession(
						getActivity(),
						true,
						new Session.StatusCallback() {
							// callback when session changes state
							@Override
							public void call(Session session,
									SessionState state, Exception exception) {
								// Any other state, including a closed or failed session, does
								// nothing here.
								if (state == SessionState.OPENED) {

									List<String> permissions = new ArrayList<String>();
									permissions.add("email");
									permissions.add("user_birthday");

									// Added before any permission request so it is in place for
									// the token update that the request brings; it starts the
									// connect only on that update and only logs when an exception
									// arrives.
									session.addCallback(new Session.StatusCallback() {

										@Override
										public void call(Session session,
												SessionState state,
												Exception exception) {

											if (exception != null) {

												DebugUtility.showLog("STATE --->"
														+ state);

											} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
												/*
												 * get the facebook token
												 */
												new FacebookConnectTask()
														.execute(session
																.getAccessToken());
											}

										}
									});

									List<String> oldPermissions = session
											.getPermissions();

									Gson gson = new Gson();

									DebugUtility.showLog("OLD PERMISSIONS "
											+ gson.toJson(oldPermissions));
									DebugUtility.showLog("NEW PERMISSIONS "
											+ gson.toJson(permissions));


									// For example, old permissions of just "email" lack
									// "user_birthday", so new permissions are requested and the
									// token-update callback starts the task.
									if (!isSubsetOf(permissions, oldPermissions)) {
										/*
										 * get new permissions
										 */
										
										DebugUtility.showLog("GETTING NEW PERMISSIONS");
										Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
												getActivity(),permissions);
										session.requestNewReadPermissions(newPermissionsRequest);
										
									} else {
										/*
										 * get the facebook token
										 */
										new FacebookConnectTask()
												.execute(session
														.getAccessToken());
									}

								}

							}
						});

	}

	/**
	 * True when every element of subset is in superset. An empty subset returns true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String e : subset) {
			if (!superset.contains(e))
				return false;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		DebugUtility.showLog("_____UserSignupFragment requestCode "
				+ requestCode + " resultCode " + resultCode + " data "
				+ data);
		// The Facebook session needs this result to complete the login or permission screens it
		// launched.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode,
				resultCode, data);
	}

	// POST ASYNC TASKS
	private class FacebookConnectTask extends
			AsyncTask<String, Void, Void> {
		CategoriesAdapter adapter;
		Dialog progress;
		UserWrapper user = null;

		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shown on the UI thread before the request and dismissed in onPostExecute.
			progress = ProgressDialog.show(mContext, "Caricamento",
					"Registrazione in corso...");
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				ApiManager am = new ApiManager();

				String accessToken = params[0];

				// The returned user is reported to the activity even when it has no email, but
				// only a user with an email is stored as current.
				user = am.facebookConnect(mContext, accessToken);

				if (user.getEmail() != null) {
					UserManager.setCurrentUser(mContext, user);
				}
				((OnLoggedIn) getActivity()).onUserLogin(user);
				
				GAnalytics.trackEvent(mContext, "UserFacebookConnect");

			} catch (Exception e) {

				DebugUtility.showLog("ERROR");
				// Any failure closes the session and clears its token, so the next tap starts a
				// fresh Facebook login.
				Session.getActiveSession().closeAndClearTokenInformation();
				try {
					// The exception message is read as a JSON MessageWrapper; if it does not
					// parse, onError is skipped and only the stack traces are printed.
					MessageWrapper error = new Gson().fromJson(e.getMessage(),
							MessageWrapper.class);
					((OnLoggedIn) getActivity()).onError(error);
				} catch (Exception ee) {
					ee.printStackTrace();
				}

				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			try {
				// Runs after success or failure, so the button always comes back and the dialog
				// closes.
				facebookConnect.setEnabled(true);
				progress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	// POST ASYNC TASKS
	private class SignupUserTask extends
			AsyncTask<String, Void, UserWrapper> {
		CategoriesAdapter adapter;
		Dialog progress;

		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progress = ProgressDialog.show(mContext, "Caricamento",
					"Registrazione in corso...");
		}

		@Override
		protected UserWrapper doInBackground(String... params) {
			UserWrapper user = null;
			try {
				ApiManager am = new ApiManager();

				String email = params[0];
				String password = params[1];

				user = am.signupUser(mContext, email,
						password);

				// Stored before the activity is told, so the host can read the current user in
				// onUserSignup.
				UserManager.setCurrentUser(mContext, user);

				((OnLoggedIn) getActivity()).onUserSignup(user);
				
				GAnalytics.trackEvent(mContext, "UserSignUp");

			} catch (Exception e) {

				try {
					MessageWrapper error = new Gson().fromJson(e.getMessage(),
							MessageWrapper.class);

					// Only error code 1 is shown to the user, with a toast on the UI thread and an
					// onError call; other errors are only printed.
					if (error != null && error.getCode() == 1) {

						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(mContext,
										"Utente già registrato, vai alla login",
										Toast.LENGTH_LONG).show();
							}
						});

						((OnLoggedIn) getActivity()).onError(error);

					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}

				e.printStackTrace();
			}
			// Null when the request failed; onPostExecute does not use it.
			return user;
		}

		@Override
		protected void onPostExecute(UserWrapper user) {

			try {
				signup.setEnabled(true);
				progress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Hockeyapp.checkForCrashes(getActivity());
	}
	


	@Override
	public void onStart() {
		super.onStart();
		GAnalytics.onStart(getActivity(), "UserSignupActivity");
		
	}

	@Override
	public void onStop() {
		super.onStop();
		GAnalytics.onStop(getActivity());
	}

	

	/**
	 * Must be implemented by the hosting activity, since both tasks cast getActivity to this type
	 * to report their results.
	 */
	public interface OnLoggedIn {
		public void onUserLogin(UserWrapper user);
		public void onUserSignup(UserWrapper user);
		public void onError(MessageWrapper error);
	}

}
