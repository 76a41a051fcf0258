/*
 * Turns each integer code in the list into a row for AlertDialogMenu, picking a separate layout
 * and text per code, with the title given at construction shown by the title row. Known codes
 * inflate a fresh view on every call and tag it with a ViewHolder; convertView is only handed back
 * for unknown codes.
 */
package com.garrirex.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.hooge.learn.language.ecdict.R;

import java.util.List;

public final class AlertDialogMenuAdapter extends ArrayAdapter<Integer> {
	private String tag = "AlertDialogMenuListViewAdapter";
	private Context context;
	private LayoutInflater inflater;
	private String dialogTitle;
	/**
	 * Shared across getView calls and overwritten by each one; only the instance stored as a
	 * view's tag stays tied to that row.
	 */
	private ViewHolder holder;
	
	public AlertDialogMenuAdapter(Activity context, List<Integer> array, String title) {
		super(context, R.layout.alert_dialog_menu_list_layout, array);
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		this.dialogTitle = title;
	}

	// Items: 99 = cancel, 0 = title, 1 = network settings, 2-4 = remove-ads options
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		// getItem's Integer is unboxed here, so the list must hold no null entries.
		int item = getItem(position);
		AppLog.info(tag, "item=" + item);
		if (item == 99) {
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.alert_dialog_menu_list_layout_cancel, null);
			holder.textView = (TextView) v.findViewById(R.id.popup_text);
			holder.textView.setText(R.string.text_cancel);
		} else if (item == 0) {
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.alert_dialog_menu_list_layout_title, null);
			holder.textView = (TextView) v.findViewById(R.id.popup_text);
			holder.textView.setText(dialogTitle);
		} else if (item == 1) {
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.alert_dialog_menu_list_layout, null);
			holder.textView = (TextView) v.findViewById(R.id.popup_text);
			holder.textView.setText(R.string.app_check_the_network_set);
		} else if (item == 2 || item == 3 || item == 4) {
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.alert_dialog_menu_list_layout_buy, null);
			holder.textView = (TextView) v.findViewById(R.id.popup_text);
			holder.textView.setText(R.string.dialog_remove_ads);
			holder.ratingBar = (RatingBar) v.findViewById(R.id.dialog_buy_ratingbar);
			// The rating grows with the code: 2 shows 1 star, 3 shows 3 and 4 shows 5.
			if (item == 2) {
				holder.ratingBar.setRating(1.0f);
			} else if (item == 3) {
				holder.ratingBar.setRating(3.0f);
			} else {
				holder.ratingBar.setRating(5.0f);
			}
		} else {
			// Unknown codes get no new view; convertView, which may be null, is returned as it
			// came in.
			return convertView;
		}
		
		v.setTag(holder);
		return v;
	}
	
	public final class ViewHolder {
		TextView textView;
		RatingBar ratingBar;
	}
}
