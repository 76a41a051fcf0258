/*
 * Binds dictionary rows from a cursor into list items: column 0 holds the headword, and column 1
 * holds an encrypted blob. Decrypted with a key derived from that headword, the blob is JSON for a
 * list of Word objects. changeCursorWithPattern swaps the cursor and stores the query pattern, the
 * traditional-script flag and the font size, which bindView later reads through shared fields.
 * getView reuses a row only when it carries the BufferTag that newView attaches. bindView tints
 * alternate rows, highlights query matches in the headword and builds a one-line explanation from
 * the first part of speech.
 */
package com.garrirex.learn.language.ecdict;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hooge.learn.language.ecdict.R;
import com.garrirex.model.Word;
import com.garrirex.model.WordAttribute;
import com.garrirex.util.AppLog;
import com.garrirex.util.ApplicationContext;
import com.garrirex.util.AppUtil;
import com.garrirex.util.Base64Codec;

import java.lang.reflect.Type;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DictionaryCursorAdapter extends CursorAdapter {
	public DictionaryCursorAdapter(Context context) { // 构造方法 DictionaryCursorAdapter()
		super(context, null, false);
		this.context = context;
		inflater = LayoutInflater.from(context);
		gson = new Gson();
		listType = new TypeToken<List<Word>>() {								
		}.getType();     
	}

	@Override
	protected final void onContentChanged() { // 内容改变
		super.onContentChanged();
		AppLog.info("DictionaryItemListAdapter", "onContentChanged=");
	}

	private Context context;
	private LayoutInflater inflater;

	/**
	 * Starts true, so isEmpty reports false before any cursor has arrived. A non-null cursor
	 * passed to changeCursor or changeCursorWithPattern clears it, and resetEmptyFlag sets it
	 * again.
	 */
	private boolean emptyFlag = true;

	public final void resetEmptyFlag() {
		emptyFlag = true;
	}

	@Override
	public final boolean isEmpty() { // 在收到游标之前，不视为空
		// Once the flag is cleared, the answer comes from CursorAdapter, which reports empty for a
		// null cursor or one with zero rows.
		return (emptyFlag ? false : super.isEmpty());
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = getCursor(); // 获得数据集
		// Throws rather than binding a stale row when the position lies outside the cursor's rows.
		if (!cursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}
		View v;
		// A recycled view without a tag did not come from newView, and bindView needs its
		// BufferTag, so such a view is replaced by a fresh one.
		if (convertView == null || convertView.getTag() == null) {
			v = newView(context, cursor, parent); // 新创建 列表项视图实例 v
		} else {
			v = convertView; // 重用 列表项视图实例 v
		}
		bindView(v, context, cursor); // 更新 列表项视图实例 v
		return v;
	}
	
	// == 缓存数据列 + 色彩交替 + 字体高亮 == 
	private Gson gson;
	private Type listType;
	private String explanation = null;
	private String jsonText = null;
	private String word = null;
	private String displayWord = null;
	private Pattern highlightPattern;
	private SpannableStringBuilder highlightSpan = null;
	private Matcher matcher = null;		 
	private StringBuilder explanationBuilder;
	private List<Word> wordList;
	private Word firstWord;
	private List<WordAttribute> wordAttributes;
	private WordAttribute firstAttribute; 
	private List<String> exampleList;
	/**
	 * Value 1 sends both the headword and the explanation through AppUtil.toTraditional, and
	 * changeCursorWithPattern converts the highlight pattern the same way, so matches are sought
	 * in the converted text.
	 */
	private int detailLang = 1;
	/**
	 * Passed to AppUtil.getFontSize together with each text view's id to get that view's size in
	 * sp.
	 */
	private int fontSize = 0;
	
	@Override
    public final void bindView(View view, Context context, Cursor cursor) {
		// The try covers the whole bind, but only IllegalStateException is caught; when it is
		// thrown, the row keeps whatever text and background were already set.
		try {
		    ItemViewHolder holder = new ItemViewHolder();
		    BufferTag buffers = (BufferTag) view.getTag();
		    int position = cursor.getPosition();
		    holder.layoutText = (LinearLayout) view.findViewById(R.id.layoutText); 
	      	// Even positions get a green tint with alpha 60 of 255, and odd ones a fully
	      	// transparent background, so rows 0, 2, 4 are shaded and rows 1, 3, 5 are not. The odd
	      	// branch must set a color too, because views are recycled.
	      	if (position % 2 == 0) { 
        	holder.layoutText.setBackgroundColor(Color.argb(60, 0, 255, 0));
        } else {
        	holder.layoutText.setBackgroundColor(Color.argb(0, 0, 255, 0));
        } // 隔行 颜色更替
		  
        	// 获取word：
        cursor.copyStringToBuffer(0, buffers.wordBuffer);
        holder.simpleWordView = (TextView) view.findViewById(R.id.simple_word);
		    holder.simpleWordView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppUtil.getFontSize(fontSize, R.id.simple_word));
        int simpleWordResultLength = buffers.wordBuffer.sizeCopied;
        if (simpleWordResultLength != 0) {
						word = String.valueOf(buffers.wordBuffer.data, 0 , simpleWordResultLength);
						displayWord = word;
						if(detailLang == 1){
							displayWord = AppUtil.toTraditional(displayWord);
						}
						// 高亮与查询匹配的部分
						highlightSpan = new SpannableStringBuilder(displayWord);		
						matcher = highlightPattern.matcher(displayWord);
						// Each match becomes a yellow span; with pattern cat, the display word
						// Concatenate gets one span over positions 3 to 6, since matching ignores
						// case.
						while (matcher.find()){  
							highlightSpan.setSpan(new ForegroundColorSpan(Color.YELLOW),matcher.start(),matcher.end(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
						}
            holder.simpleWordView.setText(highlightSpan);
				} else {
            holder.simpleWordView.setText("Unkonw"); // 未知词
        }

				// 获取Explanation：
        holder.traditionalWordView = (TextView) view.findViewById(R.id.traditional_word);
		  	holder.traditionalWordView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppUtil.getFontSize(fontSize, R.id.traditional_word));
        // 解释列以单词派生的密钥解码
        jsonText = new String (AppUtil.decrypt(cursor.getBlob(1), Base64Codec.encode(word.getBytes())));
        // Only text containing pr is parsed; a blob that decrypts to nothing or to other text gets
        // the placeholder instead.
        if (!TextUtils.isEmpty(jsonText) && jsonText.contains("pr")) {
        	// 1、json解析：
							wordList = gson.fromJson(jsonText, listType);
            // 2、解析关键描述内容 
		        	firstWord =	wordList.get(0); // 第一层元素解析
					wordAttributes = firstWord.getPr();
	
		        firstAttribute = wordAttributes.get(0);
		
          	// The attribute's h3 value is mapped by DashActivity.posIndexOf to an index into
          	// ApplicationContext.partOfSpeechTags, and that tag starts the line.
          	explanationBuilder = new StringBuilder(ApplicationContext.partOfSpeechTags[DashActivity.posIndexOf(firstAttribute.getH3())]);
					exampleList = firstAttribute.getOl(); 
				if (exampleList.size() != 0) {
				      // Each entry is appended after a period and a space once
				      // DashActivity.reverseTranslationOrder has processed it, so tag T with
				      // entries A and B yields T. A'. B', where the prime marks the processed
				      // form.
				      for (int i=0; i<exampleList.size(); i++) {
        					String example = exampleList.get(i);
        					explanationBuilder.append(". ");
									explanationBuilder.append(DashActivity.reverseTranslationOrder(example));
					   }	
					}
			
				  explanation = explanationBuilder.toString();
					if (detailLang == 1) {
							explanation = AppUtil.toTraditional(explanation);  			
					} 		
					holder.traditionalWordView.setText(explanation);
        } else  {
        	holder.traditionalWordView.setText("Unkonw");
        }
        } catch (IllegalStateException e) {
        }
    }
	
	
	/**
	 * Set as the tag of each view built by newView; the tag is how getView recognizes a reusable
	 * row and where bindView finds its word buffer.
	 */
	private static final class BufferTag {
		public CharArrayBuffer wordBuffer = new CharArrayBuffer(128);
		public CharArrayBuffer explanationBuffer = new CharArrayBuffer(128);
	}
	
    /**
     * Gathers one row's views for a single bind; it is created fresh each time and not stored on
     * the view, whose tag holds the BufferTag.
     */
    public static final class ItemViewHolder {
        LinearLayout layoutText;
		    TextView simpleWordView;
		    TextView traditionalWordView;
    }
    
	@Override
	public final View newView(Context context, Cursor cursor,ViewGroup parent) {
		View view = inflater.inflate(R.layout.list_item, null);
		view.setTag(new BufferTag());
		return view;  
	} 

	@Override
	public final void changeCursor(Cursor cursor) {
		// A null cursor leaves the flag as it was.
		if (cursor != null) {
		    emptyFlag = false;
		}
		super.changeCursor(cursor);
	}

	// 切换游标并更新高亮模式、翻译模式与字体大小
	public final void changeCursorWithPattern(Cursor cursor, String pattern, int detailLang, int fontSize) { 

		if (cursor != null) {
	    emptyFlag = false;	
		} 
		
		super.changeCursor(cursor);
 
		this.detailLang = detailLang;
    this.fontSize = fontSize;
         
		// When detailLang is 1, the query is converted the same way as the displayed word, so both
		// sides of the match use the same script.
		pattern = (detailLang == 1)? AppUtil.toTraditional(pattern) : pattern;
	  // Java's \W here removes every character outside A-Z, a-z, 0-9 and underscore before
	  // compiling, so a query like o'clock highlights oclock.
	  highlightPattern = Pattern.compile(pattern.replaceAll("\\W", ""), Pattern.CASE_INSENSITIVE);
	} 
}
