/*
 * Shows a bottom-anchored, cancelable menu dialog whose rows are integer codes drawn by
 * AlertDialogMenuAdapter. onCreate builds the list from the items given to the constructor. A
 * click on a row either opens Wi-Fi settings, forwards the code to the OnMenuActionListener or
 * does nothing, and then always dismisses the dialog. The context must be an Activity, since both
 * the adapter creation and the settings launch cast it.
 */
package com.garrirex.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hooge.learn.language.ecdict.R;

import java.util.ArrayList;

public final class AlertDialogMenu extends Dialog implements AdapterView.OnItemClickListener {
	private String logTag = "AlertDialogMenu";

	/**
	 * Receives only the codes 2, 3 and 4; no other row reaches it.
	 */
	public interface OnMenuActionListener {
		public void onAction(final int action);
	}
	
	private final Context context;
	
	private ListView listView;
	private ArrayList<Integer> items;
	private AlertDialogMenuAdapter adapter;
	private String title;
	private OnMenuActionListener listener;
	
    public AlertDialogMenu(Context context, String title, ArrayList<Integer> items, OnMenuActionListener listener) {
        super(context, R.style.MMAnimationDialog);
        this.context = context;
        this.title = title;
        this.items = items;
        this.listener = listener;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setGravity(Gravity.BOTTOM);
        setContentView(R.layout.alert_dialog_menu_layout);
        // Full width and a height that wraps the list.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        listView = (ListView) findViewById(R.id.content_list);
        // The first onCreate builds the adapter and attaches it with this dialog as the click
        // handler. A later onCreate reuses it: the adapter is cleared, each entry of items is
        // added again and the list is told to redraw.
        if (null == adapter) {
	        adapter = new AlertDialogMenuAdapter((Activity)context, items, title);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
        } else {
        	adapter.clear();
        	for (Integer item: items) {
        		adapter.add(item);
        	}
        	adapter.notifyDataSetChanged();
        }
    }

	// Items: 99 = cancel, 1 = network settings, 2-4 = remove-ads options
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final int item = adapter.getItem(position);
		AppLog.info(logTag, "item=" + item);
		if (item != 99) {
			if (item == 1) {
				final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			    ((Activity)context).startActivity(intent);		    
			} else if (item == 2 || item == 3 || item == 4) {
				listener.onAction(item);
			}
		}

		// Dismissal follows every click, including the cancel and title rows, which trigger
		// nothing else.
		this.dismiss();
	}

}
