package net.daum.android.air.activity.talkroom.foldablegroup;

import java.util.ArrayList;
import java.util.Iterator;

import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirUser;

/**
 * Flattens groups into list positions. Each group takes one header row, plus one row per member
 * while unfolded. E.g. sizes 1, 4, 1 give starts 0, 1, 5 and a total size of 6.
 */
public class FoldableGroupList {
    private ArrayList<AirGroup> mSrcGroupList;       // Ordered group list from data source
    private ArrayList<FoldableGroupItem> mGroupList; // Ordered group(and group user list in it) list from data source.
    private int mSize;                               // Items to be displayed size.

    public FoldableGroupList(final ArrayList<AirGroup> groupList) {
        mSrcGroupList = groupList;

        mGroupList = new ArrayList<FoldableGroupList.FoldableGroupItem>();
        // Null groups get no item and use up no position.
        int nPosition = 0;

        if (groupList != null) {
            for (AirGroup apiGroup : groupList) {
                if (apiGroup != null) {
                    FoldableGroupItem group = new FoldableGroupItem(apiGroup, nPosition);
                    mGroupList.add(group);
                    nPosition++;
                }
            }
        }
        else {
            mSrcGroupList = new ArrayList<AirGroup>();
        }

        // Counts the source list, null entries included. recalcGroupSize replaces it on the first
        // toggle.
        mSize = mSrcGroupList.size();
    }

    // Item count that will be displayed. varies according to expansion state.
    public int getSize() {
        return mSize;
    }

    // Return the group list same with array list given by constructor.
    public ArrayList<AirGroup> getGroupList() {
        return mSrcGroupList;
    }

    // Get group with position.
    public AirGroup getGroup(int position) {
        FoldableGroupItem group = getGroupIfExactPosition(position);
        return group == null ? null : group.getGroup();
    }

    // Get user with position.
    public AirUser getUser(int position) {
        AirUser user = null;

        int nIndex = getGroupIndex(position);
        if (nIndex >= 0) {
            FoldableGroupItem group = mGroupList.get(nIndex);
            // A group's start position is its header row, not a user.
            if (position != group.getStartPosition()) {
                user = group.getUser(position);
            }
        }

        return user;
    }

    // Return whether the group that has given start position is folded or unfolded.
    public boolean getFolded(int position) {
        FoldableGroupItem group = getGroupIfExactPosition(position);
        // A position that is not a group header reports folded.
        return group == null ? true : group.getFolded();
    }

    // Get All Members of Group That has given item position.
    public ArrayList<AirUser> getGroupMembers(int position) {
        FoldableGroupItem group = getGroupIfExactPosition(position);
        return group == null ? null : group.getAllMembers();
    }

    // Toggle group items every time user tab on the group string.
    public void toggleFolding(int position) {
        FoldableGroupItem group = getGroupIfExactPosition(position);
        if (group != null) {
            if (group.getFolded()) {
                group.unfold();
            }
            else {
                group.fold();
            }

            // Folding changes this group's size, so every later start position must shift.
            recalcGroupSize();
        }
    }

    // Return the index of the group that contains given position.
    private int getGroupIndex(int position) {
        int nIndex = -1;

        for (int i = 0; i < mGroupList.size(); ++i) {
            FoldableGroupItem group = mGroupList.get(i);
            // Groups are in start order, so the first one whose end lies past the position holds
            // it. Positions past the last row give -1.
            if (position < group.getStartPosition() + group.getSize()) {
                nIndex = i;
                break;
            }
        }

        return nIndex;
    }

    // Get group only when the given position is exactly start position of the group.
    private FoldableGroupItem getGroupIfExactPosition(int position) {
        FoldableGroupItem ret = null;

        Iterator<FoldableGroupItem> it = mGroupList.iterator();
        while (it.hasNext()) {
            FoldableGroupItem g = it.next();
            if (g.getStartPosition() == position) {
                ret = g;
                break;
            }
        }

        return ret;
    }

    // Recalculate group sizes according to expansion state.
    private void recalcGroupSize() {
        // Starts are reassigned in list order from 0, so groups stay contiguous.
        mSize = 0;

        Iterator<FoldableGroupItem> it = mGroupList.iterator();
        while (it.hasNext()) {
            FoldableGroupItem g = it.next();
            g.setStartPosition(mSize);
            mSize += g.getSize();
        }
    }

    private class FoldableGroupItem {
        private AirGroup mGroup;                   // Group information
        private boolean mFolded;                   // Folded or unfolded state
        private int mStartPosition;                // The start position when converted into a real list item position at foldable groups.
        private ArrayList<AirUser> mGroupUser;     // Users inside the group when the group is unfolded.

        public FoldableGroupItem(AirGroup group, int startPosition) {
            mGroup = group;

            mGroupUser = null;
            mFolded = true;
            mStartPosition = startPosition;
        }

        // Make the group be unfolded.
        public void unfold() {
            // A group without a gpk key has no user list, so it is not unfolded.
            if (!ValidationUtils.isEmpty(mGroup.getGpkKey())) {
                // Members are loaded once and kept across fold and unfold.
                if (mGroupUser == null) {
                    try {
                        loadGroupMemberAndSort();
                    }
                    catch (Exception e) {
                        // On a load failure the group stays folded and the next unfold retries.
                        mGroupUser = null;
                        return;
                    }
                }
                mFolded = false;
            }
        }

        // Make the group be folded.
        public void fold() {
            mFolded = true;
        }

        // Get group item size. if this group is folded then it will return 1.
        public int getSize() {
            // An unfolded group with no user list still counts as one row.
            return (mFolded == false && mGroupUser != null) ? (mGroupUser.size() + 1) : 1;
        }

        // Folded getter
        public boolean getFolded() {
            return mFolded;
        }

        // Group information getter.
        public AirGroup getGroup() {
            return mGroup;
        }

        // User list getter. Loads the members on first use.
        public ArrayList<AirUser> getAllMembers() {
            // Gives null when loading fails, and a later call tries again.
            if (mGroupUser == null) {
                try {
                    loadGroupMemberAndSort();
                }
                catch (Exception e) {
                    mGroupUser = null; // exception occurs then need not to show users who compose this group.
                }
            }

            return mGroupUser;
        }

        // Start position setter.
        public void setStartPosition(int position) {
            mStartPosition = position;
        }

        // Start position getter.
        public int getStartPosition() {
            return mStartPosition;
        }

        // User getter with a position.
        public AirUser getUser(int position) {
            AirUser user = null;

            if (mFolded == false && mGroupUser != null) {
                if (position != mStartPosition && mStartPosition + getSize() > position) {
                    // Subtracting 1 skips the header row. E.g. start 5, position 7 gives member
                    // index 1.
                    user = mGroupUser.get(position - mStartPosition - 1);
                }
            }

            return user;
        }

        /**
         * Members exclude the current user and are sorted by name, so member indexes follow that
         * order.
         */
        private void loadGroupMemberAndSort() throws Exception {
            mGroupUser = AirGroupManager.getInstance().getGroupMembersExceptMe(mGroup.getGpkKey());
            AirUserManager.getInstance().sort(mGroupUser, "name");
        }
    }
}
