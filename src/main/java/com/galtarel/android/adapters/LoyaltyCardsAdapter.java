/*
 * Renders each loyalty card as a row with its company name, card name, card number and card image,
 * and paints the row gray when the card is flagged as selected. Rows are inflated fresh on every
 * call, so an unselected card keeps the layout's default background.
 */
package com.galtarel.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ginocapasso.galtarel.R;
import com.galtarel.android.wrappers.LoyaltyCard;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class LoyaltyCardsAdapter extends ArrayAdapter<LoyaltyCard> {

	private final List<LoyaltyCard> mCards;
	private Context mContext;

	public LoyaltyCardsAdapter(Context context, int textViewResourceId,
			List<LoyaltyCard> objects) {
		super(context, textViewResourceId, objects);
		this.mCards = objects;
		this.mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View rowView = inflater.inflate(R.layout.loyalty_card_row, null);
		
		// Read outside the try, so an invalid position throws to the caller instead of being
		// printed.
		LoyaltyCard card = mCards.get(position);
		
		try {

			TextView companyName = (TextView) rowView.findViewById(R.id.company_name);
			TextView cardName = (TextView) rowView.findViewById(R.id.card_name);
			TextView cardNumber = (TextView) rowView.findViewById(R.id.card_number);


			// Both names are reached through the card's loyalty company. A null anywhere along
			// that chain is caught below, and the fields after it stay unset.
			companyName.setText(card.getLoyaltyCompany().getCompany().getName());
			cardName.setText(card.getLoyaltyCompany().getCardName());
			cardNumber.setText(card.getCardNumber());
			
			if (card.isSelected()) {
				// Background color for selection is gray #AAAAAA.
				rowView.setBackgroundColor(Color.parseColor("#aaaaaa"));
			}


			// The card image loads through the shared ImageLoader into the row's card_image view.
			ImageLoader.getInstance().displayImage(
					card.getLoyaltyCompany().getCardImageUrl(),
					(ImageView) rowView.findViewById(R.id.card_image));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rowView;
	}

}
