/*
 * Hands the result of a recommend-list fetch, a success flag plus the user list, back to the
 * caller.
 */
package net.daum.android.air.activity.addfriend;

import java.util.ArrayList;

import net.daum.android.air.domain.AirRecommendUser;

interface RecommendCallBack {
    void didGetUserList(boolean isSuccess, ArrayList<AirRecommendUser> userList);
}
