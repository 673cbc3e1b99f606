/*
 * Strategy base class that lets a row bind a topic and handle photo clicks separately for each
 * talk kind.
 */
package net.daum.android.air.activity.talkroom.row;

import net.daum.android.air.domain.AirTopic;

public abstract class TalkRoomRowState {
   
    public abstract void bindRow(TalkRoomRow row, AirTopic item);

    public abstract void performPhotoClickAction(final String targetNumber);
    
}
