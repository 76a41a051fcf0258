/*
 * Builds the side menu view and forwards each tap on it to the hosting activity as an action
 * number plus an optional tag string. onAttach casts the activity to OnMenuActionListener and
 * throws a ClassCastException otherwise. Because it runs before onCreateView, the listener is
 * already set when the menu's views start taking clicks. onCreateView registers this fragment as
 * the click listener of the search box, the five tabs and a set of entries, and onClick maps each
 * view id to its pair.
 */
package com.garrirex.learn.language.ecdict;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.hooge.learn.language.ecdict.R;

public final class LeftSideMenuFragment extends Fragment implements OnClickListener {

	private LinearLayout dictTab;
	private LinearLayout favoriteTab;
	private LinearLayout historyTab;
	private LinearLayout settingsTab;
	private LinearLayout transTab;
	/**
	 * Implemented by the host activity, which receives the action number and tag chosen in
	 * onClick.
	 */
	public interface OnMenuActionListener {
        public void onMenuAction(int action,String tag);
    } 
	
    private OnMenuActionListener listener;
    
	// builds the menu view
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the container is not used and this call does not attach the
		// view.
		View v = inflater.inflate(R.layout.left_side_menu_fragment, null);
		v.findViewById(R.id.searchbox).setOnClickListener(this);
		dictTab = (LinearLayout) v.findViewById(R.id.main_tab_dict);
		dictTab.setOnClickListener(this);
		transTab = (LinearLayout) v.findViewById(R.id.main_tab_trans);
		transTab.setOnClickListener(this);
		favoriteTab = (LinearLayout) v.findViewById(R.id.main_tab_favorite);
		favoriteTab.setOnClickListener(this);
		settingsTab = (LinearLayout) v.findViewById(R.id.main_tab_settings);
		settingsTab.setOnClickListener(this);
		historyTab = (LinearLayout) v.findViewById(R.id.main_tab_history);
		historyTab.setOnClickListener(this);
		
		v.findViewById(R.id.onClickOfflineDictionary).setOnClickListener(this);
		v.findViewById(R.id.onClickSpokenChinesePro).setOnClickListener(this);
		v.findViewById(R.id.onClickLearnKorean).setOnClickListener(this);
		v.findViewById(R.id.onClickLearnJapanese).setOnClickListener(this);
		v.findViewById(R.id.onClickLearnSpainsh).setOnClickListener(this);

		v.findViewById(R.id.onClickLearnThai).setOnClickListener(this);

		v.findViewById(R.id.onClickLearnGerman).setOnClickListener(this);
		v.findViewById(R.id.onClickLearnArabic).setOnClickListener(this);
		v.findViewById(R.id.onClickLearnFrench).setOnClickListener(this);
		return v;
	}	

	// the host activity has to handle the menu actions
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnMenuActionListener) activity;
		} catch (ClassCastException e) {
			// The new exception names the activity and the interface it lacks; the caught
			// exception is not passed on as its cause.
			throw new ClassCastException(activity.toString() + " must implement OnMenuActionListener");
		}
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		// Tab taps send action 1: the dictionary tab with a null tag, and the translation,
		// favorite, history and settings tabs with tags 1, 2, 3 and 4.
		case R.id.main_tab_dict:
			listener.onMenuAction(1, null);
			break;
		case R.id.main_tab_history:
			listener.onMenuAction(1, "3");
			break;
		case R.id.main_tab_favorite:
			listener.onMenuAction(1, "2");
			break;
		case R.id.main_tab_settings:
			listener.onMenuAction(1, "4");
			break;
		case R.id.main_tab_trans:
			listener.onMenuAction(1, "1");
			break;
		// The search box sends action 0 with no tag.
		case R.id.searchbox:
			listener.onMenuAction(0, null);
			break;
		// Each remaining entry sends action 2 with a fixed name string of its own; ids with no
		// case here are ignored.
		case R.id.onClickCrackTheScreen:
			listener.onMenuAction(2, "crackedscreen");
			break;
		case R.id.onClickOfflineDictionary:
			listener.onMenuAction(2, "DictOfflineYHD");
			break;
		case R.id.onClickSpokenChinesePro:
			listener.onMenuAction(2, "spokenchinese");
			break;
		case R.id.onClickLearnKorean:
			listener.onMenuAction(2, "spokenkoreanpro");
			break;
		case R.id.onClickLearnJapanese:
			listener.onMenuAction(2, "speakjapanesepro");
			break;
		case R.id.onClickLearnSpainsh:
			listener.onMenuAction(2, "speakspanishpro");
			break;
			
		case R.id.onClickLearnThai:
			listener.onMenuAction(2, "learnthaibilling");
			break;
			
		case R.id.onClickLearnFrench:
			listener.onMenuAction(2, "learnfrenchbilling");
			break;
		
		case R.id.onClickLearnGerman:
			listener.onMenuAction(2, "learngermanbilling");
			break;
			
		case R.id.onClickLearnArabic:
			listener.onMenuAction(2, "learnarabicbilling");
			break;
		}
	}
}
