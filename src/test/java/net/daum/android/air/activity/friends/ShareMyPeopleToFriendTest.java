/*
 * Checks the invite dialog that lists other apps for sharing the invitation. Fake packages are
 * installed into Robolectric's package manager, and the dialog is started the way a tab starts it.
 * Its rows are read back as the labels the adapter renders. A first pass uses the bundled app list
 * and sends through the mail entry. A second pass stores a server list in the hashable-data table
 * and reopens the dialog to see that list used instead.
 */
package net.daum.android.air.activity.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.domain.AirHashableData;
import net.daum.android.air.repository.dao.AirHashableDataDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Inviting people through other apps. */
@RunWith(RobolectricTestRunner.class)
public class ShareMyPeopleToFriendTest {

    /**
     * Installs a package carrying a label, which rows() reads back, and gives it an icon.
     */
    private static void install(String packageName, String label) {
        PackageInfo p = new PackageInfo();
        p.packageName = packageName;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = packageName;
        p.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable());
    }

    /** The share dialog as the Add-friend tab's share button opens it. */
    private static ShareMyPeopleToFriendActivity open() {
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        // invokeActivity only records a start on the plain host activity; that intent is then used
        // to build the dialog itself.
        ShareMyPeopleToFriendActivity.invokeActivity(tab, "invite");
        return Robolectric.buildActivity(ShareMyPeopleToFriendActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
    }

    private static List<String> rows(ShareMyPeopleToFriendActivity dialog) {
        ListView list = dialog.findViewById(R.id.PopUpList);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated from the adapter with no recycled view and its label read, so
            // the list holds the text the user would see.
            labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.appLabel)).getText().toString());
        }
        return labels;
    }

    @Test
    public void listsTheSmsAndMailAppsAndSharesTheInviteText() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        install("com.example.sms", "Messages");
        // The messaging app is registered as a handler for viewing the mms-sms type, not only as
        // an installed package.
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = "com.example.sms";
        sms.activityInfo.name = "com.example.sms.Compose";
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms"), sms);
        install("com.google.android.gm", "Mail");
        // Installed so the test can show that it never appears as a row.
        install("com.kakao.talk", "Talk");

        ShareMyPeopleToFriendActivity dialog = open();
        // Only two rows show: the third installed app is left out.
        assertEquals(List.of("Messages", "Mail"), rows(dialog));
        ListView list = dialog.findViewById(R.id.PopUpList);
        // Position 1 is the mail row.
        list.performItemClick(null, 1, 1);
        Intent send = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.google.android.gm", send.getPackage());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
        assertEquals(dialog.getString(R.string.share_mypeople_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Sending also closes the dialog.
        assertTrue(dialog.isFinishing());

        // the server's list, once stored, takes the place of the bundled one; the excluded messenger never shows
        AirHashableDataDao.getInstance().setData(new AirHashableData("informs", "1", "{\"informs\":["
                + "{\"targetApp\":\"com.kakao.talk\",\"ment\":\"a\"},{\"targetApp\":\"com.example.none\",\"ment\":\"b\"},"
                + "{\"targetApp\":\"sms\",\"ment\":\"Try it\"},{\"targetApp\":\"sms\"}]}"));
        // The dialog is reopened after the data is stored, so the new list is read.
        dialog = open();
        // From the server list, the excluded messenger and the uninstalled package give no row,
        // and the two sms entries give one.
        assertEquals(List.of("Messages"), rows(dialog));
        ((ListView) dialog.findViewById(R.id.PopUpList)).performItemClick(null, 0, 0);
        send = shadowOf(dialog).getNextStartedActivity();
        assertEquals("com.example.sms", send.getPackage());
        // The sent text is the ment of the first sms entry, and no subject is set on this path.
        assertEquals("Try it", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(null, send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
