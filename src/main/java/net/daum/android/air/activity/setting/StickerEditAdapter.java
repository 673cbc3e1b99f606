/*
 * Binds each sticker pack's title, downloaded-sticker count and thumbnail into rows inflated from
 * the given layout. A drag is tracked by pack, not by position: startDrag picks the pack at a
 * position, and every later getView hides the row holding that pack until stopDrag clears it. The
 * hidden slot therefore follows the pack while the caller reorders the shared list. All delete
 * buttons share this adapter as their click listener and carry their row's pack as tag.
 */
package net.daum.android.air.activity.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.RoundedImageView;
import net.daum.android.air.common.UIHelper;
import net.daum.android.air.domain.AirStickerPack;

/**
 * Rows of the downloaded sticker packs on the edit screen. The pack being dragged keeps its slot
 * but is not drawn; each row's delete button reports its pack to the ActionListener.
 */
public class StickerEditAdapter extends BaseAdapter implements View.OnClickListener {

	public interface ActionListener {
		void onDeleteButtonClick(AirStickerPack packInfo);
	}

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final int mLayoutId;
	private final ActionListener mActionListener;
	private ArrayList<AirStickerPack> mList;
	private AirStickerPack mDragPack;

	public StickerEditAdapter(Context context, int layoutId, ActionListener actionListener) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mLayoutId = layoutId;
		mActionListener = actionListener;
	}

	/**
	 * The list is shared with the caller, who changes it and calls notifyDataSetChanged().
	 */
	public void setList(ArrayList<AirStickerPack> list) {
		mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Until setList is called there is no list, so the adapter reports no rows.
		return mList != null ? mList.size() : 0;
	}

	@Override
	public AirStickerPack getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Only a freshly inflated row gets this one-time setup; recycled rows keep their rounded
		// thumbnail, hidden frame and listener.
		if (view == null) {
			view = mInflater.inflate(mLayoutId, null);
			((RoundedImageView) view.findViewById(R.id.thumb_image)).setRadius(UIHelper.convertDipToPixel(mContext, 10.0F));
			view.findViewById(R.id.thumb_image_frame).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.delete_button).setOnClickListener(this);
		}
		AirStickerPack pack = getItem(position);
		((TextView) view.findViewById(R.id.title_text)).setText(pack.getTitle());
		((TextView) view.findViewById(R.id.status_text)).setText(mContext.getString(R.string.sticker_download_enable_with_num,
				pack.getDownloadedStickerCount()));
		((ImageView) view.findViewById(R.id.thumb_image)).setImageDrawable(pack.getDrawable(mContext));
		// Re-tagged on every bind, so a recycled button reports the pack it now shows, not the one
		// it was first made for.
		view.findViewById(R.id.delete_button).setTag(pack);
		// Set both ways on every bind, since a recycled view may still be hidden from an earlier
		// drag.
		view.setVisibility(pack.equals(mDragPack) ? View.INVISIBLE : View.VISIBLE);
		return view;
	}

	public void startDrag(int position) {
		mDragPack = mList.get(position);
	}

	public void stopDrag() {
		mDragPack = null;
	}

	@Override
	public void onClick(View v) {
		// The instanceof test also passes over a null tag.
		if (mActionListener != null && v.getTag() instanceof AirStickerPack) {
			mActionListener.onDeleteButtonClick((AirStickerPack) v.getTag());
		}
	}
}
