/*
 * Runs a dictionary search as the user types and shows the matches in a list under a status
 * header. It looks up English-to-Chinese or Chinese-to-English entries on a background thread.
 * afterTextChanged stores a new lowercase query under the fragment's lock and starts a
 * LookupThread. That thread picks a table from the query's first letter, or from the pinyin first
 * letter for other input, stores the cursor in the shared resultCursor and posts message 1. The
 * handler then updates the header and gives the cursor to the adapter. Tapping a row records the
 * headword in history and passes the decrypted data to the hosting activity.
 */
package com.garrirex.learn.language.ecdict;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hooge.learn.language.ecdict.R;
import com.garrirex.util.ApplicationContext;
import com.garrirex.util.AppLog;
import com.garrirex.util.AppUtil;
import com.garrirex.util.Base64Codec;
import com.garrirex.util.PinyinHelper;
import com.garrirex.util.PreferencesWrapper;

import java.util.Locale;

public final class SearchMenuFragment extends ListFragment implements TextWatcher,
		View.OnClickListener {

	private DictionaryCursorAdapter adapter;
	private ApplicationContext appContext;
	/**
	 * Shared by the lookup thread and the UI thread under the fragment's lock; each new lookup
	 * replaces it, and onDestroy closes it.
	 */
	private Cursor resultCursor;

	/**
	 * Selects the table suffix, e.g. the query "walked" gives 'w' and the table "e2c_w".
	 */
	private char firstLetter;
	private String query = null;
	/**
	 * The query with one known suffix removed, or null when no suffix matches.
	 */
	private String stem = null;
	/**
	 * Trimmed text of the last search started, compared ignoring case, so typing "Apple" after
	 * "apple" starts no new lookup.
	 */
	private String lastQuery = "";
	private EditText searchEdit;
	private OnWordSelectedListener listener;
	private PreferencesWrapper settings;
	private String tag = "SearchMenuFragment";

	private ImageButton clearButton;
	private ImageView resultImage;
	private TextView mainText;
	private TextView subText;
	/**
	 * Format string that takes the result count as its one string argument.
	 */
	private String totalResultsFormat;
	private View headerView;
	private LinearLayout statusLayout;
	private String pinyinWord;

	/**
	 * The no-argument Handler is bound to the looper of the thread that builds the fragment, so
	 * result handling runs there and not on the lookup thread.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: // lookup finished
				synchronized (SearchMenuFragment.this) {
					resultImage.setImageResource(R.drawable.badge_result);
					subText.setVisibility(View.VISIBLE);
					// A cursor with rows shows the count, a null or empty open cursor shows the
					// no-results text, and a closed cursor matches neither branch and leaves the
					// texts unchanged.
					if (resultCursor != null && !resultCursor.isClosed()
							&& resultCursor.getCount() > 0) {
						mainText.setText(R.string.text_search_results);
						subText.setText(String.format(totalResultsFormat,
								String.valueOf(resultCursor.getCount())));
						adapter.changeCursorWithPattern(resultCursor, query,
								detailLang, fontSize);
					} else if (resultCursor == null || (!resultCursor.isClosed()
							&& resultCursor.getCount() == 0)) {
						mainText.setText(R.string.text_no_results);
						subText.setText(R.string.broaden_search);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Read only when the handler applies a result, so a change made through the setter shows with
	 * the next lookup's results.
	 */
	private int detailLang = 1;
	private int fontSize = 0;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.info(tag, "------onCreateView=");

		View layout = inflater.inflate(R.layout.search_menu_fragment, null);
		// Inflated here but added to the list in onActivityCreated, once getListView can return
		// the list.
		headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.pull_to_refresh_header, null);
		resultImage = (ImageView) headerView.findViewById(R.id.search_img_view);
		mainText = (TextView) headerView.findViewById(R.id.search_main_text);
		subText = (TextView) headerView.findViewById(R.id.search_sub_text);
		clearButton = (ImageButton) layout.findViewById(R.id.search_clear_bt);
		clearButton.setOnClickListener(this);
		searchEdit = (EditText) layout.findViewById(R.id.search_query);
		searchEdit.addTextChangedListener(this);
		statusLayout = (LinearLayout) layout
				.findViewById(R.id.text_chat_login_status_layout);
		// Touching the status area hides it; returning false leaves the touch unconsumed.
		statusLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionevent) {
				view.setVisibility(View.GONE);
				return false;
			}
		});
		return layout;
	}

	/**
	 * Initialise the ListView with its header and adapter and restore the
	 * saved search word.
	 * 
	 * @see DictionaryCursorAdapter
	 */
	@SuppressWarnings("deprecation")
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppLog.info(tag, "------onActivityCreated=");
		settings = new PreferencesWrapper(getActivity(), null);
		totalResultsFormat = getResources().getString(R.string.total_search_results);
		appContext = ((ApplicationContext) getActivity().getApplicationContext());
		ListView listView = getListView();
		// The header cannot be selected and takes position 0, which is why item clicks subtract
		// one.
		listView.addHeaderView(headerView, null, false);
		this.adapter = new DictionaryCursorAdapter(getActivity());
		setListAdapter(adapter);
		listView.setFastScrollEnabled(true);
		// Stops the list view from saving and restoring its own state.
		listView.setSaveEnabled(false);
		AppLog.info("life", "Dictionary onStop");
		// Setting the text runs afterTextChanged, so a saved non-empty word starts a lookup at
		// once; the adapter must already exist by then.
		searchEdit.setText(settings.getString("search_word"));
	}

	/**
	 * Use the activity as the {@link OnWordSelectedListener}.
	 */
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		AppLog.info(tag, "------onAttach=");
		try {
			this.listener = ((OnWordSelectedListener) activity);
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity that lacks the interface.
			throw new ClassCastException(activity.toString()
					+ " must implement OnWordSelectedListener");
		}
	}

	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AppLog.info(tag, "------onSaveInstanceState=");
	}

	public final void onStop() {
		super.onStop();
		AppLog.info(tag, "------onStop=");
	}

	/**
	 * Goes through the text watcher, so the same rules apply as for typed text.
	 */
	public void setQuery(String word) {
		this.searchEdit.setText(word);
	}

	public void setDetailLang(int detailLang) {
		this.detailLang = detailLang;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public final void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// the list header takes the first position
		Cursor cursor = (Cursor) adapter.getItem(position - 1);
		if ((cursor == null) || (listener == null)) {
			return;
		}
		// Column 0 holds the headword, and columns 1 and 2 hold encrypted blobs.
		String headword = cursor.getString(0);
		PreferencesWrapper history = new PreferencesWrapper(
				getActivity(), "history");
		// History is keyed by headword, so selecting a word again overwrites its timestamp.
		history.saveLong(headword, System.currentTimeMillis());
		// Blob 1 goes out as the word JSON and blob 2 as the sentence JSON. Both are decrypted with
		// the Base64 of the headword's default-charset bytes as the key.
		this.listener.onWordSelected(query, headword, new String(
				AppUtil.decrypt(cursor.getBlob(1),
						Base64Codec.encode(headword.getBytes()))), new String(
				AppUtil.decrypt(cursor.getBlob(2),
						Base64Codec.encode(headword.getBytes()))));
	}

	/**
	 * Synchronized, so it waits while a lookup holds the lock and cannot change the query
	 * mid-lookup.
	 */
	public synchronized void afterTextChanged(Editable editable) {
		if (editable.length() != 0) {
			String word = editable.toString().trim();
			// Skips text that is blank after trimming, equal to the last search ignoring case, or
			// only asterisks; for example "**" becomes "" and is skipped.
			if ((!TextUtils.isEmpty(word))
					&& (!word.equalsIgnoreCase(lastQuery))
					&& (!word.replace("*", "").equalsIgnoreCase(""))) {
				this.lastQuery = word;
				// Locale.ENGLISH keeps the lowercasing the same whatever the device locale is.
				this.query = word.toLowerCase(Locale.ENGLISH);
				resultImage.setImageResource(R.drawable.badge_search);
				mainText.setText(R.string.text_searching);
				subText.setVisibility(View.GONE);
				adapter.resetEmptyFlag();
				new LookupThread().start();
			}
			// Emptying the field does not reset lastQuery, so retyping the same word afterwards
			// starts no lookup.
			statusLayout.setVisibility(View.GONE);
		} else {
			statusLayout.setVisibility(View.VISIBLE);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Close and set the database cursor (and cursor adapter) to null.
	 */
	public final void onDestroy() {
		super.onDestroy();
		if (resultCursor != null) {
			this.resultCursor.close();
			this.resultCursor = null;
		}
		this.adapter.changeCursor(null);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_clear_bt:
			// The empty text shows the status area through afterTextChanged, and the keyboard is
			// then reopened on the field.
			searchEdit.setText("");
			searchEdit.requestFocus();
			InputMethodManager imm = (InputMethodManager) appContext
					.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchEdit, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * query is the lowercased and, for non-English input, normalized search text; the JSON strings
	 * are the decrypted row blobs.
	 */
	public interface OnWordSelectedListener {
		public void onWordSelected(String query, String headWord,
				String wordJson, String sentenceJson);
	}

	/**
	 * The database query (lookup) thread. Lookups hold the fragment's lock, as do the UI thread's
	 * query changes and result handling, so they take turns on the shared fields.
	 */
	private final class LookupThread extends Thread {

		private LookupThread() {
		}

		/**
		 * Looper.loop() runs what is already queued on this thread and returns, so the thread
		 * ends after the lookup.
		 */
		public void run() {
			super.run();
			Looper.prepare();
			synchronized (SearchMenuFragment.this) {
				// An empty query does nothing and posts no message.
				if (!TextUtils.isEmpty(query)) {
					// The previous cursor is closed unless the list shows it; a lookup that does
					// not run leaves no cursor, so the handler shows no results.
					if (resultCursor != null && resultCursor != adapter.getCursor()) resultCursor.close();
					resultCursor = null;
					firstLetter = Character.toLowerCase(query.charAt(0));
					if (this.isEng(firstLetter)) {
						// Only the first matching suffix is removed, checked in this order:
						// "walked" gives "walk", "runner" gives "runn", and "kisses" gives "kisse"
						// because "s" is tested first.
						if (query.endsWith("s")) {
							stem = query.substring(0, query.lastIndexOf("s"));
						} else if (query.endsWith("ed")) {
							stem = query.substring(0, query.lastIndexOf("ed"));
						} else if (query.endsWith("ing")) {
							stem = query.substring(0, query.lastIndexOf("ing"));
						} else if (query.endsWith("er")) {
							stem = query.substring(0, query.lastIndexOf("er"));
						} else if (query.endsWith("ly")) {
							stem = query.substring(0, query.lastIndexOf("ly"));
						} else {
							stem = null;
						}

						if ((appContext != null)
								&& (appContext.e2cDictionary != null)) {
							resultCursor = appContext.e2cDictionary.searchWords(
									query, stem, "e2c_" + firstLetter);
						}
					} else {
						// non english characters
						query = AppUtil.normalizeWord(query);
						if (!TextUtils.isEmpty(query)) {
							pinyinWord = PinyinHelper.getFirstLetter(query);
							if (!TextUtils.isEmpty(pinyinWord)) {
								firstLetter = Character
										.toLowerCase(pinyinWord.charAt(0));
								// A pinyin letter outside a to z leaves resultCursor null, so the
								// handler shows no results.
								if (this.isEng(firstLetter)
										&& (appContext != null)
										&& (appContext.c2eDictionary != null)) {
									resultCursor = appContext.c2eDictionary
											.queryPrefix(query, "c2e_" + firstLetter);
								}
							}
						}
					}
					// Sent whether or not a cursor was found; the handler reads resultCursor under
					// the same lock.
					handler.sendMessage(handler.obtainMessage(1));
				}
			}

			Looper.myLooper().quitSafely();
			Looper.loop();
		}

		/**
		 * Accepts only the lowercase ASCII letters a to z, so callers lowercase the character
		 * first.
		 */
		private boolean isEng(char firstLetter) {
			if ((firstLetter >= 'a') && (firstLetter <= 'z')) {
				return true;
			}
			return false;
		}
	}
}
