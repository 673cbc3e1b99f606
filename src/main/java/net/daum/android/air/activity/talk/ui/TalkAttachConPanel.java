/*
 * Shows a tab row of emoticon packs plus one final tab for charcons (text items), and swaps
 * between two grids as tabs are picked. refreshList loads packs and charcons from the DAOs and
 * appends add and manage command items to the charcons. It then rebuilds the tab row and restores
 * the selected tab. Tab clicks go through packOnClickListener, which updates mCurrentSelectedPack
 * and mSelectedPackView before setCurrentEmoticonPack shows the matching grid. Item taps are sent
 * to the owner activity according to getInvokeType; emoticon images load asynchronously, and a
 * cell becomes clickable only once its image is shown.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.ManageCharconActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkBroadcastActivity;
import net.daum.android.air.activity.talk.dialogs.EditCharconDialog;
import net.daum.android.air.business.AirAttachObjectImageLoader;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirCharcon;
import net.daum.android.air.domain.AirEmoticon;
import net.daum.android.air.domain.AirEmoticonPack;
import net.daum.android.air.repository.dao.AirCharconDao;
import net.daum.android.air.repository.dao.AirEmoticonDao;

public class TalkAttachConPanel extends TalkAttachPanel {

    /**
     * Tag of the last tab in the row, used in place of a pack name so the charcon tab goes through
     * the same listener and selection state as the emoticon packs.
     */
    private static final String CHARCON_TAP_PACK_NAME = "#CHARCON#";

    private ArrayList<AirEmoticonPack> mPackList;
    private ArrayList<AirCharcon> mCharconList;
    protected GridView mCharconItemListView;
    private EmoticonContentAdapter mListAdapter;
    private CharconListAdapter mCharconListAdapter;
    private LinearLayout mPackListLayout;
    /**
     * A Handler built without a Looper argument binds to the thread that constructs the panel;
     * image-loaded callbacks post their view updates through it.
     */
    private Handler mUpdateHandler = new Handler();
    private LayoutInflater mInflater;
    /**
     * Tab view now highlighted; refreshList and the pack listener keep it in step with
     * mCurrentSelectedPack, and onVisible scrolls the tab row to it.
     */
    private View mSelectedPackView = null;
    /**
     * Stays empty until the first refreshList picks a pack; refreshList uses the empty value to
     * tell a first load from a reload.
     */
    private String mCurrentSelectedPack = "";
    /**
     * Set when the panel becomes visible before the tab row is laid out, so the scroll waits until
     * the window gains focus.
     */
    private boolean mNeedScrollTo = false;

    public TalkAttachConPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // initialize looks up child views by id, so it can only run once inflation has finished,
        // not in the constructor.
        initialize();
    }

    private void initialize() {
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initView();
        refreshList();
    }

    private void initView() {
        mListAdapter = new EmoticonContentAdapter();

        /* 공통 */
        mItemListView = (GridView) findViewById(R.id.emoticon_item_list_view);
        mPackListLayout = (LinearLayout) findViewById(R.id.theme_list_layout);
        mItemListView.setAdapter(mListAdapter);
        /* 찰톡 */
        mCharconItemListView = (GridView) findViewById(R.id.charcon_item_list_view);
        mCharconListAdapter = new CharconListAdapter();
        mCharconItemListView.setAdapter(mCharconListAdapter);
    }

    @Override
    public void refreshList() {
        // On a database failure the toast is shown and the method returns before any adapter or
        // tab is touched, so the previous lists stay on screen.
        try {
            mPackList = AirEmoticonDao.getInstance().selectAllEmoticonPack();
            mCharconList = AirCharconDao.getInstance().selectAll();
        } catch (Exception e) {
            AirToastManager.showToastMessageCustom(R.string.db_error_for_update, Toast.LENGTH_SHORT);
            return;
        }

        // type 2: "add" command item
        AirCharcon charcon = new AirCharcon(2);
        charcon.setContent(getResources().getString(R.string.command_add));
        // The command items go after the stored charcons, so they always sit at the end of the
        // grid; bindView and onClick tell them apart by type.
        mCharconList.add(charcon);

        // type 3: "manage" command item
        AirCharcon managecharcon = new AirCharcon(3);
        managecharcon.setContent(getResources().getString(R.string.command_manage));
        mCharconList.add(managecharcon);

        // The adapter keeps this same list object, so any later change to mCharconList shows on
        // the next notify.
        mCharconListAdapter.setList(mCharconList);
        mCharconListAdapter.notifyDataSetChanged();

        // Rebuilding creates new tab views, so the old mSelectedPackView is detached; the branches
        // below point it at the new child with the same index.
        initializePack(mPackListLayout, mPackList);

        // First load selects the first pack and tab; mPackList.get(0) expects at least one pack
        // here.
        if (ValidationUtils.isEmpty(mCurrentSelectedPack)) {
            mCurrentSelectedPack = mPackList.get(0).getPack();
            mSelectedPackView = mPackListLayout.getChildAt(0);
            setCurrentEmoticonPack(mCurrentSelectedPack);
        } else {
            // The charcon tab is added after every pack, so its index equals mPackList.size();
            // with 3 packs it is child 3. Grid visibility is left as it was in this branch.
            if (ValidationUtils.isSame(mCurrentSelectedPack, CHARCON_TAP_PACK_NAME)) {
                mSelectedPackView = mPackListLayout.getChildAt(mPackList.size());
            } else {
                // Finds the pack by name, selects the new tab at that position and reloads its
                // emoticons.
                for (int i = 0; i < mPackList.size(); i++) {
                    AirEmoticonPack pack = mPackList.get(i);
                    if (ValidationUtils.isSame(pack.getPack(), mCurrentSelectedPack)) {
                        mSelectedPackView = mPackListLayout.getChildAt(i);
                        setCurrentEmoticonPack(mCurrentSelectedPack);
                        break;
                    }
                }
            }
        }

        mSelectedPackView.setSelected(true);
    }

    /**
     * The grid choice reads mCurrentSelectedPack, not the argument, so callers set the field
     * first; pack only chooses which emoticons to load. INVISIBLE keeps both grids in the layout.
     */
    private void setCurrentEmoticonPack(String pack) {
        try {
            if (ValidationUtils.isSame(mCurrentSelectedPack, CHARCON_TAP_PACK_NAME)) {
                mCharconItemListView.setVisibility(View.VISIBLE);
                mItemListView.setVisibility(View.INVISIBLE);
            } else {
                mItemListView.setVisibility(View.VISIBLE);
                mCharconItemListView.setVisibility(View.INVISIBLE);
                // The grid is first told the list is empty, so it drops the cells of the previous
                // pack before the new pack's list is bound.
                mListAdapter.setList(null);
                mListAdapter.notifyDataSetChanged();
                mListAdapter.setList(AirEmoticonManager.getInstance().getEmoticonListByPack(pack));
                mListAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // A failure while loading the pack shows the same database toast; the grid may stay
            // empty.
            AirToastManager.showToastMessageCustom(R.string.db_error_for_update, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Recycles views through convertView; the click listener is attached once per new view, and
     * the charcon is read from the tag at click time.
     */
    private class CharconListAdapter extends BaseAdapter implements View.OnClickListener {

        private ArrayList<AirCharcon> mList;

        public void setList(ArrayList<AirCharcon> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            if (mList == null || position < 0 || mList.size() <= position) {
                return null;
            }
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = newView();
            }
            bindView(convertView, position);
            return convertView;
        }

        private View newView() {
            View view = inflate(R.layout.attach_charcon_item, null);
            view.setOnClickListener(this);
            return view;
        }

        private void bindView(View view, int position) {
            AirCharcon charcon = mList.get(position);
            // The tag always holds the charcon bound last, so the shared listener acts on the
            // current item after a view is recycled.
            view.setTag(charcon);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(charcon.getContent());

            Resources resources = getResources();
            // Color and background are set on every bind because a recycled view may have shown
            // the other kind of item before.
            ColorStateList normalColor = resources.getColorStateList(R.drawable.selector_attach_menu_text);
            int commandColor = getResources().getColor(R.color.white);

            // Types 2 and 3 are the add and manage entries appended in refreshList; every other
            // type is a stored charcon.
            if (charcon.getType() == 2 || charcon.getType() == 3) {
                textView.setTextColor(commandColor);
                textView.setBackgroundDrawable(resources.getDrawable(R.drawable.selector_btn_more));
            } else {
                textView.setTextColor(normalColor);
                textView.setBackgroundDrawable(resources.getDrawable(R.drawable.selector_btn_attach));
            }
        }

        @Override
        public void onClick(View v) {
            final AirCharcon charcon = (AirCharcon) v.getTag();
            switch (charcon.getType()) {
                case 2:
                    ActionStatManager.getInstance().increaseActionCnt(12006);
                    // Adding is refused once stored custom items reach 50, with the limit put into
                    // the toast text; with 50 items already stored, the 51st cannot be added.
                    if (AirCharconDao.getInstance().getCustomItemCount() >= 50) {
                        AirToastManager.showToastMessageCustom(getResources().getString(R.string.add_over_maximum_count,
                                50), Toast.LENGTH_SHORT);
                        return;
                    }
                    // The request code tells this edit dialog apart from the manage screen opened
                    // under case 3 when the owner activity receives the result.
                    getOwnerActivity().startActivityForResult(
                            new Intent(getOwnerActivity(), EditCharconDialog.class), 4118);
                    break;
                case 3:
                    ActionStatManager.getInstance().increaseActionCnt(12007);
                    getOwnerActivity().startActivityForResult(
                            new Intent(getOwnerActivity(), ManageCharconActivity.class),
                            4119);
                    break;
                default:
                    // A broadcast owner inserts the charcon itself; any other owner is cast to
                    // TalkActivity and its action processor handles the click.
                    switch (getInvokeType()) {
                        case FROM_TALK_BROADCAST_ACTIVITY:
                            ((TalkBroadcastActivity) getOwnerActivity()).insertCharcon(charcon);
                            break;
                        default:
                            ((TalkActivity) getOwnerActivity()).getActionProcessor().performCharconClickAction(charcon);
                            break;

                    }
            }
        }
    }

    /**
     * Shared by every tab; each tab's tag holds a pack name or CHARCON_TAP_PACK_NAME.
     */
    private View.OnClickListener packOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String key = (String) v.getTag();
            if (mSelectedPackView != null) {
                mSelectedPackView.setSelected(false);
            }

            // The field is set before setCurrentEmoticonPack because that method reads it to
            // choose the grid.
            mCurrentSelectedPack = key;
            mSelectedPackView = v;
            v.setSelected(true);

            setCurrentEmoticonPack(key);
        }
    };

    private void initializePack(LinearLayout parentView, ArrayList<AirEmoticonPack> themes) {
        // Clearing first stops repeated refreshList calls from adding the tabs again.
        parentView.removeAllViews();

        View.OnClickListener onClickListener = packOnClickListener;
        for (AirEmoticonPack theme : themes) {
            parentView.addView(createEmoticonPackItem(theme.getDrawable(getContext()), theme.getPack(), onClickListener));
        }
        // The charcon tab always goes last; refreshList finds it by the index mPackList.size().
        parentView.addView(createCharconPackItem(onClickListener));
    }

    private View createEmoticonPackItem(Drawable drawable, String key, View.OnClickListener listener) {
        View view = mInflater.inflate(R.layout.attach_emoticon_pack_item, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setImageDrawable(drawable);
        view.setTag(key);
        view.setOnClickListener(listener);
        return view;
    }

    private View createCharconPackItem(View.OnClickListener listener) {
        View view = mInflater.inflate(R.layout.attach_charcon_pack_item, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText("(●¯ ∀ ¯●)");
        view.setTag(CHARCON_TAP_PACK_NAME);
        view.setOnClickListener(listener);
        return view;
    }

    @Override
    protected void onVisible() {
        // Each time the panel is shown, the emoticon grid goes back to its first item.
        mItemListView.setSelection(0);
        if (mSelectedPackView != null) {
            // A width of 0 means the tab row is not laid out yet, so its position is not known;
            // the scroll is deferred to onWindowFocusChanged.
            if (mSelectedPackView.getWidth() > 0) {
                packScrollTo(mSelectedPackView);
            } else {
                mNeedScrollTo = true;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus && mNeedScrollTo) {
            if (mSelectedPackView != null) {
                packScrollTo(mSelectedPackView);
            }
            // The flag is cleared after one use so later focus gains do not scroll the row back.
            mNeedScrollTo = false;
        }
    }

    private void packScrollTo(View packView) {
        // The cast expects the tab row's direct parent to be a HorizontalScrollView.
        HorizontalScrollView scrollView = (HorizontalScrollView) mPackListLayout.getParent();
        Rect outRect = new Rect();
        scrollView.getDrawingRect(outRect);
        // Scrolls only when the tab's top-left corner is outside the visible area. With a visible
        // range of 0–480 and a tab at left 600, scrollTo(600, 0) puts the tab at the left edge. A
        // tab whose left edge is already visible is left in place.
        if (!outRect.contains(packView.getLeft(), packView.getTop())) {
            scrollView.scrollTo(packView.getLeft(), 0);
        }
    }

    /**
     * Adapter for the emoticon grid; the touch listener is set when a view is created, but the
     * click listener only once the cell shows an image.
     */
    private class EmoticonContentAdapter extends BaseAdapter implements View.OnClickListener, View.OnTouchListener {

        private ArrayList<AirEmoticon> mList;

        public void setList(ArrayList<AirEmoticon> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            if (mList == null || position < 0 || mList.size() <= position) {
                return null;
            }
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = newView();
            }
            bindView(convertView, position);
            return convertView;
        }

        private View newView() {
            View view = inflate(R.layout.attach_emoticon_item, null);
            view.setOnTouchListener(this);
            return view;
        }

        private void bindView(final View view, final int position) {
            final AirEmoticon emoticon = mList.get(position);
            final ImageView imageView = (ImageView) view.findViewById(R.id.image);
            final AirAttachObjectImageLoader.AttachObjectLoadedListener emoticonLoadedListener =
                    new AirAttachObjectImageLoader.AttachObjectLoadedListener() {

                        @Override
                        public boolean isVisible(Object obj) {
                            boolean b = false;

                            // The cell's tag is compared with the loaded object to check that a
                            // recycled cell still shows the emoticon this load was for.
                            Object tag = view.getTag();
                            if (ValidationUtils.isSame(tag, obj)) {
                                b = true;
                            }
                            return b;
                        }

                        @Override
                        public void imageLoaded(final Object obj, final Drawable imageDrawable) {
                            // 이미지가 변경되었는지 체크
                            Drawable curImageDrawable = imageView.getDrawable();
                            // If the same bitmap is already on screen, the method returns, so the
                            // fade-in is not replayed and nothing is posted.
                            if (curImageDrawable != null && curImageDrawable instanceof BitmapDrawable
                                    && imageDrawable != null && imageDrawable instanceof BitmapDrawable) {
                                Bitmap curBitmap = ((BitmapDrawable) curImageDrawable).getBitmap();
                                Bitmap newBitmap = ((BitmapDrawable) imageDrawable).getBitmap();

                                if (ValidationUtils.isSame(curBitmap, newBitmap)) {
                                    return;
                                }
                            }

                            // Drops results for cells that were rebound to another emoticon, or
                            // for objects other than the emoticon captured at bind time.
                            if (isVisible(obj) && obj instanceof AirEmoticon
                                    && ValidationUtils.isSame(emoticon, (AirEmoticon) obj)) {
                                // The view changes run in a runnable posted to mUpdateHandler's
                                // looper, not in the loader's callback itself.
                                mUpdateHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // A clone gives each cell its own animation instance;
                                            // if cloning fails the animation is skipped, but the
                                            // image is still set.
                                            imageView
                                                    .startAnimation(AirAttachObjectImageLoader.getInstance()
                                                            .getAnimation().clone());
                                        } catch (CloneNotSupportedException e1) {
                                            // ignore
                                        }
                                        imageView.setImageDrawable(imageDrawable);
                                        // The cell becomes clickable only once its image is shown.
                                        view.setOnClickListener(EmoticonContentAdapter.this);
                                    }
                                });
                            }

                        }
                    };
            // The tag is set before loadSticker so that isVisible, whenever the loader calls it,
            // sees this emoticon.
            view.setTag(emoticon);

            Drawable cacheDrawable =
                    AirAttachObjectImageLoader.getInstance().loadSticker(emoticon, emoticonLoadedListener);
            imageView.setVisibility(View.VISIBLE);
            // A null result means the image is not cached; the cell stays blank and cannot be
            // clicked until the listener delivers it.
            if (cacheDrawable == null) {
                view.setOnClickListener(null);
                imageView.setImageDrawable(null);
            } else {
                imageView.setImageDrawable(cacheDrawable);
                view.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            AirEmoticon item = (AirEmoticon) v.getTag();
            // Guards against a view whose tag is not set, so no null item is sent to the owner
            // activity.
            if (item != null) {
                switch (getInvokeType()) {
                    case FROM_TALK_BROADCAST_ACTIVITY:
                        ((TalkBroadcastActivity) getOwnerActivity()).insertEmoticon(item);
                        break;
                    default:
                        ((TalkActivity) getOwnerActivity()).getActionProcessor().performEmoticonClickAction(item);
                        break;
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN applies the multiply color filter; every other action, including a
            // move, clears it. Returning false lets the click still be handled.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((ImageView) v.findViewById(R.id.image)).setColorFilter(0xFFC0C0C0, PorterDuff.Mode.MULTIPLY);
            } else {
                ((ImageView) v.findViewById(R.id.image)).clearColorFilter();
            }
            return false;
        }

    }
}
