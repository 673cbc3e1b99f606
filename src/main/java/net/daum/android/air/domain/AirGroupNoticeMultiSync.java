/*
 * Wraps the group notice parsed from a GRP_NOTICE sync command; generateGroupNotice returns the
 * stored notice itself rather than building one.
 */
package net.daum.android.air.domain;

public final class AirGroupNoticeMultiSync extends AirMultiSync {
    private AirGroupNotice mGroupNotice;
    
    public AirGroupNoticeMultiSync() {
        
    }
    public AirGroupNoticeMultiSync(AirGroupNotice notice) {
        setGroupNotice(notice);
    }
    
    public void setGroupNotice(AirGroupNotice groupNotice){
        mGroupNotice = groupNotice;
    }
    
    public AirGroupNotice generateGroupNotice(){
        return mGroupNotice;
    }
}
