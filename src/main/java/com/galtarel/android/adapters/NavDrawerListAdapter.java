/*
 * Renders the navigation drawer sections from a fixed array of titles, pairing each title with an
 * icon chosen by its position. The row at the attached ListView's checked position is drawn in the
 * app's orange color with a bold sans-serif face; all other rows are black. The checked state is
 * read only in getView, so the list has to be redrawn after the checked item changes for the
 * highlight to move.
 */
package com.galtarel.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ginocapasso.galtarel.R;

public class NavDrawerListAdapter extends ArrayAdapter<String> {

	private final String[] mSections;
	private Context mContext;
	/**
	 * Used only to read the checked position while building each row.
	 */
	private ListView mListView;

	public NavDrawerListAdapter(Context context, int textViewResourceId,
			String[] objects, ListView listView) {
		super(context, textViewResourceId, objects);
		this.mSections = objects;
		this.mContext = context;
		this.mListView = listView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.drawer_list_item, null);

		TextView sectionName = (TextView) rowView.findViewById(R.id.section_name);
		ImageView sectionImage = (ImageView) rowView.findViewById(R.id.section_image); 
		
		String section = mSections[position];

		sectionName.setText(section);
		
		// Only the checked row sets a typeface; the others keep the layout default.
		if (mListView.getCheckedItemPosition() == position) {
			sectionName.setTextColor(mContext.getResources().getColor(R.color.orange));
			sectionName.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		} else {
			sectionName.setTextColor(Color.BLACK);
		}
		
		// Icons are tied to position, not title. Positions 0 to 4 map to the five drawables below,
		// and any later position keeps the layout's default image. Reordering the titles array
		// means reordering this switch too.
		switch (position) {
			case 0: 
				sectionImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.vetrina));
				break;
			case 1:
				sectionImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.categories));
				break;
			case 2:
				sectionImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.downloads));
				break;
			case 3:
				sectionImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.loyalty_cards));
				break;
			case 4:
				sectionImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.settings));
				break;
		}

		return rowView;
	}

}
