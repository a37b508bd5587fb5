/*
 * Supplies the rows of a flyer action dialog: each row is a label from mItems with an icon chosen
 * by the FlyerActionDialog.Actions value for that row. When mOnlyShares is set, the list holds
 * only the share entries, so every position is offset by three before it is turned into an action.
 * The same offset is applied both to the HTML label check and to the icon switch.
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

public class FlyerActionDialogAdapter extends BaseAdapter {
	
	private List<String> mItems;
	private Context mContext;
	/**
	 * When true, the list starts at the fourth action, so position 0 maps to action index 3.
	 */
	private boolean mOnlyShares;
	
	
	
	public FlyerActionDialogAdapter(List items, Context context, boolean onlyShares) {
		super();
		mItems = items;
		mContext = context;
		mOnlyShares = onlyShares;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mItems.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public String getItem(int position) {
		return mItems.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so a choice is identified by its position.
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored; each row is inflated fresh from the dialog row layout.
		View row = inflater.inflate(R.layout.flyer_action_dialog_row, null);
		
		final ImageView imageView = (ImageView) row.findViewById(R.id.imageView);
		
		// This label check uses the position shifted as below. The row whose action is FAVORITES
		// gets its text parsed as HTML.
		if(FlyerActionDialog.Actions.toAction(mOnlyShares ? position + 3 : position) == FlyerActionDialog.Actions.FAVORITES){
			((TextView) row.findViewById(R.id.text)).setText(Html.fromHtml(getItem(position)));
		}
		else{
			((TextView) row.findViewById(R.id.text)).setText(getItem(position));
		}


		// When only shares are listed, positions are shifted past the first three actions
		int whichAction = position;
		if(mOnlyShares)
			whichAction = whichAction + 3;
		
		// Actions not matched below fall to default, and this method sets no icon for them.
		switch(FlyerActionDialog.Actions.toAction(whichAction)){
		case SFOGLIA:
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.f_dialog_sfoglia));
			break;
		case DOWNLOAD:
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.f_dialog_download));
			break;
		case FAVORITES:
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.f_dialog_favorites));
			break;
		case EMAIL:
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.f_dialog_email));
			break;
		case FACEBOOK:
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.f_dialog_fb_black));
			break;
		case TWITTER:
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.f_dialog_twitter_black));
			break;
		default:
			break;
			
		}

		return row;
	}

}
