/*
 * Lists the starred words, which are the keys of the "starred" preference store, sorted without
 * regard to case and grouped into letter sections under a pinned header. onResume reloads the
 * words and calls notifyDataSetChanged, which builds the ContactsSectionIndexer that the adapter
 * and the PinnedHeaderListView share. As the list scrolls, onScroll asks the view to update its
 * header, and the view uses getHeaderState and configureHeader to draw it. Tapping a word stores
 * it as search_word and opens DashActivity.
 */
package com.garrirex.learn.language.ecdict;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.hooge.learn.language.ecdict.R;
import com.garrirex.util.AppLog;
import com.garrirex.util.AppUtil;
import com.garrirex.util.ContactListItemView;
import com.garrirex.util.ContactsSectionIndexer;
import com.garrirex.util.PinnedHeaderListView;
import com.garrirex.util.PreferencesWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @explain Starred words page
 */
public class StarredActivity extends ListActivity implements View.OnTouchListener{
	
	private PreferencesWrapper prefs;
	/**
	 * Only the keys of this store are read; their values are ignored.
	 */
	private PreferencesWrapper starredPrefs;
	private String TAG="StarredActivity";
	private LinearLayout titleIcon;
	private StarredAdapter starredAdapter;
	private ArrayList<String> starredWords = new ArrayList<String>();
	private TextView titleView;
	/**
	 * Set only when the list is a PinnedHeaderListView; configureHeader fades this color as the
	 * header is pushed away.
	 */
	private int headerColor;
	/**
	 * When this is 1, rows show the word after AppUtil.toTraditional.
	 */
	private int detailShowLang = 1;
	private int fontSize = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_starred);	
		prefs = new PreferencesWrapper(this, null);
		starredPrefs = new PreferencesWrapper(this,"starred");
		titleView = (TextView)findViewById(R.id.action_title_view);
		titleView.setText(R.string.tab_name_str_favorite);
		titleIcon = (LinearLayout)findViewById(R.id.action_title_icon);
		titleIcon.setVisibility(View.VISIBLE);
		titleIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {		
				finish();
			}
		});
		
		ListView listView = getListView();
		LayoutInflater inflater = getLayoutInflater();	
		listView.setDividerHeight(0);
		
		//Set selector
		listView.setSelector(R.drawable.abs_list_selector);		
		starredAdapter = new StarredAdapter(this, starredWords);
		
		setListAdapter(starredAdapter);
		// The header view is inflated once, and configureHeader caches its child views in the tag.
		if (listView instanceof PinnedHeaderListView) {
			PinnedHeaderListView pinnedListView = (PinnedHeaderListView) listView;
			headerColor = getResources().getColor(R.color.pinned_header_background);
			pinnedListView.setHeaderView(inflater.inflate(R.layout.list_section, listView, false));
		}
		// The adapter listens to scrolling so the pinned header updates on every scroll.
		listView.setOnScrollListener(starredAdapter);
		listView.setFastScrollEnabled(true);
		listView.setOnTouchListener(this);
		// The list does not restore its own saved state, because onResume reloads the data each
		// time.
		listView.setSaveEnabled(false);
	}
	@Override
	protected void onResume() {
		super.onResume();		
		// Read on each resume so that changes to the language or font settings show up when the
		// user returns.
		detailShowLang = prefs.getIntValue("detail_show_lang");
		fontSize = prefs.getIntValue("app_font_size");
		
		// Data reading
		starredWords.clear();		
        Map<String,?> starredMap = starredPrefs.getAllPreferences();
        Iterator<?> iterator = starredMap.entrySet().iterator();
        while(iterator.hasNext()){
        	Map.Entry entry = (Map.Entry)iterator.next();
        	String word = entry.getKey().toString();
        	starredWords.add(word);
        	AppLog.info(TAG, word);
        }
    	// Sorting keeps words with the same initial next to each other, which the section building
    	// relies on: "banana", "Apple", "avocado" become Apple, avocado, banana.
    	Collections.sort(starredWords, String.CASE_INSENSITIVE_ORDER);
		AppLog.info(TAG, "historyCursor.getCount()="+starredWords.size());
		
		//Rebuild the sections and refresh the list
		starredAdapter.notifyDataSetChanged();	
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position indexes starredWords directly, because no header row is ever counted.
		String searchWord = starredWords.get(position);
		
		if(!TextUtils.isEmpty(searchWord)){
			// The word is passed to DashActivity through preferences, not through the intent.
			prefs.saveString("search_word", searchWord);
			//Open the word on the main screen
			Intent intent = new Intent();
			intent.setClass(StarredActivity.this, DashActivity.class);
			startActivity(intent);
		}
	}
		
	/**
	 * Adapts starredWords to ContactListItemView rows and supplies the section data for fast
	 * scrolling and the pinned header.
	 */
	private final class StarredAdapter extends ArrayAdapter<String> implements AbsListView.OnScrollListener, SectionIndexer, PinnedHeaderListView.SectionAdapter{
		private LayoutInflater inflater;
		private SectionIndexer sectionIndexer;
		/**
		 * Stays -1 because nothing here reassigns it, so getRealPosition returns its input
		 * unchanged.
		 */
		private int headerPosition = -1;
		/**
		 * Temporary text that each getView call overwrites.
		 */
		private String currentTitle;
		
        public StarredAdapter(Context context, List<String> objects) {
			super(context, R.layout.history_item, objects);
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public String getItem(int position) {
			position = getRealPosition(position);
            if (position < 0) {
                return null;
            }
            return super.getItem(position);
		}
		
		@Override
		public long getItemId(int position) {
			position = getRealPosition(position);
			if (position < 0) {
			     return 0;
			}
			return super.getItemId(position);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {	
			// Only the first row of a section shows the section letter as its header, and the
			// bottom divider is turned off on the last row of a section.
			int categoryStart = getRealPosition(position);
			ContactListItemView itemView = null;

			if (view == null) {
				itemView = new ContactListItemView(StarredActivity.this, null);
			} else {
				itemView = (ContactListItemView) view;
		    }
			
			TextView contactNameView = itemView.getNameView();
			contactNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP,AppUtil.getFontSize(fontSize,R.id.stared_word));
			currentTitle = starredWords.get(position);
			// Only the displayed text is converted; starredWords keeps the stored form for clicks.
			if(detailShowLang==1)	currentTitle = AppUtil.toTraditional(currentTitle);
			contactNameView.setText(currentTitle);
			itemView.hideCallButton();
			itemView.hidePresenceIcon();
			itemView.updateDetailView();
			itemView.updateLabelView();
			
			// Layout Item
			int section = getSectionForPosition(categoryStart);
			int sectionStart = getPositionForSection(section);
			if (sectionStart == categoryStart) {
				itemView.setHeaderText((String)sectionIndexer.getSections()[section]);
			} else {
				itemView.setBottomDividerEnabled(false);
				itemView.setHeaderText(null);
			}
			int nextSectionPosition = getPositionForSection(section + 1)-1;
			if (nextSectionPosition == categoryStart) {
				itemView.setBottomDividerEnabled(false);
			}else{
				itemView.setBottomDividerEnabled(true);
			}
			return itemView;
		}
				
		public int getPositionForSection(int section) {
			// Both lookups return -1 until notifyDataSetChanged has built the indexer.
			return sectionIndexer == null ? -1 : sectionIndexer.getPositionForSection(section);
		}

		public int getSectionForPosition(int position) {
			return sectionIndexer == null ? -1 : sectionIndexer.getSectionForPosition(position);
		}
		 
		private int getRealPosition(int position) {
			// With headerPosition 3, position 2 stays 2 and position 5 becomes 4.
			if (headerPosition == -1 || position <= headerPosition) {
				return position;
			} else {
				return position - 1;
			}
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (view instanceof PinnedHeaderListView) {
				AppLog.info("Alphabetical", "firstVisibleItem" + firstVisibleItem);
				((PinnedHeaderListView) view).updateHeader(firstVisibleItem,"onScroll");// header update...
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return position != headerPosition;
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		/**
		 * Rebuilds the sections after every data change: each letter initial gets its own section,
		 * while digits, symbols and OTHER_LETTER characters such as ideographs go into "#". Sorted
		 * words "1a", "apple", "avocado", "banana" and an ideograph give sections #, A, B, # with
		 * counts 1, 2, 1, 1.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if(starredWords == null){
				sectionIndexer = null;
			}else{
				if(starredWords != null){			
					int wordCount = starredWords.size();
	    			AppLog.info("thread","groupCount="+wordCount);
					// The arrays are sized for the worst case of one section per word and are
					// trimmed after the loop.
					String[] sections = new String[wordCount];
					int[] counts = new int[wordCount];
					Map<String, Integer> indexMap = new HashMap<String, Integer>();
					int groupCount = 0;
					int otherPart = 0;
					int nonLatin = 0;

					for (int i = 0; i < wordCount; i++) {
						String title = starredWords.get(i);
						AppLog.info("sql", "title="+title);
						if(TextUtils.isEmpty(title)){
							title = "#";
						}
						// A word that starts with a space trims to "" and is filed under "#".
						String firstChar = title.substring(0, 1).toUpperCase().trim();
						if(firstChar.equals("")){
							firstChar = "#";
						}
						AppLog.info("sql", "截取之后title="+firstChar);
						if(firstChar.equals(""))   continue;
						// Accented Latin letters count as letters, but ideographs are OTHER_LETTER
						// and fall into "#".
						if(Character.isLetter(firstChar.charAt(0)) && Character.getType(firstChar.charAt(0)) != Character.OTHER_LETTER){
							if(indexMap.containsKey(firstChar)){
								int group = indexMap.get(firstChar);
								counts[group]++;
							}else{
								indexMap.put(firstChar,groupCount);
								sections[groupCount] = firstChar;
								counts[groupCount] = 1;
								groupCount++;
							}
						}
						else{
							// each run of words not starting with a letter shares one "#" section:
							// digits sort before the letters and ideographs after them
							if(nonLatin == 0 || otherPart != groupCount - 1){
								nonLatin = 1;
								otherPart = groupCount++;
								indexMap.remove("#");
							}
							if(indexMap.containsKey("#")){
								int group = indexMap.get("#");
								counts[group]++;
							}else{
								indexMap.put("#",otherPart);
								sections[otherPart] = "#";
								counts[otherPart] = 1;
							}
						}
					}
					
					// The arrays are trimmed to the sections actually filled; when every word
					// starts its own section they are used as they are.
					if(groupCount < wordCount){
						String[] resultSections = new String[groupCount];
						System.arraycopy(sections,0,resultSections,0,groupCount);
						int[] resultCounts = new int[groupCount];
						System.arraycopy(counts,0,resultCounts,0,groupCount);
						sections = resultSections;
						counts = resultCounts;
					}

					// The same indexer object is handed to the list view, so the fast-scroll and
					// the pinned header agree with the rows.
					sectionIndexer = new ContactsSectionIndexer(sections,counts);
				}else{
					sectionIndexer = null;
				}
				((PinnedHeaderListView) getListView()).setSectionIndexer(sectionIndexer);
			}		
		}		
						
		@Override
		public Object[] getSections() {
			// A single blank section stands in until an indexer exists.
			return (sectionIndexer == null) ? new String[] { " " }:sectionIndexer.getSections();
		}

		/**
		 * {@inheritDoc}
		 */
		public int getHeaderState(int firstVisibleItem) {
			// Returns 0 with no indexer or no words, 2 when the first visible row is the last row
			// of its section, and otherwise 1. With A at rows 0–1 and B starting at 2, a first
			// visible row of 1 gives 2.
			if(	sectionIndexer != null && 
				starredWords != null &&
				starredWords.size()!=0){
				int realPosition = getRealPosition(firstVisibleItem);
				if (realPosition < 0) {
					return 0;
				}else{
					int section = getSectionForPosition(realPosition);
					int nextSectionPosition = getPositionForSection(section + 1) ;
					AppLog.info("Alphabetical", "realPosition="+realPosition+" ,section="+section+" ,nextSectionPosition="+nextSectionPosition);
					return nextSectionPosition != -1 && realPosition == nextSectionPosition-1? 2 : 1;
				}	
			}else return 0;
		}

		/**
		 * {@inheritDoc}
		 */
		public void configureHeader(View header, int firstVisibleItem, int alpha) {
			// The holder keeps the original text colors and background from before any fading, so
			// they can be restored exactly when alpha returns to 255.
			HeaderHolder headerHolder = (HeaderHolder) header.getTag();
			if(headerHolder == null){
				headerHolder = new HeaderHolder();
				headerHolder.headerText = (TextView) header.findViewById(R.id.header_text);		
				headerHolder.textColors = headerHolder.headerText.getTextColors();
				headerHolder.background = header.getBackground();
				header.setTag(headerHolder);
			}
			int section = getSectionForPosition(getRealPosition(firstVisibleItem));
			String title = (String) sectionIndexer.getSections()[section];
			headerHolder.headerText.setText(title);
			if (alpha == 255) {	
				header.setBackgroundDrawable(headerHolder.background);
				ColorStateList textColors = headerHolder.textColors;
				headerHolder.headerText.setTextColor(textColors);
			} else {
				// Each channel is scaled toward black: a red of 200 at alpha 128 gives 200*128/255
				// = 100.
				int red = Color.red(headerColor) * alpha / 255;
				int green = Color.green(headerColor) * alpha / 255;
				int blue = Color.blue(headerColor) * alpha / 255;
				header.setBackgroundColor(Color.rgb(red, green, blue));			
				int defaultColor = headerHolder.textColors.getDefaultColor();
				headerHolder.headerText.setTextColor(Color.argb(alpha, Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor)));
			}	
		}					
    }
    /**
     * Caches the header's text view and its original appearance for configureHeader.
     */
    static final class HeaderHolder {
        public TextView headerText;
        public Drawable background;		
		public ColorStateList textColors;
    }		
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false passes every touch on to the list's own scrolling and click handling.
		return false;
	}
}
