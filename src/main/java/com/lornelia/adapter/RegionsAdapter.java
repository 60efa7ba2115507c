/*
 * Shows region maps as selectable rows for RedeemCardsActivity, each labelled from the map's
 * "area" and "region" values. nSelect holds the selected position. A click stores that position,
 * refreshes the list so only that row gets the selected background, and passes the position to the
 * activity's selectRegion. The context must be a RedeemCardsActivity, or the cast in the click
 * handler throws ClassCastException.
 */
package com.lornelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lornelia.cloudtv.R;
import com.lornelia.cloudtv.RedeemCardsActivity;

import java.util.List;
import java.util.Map;

/*******************************************************************************
 * 
 * File Name: RegionsAdapter.java
 * Description：地区列表adapter
 ******************************************************************************/

public class RegionsAdapter extends BaseAdapter {

	Context context;
	List<Map<String, String>> listRegions;
	/**
	 * -1 matches no position, so no row is highlighted until the first click.
	 */
	int nSelect = -1;
	public RegionsAdapter(List<Map<String, String>> listRegions, Context context) {
		this.listRegions = listRegions;
		this.context = context;
	}
	
	public int getCount() {
		return listRegions.size();
	}

	public Object getItem(int position) {
		return listRegions.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {	
		// convertView is ignored, so every call inflates a new row and attaches a new listener.
		View view = LayoutInflater.from(context).inflate(R.layout.item_region, null);
		TextView tvRegion = (TextView) view.findViewById(R.id.item_region);
		
		if (nSelect == position) {
			tvRegion.setBackgroundResource(R.drawable.selector_region_selected);
		} else {
			tvRegion.setBackgroundResource(R.drawable.selector_region_select);
		}
		
		if (listRegions.get(position).get("region").equals(listRegions.get(position).get("city"))) {
			// The label is area, a hyphen, then region; area "A" with region "B" gives "A-B".
			tvRegion.setText(listRegions.get(position).get("area") + "-" + listRegions.get(position).get("region"));
		} else {
			tvRegion.setText(listRegions.get(position).get("area") + "-" + listRegions.get(position).get("region"));
		}
	    
		final int location = position;
		tvRegion.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The selection is stored before notifyDataSetChanged. The redraw then clears the
				// old highlight and marks the clicked row.
				nSelect = location;
				notifyDataSetChanged();
				((RedeemCardsActivity)context).selectRegion(location);
			}
		});
		return view;
	}
}
