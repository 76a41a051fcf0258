package com.garrirex.learn.language.ecdict;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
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
	private PreferencesWrapper starredPrefs;
	private String TAG="StarredActivity";
	private LinearLayout titleIcon;
	private HistoryAdapter historyAdapter;
	private ArrayList<String> history = new ArrayList<String>();
	private TextView titleView;
	private int headerColor;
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
		LayoutInflater mInflater = getLayoutInflater();	
		listView.setDividerHeight(0);
		
		//Set selector
		listView.setSelector(R.drawable.abs_list_selector);		
		historyAdapter = new HistoryAdapter(this, history);
		
		setListAdapter(historyAdapter);
		if (listView instanceof PinnedHeaderListView) {
			PinnedHeaderListView pinnedListView = (PinnedHeaderListView) listView;
			headerColor = getResources().getColor(R.color.pinned_header_background);
			pinnedListView.setHeaderView(mInflater.inflate(R.layout.list_section, listView, false));
		}
		listView.setOnScrollListener(historyAdapter);
		listView.setFastScrollEnabled(true);
		listView.setOnTouchListener(this);
		listView.setSaveEnabled(false);
	}
	@Override
	protected void onResume() {
		super.onResume();		
		detailShowLang = prefs.getIntValue("detail_show_lang");
		fontSize = prefs.getIntValue("app_font_size");
		
		// Data reading
		history.clear();		
        Map<String,?> starredMap = starredPrefs.getAllPreferences();
        Iterator<?> iterator1 = starredMap.entrySet().iterator();
        while(iterator1.hasNext()){
        	Map.Entry entry = (Map.Entry)iterator1.next();
        	String word = entry.getKey().toString();
        	history.add(word);
        	AppLog.info(TAG, word);
        }
    	Collections.sort(history, String.CASE_INSENSITIVE_ORDER);
		AppLog.info(TAG, "historyCursor.getCount()="+history.size());
		
		//Rebuild the sections and refresh the list
		historyAdapter.notifyDataSetChanged();	
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String searchWord = (String)history.get(position);
		
		if(!TextUtils.isEmpty(searchWord)){
			prefs.saveString("search_word", searchWord);
			//Open the word on the main screen
			Intent intent = new Intent();
			intent.setClass(StarredActivity.this, DashActivity.class);
			startActivity(intent);
		}
	}
		
	private final class HistoryAdapter extends ArrayAdapter<String> implements AbsListView.OnScrollListener, SectionIndexer, PinnedHeaderListView.SectionAdapter{
		private LayoutInflater inflater;
		private SectionIndexer sectionIndexer;
		private int headerPosition = -1;
		private String currentTitle;
		
        public HistoryAdapter(Context context, List<String> objects) {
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
			int categoryStart = getRealPosition(position);
			ContactListItemView itemView = null;

			if (view == null) {
				itemView = new ContactListItemView(StarredActivity.this, null);
			} else {
				itemView = (ContactListItemView) view;
		    }
			
			TextView contactNameView = itemView.getNameView();
			contactNameView.setTextSize(2,AppUtil.getFontSize(fontSize,R.id.stared_word));
			currentTitle = (String)history.get(position);
			if(detailShowLang==1)	currentTitle = AppUtil.toTraditional(currentTitle);
			contactNameView.setText(currentTitle);
			itemView.hideCallButton();
			itemView.hidePresenceIcon();
			itemView.updateDetailView();
			itemView.updateLabelView();
			
			// Layout Item
			ContactListItemView listItem = itemView;
			int section = getSectionForPosition(categoryStart);
			int position1 = getPositionForSection(section);
			if (position1 == categoryStart) {
				listItem.setHeaderText((String)sectionIndexer.getSections()[section]);
			} else {
				listItem.setBottomDividerEnabled(false);
				listItem.setHeaderText(null);
			}
			int nextSectionPosition = getPositionForSection(section + 1)-1;
			if (nextSectionPosition == categoryStart) {
				listItem.setBottomDividerEnabled(false);
			}else{
				listItem.setBottomDividerEnabled(true);
			}
			return itemView;
		}
				
		public int getPositionForSection(int section) {
			return sectionIndexer == null ? -1 : sectionIndexer.getPositionForSection(section);
		}

		public int getSectionForPosition(int position) {
			return sectionIndexer == null ? -1 : sectionIndexer.getSectionForPosition(position);
		}
		 
		private int getRealPosition(int position) {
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
			int count = super.getCount();
			return count;		
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if(history == null){
				sectionIndexer = null;
			}else{
				if(history != null){			
					int historyCount = history.size();
	    			AppLog.info("thread","groupCount="+historyCount);
					String[] sections = new String[historyCount];
					int[] counts = new int[historyCount];
					Map<String, Integer> indexMap = new HashMap<String, Integer>();
					int groupCount = 0;
					int otherPart = 0;
					int nonLatin = 0;

					for (int i = 0; i < historyCount; i++) {
						String title = (String) history.get(i);
						AppLog.info("sql", "title="+title);
						if(TextUtils.isEmpty(title)){
							title = "#";
						}
						String firstChar = title.substring(0, 1).toUpperCase().trim();
						if(firstChar.equals("")){
							firstChar = "#";
						}
						AppLog.info("sql", "截取之后title="+firstChar);
						if(firstChar.equals(""))   continue;
						if(Character.isLetter(firstChar.charAt(0)) && Character.getType(firstChar.charAt(0)) != Character.OTHER_LETTER){
							if(indexMap.containsKey(firstChar)){
								int group = ((Integer)indexMap.get(firstChar)).intValue();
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
								int group = ((Integer)indexMap.get("#")).intValue();
								counts[group]++;
							}else{
								indexMap.put("#",otherPart);
								sections[otherPart] = "#";
								counts[otherPart] = 1;
							}
						}
					}
					
					if(groupCount < historyCount){
						String[] resultSections = new String[groupCount];
						System.arraycopy(sections,0,resultSections,0,groupCount);
						int[] resultCounts = new int[groupCount];
						System.arraycopy(counts,0,resultCounts,0,groupCount);
						sections = resultSections;
						counts = resultCounts;
					}

					sectionIndexer = new ContactsSectionIndexer(sections,counts);
				}else{
					sectionIndexer = null;
				}
				((PinnedHeaderListView) getListView()).setSectionIndexer(sectionIndexer);
			}		
		}		
						
		@Override
		public Object[] getSections() {
			return (sectionIndexer == null) ? new String[] { " " }:sectionIndexer.getSections();
		}

		/**
		 * {@inheritDoc}
		 */
		public int getHeaderState(int firstVisibleItem) {
			if(	sectionIndexer != null && 
				history != null &&
				history.size()!=0){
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
			HeaderHolder headerHolder = (HeaderHolder) header.getTag();
			if(headerHolder == null){
				headerHolder = new HeaderHolder();
				headerHolder.headerText = (TextView) header.findViewById(R.id.header_text);		
				ColorStateList colors = headerHolder.headerText.getTextColors();
				headerHolder.textColors = colors;
				Drawable background = header.getBackground(); 
				headerHolder.background = background;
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
				int textRed = Color.red(headerColor) * alpha / 255;
				int green = Color.green(headerColor) * alpha / 255;
				int blue = Color.blue(headerColor) * alpha / 255;
				header.setBackgroundColor(Color.rgb(textRed, green, blue));			
				int defaultColor = headerHolder.textColors.getDefaultColor();
				headerHolder.headerText.setTextColor(Color.argb(alpha, Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor)));
			}	
		}					
    }
    static final class HeaderHolder {
        public TextView headerText;
        public Drawable background;		
		public ColorStateList textColors;
    }		
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
