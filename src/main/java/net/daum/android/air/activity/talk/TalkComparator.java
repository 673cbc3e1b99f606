package net.daum.android.air.activity.talk;

import java.util.Comparator;

import net.daum.android.air.domain.AirMessage;

/**
 * Sorting 을 위한 class
 */
public final class TalkComparator implements Comparator<AirMessage> {
    private long mSeq1;
    private long mSeq2;
    private long mTime1;
    private long mTime2;

    // 비교 알고리즘 :
    // 1. sequence 값이 둘 다 유효할때는 sequence 값 최소 -> 최대 순서로 정렬
    // 2. sequence 가 하나만 유효한 경우는 유효한 쪽을 앞에 두고, 둘 다 유효하지 않으면 client time 오름차순으로 정렬
    // 3. sequence 가 둘 다 유효하지 않고 client time 이 같을때는 client sequence 값 오름차순으로 정렬
    @Override
    public int compare(AirMessage a1, AirMessage a2) {

        int ret = -1;
        mSeq1 = a1.getSeq();
        mSeq2 = a2.getSeq();

        // 1. sequence 값이 유효할때만 sequence 값 최소 -> 최대 순서로 정렬 :
        if (mSeq1 > 0 && mSeq2 > 0) {
            if (mSeq1 < mSeq2) {
                ret = -1;
            } else if (mSeq1 == mSeq2) {
                ret = 0;
            } else {
                ret = 1;
            }
            // 2. sequence 가 둘 중에 하나만 유효한 값일때
        } else if (mSeq1 > 0 && mSeq2 <= 0 || mSeq1 <= 0 && mSeq2 > 0) {
            ret = (mSeq1 > 0) ? -1 : 1;
            // 3. sequence 가 둘다 유효하지 않으면, client time 기준으로 오름차순 -> 최소 -> 최대 순서로 정렬
            // 4. 타임으로도 구분을 못할때는 client sequence 비교한다
        } else {
            mTime1 = Long.valueOf(a1.getSendAt());
            mTime2 = Long.valueOf(a2.getSendAt());
            if (mTime1 == mTime2) { // 구분이 모호한 경우 사용한다
                // 4
                mSeq1 = a1.getClientSeq();
                mSeq2 = a2.getClientSeq();
                if (mSeq1 < mSeq2) {
                    ret = -1;
                } else if (mSeq1 == mSeq2) {
                    ret = 0;
                } else {
                    ret = 1;
                }
            } else {
                if (mTime1 < mTime2) {
                    ret = -1;
                } else if (mTime1 == mTime2) {
                    ret = 0;
                } else {
                    ret = 1;
                }
            }
        }
        return ret;
    }

}
