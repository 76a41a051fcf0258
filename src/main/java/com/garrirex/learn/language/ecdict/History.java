/*
 * Lists the dictionary lookup history kept in a separate "history" preferences file, where each
 * key is a looked-up word and each value is a time in milliseconds. loadHistory flattens the
 * entries into "time~word" strings and sorts them newest first, and the adapter splits each string
 * back into a word and a formatted date. The edit button toggles a selection mode: taps collect
 * words into selectedWords, and the delete button removes those keys from preferences and reloads.
 * Outside edit mode, a tap stores the word as "search_word" and opens DashActivity. Font size and
 * script preference are re-read on every resume, before the reload.
 */
package com.garrirex.learn.language.ecdict;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hooge.learn.language.ecdict.R;
import com.garrirex.util.AppLog;
import com.garrirex.util.AppUtil;
import com.garrirex.util.PreferencesWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * @description	词条查询历史通道
 * 
 */
public class History extends ListActivity implements View.OnClickListener  {
	private String logTag= "Dictionary";
	private PreferencesWrapper historyPrefs;
	private LinearLayout backButton;
	private boolean editMode = false;
	private TextView deleteButton;
	private TextView editButton;
	private LinearLayout editLayout;
	private View deleteSeparator; // splite between delete button and edit
									// button
	private HistoryAdapter adapter;
	private TextView titleView;
	/**
	 * Stays null until edit mode is first entered. It holds bare words without the time prefix, so
	 * each entry matches a preference key and can be passed straight to removePreference.
	 */
	private List<String> selectedWords = null; // 选中的历史
	/**
	 * This is the same list object the adapter wraps, so loadHistory clears and refills it in
	 * place and then notifies the adapter, rather than replacing it.
	 */
	private ArrayList<String> historyItems = new ArrayList<String>();
	/**
	 * Shared by all instances; it formats row times in the device's default time zone.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private PreferencesWrapper prefs;
	private int detailShowLang = 1; // 0:简体中文 1：繁体中文 默认使用繁体
	private int fontSize = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.history);
		historyPrefs = new PreferencesWrapper(this, "history");
		prefs = new PreferencesWrapper(this, null);
		editLayout = (LinearLayout) this.findViewById(R.id.sv_note_edit);
		backButton = (LinearLayout) this.findViewById(R.id.action_title_icon);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		titleView = (TextView) this.findViewById(R.id.action_title_view);
		titleView.setText(R.string.history_title);
		deleteButton = (TextView) this.findViewById(R.id.ibtn_del);
		deleteButton.setOnClickListener(this);
		deleteSeparator = this.findViewById(R.id.ibtn_del_splite);
		editButton = (TextView) this.findViewById(R.id.ibtn_edit);
		editButton.setOnClickListener(this);
		
		ListView listView = getListView();
		listView.setDividerHeight(0);
		adapter = new HistoryAdapter(this, historyItems);
		setListAdapter(adapter);
		listView.setFastScrollEnabled(true);
		listView.setSaveEnabled(false); // 不保存历史ListView界面
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		detailShowLang = prefs.getIntValue("detail_show_lang");
		fontSize = prefs.getIntValue("app_font_size");
		loadHistory();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Both menu items are added in group Menu.NONE, so select-all and select-none are enabled
		// only while edit mode is on.
		if (editMode) {
			menu.setGroupEnabled(Menu.NONE, true);
		} else {
			menu.setGroupEnabled(Menu.NONE, false);
		}
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 2 and 3 are the values matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 2, Menu.NONE,
				R.string.menu_history_select_all).setIcon(
				android.R.drawable.ic_menu_view);
		menu.add(Menu.NONE, 3, Menu.NONE,
				R.string.menu_history_select_no).setIcon(
				android.R.drawable.ic_delete);
		return super.onCreateOptionsMenu(menu);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:
			// selectedWords already exists here, because these items are enabled only after edit
			// mode has been entered. The contains check keeps a repeated select-all from adding
			// duplicates.
			for (int i = 0; i < historyItems.size(); i++) {
				String historyItem = historyItems.get(i);
				String thisWord = historyItem.substring(historyItem.indexOf("~") + 1, historyItem.length());
				if (!selectedWords.contains(thisWord)) {
					selectedWords.add(thisWord);
				}
			}
			adapter.notifyDataSetChanged();
			break;
		case 3:
			if (selectedWords != null) {
				selectedWords.clear();
			}
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		// Refreshes the delete button label to the new count after either selection change.
		updateDeleteCount();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_title_icon:
			finish();
			break;
		case R.id.ibtn_edit:
			// Leaving edit mode hides the delete controls and drops the selection. Entering it
			// creates the list on first use and always starts with an empty selection.
			if (editMode) {
				deleteButton.setVisibility(View.GONE);
				deleteSeparator.setVisibility(View.GONE);
				editButton.setText(R.string.text_edit);
				selectedWords.clear();
				editMode = false;
			} else {
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setText(R.string.delete);
				deleteSeparator.setVisibility(View.VISIBLE);
				editButton.setText(R.string.text_cancel);
				if (selectedWords == null) {
					selectedWords = new ArrayList<String>();
				}
				selectedWords.clear();
				editMode = true;
			}
			// Redraws every row so getView re-applies the delete icon state for the new mode.
			adapter.notifyDataSetChanged();
			break;
		case R.id.ibtn_del:
			// Deleting ends edit mode first, removes each selected word's key from the history
			// preferences, then rebuilds the list. The selection is not cleared here, but it is
			// emptied the next time edit mode is entered.
			deleteButton.setVisibility(View.GONE);
			deleteSeparator.setVisibility(View.GONE);
			editButton.setText(R.string.text_edit);
			editMode = false;
			if (selectedWords != null && selectedWords.size() > 0) {
				for (int i = 0; i < selectedWords.size(); i++) {
					historyPrefs.removePreference(selectedWords.get(i));
				}
			}
			loadHistory();
			break;
		default:
			break;
		}
	}
	
	/**
	 * load history list view;
	 */
	private void loadHistory() {
		historyItems.clear();
		Map<String, ?> keys = historyPrefs.getAllPreferences();
		String date = "";
		String word = "";
		for (Map.Entry<String, ?> entry : keys.entrySet()) {
			word = entry.getKey();
			date = entry.getValue().toString();
			historyItems.add(date + "~" + word);
		}
		Collections.sort(historyItems, Collections.reverseOrder());
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * update show word count for delete
	 */
	private void updateDeleteCount() {
		// Example: with 3 words selected, the delete_number format string receives "3" for its
		// placeholder. With none selected, the label reverts to the plain delete text.
		if (selectedWords.size() != 0) {
			String number = String.format(
					getResources().getString(R.string.delete_number),
					String.valueOf(selectedWords.size()));
			deleteButton.setText(number);
		} else {
			deleteButton.setText(R.string.delete);
		}
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);
		String item = historyItems.get(position);
		// The word is everything after the first "~". A timestamp contains no "~", so a word that
		// itself contains "~" survives intact.
		String historyWord = item.substring(item.indexOf("~") + 1, item.length());
		if (editMode) {
			// The tap toggles the word in selectedWords and flips only this row's icon directly,
			// without redrawing the whole list.
			ImageView delImageView = (ImageView) view.findViewById(R.id.iv_del);
			if (selectedWords.contains(historyWord)) {
				selectedWords.remove(historyWord);
				delImageView.setVisibility(View.INVISIBLE);
			} else {
				selectedWords.add(historyWord);
				delImageView.setVisibility(View.VISIBLE);
			}
			updateDeleteCount();
		} else {
			AppLog.info(logTag, "historyWord=" + historyWord);
			if (!TextUtils.isEmpty(historyWord)) {
				// The word is passed on by writing it to the default preferences under
				// "search_word", not as an intent extra.
				new PreferencesWrapper(this, null).saveString(
						"search_word", historyWord);
				Intent intent = new Intent();
				intent.setClass(History.this, DashActivity.class);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * currentWord is overwritten on every getView call and holds the word of whichever row was
	 * drawn last.
	 */
	private final class HistoryAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater;
		private String currentWord;
		
		public HistoryAdapter(Context context, List<String> items) {
			super(context, R.layout.history_item, items);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			View view;
			HistoryViewHolder holder;
			// Inflates a row only when no recycled view is offered, and caches its child lookups
			// in a holder stored as the view's tag.
			if (convertView == null) {
				holder = new HistoryViewHolder();
				view = inflater.inflate(R.layout.history_item, null);
				holder.layout = (LinearLayout) view.findViewById(R.id.layoutText);
				holder.wordText = (TextView) view.findViewById(R.id.history_word);
				// Text sizes are applied only when a row is first inflated. A recycled row keeps
				// the size it was created with.
				holder.wordText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						AppUtil.getFontSize(fontSize, R.id.history_word));
				holder.timeText = (TextView) view.findViewById(R.id.create_time);
				holder.timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						AppUtil.getFontSize(fontSize, R.id.create_time));
				holder.delImage = (ImageView) view.findViewById(R.id.iv_del);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (HistoryViewHolder) view.getTag();
			}
			// Even positions get a translucent green (alpha 60 of 255) and odd ones a fully
			// transparent background. Both are set every time, because a recycled view may come
			// from either parity.
			if (position % 2 == 0) {
				holder.layout.setBackgroundColor(Color.argb(60, 0, 255, 0));
			} else {
				holder.layout.setBackgroundColor(Color.argb(0, 0, 255, 0));
			}
			String item = historyItems.get(position);
			currentWord =  item.substring(item.indexOf("~") + 1,item.length());
			holder.wordText.setText(currentWord);
			// Only the displayed text is converted to traditional script. Selection checks use the
			// unconverted currentWord, so they still match the preference keys.
			if(detailShowLang == 1) {
				holder.wordText.setText(AppUtil.toTraditional(currentWord));
			}
			
			// The part before "~" must be a decimal millisecond count; a non-numeric stored value
			// would throw NumberFormatException here.
			long createTime = Long.parseLong(item.substring(0, item.indexOf("~")));
			String createDate = dateFormat.format(new Date(createTime));
			holder.timeText.setText(createDate);
			// A selected row shows the icon, and an unselected row uses INVISIBLE so it keeps the
			// icon's space. Outside edit mode, GONE removes that space entirely.
			if (editMode) {
				if (selectedWords != null && selectedWords.contains(currentWord)) {
					holder.delImage.setVisibility(View.VISIBLE);
				} else if (selectedWords != null && !selectedWords.contains(currentWord)) {
					holder.delImage.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.delImage.setVisibility(View.GONE);
			}
			return view;
		}
	}
	
	public static final class HistoryViewHolder {
		LinearLayout layout;
		ImageView delImage;
		TextView wordText;
		TextView timeText;
	}
}
