/*
 * Base for background tasks that move one message's media and report an Integer result. The
 * constructor gets the shared preference and message DAO instances, inflates or accepts progress
 * bars from the context, and creates a cancel checker. Subclasses pass the slim bar and the
 * checker to transfer calls, so progress and cancellation reach a running transfer through these
 * fields. setTransmitCancel flips the flag from outside, and refreshScreen broadcasts a chat-list
 * refresh intent carrying the message.
 */
package net.daum.android.air.activity.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.TransmitCancelChecker;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.repository.dao.AirFailedMessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;

public abstract class WasMediaTask extends AsyncTask<AirMessage, Void, Integer> {
	protected ProgressBar mProgressBar; // 업로드 프로세스바
	protected ProgressBar mSlimProgressBar; // 업로드 프로세스바
	protected AirPreferenceManager mPreferenceManager;
	protected AirMessageDao mMessageDao;
	protected AirFailedMessageDao mFailedMessageDao ;
	protected Context mContext ;
	protected TransmitCancelChecker mTransmitCancelChecker;

	public WasMediaTask(Context context) {
		mContext = context;
		mPreferenceManager = AirPreferenceManager.getInstance();
		mMessageDao = AirMessageDao.getInstance();
        mFailedMessageDao = AirFailedMessageDao.getInstance();
		// createProgressBar uses mContext, so the context must be assigned first; a subclass
		// override also runs before that subclass's own field initializers.
		mProgressBar = createProgressBar();
		mSlimProgressBar = createSlimProgressBar();
		mTransmitCancelChecker = new TransmitCancelChecker();
	}
	
	/**
	 * The caller supplies the main bar, so only the slim bar is inflated here.
	 */
	public WasMediaTask(Context context, ProgressBar progressBar) {
		mContext = context;
		mPreferenceManager = AirPreferenceManager.getInstance();
		mMessageDao = AirMessageDao.getInstance();
		mProgressBar = progressBar;
		mSlimProgressBar = createSlimProgressBar();
		mTransmitCancelChecker = new TransmitCancelChecker();
	}
	
	public ProgressBar getProgressBar() {
		return mProgressBar;
	}
	
	public ProgressBar getSlimProgressBar() {
		return mSlimProgressBar;
	}

	/**
	 * The bar is inflated with a null parent, so it gets no layout params from a parent;
	 * FILL_PARENT params are set by hand before it is attached anywhere.
	 */
	protected ProgressBar createProgressBar() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ProgressBar progressBar = (ProgressBar) inflater.inflate(R.layout.talk_row_progress_bar, null);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		return progressBar;
	}
	
	protected ProgressBar createSlimProgressBar() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ProgressBar progressBar = (ProgressBar) inflater.inflate(R.layout.talk_row_progress_bar_to, null);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		return progressBar;
	}
	
	protected void refreshScreen() {
		refreshScreen(null);
	}

	protected void refreshScreen(AirMessage message) {
		refreshScreen(message, false);
	}

    /**
     * The message extra may be null when called through refreshScreen(); SENT_BELL carries the
     * ring-tone flag to the receiver.
     */
    protected void refreshScreen(AirMessage message, boolean isPlayRingTone) {
        Intent intent = new Intent();
        intent.setAction("net.daum.air.REFRESH_CHAT_LISTVIEW");

        intent.putExtra("MESSAGE", message);
        intent.putExtra("SENT_BELL", isPlayRingTone);

        mContext.sendBroadcast(intent);
	}
	
	/**
	 * The checker is shared with any transfer call it was handed, so setting it here lets that
	 * call see the cancel while it runs.
	 */
	public void setTransmitCancel(boolean cancelled) {
		mTransmitCancelChecker.setCancelled(cancelled);
	}
}
