/*
 * Extends a chat input box that caps text by UTF-8 byte length and, when the sticker-suggest
 * preference is on, suggests emoticons, stickers and my-stickers for what is being typed. Each
 * text change runs a Filter whose worker-side step fills three shared result lists, and
 * onFilterComplete then shows them in a GridView panel that is found or inflated lazily from the
 * root view. Picking a sticker clears the text and forwards the pick to the ActionListener.
 * Picking an emoticon replaces the word at the cursor. Reply keywords given from outside only
 * drive suggestions while the input is empty, because any edit clears them.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.CustomFontEditText;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirStickerManager;
import net.daum.android.air.common.Utf8ByteLengthFilter;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirEmoticon;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirSticker;

public class MessageEditText extends CustomFontEditText implements Filter.FilterListener{

	private GridView mSuggestPanel;
	private Drawable mSuggestPanelBackground;
	
    private View mSuggestPanelParent;
    

	/**
	 * Non-null only until the next text change; performFiltering uses them only when the
	 * constraint is empty.
	 */
	private String[] mReplyKeywords;
	
	/**
	 * Written by performFiltering on the filter's worker thread and read by onFilterComplete,
	 * which passes them to the panel.
	 */
	private ArrayList<AirEmoticon> mEmoticons;
	private ArrayList<AirMySticker> mMyStickers;
	private ArrayList<AirSticker> mStickers;

	private Filter mFilter;
	/**
	 * Volatile because it is written on the UI thread and read inside performFiltering on the
	 * filter's worker thread.
	 */
	private volatile int mFilterSelectionEnd;
	
	private ActionListener mActionListener;
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initialize();
	}
	
	public MessageEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	
	private void initialize() {
		// The cap is counted in UTF-8 bytes, not chars.
		setFilters(new InputFilter[]{ new Utf8ByteLengthFilter(30000) });
		
		addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Keywords are dropped before filtering, so once the user edits, suggestions
				// follow the typed text; this also covers setText("") after a sticker pick.
				mReplyKeywords = null;
				setFilter(s);
			}
		});		
	}
	
	public void setReplyKeywords(String[] replyKeywords) {
		mReplyKeywords = replyKeywords;
		// An empty constraint makes performFiltering take the keyword branch.
		setFilter("");
	}

	public void resetReplyKeywords(boolean isForcedInvisible) {
		if (mReplyKeywords != null) {
			mReplyKeywords = null;
			// Re-filters only when keywords were set; forced hiding skips the fade animation used
			// by hideSuggestPanel.
			setFilter("");
		}
		
		if (isForcedInvisible && mSuggestPanel != null) {
			mSuggestPanel.setVisibility(View.GONE);
		}
    }	
	
	public void hideSuggestPanel() {
		// The GONE check keeps the fade-out from replaying on a panel that is already hidden.
		if(mSuggestPanel != null && mSuggestPanel.getVisibility() != View.GONE){
    		mSuggestPanel.setVisibility(View.GONE);
    		mSuggestPanel.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
    	} 

	}
    
    

	
	private void setFilter(CharSequence filtedCharSequence) {
		if (AirPreferenceManager.getInstance().getSuggestStickerEnable()) {
			// The Filter is built on first use; nothing runs while the preference is off.
			if (mFilter == null) initializeSuggestFilter();			
			// The worker thread reads this cursor with the copied text, never the live editor.
			mFilterSelectionEnd = getSelectionEnd();
			mFilter.filter(filtedCharSequence, this);
		}
	}
	
	private void initializeSuggestFilter() {
		mFilter = new Filter() {
			
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				
				CharSequence filtedCharSequence = null;
				boolean isEmoticonOnly = false;
				// Clamped because the text may have changed length since the cursor was recorded.
				int selectionEnd = Math.min(mFilterSelectionEnd, constraint.length());
				//NOTE 입력 중에는 setReplyKeyword가 적용되면 안됨.  
				//단, 입력창이 초기화 될 경우 (boolean 옵션에 관계없이, 최초 타이핑 전에만) keyword를 적용한다. 
				if (ValidationUtils.isEmpty(constraint.toString()) && mReplyKeywords != null) {
					mEmoticons = AirEmoticonManager.getInstance().getSuggestEmoticon(mReplyKeywords);
					mStickers = AirStickerManager.getInstance().getSuggestSticker(mReplyKeywords);
					mMyStickers = AirMyStickerManager.getInstance().getSuggestMySticker(mReplyKeywords);
				} else {
					//space 처리
					if (constraint.toString().indexOf(" ") != -1) {
						// 스페이스가 있는 경우 emoticon만 노출
						filtedCharSequence = getSelectionWord(constraint, selectionEnd);
						isEmoticonOnly = true;
					} else if (selectionEnd > 0) {
						// 스페이스가 없는 경우 모두 노출
						filtedCharSequence = constraint;
					}

					// Clearing all three lists makes the count zero, so onFilterComplete hides the
					// panel.
					if(filtedCharSequence == null || filtedCharSequence.length() <= 0){
						mEmoticons = null;
						mMyStickers = null;
						mStickers = null;
					} else {
						mEmoticons = AirEmoticonManager.getInstance().getSuggestEmoticon(filtedCharSequence.toString());
						// Example: "hi there" with the cursor at 8 contains a space, so only
						// emoticons are looked up for "there"; "hi" with the cursor at 2 has none,
						// so all three kinds are looked up for the whole text.
						if (!isEmoticonOnly) {
							mStickers = AirStickerManager.getInstance().getSuggestSticker(filtedCharSequence.toString());
							mMyStickers = AirMyStickerManager.getInstance().getSuggestMySticker(filtedCharSequence.toString());
						} else {
							mStickers = null;
							mMyStickers = null;		
						}
					}
				}
				
				// Only the count is returned; publishResults does nothing, so the lists themselves
				// travel through the shared fields.
				final FilterResults results = new FilterResults();
				results.count = 0;
				if(mEmoticons != null){
					results.count += mEmoticons.size();
				}
				if(mStickers != null){
					results.count += mStickers.size();
				}
				if(mMyStickers != null){
					results.count += mMyStickers.size();
				}
				
				return results;
			}
		};	
	}	
	
	public void setActionListener(ActionListener actionListener) {
		mActionListener = actionListener;
	}

	public void insertEmoticon(AirEmoticon emoticon) {
		Editable editable = getText();
		int start = getSelectionStart();
		int end = getSelectionEnd();
		//end가 커서이므로 항상 중간일 수 있음!!!!(setReplyKeyword() -> filter() 호출 시 End 혼돈)		
		//심지어 선택일 수도 있음(up 또는 down)
		
		String content = emoticon.getContentWithBracket();
		// Selection end can come before start after a backward selection, so the pair is put in
		// order before editing.
		if (end < start) {
			int tmp = end;
			end = start;
			start = tmp;
		}
		
		if (start == end) {
			//커서일 경우
			editable.insert(end, content);
		} else {
			//선택일 경우			
			editable.replace(start, end, content);
			Selection.setSelection(editable, start + content.length());
		}

		
		// The image span covers exactly the inserted bracketed text, so the emoticon draws as a
		// picture at start.
		editable.setSpan(AirEmoticonManager.getInstance().getEmoticonImageSpan(emoticon, true), start, start + content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);				
	}
	
	
	
	
	public void appendCharcon(String contentInfo) {
		Editable editable = getText();
		int start = getSelectionStart();
		int end = getSelectionEnd();
		
		String charconContentInfo = contentInfo;		
		
		// Same ordering and insert-or-replace as insertEmoticon, but no image span is added.
		if (start > end) {
			int tmp = end;
			end = start;
			start = tmp;
		}
		
		if (start == end) {
			//커서일 경우
			editable.insert(end, charconContentInfo);
		} else {
			//선택일 경우
			editable.replace(start, end, charconContentInfo);
			Selection.setSelection(editable, start + charconContentInfo.length());
		}

	}
	
	
	public void removeCurrentPositionWord() {
        int cursorSelectionEnd = getSelectionEnd();
        // Re-sets the current text and restores the saved cursor before deleting.
        setText(getText());
        setSelection(cursorSelectionEnd);
        Editable editable = getText();
        int i;
        // Scans back to the nearest space; e.g. "hi the" with the cursor at 6 stops at index 2, so
        // delete(3, 6) leaves "hi ".
        for (i = cursorSelectionEnd - 1; 
        		i >= 0 && editable.charAt(i) != ' '; 
        		i--);
        
        editable.delete(i + 1, cursorSelectionEnd);
    }
	

	public CharSequence getCurrentSelectionWord() {	    
		return getSelectionWord(getText(), getSelectionEnd());
	}

	private static CharSequence getSelectionWord(CharSequence text, int end) {
		// Returns null when the cursor sits inside a word, e.g. "hi there" at 5, since the next
		// char is not a space; the caller treats null as no match.
		if(end != text.length() && text.charAt(end) != ' ') return null;
		int i;
    	// Walks back to just after the previous space; at position 0 the result is empty.
    	for(i = end; i > 0 && text.charAt(i - 1) != ' '; i--);
		return text.subSequence(i, end);
    }
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
		// The superclass builds a new text buffer on each setText, so the watcher is attached
		// again every time to keep seeing span changes there.
		getText().setSpan(mSpanWatcher, 0, 0, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	}
	
	private SpanWatcher mSpanWatcher = new SpanWatcher() {
		
		@Override
		public void onSpanRemoved(Spannable text, Object what, int start, int end) {}
		
		@Override
		public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
			// Span changes include cursor and selection moves; passing three nulls reaches the
			// hide branch of setSuggestPanel.
			if (AirPreferenceManager.getInstance().getSuggestStickerEnable()) setSuggestPanel(null, null, null);
		}
		
		@Override
		public void onSpanAdded(Spannable text, Object what, int start, int end) {}
	};
	
	public void setSuggestPanelBackground(Drawable drawable) {
		mSuggestPanelBackground = drawable;
	}	
	
	
    /**
     * Shows the panel when any list has items, otherwise hides it; the first time it finds the
     * GridView, styles it and creates the adapter, and later calls only swap the adapter's items.
     */
    private void setSuggestPanel(ArrayList<AirEmoticon> emoticons, ArrayList<AirSticker> stickers, ArrayList<AirMySticker> mystickers) {
    	if((emoticons != null && emoticons.size() > 0) ||
    		(stickers != null && stickers.size() > 0) ||
    		(mystickers != null && mystickers.size() > 0)){
	        if (mSuggestPanel == null) {
	        	// Inflating the stub replaces it in the hierarchy, so when it is no longer found
	        	// the panel is looked up by its own id.
	        	ViewStub viewStub = (ViewStub) getRootView().findViewById(R.id.suggest_viewstub);
	        	if(viewStub != null){
	        		mSuggestPanel = (GridView) viewStub.inflate().findViewById(R.id.suggest_panel);
	        	} else {
		        	mSuggestPanel = (GridView) getRootView().findViewById(R.id.suggest_panel);
	        	}
	        	// With no panel in the hierarchy, suggestions are silently skipped, and the lookup
	        	// is tried again on the next call.
	        	if(mSuggestPanel == null) return;
	        	
	        	mSuggestPanelParent = (View) mSuggestPanel.getParent();
	        	// A background set through setSuggestPanelBackground is used only if set before
	        	// this first lookup; otherwise the existing background gets alpha 230 of 255.
	        	if (mSuggestPanelBackground != null) {
	        		mSuggestPanel.setBackgroundDrawable(mSuggestPanelBackground);
	        	} else if (mSuggestPanel.getBackground() != null) {
	        		mSuggestPanel.getBackground().setAlpha(230);
	        	}
	    		// Starting GONE lets the visibility check below run the fade-in on first display.
	    		mSuggestPanel.setVisibility(View.GONE);
	    		StickerSuggestAdapter adapter = new StickerSuggestAdapter(getContext(), new StickerSuggestAdapter.OnItemSelectListener() {
	    			@Override
	    			public void onStickerSelected(AirSticker airSticker) {
	    				if (mSuggestPanel.getVisibility() == View.VISIBLE) {
	    					// Read before setText(""), because that call triggers
	    					// afterTextChanged, which clears the keywords.
	    					final boolean isReply = (mReplyKeywords != null); 

	    					setText("");
	    					if(mActionListener != null){
	    						mActionListener.onStickerSelected(airSticker, isReply);
	    					}
	    				}
	    			}
	
	    			@Override
	    			public void onMyStickerSelected(AirMySticker aiMySticker) {
	    				if (mSuggestPanel.getVisibility() == View.VISIBLE) {
	    					final boolean isReply = (mReplyKeywords != null);
	    					
	    					setText("");
	    					if(mActionListener != null){
	    						mActionListener.onMyStickerSelected(aiMySticker, isReply);
	    					}
	    				}
	    			}
	
	    			@Override
	    			public void onEmoticonSelected(AirEmoticon airEmoticon) {
	    				if (mSuggestPanel.getVisibility() == View.VISIBLE) {
	    					// Deletes the word being typed, then inserts the emoticon at the
	    					// resulting cursor.
	    					removeCurrentPositionWord();
	    					insertEmoticon(airEmoticon);
	    				}
	    			}
	    		}, emoticons, stickers, mystickers);
	    		mSuggestPanel.setAdapter(adapter);		
	        } else {
	        	((StickerSuggestAdapter)mSuggestPanel.getAdapter()).setItems(emoticons, stickers, mystickers);
	        	((StickerSuggestAdapter)mSuggestPanel.getAdapter()).notifyDataSetChanged();
	        }

	        if (mSuggestPanel.getVisibility() != View.VISIBLE) {
	        	mSuggestPanel.setVisibility(View.VISIBLE);
	        	mSuggestPanel.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
	        }
    	} else {
    		hideSuggestPanel();
    	}
    }		
    
    
    /**
     * Restores only the container; the panel itself stays GONE until a later filter result shows
     * it.
     */
    public void showSuggestPanelParent() {
    	if (mSuggestPanelParent != null) {
    		mSuggestPanelParent.setVisibility(View.VISIBLE);
    	}
    }
    
    
    public void hideSuggestPanelParent() {
		if (mSuggestPanel != null) {
			mSuggestPanel.setVisibility(View.GONE);
		}
		if (mSuggestPanelParent != null) {
			mSuggestPanelParent.setVisibility(View.GONE);
		}
	}	
    
	
	@Override
	public void onFilterComplete(int count) {
		// Nothing to do while the window is gone
    	if (getWindowVisibility() == View.GONE) {
    		return;
    	}
    	
    	// The preference is checked again because it may have been turned off while the filter
    	// ran.
    	if (count > 0 && AirPreferenceManager.getInstance().getSuggestStickerEnable()) {
    		setSuggestPanel(mEmoticons, mStickers, mMyStickers);
    	} else {
    		hideSuggestPanel();
    	}
	}
	
	/**
	 * Receives sticker and my-sticker picks together with whether they came from reply keywords;
	 * emoticon picks are handled inside the edit text.
	 */
	public interface ActionListener {
		void onStickerSelected(AirSticker airSticker, boolean isReply);
		void onMyStickerSelected(AirMySticker aiMySticker, boolean isReply);
	}
}
