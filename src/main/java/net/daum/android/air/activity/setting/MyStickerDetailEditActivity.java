/*
 * Shows the stickers of one sticker pack in a checkable grid and deletes the checked ones.
 * onCreate reads the pack id and title from the launching intent, builds the grid and buttons,
 * then loads the pack's stickers in the background into mMyStickers, which the inner adapter reads
 * directly. Checking a cell adds its sticker to mDeleteList, the shared selection that also
 * decides whether the delete button is enabled. Deleting sends the selected image keys to the
 * server, removes the stickers and their history locally, broadcasts a reload, sets the result and
 * closes the screen.
 */
package net.daum.android.air.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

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
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.mf.common.task.AsyncTask;

/**
 * 내 스티커 수정 화면 
 */
public class MyStickerDetailEditActivity extends BaseActivity {

    /**
     * Pack id from the intent extra "package", used both to load the pack's stickers and as
     * packageId in the delete request.
     */
    private String mStickerPackId = null;
    /**
     * Stickers of the pack in reversed load order; null until the background load succeeds, and
     * while it is null the adapter reports zero cells.
     */
    private ArrayList<AirMySticker> mMyStickers = null;
    /**
     * Stickers currently checked for deletion, filled and emptied by the cell checkbox listeners
     * and read on the delete task's background thread.
     */
    private Vector<AirMySticker> mDeleteList = new Vector<AirMySticker>();
    private final static boolean TR_LOG = false;
    
    /**
     * Request code for the confirmation popup shown when every sticker is selected; matched in
     * onActivityResult.
     */
    public static final int REQUEST_CONFIRM = 77;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mysticker_detail_edit);
        String title = getIntent().getExtras().getString("name");
        // A missing or empty name extra falls back to the generic edit_sticker title.
        if(ValidationUtils.isEmpty(title)){
        	title = getResources().getString(R.string.edit_sticker);
        }
        setHeaderTitle(title);
        mStickerPackId = getIntent().getExtras().getString("package");
        if (ValidationUtils.isEmpty(mStickerPackId)) {
            AirToastManager.showToastMessageCustom(R.string.db_error_for_update, Toast.LENGTH_SHORT);
            finish();
        }
        initView();
        invalidateDeleteButton();
        reloadStickerData();
    }

    /**
     * Enables the delete button only while at least one sticker is checked; called once at start
     * and after every checkbox change.
     */
    private void invalidateDeleteButton() {
        View deleteButton = findViewById(R.id.okButton);

        if (mDeleteList == null) {
            deleteButton.setEnabled(false);
        } else {
            if (mDeleteList.size() == 0) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only a confirmed answer to the delete-all popup starts the deletion; any other result
    	// leaves the screen open with its selection.
    	if(resultCode == RESULT_OK && requestCode == REQUEST_CONFIRM){
			asyncDeleteExecute();
    	}
    }

    private void initView() {
        final GridView gridView = (GridView) findViewById(R.id.item_list_view);
        gridView.setColumnWidth(UIHelper.convertDipToPixel(this, 80.0F));
        gridView.setVerticalSpacing(UIHelper.convertDipToPixel(this, 10.0F));
        // The -1 resource id is never used for inflation, because getView inflates its own item
        // layout.
        gridView.setAdapter(new MyStickerDetailEditAdapter(this, -1));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox);
				// Toggling the checkbox fires the listener bound in getView, so a tap anywhere on
				// the cell updates mDeleteList and the delete button.
				cb.setChecked(!cb.isChecked());
			}
        });

        TextView deleteButton = findViewByIdWithTextColorState(R.id.okButton, R.drawable.theme_common_red_button_font_color, R.drawable.theme_common_red_button_bg);
        deleteButton.setText(R.string.button_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Deleting every sticker of the pack asks for confirmation first and continues in
            	// onActivityResult; a partial selection is deleted at once. With 5 stickers and 5
            	// checked the popup appears, with 3 checked it does not.
            	if(mDeleteList.size()==mMyStickers.size()){
            		MessagePopup.showPopupForResult(MyStickerDetailEditActivity.this, "", getString(R.string.mysticker_delete_confirm), 3, REQUEST_CONFIRM);	
            	}else{
            		asyncDeleteExecute();
            	}
            }
        });
        TextView cancelButton = findViewByIdWithTextColorState(R.id.cancelButton, R.drawable.theme_common_gray_button_font_color, R.drawable.theme_common_gray_button_bg);
        cancelButton.setText(R.string.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Loads the pack's stickers off the main thread, reverses them and swaps them into
     * mMyStickers; the grid refreshes only when the load succeeded with at least one sticker,
     * otherwise it stays empty.
     */
    private void reloadStickerData() {
        final GridView gridView = (GridView) findViewById(R.id.item_list_view);

        final MyStickerDetailEditAdapter detailAdapter = (MyStickerDetailEditAdapter) gridView.getAdapter();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... param) {
                try {
                    ArrayList<AirMySticker> stickers = AirMyStickerManager.getInstance().getStickerListByPack(mStickerPackId);
                    Collections.reverse(stickers);
                    mMyStickers = stickers;
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result && mMyStickers.size() > 0) {
                    // The adapter keeps no copy of the list, so this makes the grid query getCount
                    // and getItem again against the new mMyStickers.
                    detailAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }
    
    private void asyncDeleteExecute(){
        new AsyncTask<Void, Void, Integer>() {
            // These codes shadow Activity.RESULT_OK inside the task, which is why setResult below
            // names the activity's constant explicitly.
            final static int RESULT_OK = 0;
            final static int RESULT_FAIL_NETWORK = 1;
            final static int RESULT_FAIL_DBERROR = 6;
            
            @Override
            protected void onPreExecute() {
                beginBusy(R.string.delete_profile_photo);
            }
            
            @Override
            protected Integer doInBackground(Void... arg0) {
                try {
                    // The server is called before anything local changes, so an AirHttpException
                    // here leaves the local stickers and history untouched.
                    AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(
                            NetworkC.Url_Pnokeyo.REMOVE_MYSTICKER_ITEM, "POST");
                    httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
                    httpClient.setParameter("packageId", mStickerPackId);
                    StringBuilder sb = new StringBuilder();
                    // Joins image keys with commas and drops the trailing one: keys a and b give
                    // "a,b," then "a,b". The delete button is enabled only with a non-empty
                    // selection, so at least one key is appended.
                    for(AirMySticker sticker : mDeleteList){
                    	sb.append(sticker.getImage()).append(",");
                    }
                    sb.deleteCharAt(sb.length()-1);
                    httpClient.setParameter("photoKeyList", sb);
                    httpClient.request();
                    // Local removal of the stickers and of each one's history runs only after the
                    // request returned; any non-HTTP exception from here or above is reported as a
                    // database error.
                    AirMyStickerManager.getInstance().deleteMyStickers(mDeleteList);
                    for (AirMySticker sticker : mDeleteList) {
                        AirMyStickerManager.getInstance().removeHistory(sticker);
                    }
                    return RESULT_OK;
                } catch (AirHttpException e) {
                    return RESULT_FAIL_NETWORK;
                } catch (Exception e) {
                    return RESULT_FAIL_DBERROR;
                }
            }
            
            @Override
            protected void onPostExecute(Integer result){
                // Every outcome ends the busy state, shows a toast and closes the screen; only
                // success broadcasts the reload action and sets the result.
                endBusy();
                if(result == RESULT_OK){
                    AirToastManager.showToastMessageCustom(R.string.settings_mysticker_delete_complete, Toast.LENGTH_SHORT);
                    Intent intent = new Intent();
                    intent.setAction("net.daum.air.RELOAD_MYSTICKER_DATA");
                    sendBroadcast(intent);

                    //목록에서도 삭제
                    setResult(MyStickerDetailEditActivity.RESULT_OK, getIntent());
                } else if(result == RESULT_FAIL_NETWORK){
                    //http error
                    AirToastManager.showToastMessageCustom(R.string.error_message_network_short, Toast.LENGTH_SHORT);
                }else{
                    AirToastManager.showToastMessageCustom(R.string.db_error, Toast.LENGTH_SHORT);
                }
                finish();
            }
        }.execute();
    }

    /**
     * Adapter over the activity's mMyStickers rather than ArrayAdapter's own storage, which stays
     * empty; getItem, getItemId and getCount are overridden to match.
     */
    private class MyStickerDetailEditAdapter extends ArrayAdapter<AirMySticker> {
        private final LayoutInflater mInflater;
        public MyStickerDetailEditAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public AirMySticker getItem(int position) {
            return mMyStickers != null ? mMyStickers.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return mMyStickers != null ? mMyStickers.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	if(convertView==null){
                convertView = mInflater.inflate(R.layout.mysticker_detail_edit_item, null);
        	}
            final AirMySticker sticker = mMyStickers.get(position);
        	// The cell's tag holds the sticker it was last bound to, so a view reused for the same
        	// sticker skips rebinding entirely.
        	if(!ValidationUtils.isSame(sticker, convertView.getTag())){
				convertView.setTag(sticker);
				
	            final RoundedImageView imageView = (RoundedImageView) convertView.findViewById(R.id.image);
	            imageView.setRadius(15.0F);
	          
	    		View playIconView = convertView.findViewById(R.id.playIcon); 
	            if (sticker.isUmzzal()) {
	            	playIconView.setVisibility(View.VISIBLE);
	            }else{
	            	playIconView.setVisibility(View.INVISIBLE);
	            }
	            
	            CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBox); 
	            // The old listener is removed before restoring the checked state, otherwise
	            // setChecked would add or remove the sticker this recycled view showed before.
	            cb.setOnCheckedChangeListener(null);
	            cb.setChecked(mDeleteList.contains(sticker));
	            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked){
							mDeleteList.add(sticker);
						}else{
							mDeleteList.remove(sticker);
						}
						invalidateDeleteButton();
					}
            	});
	            if(mDeleteList.contains(sticker)){
	            	cb.setChecked(true);
	            }
	            
	            // The image view's tag marks which sticker its pending image belongs to; async
	            // results for a sticker no longer tagged are dropped.
	            if(!ValidationUtils.isSame(sticker, imageView.getTag())){
	            	imageView.setTag(sticker);
		            Drawable d = sticker.getDrawableFromCache(MyStickerDetailEditActivity.this);
		            if(d!=null){
		            	imageView.setImageDrawable(d);
		            }else{
			            new AsyncTask<Void, Void, Drawable>() {
			                @Override
			                protected void onPreExecute() {
			                	//불필요한 로딩이미지 등 방지
			            	  	if(ValidationUtils.isSame(sticker, imageView.getTag())){
			            	  		// Clears the image left from the previous sticker in a
			            	  		// recycled view while the new one loads.
			            	  		imageView.setImageDrawable(null);
			            	  	}
			                }
			
			                @Override
			                protected Drawable doInBackground(Void... arg0) {
			                	//오래걸림
			                	synchronized(MyStickerDetailEditActivity.this){
			                		return sticker.getDrawable(MyStickerDetailEditActivity.this);
			                	}
			                }
			
			                @Override
			                protected void onPostExecute(Drawable d) {
			            	  	if(ValidationUtils.isSame(sticker, imageView.getTag()) && d!=null){
			            	  		imageView.setImageDrawable(d);
			            	  	}
			                }
			            }.execute();
		            }
	            }
        	}
            return convertView;
        }
    }
}
