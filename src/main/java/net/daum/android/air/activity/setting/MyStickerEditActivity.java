/*
 * Shows the user's sticker packs in a list they can reorder by drag and drop, open for detail
 * editing, or delete. The activity owns the pack list, and its inner adapter reads that same list
 * to draw rows. The drag listener callbacks (drag, changed, drop) move entries in the list and
 * mark the row being dragged. onPause writes the new order to the DAO and broadcasts a reload. A
 * delete button opens a confirmation popup, and its OK result starts a background task that
 * removes the pack on the server and then locally.
 */
package net.daum.android.air.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.view.RoundedImageView;
import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.UIHelper;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirMyStickerPack;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.repository.dao.AirMyStickerDao;
import net.daum.mf.common.task.AsyncTask;

/**
 * 마이 스티커 팩 순서 변경 화면
 */
public class MyStickerEditActivity extends BaseActivity implements StickerEditListView.DragDropListener {

    private static final boolean TR_LOG = false;

    /**
     * Request codes passed to startActivityForResult and switched on in onActivityResult to tell
     * the delete confirmation apart from the detail edit screen.
     */
    private static final int REQUEST_CODE_DELETE_STICKER = 0;
    public static final int REQUEST_CODE_DETAIL_EDIT = 1;

    private StickerEditListView mListView;
    /**
     * Backing list shared by the activity and the adapter: getCount, getItem and startDrag all
     * index into it directly, so reordering it here is what reorders the rows.
     */
    private ArrayList<AirMyStickerPack> mStickerPackList;
    private MyStickerEditAdapter mListAdapter;
    /**
     * Pack chosen for deletion, set when its delete button is clicked and read by the background
     * task after the popup returns OK; reset to null once the task finishes, whatever the outcome.
     */
    private AirMyStickerPack mDeletePack;
    /**
     * Becomes true only after a drag actually moves a pack, so onPause skips the DAO write when
     * the order was left alone.
     */
    private boolean mIsListChanged = false;
    /**
	 * 팩 id별 썸네일 비트맵 캐시. onResume에서 비운다.
	 */
    private Map<String, Bitmap> stickerPackCache = new WeakHashMap<String,Bitmap>();
    
    /**
     * Placeholder formatted into the header string and later located by indexOf so its characters
     * can be replaced by the up/down icon image.
     */
    private static final String UPDOWN_ICON_NAME = "/updown/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_edit_activity);
        setHeaderTitle(R.string.edit_mysticker, 1);
        try {
            // When there are no packs, the list, header and adapter are never set up, so the
            // empty-sticker view keeps its default visibility.
            mStickerPackList = AirMyStickerManager.getInstance().getAllMyStickerPack();
            if(mStickerPackList != null && mStickerPackList.size() > 0) {
                initView();
                creatListHeaderView();
                // The adapter is not handed the list; it overrides getItem and getCount to read
                // mStickerPackList, which is why reassigning that field in onResume is enough for
                // the refresh.
                mListAdapter = new MyStickerEditAdapter(this, R.layout.sticker_edit_list_row);
                mListView.setAdapter(mListAdapter);
                mListView.setDragDropListener(this);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onItemClick(AdapterView<?> parent,View view,int position, long id) {
                        // 헤더 뷰가 있으므로 position은 1부터 시작한다
                        AirMyStickerPack pack = mStickerPackList.get(position-1);                        
                        // Only packs whose type equals "C" open the detail edit screen; tapping
                        // any other pack does nothing.
                        if(ValidationUtils.isSame(pack.getType(),"C")){
                            Intent i = new Intent(MyStickerEditActivity.this,MyStickerDetailEditActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("package", pack.getPackId());
                            i.putExtra("name",pack.getPackName());                    
                            startActivityForResult(i,REQUEST_CODE_DETAIL_EDIT);
                        }
                    }
                });
            }
        } catch (Exception e) {
            AirToastManager.showToastMessageCustom(R.string.db_error_for_update, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Reloads packs on every resume so that changes made in the detail edit screen appear,
            // replacing the list object the adapter reads.
            mStickerPackList = AirMyStickerManager.getInstance().getAllMyStickerPack();
            if(mStickerPackList != null && mStickerPackList.size() > 0) {
            	// Clearing the thumbnail cache forces getView to fetch each pack's thumbnail
            	// again, since a detail edit may have changed it.
            	stickerPackCache.clear();
                mListAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            AirToastManager.showToastMessageCustom(R.string.db_error_for_update, 0);
        }
    }    
    
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(mIsListChanged) {
            // The whole list is saved in its current order; the reload broadcast goes out only if
            // the DAO reports success, otherwise a toast shows the failure.
            if(AirMyStickerDao.getInstance().updatePackListByOrders(mStickerPackList)){
                Intent i = new Intent();
                i.setAction("net.daum.air.RELOAD_MYSTICKER_DATA");
                sendBroadcast(i);
            }
            else{
                AirToastManager.showToastMessageCustom(R.string.db_error_for_update, 0);                
            }		
        }
    }

    private void initView(){
        mListView = (StickerEditListView)findViewById(R.id.sticker_edit_list);
        mListView.setSelector(new ColorDrawable(getResources().getColor(R.color.transparent)));
        findViewById(R.id.empty_sticker_view).setVisibility(View.GONE);

    }

    private void creatListHeaderView() {
        // Builds the non-scrolling top row that explains how to reorder; it occupies adapter
        // position 0, so every list position below is shifted by one.
        LinearLayout header = (LinearLayout)getLayoutInflater().inflate(R.layout.sticker_editlist_header,null);	

        SpannableStringBuilder ssb = new SpannableStringBuilder(Html.fromHtml(getString(R.string.settings_sticker_edit_main,UPDOWN_ICON_NAME)));
        
        // The HTML is parsed before searching, so the index refers to the rendered text that the
        // span is applied to.
        int iStart = ssb.toString().indexOf(UPDOWN_ICON_NAME);
        int iEnd = iStart + UPDOWN_ICON_NAME.length();
        Drawable d = getResources().getDrawable(R.drawable.sticker_img_updown);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // The ImageSpan covers exactly the placeholder's characters, which makes the icon appear
        // in their place. For example, a placeholder at index 12 gives a span over 12 to 20,
        // because the placeholder is eight characters long.
        ssb.setSpan(new ImageSpan(d), iStart, iEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tv = (TextView) header.findViewById(R.id.header_main_text);
        tv.setText(ssb);

        TextView tvReason = (TextView) header.findViewById(R.id.header_sub_text);
        tvReason.setText(R.string.settings_mysticker_edit_sub);
        tvReason.setTextColor(getResources().getColor(R.color.red));

        // Making the header clickable lets it consume its own taps.
        header.setClickable(true);
        mListView.addHeaderView(header);

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so cancelling the delete popup leaves
        // mDeletePack set until the next delete click overwrites it.
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
                case REQUEST_CODE_DELETE_STICKER : {
                    new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected void onPreExecute() {
                            beginBusy(R.string.delete_profile_photo);
                        };
                        @Override
                        protected Integer doInBackground(Void... arg0) {
                            // 0: 성공, 1: 네트워크 오류, 6: DB 오류
                            int result = 0;
                            try {
                                AirMyStickerDao dao = AirMyStickerDao.getInstance();
                                // The pack's stickers are read before the pack is deleted, so
                                // their history entries can still be removed afterwards.
                                ArrayList<AirMySticker> deleteSticker = dao.selectMyStickerListByPack(mDeletePack.getPackId());
                                AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.REMOVE_MYSTICKER_ITEM, "POST");
                                httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
                                httpClient.setParameter("packageId", mDeletePack.getPackId());
                                // If the server request throws AirHttpException, the local delete
                                // below is skipped and the pack stays both in the database and on
                                // screen.
                                httpClient.request();
                                dao.deleteMyStickerPack(mDeletePack);
                                for(AirMySticker sticker:deleteSticker){
                                    AirMyStickerManager.getInstance().removeHistory(sticker);
                                }
                            } catch (AirHttpException e) {
                                result = 1;
                            } catch (Exception e) {
                                result = 6;
                            }
                            return result;
                        }
                        @Override
                        protected void onPostExecute(Integer result){
                            endBusy();
                            if(result == 0) {
                                // The pack is removed from the in-memory list only on success, so
                                // the row disappears without reloading from the database.
                                mStickerPackList.remove(mDeletePack);
                                mListAdapter.notifyDataSetChanged();
                                Intent i = new Intent();
                                i.setAction("net.daum.air.RELOAD_MYSTICKER_DATA");
                                sendBroadcast(i);
                            }
                            else if (result == 1) {
                                AirToastManager.showToastMessageCustom(R.string.error_message_network_short, 0);
                            }
                            else {
                                AirToastManager.showToastMessageCustom(R.string.db_error, 0);
                            }
                            mDeletePack = null;
                        }
                    }.execute();
                }
                break;
                case REQUEST_CODE_DETAIL_EDIT:
                	//상세 편집 결과를 반영하도록 목록을 다시 그린다
                    if (mListAdapter != null) {
                        mListAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void drag(int current) {
        // The listener reports list positions that include the header, so subtracting one turns
        // them into indexes into mStickerPackList.
        mListAdapter.startDrag(current - 1);
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void changed(int current, int position) {
        if (mStickerPackList != null && current != position) {
            // Moves the pack to the index under the finger. For example, current 3 and position 1
            // take the item at index 2 and insert it at index 0, so the third pack becomes the
            // first.
            AirMyStickerPack pack = mStickerPackList.remove(current-1);
            mStickerPackList.add(position-1, pack);
            mListAdapter.notifyDataSetChanged();            
            // The hidden drag marker is moved to the pack's new index so that the empty slot
            // follows the finger.
            mListAdapter.startDrag(position-1);            
            mIsListChanged = true;
        }
    }

    @Override
    public void drop(int current) {        
        // Clearing the selection makes every row visible again; the new order is kept in the list
        // and saved only in onPause.
        mListAdapter.stopDrag();
        mListAdapter.notifyDataSetChanged();
    }

    
    /**
     * Draws each pack row and doubles as the click listener for every row's delete button.
     */
    private class MyStickerEditAdapter extends ArrayAdapter<AirMyStickerPack> implements View.OnClickListener {
        private final LayoutInflater mInflater;
        /**
         * Pack currently being dragged; its row is drawn invisible so the list shows an empty slot
         * where it will drop.
         */
        private AirMyStickerPack mSelecetPack;
        
        public MyStickerEditAdapter(Context context, int viewId) {
            super(context, viewId);
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
       
        @Override
        public AirMyStickerPack getItem(int position) {
            return mStickerPackList != null ? mStickerPackList.get(position) : null;
        }
  
        @Override
        public long getItemId(int position) {
            // The position itself serves as the id because packs move around while the user drags.
            return position;
        }
  
        @Override
        public int getCount() {
            return mStickerPackList != null ? mStickerPackList.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.sticker_edit_list_row, null);
                
                RoundedImageView image = (RoundedImageView)view.findViewById(R.id.thumb_image);
                image.setRadius(UIHelper.convertDipToPixel(MyStickerEditActivity.this, 10.0F));
            }
            AirMyStickerPack pack = getItem(position);    
            // The title, delete button and thumbnail frame are rebound only when the recycled view
            // last showed a different pack; the status text, thumbnail and visibility below are
            // refreshed on every call.
            if(!ValidationUtils.isSame(view.getTag(), pack)){
                view.setTag(pack);                
                TextView title = (TextView) view.findViewById(R.id.title_text);
                title.setText(pack.getPackName());
                View btn = view.findViewById(R.id.delete_button);
                btn.setOnClickListener(this);
                btn.setTag(pack);                
                View frame = view.findViewById(R.id.thumb_image_frame);
                if(ValidationUtils.isSame("C", pack.getType())){
                    frame.setVisibility(View.VISIBLE);
                }
                else{
                    frame.setVisibility(View.INVISIBLE);
                }
            }
            
            // The count is formatted into a different string for packs of type "C".
            TextView status = (TextView)view.findViewById(R.id.status_text);
            if(ValidationUtils.isSame(pack.getType(),"C")){
                status.setText(getString(R.string.sticker_download_enable_with_num_and_editable,pack.getCount()));
            }
            else{
                status.setText(getString(R.string.sticker_download_enable_with_num,pack.getCount()));
            }
            
            
            ImageView image = (ImageView) view.findViewById(R.id.thumb_image);
            Bitmap iamgeBitmap = null;
            try {
                // The cache is keyed by pack id; on a hit, the cached bitmap is wrapped in a new
                // BitmapDrawable rather than reading the pack's thumbnail again.
                iamgeBitmap = stickerPackCache.get(pack.getPackId());
                if(iamgeBitmap == null){
	            	Drawable d = pack.getThumbnail();
	            	image.setImageDrawable(d);
	            	// The thumbnail is cast to BitmapDrawable to cache its bitmap. If the cast
	            	// fails or getThumbnail throws, the catch below clears the image.
	            	iamgeBitmap = ((BitmapDrawable)d).getBitmap();
	            	stickerPackCache.put(pack.getPackId(), iamgeBitmap);
                }
                else{
                	image.setImageDrawable(new BitmapDrawable(getResources(),iamgeBitmap));
                }
            } catch (Exception e) {
                image.setImageDrawable(null);
            }
            
            // 드래그 중인 팩은 숨긴다
            if(ValidationUtils.isSame(pack, mSelecetPack)) {
                view.setVisibility(View.INVISIBLE);
            }
            else {
                view.setVisibility(View.VISIBLE);
            }
            
            return view;
        }
        

        
        public void startDrag(int position) {            
            // Takes an index into mStickerPackList, already adjusted for the header by the caller.
            mSelecetPack = mStickerPackList.get(position);
        }

        public void stopDrag() {
            mSelecetPack = null;            
        }
        
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.delete_button) {
                // Every delete button is tagged with its pack in getView, and this check guards
                // against any other tag.
                if(v.getTag() instanceof AirMyStickerPack){
                    mDeletePack = (AirMyStickerPack)v.getTag();
                    Intent i = new Intent(MyStickerEditActivity.this, MessagePopup.class);
                    i.putExtra("message_popup_title", getString(R.string.mysticker_delete));
                    i.putExtra("message_popup_message", getString(R.string.mysticker_delete_comment));
                    i.putExtra("message_popup_buttontype", 3);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The popup's answer returns through onActivityResult under
                    // REQUEST_CODE_DELETE_STICKER, where the pack stored in mDeletePack is
                    // deleted.
                    startActivityForResult(i, REQUEST_CODE_DELETE_STICKER);
                }
            }
        }

    }

}
