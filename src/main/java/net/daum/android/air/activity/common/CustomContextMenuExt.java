/*
 * Builds an in-place menu panel with an icon and a title on each row, and hides or shows it with
 * an animation. show copies parallel arrays of ids, icons and titles into lists, sets a new
 * adapter and click listener on the contained list, and makes the panel visible. A row tap sends
 * the row's id to the TalkState's action processor if one was set with applyState, otherwise to
 * the gallery activity set with applyActivity. The theme manager is fetched in onFinishInflate and
 * the adapter uses it to resolve icons, so rows can only be drawn after this view has been
 * inflated from XML.
 */
package net.daum.android.air.activity.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.multimedia.imagegallery.ImageGalleryActivity;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.business.AirCustomThemeManager;

public class CustomContextMenuExt extends LinearLayout {
	private static final String TAG = CustomContextMenuExt.class.getSimpleName();
	private static final String FILTER = "mypeople";
	private static final boolean TR_LOG = false;
	
	private Context mContext;
	/**
	 * This field is null until onFinishInflate runs, and getView in the adapter dereferences it.
	 */
	private AirCustomThemeManager mCustomThemeManager;

	private TalkState mTalkState = null;
	private ImageGalleryActivity mImageGalleryActiviy = null;
	
	private ArrayList<Integer> mItemId = null;
	private ArrayList<Integer> mItemIcon = null;
	private ArrayList<String> mItemTitle=null;
	
	public CustomContextMenuExt(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
	}
	
	@Override
	protected void onFinishInflate() {
		mCustomThemeManager = AirCustomThemeManager.getInstance();
	}

	/**
	 * Each call rebuilds the three lists and replaces the adapter and the listener. Entries are
	 * matched by index, and getView reads an icon for every title, so itemIcons needs at least as
	 * many entries as itemTitles.
	 */
	public void show(Context context, int itemIds[], int itemIcons[], String itemTitles[]) {
    	mContext = context;
    	mItemId = new ArrayList<Integer>();
    	mItemIcon = new ArrayList<Integer>();
    	mItemTitle = new ArrayList<String>();
    	
    	for (int i=0; i<itemIds.length; i++) {
    		mItemId.add(itemIds[i]); 
    	}
		
    	for (int i=0; i<itemIcons.length; i++) {
			mItemIcon.add(itemIcons[i]); 
		}

		for (int i=0; i<itemTitles.length; i++) {
			mItemTitle.add(itemTitles[i]); 
		}

		ListView listView = (ListView) findViewById(R.id.contextMenu_list);
		ContextMenuExtAdapter adapter = new ContextMenuExtAdapter(mContext, R.layout.popup_context_menu_ext_row, mItemTitle, mItemIcon);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// TalkState takes priority over the gallery activity. If neither has been set, a
				// tap does nothing.
				if(mTalkState != null)
					mTalkState.getTalkActivity().getActionProcessor().selectContextMenu(mItemId.get(position));
				else if(mImageGalleryActiviy != null){
					mImageGalleryActiviy.selectContextMenu(mItemId.get(position));
				}
			}
		});
		
		// This goes through the overridden setVisibility, so the "in" animation plays only when
		// the panel was not already visible.
		this.setVisibility(VISIBLE);
    }

    public void hide() {
		setVisibility(GONE);
    }
    
    /**
     * Nothing happens when the visibility is unchanged, so repeated show or hide calls do not
     * replay the animation. VISIBLE loads the "in" animation, and any other value loads the "out"
     * animation.
     */
    public void setVisibility(int visibility) {
    	if (visibility != getVisibility()) {
            super.setVisibility(visibility);
            Animation animation = AnimationUtils.loadAnimation(getContext(), visibility == VISIBLE ? R.anim.menu_animation_in : R.anim.menu_animation_out);
            startAnimation(animation);
    	}
    }
    
	public class ContextMenuExtAdapter extends ArrayAdapter<String> {
		private ArrayList<String> mItems;
		private ArrayList<Integer> mItemIcons;
		private LayoutInflater mInflater;
		
		public ContextMenuExtAdapter(Context context, int textViewResourceId, ArrayList<String> items, ArrayList<Integer> icons) {
			super(context, textViewResourceId, items);
			mItems = items;
			mItemIcons = icons;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.popup_context_menu_ext_row, null);
			}
			String item = mItems.get(position);
			if (item != null) {
				TextView title = (TextView) view.findViewById(R.id.messagePopup_title);
				title.setText(item);
			}
			// The icon value is a drawable id, and the theme manager resolves it into the current
			// theme's drawable.
			int icon = mItemIcons.get(position);
			ImageView iconField = (ImageView) view.findViewById(R.id.iconField);
			iconField.setImageDrawable(mCustomThemeManager.getThemeDrawable(icon));
			
			return view;
		}
	}

	/**
	 * The state set here wins over any activity set through applyActivity when a row is clicked.
	 */
	public void applyState(TalkState state) {
		mTalkState = state;
	}
	
	public void applyActivity(ImageGalleryActivity imageGalleryActivity) {
		mImageGalleryActiviy = imageGalleryActivity;
	}

}
