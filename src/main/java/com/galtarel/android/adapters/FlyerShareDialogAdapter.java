/*
 * Supplies the rows of a share dialog: each label comes from mItems and its icon is picked by raw
 * position, with 0, 1 and 2 getting the email, Facebook and Twitter drawables. Unlike
 * FlyerActionDialogAdapter, it applies no offset, so the HTML check maps each position straight to
 * an action.
 */
package com.galtarel.android.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ginocapasso.galtarel.R;
import com.galtarel.android.dialogs.FlyerActionDialog;

import java.util.List;

public class FlyerShareDialogAdapter extends BaseAdapter {

	private List<String> mItems;
	private Context mContext;

	public FlyerShareDialogAdapter(List items, Context context) {
		super();
		mItems = items;
		mContext = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mItems.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public String getItem(int position) {
		return mItems.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Every row reports id 0; a choice is identified by its position.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call, using the same layout as the action dialog.
		View row = inflater.inflate(R.layout.flyer_action_dialog_row, null);

		final ImageView imageView = (ImageView) row.findViewById(R.id.imageView);

		// Only a position whose unshifted action is FAVORITES has its label parsed as HTML; all
		// others are shown as plain text.
		if (FlyerActionDialog.Actions.toAction(position) == FlyerActionDialog.Actions.FAVORITES) {
			((TextView) row.findViewById(R.id.text)).setText(Html.fromHtml(getItem(position)));
		} else {
			((TextView) row.findViewById(R.id.text)).setText(getItem(position));
		}

		switch (position) {
		case 0:
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.f_dialog_email));
			break;
		case 1:
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.f_dialog_fb_black));
			break;
		case 2:
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.f_dialog_twitter_black));
			break;
		// Positions past 2 get no icon from this method.
		default:
			break;

		}

		return row;
	}

}
