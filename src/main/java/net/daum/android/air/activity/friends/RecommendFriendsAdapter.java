/*
 * Builds an expandable friend-recommendation list from an ordered set of pluggable group adapters.
 * Each group adapter supplies one section's header binding, child rows and child count. Methods
 * here resolve a visible group position to a registered adapter through getGroup, which skips
 * disabled adapters, and then pass binding and counting to that adapter. Row views are inflated
 * once, wrapped in wrapper objects stored as tags, and restyled from the theme manager on each
 * bind. Clicks on row buttons come back to onClick, which turns the clicked view's tag into an
 * action id and passes both to the handler given at construction.
 */
package net.daum.android.air.activity.friends;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.domain.AirRecommendUser;

public class RecommendFriendsAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
    private static final String TAG = RecommendFriendsAdapter.class.getSimpleName();
    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople"; //$NON-NLS-1$

    /**
     * Holds the adapters in registration order. The visible group order follows this order,
     * leaving out disabled entries.
     */
    private final ArrayList<RecommendGroupAdapter> mGroupAdapters;
    private LayoutInflater mInflater;
    private RecommendFriendsAdapterHandler mActionListener;
    
    /**
     * Maps each disabled adapter by its id. getGroupCount subtracts the size of this map and
     * getGroup skips any adapter found among its values, so every entry must also be an adapter in
     * mGroupAdapters.
     */
    private final HashMap<Integer, RecommendGroupAdapter> mDisableGroup = new HashMap<Integer, RecommendGroupAdapter>();
    
    /**
     * Callback that onClick calls with one of the action ids below, passing the clicked view's tag
     * as the data.
     */
    public interface RecommendFriendsAdapterHandler {
        int ACTION_REQUEST_FRIEND = 0;
        int ACTION_INVITE = 1;
        int ACTION_ADD_EVENT_FRIEND = 2;
        int ACTION_RECOMMEND_FUNC_ON = 3;
        int ACTION_BLOCK_RECOMMEND_FRIEND = 4;
        int ACTION_ADD_CHANNEL = 6;
        int ACTION_INVITE_FACEBOOK = 7;

        boolean isRecommendLoading();

        void onActionInvoked(int actionId, Object data);
    }

    public RecommendFriendsAdapter(Context context, RecommendFriendsAdapterHandler actionListener) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mGroupAdapters = new ArrayList<RecommendGroupAdapter>();
        mActionListener = actionListener;
    }

    public void addGroupAdapter(RecommendGroupAdapter groupAdapter) {
        mGroupAdapters.add(groupAdapter);
    }
    
    /**
     * Disabling an id that has no registered adapter changes nothing. Disabling the same id twice
     * replaces the same key, so the disabled count does not grow, and enabling just removes the
     * key.
     */
    public void setEnableGroupAdapter(int id, boolean enable) {
        if(!enable) {
            RecommendGroupAdapter groupAdapter = getGroupAdapter(id);
            
            if(groupAdapter != null) {
                mDisableGroup.put(id, groupAdapter);
            }
        } else {
            mDisableGroup.remove(id);
        }
    }
    
    /**
     * Linear search that returns the first registered adapter whose id equals id, or null. The int
     * argument is widened to compare with the long id.
     */
    public RecommendGroupAdapter getGroupAdapter(int id) {
        for (RecommendGroupAdapter groupAdapter : mGroupAdapters) {
            if(groupAdapter.getId() == id) {
                return groupAdapter;
            }
        }
        
        return null;
    }

    /**
     * Both collections are cleared together, so the disabled map never holds adapters that are no
     * longer registered.
     */
    public void clearGroupAdapter() {
        mGroupAdapters.clear();
        mDisableGroup.clear();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;
        FriendListGroupViewWrapper wrapper;

        // Only a newly inflated view gets a wrapper and the section background. A recycled view
        // reuses the wrapper stored in its tag.
        if (v == null) {
            v = mInflater.inflate(R.layout.friends_group_indicator, null);
            wrapper = new FriendListGroupViewWrapper(v);

            v.setTag(wrapper);
            
            v.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(
                    R.drawable.theme_common_list_section_bg));
        } else {
            wrapper = (FriendListGroupViewWrapper) v.getTag();
        }

        RecommendGroupAdapter groupAdapter = getGroup(groupPosition);
        if (groupAdapter != null) {
            // The group adapter fills in the header. When no adapter resolves for the position,
            // the view is returned unchanged.
            groupAdapter.bindGroupView(wrapper, isExpanded);
        }

        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View v = convertView;
        FriendListChildViewWrapper wrapper;
        // Text colours are applied once per inflated row. Everything after the if/else runs on
        // every bind, because a recycled row may come from any group.
        if (v == null) {
            v = mInflater.inflate(R.layout.recommend_friends_list_row, null);
            wrapper = new FriendListChildViewWrapper(v);

            v.setTag(wrapper);
            
            wrapper.getNameText().setTextColor(
                    AirCustomThemeManager.getInstance().getThemeColorStateList(
                            R.drawable.theme_common_list_item_font_color));
            wrapper.getStatusText().setTextColor(
                    AirCustomThemeManager.getInstance().getThemeColor(R.color.theme_addfriendtab_status_font_color));
            
        } else {
            wrapper = (FriendListChildViewWrapper) v.getTag();
        }

        
        // frame, top 이미지 설정하기 설정
        View rowFrame = v.findViewById(R.id.rowFrameLayout);
        rowFrame.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_list_item_bg));
        
        View rowTop = v.findViewById(R.id.guideLayout);
        rowTop.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_list_item_bg));
        
        // Resets the row to its default layout (row shown, guide and sub-index hidden) before the
        // group adapter binds, so layout left over from another group's row does not carry over.
        wrapper.getRowLayout().setVisibility(View.VISIBLE);
        wrapper.getGuideLayout().setVisibility(View.GONE);

        wrapper.getSubIndexLayout().setVisibility(View.GONE);
        wrapper.getSubIndexLayout().setBackgroundDrawable(
                AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_list_section_bg));
        
        // Both buttons report to onClick, which acts on whatever tag the group adapter put on
        // them.
        wrapper.getButton().setOnClickListener(this);
        wrapper.getFunctionOnButton().setOnClickListener(this);
        wrapper.getGuideText().setTextColor(AirCustomThemeManager.getInstance().getThemeColorStateList(R.drawable.theme_common_list_item_font_color));
        
        RecommendGroupAdapter groupAdapter = getGroup(groupPosition);
        if (groupAdapter != null) {
            groupAdapter.bindChildView(wrapper, childPosition);
        }

        return v;
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object child = null;

        RecommendGroupAdapter groupAdapter = getGroup(groupPosition);
        if (groupAdapter != null) {
            child = groupAdapter.getChild(childPosition);
        }

        return child;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Returns only the position within the group, so the same id value appears in every group.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int childCount = 0;

        RecommendGroupAdapter groupAdapter = getGroup(groupPosition);
        if (groupAdapter != null) {
            childCount = groupAdapter.getChildCount();
        }

        return childCount;
    }
    
    @Override
    public RecommendGroupAdapter getGroup(int groupPosition) {
        RecommendGroupAdapter result = null;
        
        // The bounds check uses the count of all registered adapters. When nothing is disabled,
        // the position indexes the list directly.
        if(groupPosition >= 0 && mGroupAdapters.size() > groupPosition) {
            if(mDisableGroup.size() > 0) {
                int realGRoupPosition = -1;
                
                // Maps a visible position to a list index by counting only enabled adapters.
                // Example: with A, B and C registered and B disabled, position 1 goes i=0 A counts
                // as 0, B is skipped, i=2 C counts as 1 and matches, so index 2 is used and C is
                // returned.
                for(int i = 0, N = mGroupAdapters.size(); i < N; i++) {
                    RecommendGroupAdapter adapter = mGroupAdapters.get(i);
                    
                    if(!mDisableGroup.containsValue(adapter)) {
                        realGRoupPosition++;
                        if(realGRoupPosition == groupPosition) {
                            groupPosition = i;
                            break;
                        }
                    }
                }
            }
            
            result = mGroupAdapters.get(groupPosition);
        }
        
        return result;
    }
    
    @Override
    public int getGroupCount() {
        // Visible groups are the registered ones minus the disabled ones. For example, 4
        // registered with 1 disabled gives 3.
        return mGroupAdapters.size() - mDisableGroup.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
    	RecommendGroupAdapter group = getGroup(groupPosition);
    	// Uses the adapter's own id, in line with hasStableIds returning true, and -1 when no
    	// adapter resolves.
    	return (group != null ? group.getId() : -1);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        RecommendGroupAdapter group = getGroup(groupPosition);
        if (group != null) {
            group.onGroupCollapsed();
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        RecommendGroupAdapter group = getGroup(groupPosition);
        if (group != null) {
            group.onGroupExpanded();
        }
    }

    /**
     * Views without a tag are ignored. For a recommended user, the recommend type picks the
     * action: 1 adds an event friend, 2 adds a channel, 3 invites from Facebook, and any other
     * value requests a friend. The string FUNCTION_ON turns the recommend function on. Any other
     * string or tag type falls back to ACTION_INVITE.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag != null) {
            String content = null;
            int actionType = RecommendFriendsAdapterHandler.ACTION_INVITE;
            
            if (tag instanceof AirRecommendUser) {
                
                AirRecommendUser recommendUser = (AirRecommendUser)tag;
                
                if (recommendUser.getRecommendType() == 1) {
                    actionType = RecommendFriendsAdapterHandler.ACTION_ADD_EVENT_FRIEND;
                } else if (recommendUser.getRecommendType() == 2) {
                    actionType = RecommendFriendsAdapterHandler.ACTION_ADD_CHANNEL;
                } else if (recommendUser.getRecommendType() == 3) {
                    actionType = RecommendFriendsAdapterHandler.ACTION_INVITE_FACEBOOK;
                } else {
                    actionType = RecommendFriendsAdapterHandler.ACTION_REQUEST_FRIEND;
                }
            } else if (tag instanceof String) {
                content = (String) tag;
                if (content.equals("FUNCTION_ON")) { //$NON-NLS-1$
                    actionType = RecommendFriendsAdapterHandler.ACTION_RECOMMEND_FUNC_ON;
                }
            }

            // The tag itself is passed on as the action data.
            mActionListener.onActionInvoked(actionType, tag);
        }
    }
    
    
    
    
    /**
     * Base class for one section of the list. Subclasses bind the header and rows and report their
     * children, and the outer adapter calls them with positions already resolved to this section.
     */
    public static abstract class RecommendGroupAdapter {

        protected long mId;
        protected Context mContext;
        protected AirProfileImageLoader mImageLoader;
        protected Resources mResources;

        /**
         * getGroupAdapter and setEnableGroupAdapter match on this id, and getGroupId returns it.
         */
        public long getId() {
            return mId;
        }
        
        /**
         * Stores the shared profile image loader and the context's resources so subclasses can use
         * them while binding.
         */
        public RecommendGroupAdapter(Context context) {
            mContext = context;
            mImageLoader = AirProfileImageLoader.getInstance();
            mResources = context.getResources();
        }

        protected abstract void bindGroupView(FriendListGroupViewWrapper groupViewWrapper, boolean isExpanded);

        protected abstract void bindChildView(FriendListChildViewWrapper childViewWrapper, int position);

        public abstract Object getChild(int position);

        public abstract int getChildCount();

        /**
         * Default no-op hooks, called from the outer adapter's expand and collapse callbacks.
         */
        public void onGroupExpanded() {
        }

        public void onGroupCollapsed() {
        }
    }
}
