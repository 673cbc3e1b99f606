/*
 * Opens the membership sign-up page in whatever app handles a VIEW intent for its https address,
 * with the clear-top flag set.
 */
package net.daum.android.air.activity.register;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DaumJoinLinker {
	
	static void openDaumJoinPage(Context context) {		
		final String url = "https://member.portal.example/m/join/join.do";
		final Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.setData(Uri.parse(url));
		context.startActivity(i);
	}
}
