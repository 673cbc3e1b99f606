package net.daum.android.air.business;

/**
 * 그룹을 업데이트 하고 난 이후 알려주는 델리게이트 이다.
 */
public interface UpdateGroupCompleteListener
{
    /**
     * Called after the group update finishes; groupName names that group.
     */
    public void onGroupUpdateComplete(String groupName);
}
