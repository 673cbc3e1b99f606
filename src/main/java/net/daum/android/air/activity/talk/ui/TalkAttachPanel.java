/*
 * Base layout for picker panels shown inside a TalkContentAttachMenuPopup. initialize copies the
 * popup, its owner activity and its invoke type so subclasses can reach them, so the getters
 * return null until it runs. Subclasses fill the list in refreshList, and onVisible runs when the
 * panel is attached and when it becomes visible again.
 */
package net.daum.android.air.activity.talk.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;

/**
 * Talk Attach Panel Abstract Class
 * 톡방에서 emoticon/sticker picker 보여줄때 사용되는 panel 클래스.
 */
public abstract class TalkAttachPanel extends LinearLayout {
    private LayoutInflater mInflater;
    private TalkContentAttachMenuPopup mAttachPopup;
    private Activity mOwnerActivity;
    private TalkContentAttachMenuPopup.InvokeType mInvokedType;
    protected GridView mItemListView;

    public TalkAttachPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Must be called with the parent popup before a subclass needs the owner activity or invoke
     * type.
     */
    public void initialize(TalkContentAttachMenuPopup parentPopup) {
        mAttachPopup = parentPopup;
        mOwnerActivity = parentPopup.getOwnerActivity();
        mInvokedType = parentPopup.getInvokedType();
    }

    public Activity getOwnerActivity() {
        return mOwnerActivity;
    }
    
    public TalkContentAttachMenuPopup getAttachPopup() {
        return mAttachPopup;
    }
    
    public TalkContentAttachMenuPopup.InvokeType getInvokeType() {
        return mInvokedType;
    }
    
    public View inflate(int layoutId, ViewGroup viewGroup) {
        return mInflater.inflate(layoutId, viewGroup);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onVisible();
    }
    public abstract void refreshList();
    
    protected abstract void onVisible();
    
    /**
     * Fires when this view or an ancestor changes visibility, so showing a hidden parent also
     * triggers onVisible.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (View.VISIBLE == visibility) {
            onVisible();
        }
    }

    /**
     * Does nothing until a subclass has assigned mItemListView.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        if (mItemListView != null) {
            mItemListView.setOnScrollListener(onScrollListener);
        }
    }
    
}
