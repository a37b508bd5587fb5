/*
 * Fills a store's detail screen with its address, phone and weekly opening hours, and offers map
 * and phone actions on them. loadInfo writes each field into the inflated view or hides that
 * field's container when the store has no value, then calls setOnClickListeners. Tapping the
 * address or phone opens a ConfirmActionDialog whose yes branch calls openGoogleMapsNavigation or
 * copyNumber. loadInfo needs onCreateView to have run first, since every step goes through mView.
 */
package com.galtarel.android.fragments;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ginocapasso.galtarel.R;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.galtarel.android.dialogs.ConfirmActionDialog;
import com.galtarel.android.wrappers.OpeningHours;
import com.galtarel.android.wrappers.StoreWrapper;

import java.util.List;

public class StoreDetailFragment extends Fragment {
	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mView = inflater.inflate(R.layout.store_detail_fragment, container);

		return mView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Each section is handled independently: a null address, phone or hours string hides only its
	 * own container.
	 */
	public void loadInfo(final StoreWrapper store) {
		

		/**
		 * indirizzo
		 */
		if (store.getAddress() != null) {
			String completeAddress = store.getAddress();
			if (store.getCity() != null) {
				// For example address "Via Roma 1" with city "Milano" gives "Via Roma 1, Milano";
				// a null city leaves the address alone.
				completeAddress = completeAddress + ", " + store.getCity();
			}
			((TextView) mView.findViewById(R.id.address))
					.setText(completeAddress);
		} else {
			/**
			 * nascondo l'indirizzo
			 */
			mView.findViewById(R.id.address_container).setVisibility(View.GONE);
		}

		/**
		 * telefono
		 */
		if (store.getPhone() != null) {
			((TextView) mView.findViewById(R.id.phone)).setText(store
					.getPhone());

		} else {
			/**
			 * nascondo il telefono
			 */
			mView.findViewById(R.id.phone_container).setVisibility(View.GONE);
		}

		/**
		 * orari
		 */
		if (store.getOpening_hours() != null) {

			// Seven fixed day labels, one per line, shown beside the hours text; the two columns
			// line up only when the JSON list has one entry per day in the same order.
			String weekDays = "Luned\u00ec\nMarted\u00ec\nMercoled\u00ec\nGioved\u00ec\nVenerd\u00ec\nSabato\nDomenica\n";
			String hours = "";

			Gson gson = new Gson();
			// The opening hours arrive as a JSON array string; the TypeToken keeps the List
			// element type so Gson builds OpeningHours objects.
			List<OpeningHours> hoursArray = gson.fromJson(
					store.getOpening_hours(),
					new TypeToken<List<OpeningHours>>() {
					}.getType());

			((TextView) mView.findViewById(R.id.opening_hours_days))
					.setText(weekDays);

			// One line per entry: an active entry with times "09:00" and "13:00" adds "09:00 /
			// 13:00", an inactive entry adds the closed label.
			for (OpeningHours row : hoursArray) {
				if (row.getIsActive()) {
					String timeFrom = row.getTimeFrom();
					String timeTill = row.getTimeTill();
					hours = hours + timeFrom + " / " + timeTill + "\n";
				} else {
					hours = hours + "Chiuso" + "\n";
				}

			}

			((TextView) mView.findViewById(R.id.opening_hours_hours))
					.setText(hours);
		} else {
			/**
			 * nascondo gli orari
			 */
			mView.findViewById(R.id.opening_hours_container).setVisibility(
					View.GONE);
		}

		// Listeners are attached even for hidden containers; a view set to GONE cannot be tapped.
		setOnClickListeners(store);
	}

	public void openGoogleMapsNavigation(StoreWrapper store) {

		// A geo URI with a q parameter of "lat,lng (address)" asks a map app to place a pin with
		// the address as its label.
		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				android.net.Uri.parse("geo:0,0?q=" + store.getLat()
						+ "," + store.getLng() + " (" + store.getAddress()
						+ ")"));
		startActivity(intent);

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void copyNumber(StoreWrapper store) {

		// Older platforms only have the text ClipboardManager; newer ones use ClipData, and the
		// TargetApi annotation covers that branch.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(store.getPhone());
		} else {

			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			// The label "phone" describes the clip; the copied text is the store's phone value.
			ClipData clip = ClipData.newPlainText("phone",
					store.getPhone());
			clipboard.setPrimaryClip(clip);

		}
	}

	public void setOnClickListeners(final StoreWrapper store) {
		// The dialog text comes through the "message" argument; only the yes branch acts, no
		// simply closes the dialog.
		mView.findViewById(R.id.address_container).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						ConfirmActionDialog confirm = new ConfirmActionDialog();
						Bundle b = new Bundle();
						b.putString("message", getString(R.string.store_open_map));

						confirm.setArguments(b);

						confirm.onDialogClickListener = new ConfirmActionDialog.OnDialogClickListener() {

							@Override
							public void onYes() {
								openGoogleMapsNavigation(store);
							}

							@Override
							public void onNo() {

							}
						};

						// Both dialogs use the tag "confirm_dialog".
						confirm.show(getFragmentManager(), "confirm_dialog");

					}
				});

		mView.findViewById(R.id.phone_container).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ConfirmActionDialog confirm = new ConfirmActionDialog();
						Bundle b = new Bundle();
						b.putString("message", getString(R.string.store_open_phone));

						confirm.setArguments(b);

						confirm.onDialogClickListener = new ConfirmActionDialog.OnDialogClickListener() {

							@Override
							public void onYes() {
								// The number is copied rather than dialled, then a short toast
								// confirms the copy.
								copyNumber(store);
								Toast.makeText(getActivity(),R.string.store_open_phone_copied, Toast.LENGTH_SHORT).show();
							}
							
							

							@Override
							public void onNo() {

							}
						};

						confirm.show(getFragmentManager(), "confirm_dialog");
					}
				});
	}

}
