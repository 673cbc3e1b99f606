/*
 * Screen for reordering and deleting stored sticker packs. onCreate loads all packs from
 * AirStickerDao, attaches each pack's downloaded sticker count, and shows either the list with an
 * instruction header or the empty view. Drag callbacks from StickerEditListView reorder
 * mStickerPackList in memory and mark it changed, and onPause writes the new order through the
 * DAO. Deletion goes through a confirmation popup; on OK the download manager resets the pack and
 * calls onComplete, which removes the list entry at the remembered index. List positions count the
 * header row, so callbacks subtract one.
 */
package net.daum.android.air.activity.setting;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirStickerDownloadManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.domain.AirStickerPack;
import net.daum.android.air.repository.dao.AirStickerDao;

public class StickerEditActivity extends BaseActivity implements StickerEditListView.DragDropListener,
		AirStickerDownloadManager.CompleteListener {

	/**
	 * Placeholder inserted into the header string and then covered by an image span.
	 */
	private static String UPDOWN_ICON_NAME = "/updown/"; 
	
	private static final int REQUEST_CODE_DELETE_STICKER = 0;
	
	private StickerEditListView mListView;
	private StickerEditAdapter mListAdapter;
	private LinearLayout mEmptyView;
	private ArrayList<AirStickerPack> mStickerPackList;
	/**
	 * Set by a reorder or a successful delete; onPause saves the list only when it is true.
	 */
	private boolean mIsListChanged = false;
	/**
	 * Index remembered between the delete click, the popup result and onComplete, so one deletion
	 * is tracked at a time.
	 */
	private int mDeletePackListIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticker_edit_activity);
		
		// 헤더 셋팅
		setHeaderTitle(R.string.edit_sticker, 1);
		
		// 초기화 
		initView();

		// UI 셋팅
		try {
            // On a load failure the method returns before any list setup, leaving mStickerPackList
            // null; changed() checks for that.
            mStickerPackList = AirStickerDao.getInstance().selectAllStickerPack();
        } catch (Exception e) {
            AirToastManager.showToastMessageCustom(R.string.db_error_for_update, Toast.LENGTH_SHORT);
            return;
        }
		
		// 모든 팩의 스티커 다운로드 정보를 메모리에 적재한다.
        ArrayList<AirStickerDao.StickerPackDownloadInfo> stickerCountInfos = AirStickerDao.getInstance().getAllPackStickerDownloadInfo();
        
        // 위에 적재한걸로, 테마 팩에 스티커 팩 갯수 셋팅
        for ( AirStickerPack packInfo : mStickerPackList  ) {
             // Reset to 0 first so a pack with no matching download info shows zero. The first
             // entry whose theme name equals the pack name supplies the count.
             packInfo.setDownloadedStickerCount(0);
            for( AirStickerDao.StickerPackDownloadInfo info : stickerCountInfos  ) {
                if ( packInfo.getPack().equals(info.mThemeName) ) {
                    packInfo.setDownloadedStickerCount(info.mCount);
                    break;
                }                    
            }
        }
		
		// The header and adapter are attached only when there are packs; otherwise the list is
		// hidden and the empty view is left showing.
		if ( mStickerPackList.size() > 0 ) {
			creatListHeaderView();
			mListView.setAdapter(mListAdapter);
			mListView.setDragDropListener(this);
			mListAdapter.setList(mStickerPackList);
			
			mEmptyView.setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void onPause() {
		if ( mIsListChanged ) {
			// Hands the current in-memory order to the DAO. On success the download manager is
			// told packs changed; on failure a DB error toast is shown.
			if ( AirStickerDao.getInstance().updatePackListByOrders(mStickerPackList) ) {
				AirStickerDownloadManager.getInstance().onPackUpdate();
			} else {
				AirToastManager.showToastMessageCustom(R.string.db_error_for_update, Toast.LENGTH_SHORT);
			}
		}
		super.onPause();
	}

	private void initView() {
		mListView = (StickerEditListView)findViewById(R.id.sticker_edit_list);
		// A transparent selector suppresses the default row highlight, leaving drag feedback to
		// the adapter.
		mListView.setSelector(new ColorDrawable(getResources().getColor(R.color.transparent)));
		mEmptyView = (LinearLayout) findViewById(R.id.empty_sticker_view);
		
		// 다운로드 버튼 리스너
		mEmptyView.findViewById(R.id.download_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes this screen and opens the sticker tab with CLEAR_TOP, so the user goes to
				// download packs instead.
				StickerEditActivity.this.finish();
				startActivity(new Intent(StickerEditActivity.this, StickerTabActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		});
		
		// 리스트 버튼 리스너
		mListAdapter = new StickerEditAdapter(this, R.layout.sticker_edit_list_row, new StickerEditAdapter.ActionListener() {
			
			// 리스트 삭제 버튼 클릭
			@Override
			public void onDeleteButtonClick(AirStickerPack packInfo) {
				// Matches by pack name rather than by object. The first match's index is stored,
				// then the confirmation popup opens and the loop stops.
				for ( int i = 0; i < mStickerPackList.size(); i++) {
					AirStickerPack themeInfo = mStickerPackList.get(i);
					if ( themeInfo.getPack().equals(packInfo.getPack()) ) {
						// 해당 아이템 찾았다.
						mDeletePackListIndex = i;
						
						Intent intent = new Intent(StickerEditActivity.this, MessagePopup.class);
						intent.putExtra("message_popup_title", getString(R.string.sticker_delete));
						
						// The popup message differs depending on whether the pack can be
						// downloaded again.
						if (packInfo.isDownloadable()) {
						    intent.putExtra("message_popup_message", getString(R.string.sticker_delete_comment));
						} else {
						    intent.putExtra("message_popup_message", getString(R.string.sticker_delete_comment_download_disable));
						}
						intent.putExtra("message_popup_buttontype", 3);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
						startActivityForResult(intent, REQUEST_CODE_DELETE_STICKER);
						break;
					}
				}
			}
		});
	}

	private void creatListHeaderView() {
		
		// 헤더 생성
		LinearLayout headerView = (LinearLayout)getLayoutInflater().inflate(R.layout.sticker_editlist_header, null);
		
		// 이미지 삽입
		SpannableStringBuilder sb = new SpannableStringBuilder(Html.fromHtml(getString(R.string.settings_sticker_edit_main, UPDOWN_ICON_NAME)));
		String content = sb.toString();
		int startIndex = content.indexOf(UPDOWN_ICON_NAME);
		int endIndex = startIndex + UPDOWN_ICON_NAME.length();
		if ( startIndex >= 0 ) {
			Drawable drawable =  getResources().getDrawable(R.drawable.sticker_img_updown);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			sb.setSpan(new ImageSpan(drawable), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		// 재설정
		TextView mainTextView = (TextView)headerView.findViewById(R.id.header_main_text);
		TextView subTextView = (TextView)headerView.findViewById(R.id.header_sub_text);
		mainTextView.setText(sb);
		subTextView.setText(R.string.settings_sticker_edit_sub);
		// The header consumes its own taps, so touching it is not treated as touching a pack.
		headerView.setClickable(true);
		
		mListView.addHeaderView(headerView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled popup is ignored; the stored index stays, but nothing is deleted.
		if ( resultCode != RESULT_OK ) return;
		
		switch ( requestCode ) {
		/* 스티커 삭제 */
		case REQUEST_CODE_DELETE_STICKER:
			// Passes this activity as the listener, so the result of the reset arrives in
			// onComplete.
			AirStickerDownloadManager.getInstance().initilizeStickerTheme(this, mStickerPackList.get(mDeletePackListIndex).getPack(), this);
			break;
		}
	}

	@Override
	public void onComplete(boolean isSuccess) {
		if ( isSuccess) {
			// Only a successful reset removes the row. setResult tells the caller that the packs
			// changed, and removing the last pack swaps the list for the empty view.
			mStickerPackList.remove(mDeletePackListIndex);
			mListAdapter.notifyDataSetChanged();
			mIsListChanged = true;
			setResult(RESULT_OK);
			
			if ( mStickerPackList.size() == 0 ) {
				mListView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void drag(int position) {
		// Row 0 is the header, so list position 3 maps to adapter index 2.
		mListAdapter.startDrag( position - 1 ); // 헤더 + 1 
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void changed(int from, int to) {
		if ( mStickerPackList == null ) return;
		if ( from == to ) return;
		
		// 순서 변경
		AirStickerPack themeInfoItem = mStickerPackList.remove(from - 1);  // 헤더 + 1 
		mStickerPackList.add(to - 1, themeInfoItem);  // 헤더 + 1 
		mListAdapter.notifyDataSetChanged();
		
		// 미리보기를 위한 current list 설정
		mListAdapter.startDrag(to - 1);
		mIsListChanged = true;
	}

	@Override
	public void drop(int position) {
		// Clears the drag highlight only; the new order is already in mStickerPackList and is
		// saved in onPause.
		mListAdapter.stopDrag();
		mListAdapter.notifyDataSetChanged();
	}
	
}
