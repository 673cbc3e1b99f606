/*
 * Gathers the services and data-access singletons a talk screen uses into one object of final
 * fields, filled once in the constructor from a TalkActivity. Every field except the inflater,
 * audio service and broadcast manager comes from an app-wide getInstance call. The audio service
 * is fetched through the activity, and a new TalkBroadcastReceiverManager is created for each
 * instance and bound to that activity. Code that receives this object reads these fields instead
 * of looking each service up again.
 */
package net.daum.android.air.activity.talk;

import android.content.Context;
import android.media.AudioManager;
import android.view.LayoutInflater;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirNotificationManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.ContactManager;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.repository.dao.AirBlockDao;
import net.daum.android.air.repository.dao.AirFailedMessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirPushNotiBlockDao;
import net.daum.android.air.repository.dao.AirSpecialNumberDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public final class TalkSharedMember {
    
    public final Context appContext;
    public final LayoutInflater layoutInflater;
    public final AirApplication application;
    public final AirMessageDao messageDao;
    public final AirFailedMessageDao failedMessageDao;
    public final AirTopicDao topicDao;
    public final AirPushNotiBlockDao pushNotiBlockDao;
    public final AirSpecialNumberDao specialNumberDao;
    public final AirBlockDao blockDao;
    public final AirGroupManager groupManager;
    public final AirNotificationManager notificationManager;
    public final AirPreferenceManager preferenceManager;
    public final AirUserManager userManager;
    public final AudioManager audioManager;
    public final ContactManager contactManager;
    public final WasManager wasManager;
    public final TalkBroadcastReceiverManager broadcastReceiverManager;
    
    public TalkSharedMember(TalkActivity activity) {
        // The application context is kept here for work that should not hold the activity itself.
        appContext = activity.getApplicationContext();
        // The inflater comes from the activity, so any views it inflates use the activity's theme.
        layoutInflater = activity.getLayoutInflater();
        
        application = AirApplication.getInstance();
        messageDao = AirMessageDao.getInstance();
        failedMessageDao = AirFailedMessageDao.getInstance();
        topicDao = AirTopicDao.getInstance();
        pushNotiBlockDao = AirPushNotiBlockDao.getInstance();
        specialNumberDao = AirSpecialNumberDao.getInstance();
        blockDao = AirBlockDao.getInstance();
        groupManager = AirGroupManager.getInstance();
        notificationManager = AirNotificationManager.getInstance();
        preferenceManager = AirPreferenceManager.getInstance();
        userManager = AirUserManager.getInstance();
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        contactManager = ContactManager.getInstance();
        wasManager = WasManager.getInstance();
        // Created for each TalkSharedMember and given the activity, unlike the shared singletons
        // above.
        broadcastReceiverManager = new TalkBroadcastReceiverManager(activity);
    }

}
