/*
 * Backs the complaint type list by filling a complaint_type_row view for each ComplaintData item.
 * It reuses the recycled row when the list passes one in, sets the name label, and loads the image
 * from the item's local path through PubFun.setImageView.
 */
package com.priletia.vmscity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each complaint type with its name and its downloaded image.
 */
public class ComplaintDataAdaptor extends ArrayAdapter<ComplaintData> {

	public ComplaintDataAdaptor(Context context, int textViewResourceId, ArrayList<ComplaintData> items) {
		super(context, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		try {
			// A new row is inflated only when the list has none to recycle. Passing the parent
			// with attachToRoot false applies its layout params and leaves adding the row to the
			// list.
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.complaint_type_row, parent, false);
			}
			ComplaintData data = getItem(position);
			((TextView) row.findViewById(R.id.lbl_ComplaintName)).setText(data.ComplaintName);
			ImageView img = (ImageView) row.findViewById(R.id.img_ComplaintType);
			// A recycled row still holds the previous item's picture, so it is cleared before the
			// new image is loaded.
			img.setImageDrawable(null);
			PubFun.setImageView(data.ComplaintImageLocalPath, img);
		} catch (Exception e) {
			Logger.log("[ComplaintDataAdaptor]:[getView]: " + e.toString(), true);
		}
		return row;
	}
}
