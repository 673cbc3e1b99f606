/*
 * Renders a channel message row in the talk list and handles taps on its image and event button.
 * bind shows the emoticon-converted, linkified text. Unless a delete is in progress, it also reads
 * the message's attach metadata JSON: parseAttachDataType picks text, image or event from the
 * "imgCnt" and "evtCnt" counts, and parseAttachData builds a ChannelMessage from the "contentList"
 * array. The click handlers parse the same metadata string again on every tap instead of caching
 * it, so what a row shows and what its tap does come from the same data. Thumbnails may arrive
 * later through a listener, which uses the target view's tag to decide whether the drawable still
 * applies.
 */
package net.daum.android.air.activity.talk.row;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.channel.media.ChannelImageGalleryActivity;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.business.AirImageDownloadManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.UIHelper;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.network.was.WasMediaManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelTalkRowState extends FromTalkRowState {
    /**
     * Pixel size of the event button icon, computed on the first event row bound by this instance
     * and reused afterwards, including inside the asynchronous image callback; 0 means not yet
     * computed.
     */
    private int mButtonDrawableSize = 0;
    
    /**
     * Values returned by parseAttachDataType; TEXT is the default when neither count is positive,
     * and it adds nothing beyond the text bubble.
     */
    private static final int CHANNEL_MSG_TYPE_TEXT = 0;
    private static final int CHANNEL_MSG_TYPE_IMAGE = 1;
    private static final int CHANNEL_MSG_TYPE_EVENT = 2;
    
    public ChannelTalkRowState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    /**
     * Fills the channel row after the base class has bound the shared row parts. The attachment
     * branch is taken only when no delete is in progress, so rows in delete mode show text only,
     * with link clicks disabled.
     */
    @Override
    public void bind(TalkRow talkRow, AirMessage currentTalk, boolean bDeleteInProgress) {
        super.bind(talkRow, currentTalk, bDeleteInProgress);
        
        TalkRowUIHolder viewHolder = talkRow.getUIHolder();
        // The channel layout fields used below must be initialized before any of them is touched.
        viewHolder.initializeFromChannelLayout();
        
        viewHolder.mFromChannelContentField.setText(AirEmoticonManager.getInstance().getTextWithEmoticon(currentTalk.getContent(), false));
        addLinkfy(viewHolder.mFromChannelContentField, currentTalk);
        
        if (bDeleteInProgress) {
            // Clearing the movement method turns off link tapping while rows are being chosen for
            // deletion, and clearFocus drops any focus the text view had taken.
            viewHolder.mFromChannelContentField.setMovementMethod(null);
            viewHolder.mFromChannelContentField.clearFocus();
        } else {
            viewHolder.mFromChannelContentField.setMovementMethod(LinkMovementMethod.getInstance());
            
            final String attachData = currentTalk.getAttachMetadata();
            // Type and content are parsed separately: the type comes from the counts and the
            // content from "contentList". A message with imgCnt > 0 but no "I" entries still shows
            // the additional panel, but the image layout stays untouched because the list guard
            // below fails.
            int nAttachItemType = parseAttachDataType(attachData);
            final ChannelMessage channelMessage = parseAttachData(attachData);

            if (nAttachItemType == CHANNEL_MSG_TYPE_IMAGE) {
                viewHolder.mFromChannelAdditionalPanel.setVisibility(View.VISIBLE);
                
                final ImageView photoField = viewHolder.mFromChannelImageField;
                Bitmap bm = null;
                
                // The image part needs a parsed message with at least one image key;
                // parseAttachData returns null when "contentList" is missing.
                if (channelMessage != null && channelMessage.getImageKeyList() != null && channelMessage.getImageKeyList().size() > 0) {
                    viewHolder.mFromChannelImageLayout.setVisibility(View.VISIBLE);
                    
                    // Only the first image is shown as the thumbnail; with three images the first
                    // key is loaded and the count label reads 3.
                    String photoUri = (String) channelMessage.getImageKeyList().get(0);
                    // 이미지가 2개 이상인 경우만 개수를 보여주기 위해 2개 이상일 경우에만
                    // count 표시해주고, 1개일 경우 숨김.
                    if (channelMessage.getImagecontentList().size() > 1) {
                        // The caption list and the key list always have the same size, because
                        // parseAttachData appends to both only after reading both values. Counting
                        // captions therefore counts images.
                        viewHolder.mFromChannelImageCount.setText(mTalkActivity.getString(R.string.friends_profile_phto_count,
                                channelMessage.getImagecontentList().size()));
                        viewHolder.mFromChannelImageCount.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.mFromChannelImageCount.setVisibility(View.GONE);
                    }
                    
                    if (!ValidationUtils.isEmpty(photoUri)) {
                        // The tag is set before the request so the listener can compare it with
                        // the url it reports and skip the drawable if the view has been bound to
                        // another image since.
                        photoField.setTag(photoUri);
                        // A non-null return is drawn at once. Otherwise the placeholder below is
                        // shown until the listener supplies a matching drawable.
                        bm = WasMediaManager.getInstance().getImageThumbnail(photoUri, false, new AirImageDownloadManager.ImageLoadedListener() {
                            @Override
                            public void imageLoaded(String url, String dummy, Drawable imageDrawable) {
                                Object tag = photoField.getTag();
                                if (tag instanceof String && ValidationUtils.isSame((String) tag, url)) {
                                    photoField.setImageDrawable(imageDrawable);
                                }
                            }
                        });
                    }
                    if (bm != null) {
                        viewHolder.mFromChannelImageField.setImageDrawable(new BitmapDrawable(bm));
                    } else {
                        viewHolder.mFromChannelImageField.setImageResource(R.drawable.img_no_pic_an);
                    }
                }
            } else if (nAttachItemType == CHANNEL_MSG_TYPE_EVENT) {
                // Computed from 37 scaled by device density, and only once, since the result is
                // the same for every row.
                if (mButtonDrawableSize == 0) {
                    mButtonDrawableSize = UIHelper.computePixelSizeByDeviceDensity(mTalkActivity, 37);
                }
                
                viewHolder.mFromChannelAdditionalPanel.setVisibility(View.VISIBLE);
                viewHolder.mFromChannelLinkButton.setVisibility(View.VISIBLE);
                
                final TextView photoField = viewHolder.mFromChannelLinkButton;
                Bitmap bm = null;
                // The button image is optional; without it the default link icon is used.
                if (channelMessage != null && !ValidationUtils.isEmpty(channelMessage.getEventBtnImageKey())) {
                    // The tag holds the media key taken from the button image url; the listener
                    // applies the icon only when its url argument equals this tag.
                    photoField.setTag(FileUtils.getMediaKeyFromUrl(channelMessage.getEventBtnImageKey()));
                    bm = WasMediaManager.getInstance().getImageThumbnail(channelMessage.getEventBtnImageKey(), false, new AirImageDownloadManager.ImageLoadedListener() {
                        @Override
                        public void imageLoaded(String url, String dummy, Drawable imageDrawable) {
                            Object tag = photoField.getTag();
                            if (tag instanceof String && ValidationUtils.isSame((String) tag, url)) {
                                // setCompoundDrawables uses the drawable's own bounds, so they
                                // must be set first or the icon would not be sized; both paths use
                                // the same square size.
                                imageDrawable.setBounds(0, 0, mButtonDrawableSize, mButtonDrawableSize);
                                photoField.setCompoundDrawables(imageDrawable, null, null, null);
                            }
                        }
                    });
                }
                if (bm != null) {
                    Drawable drawable = new BitmapDrawable(bm);
                    drawable.setBounds(0, 0, mButtonDrawableSize, mButtonDrawableSize);
                    viewHolder.mFromChannelLinkButton.setCompoundDrawables(drawable, null, null, null);
                } else {
                    // Fallback icon; the intrinsic-bounds variant sizes it from the resource
                    // itself.
                    viewHolder.mFromChannelLinkButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.talk_ico_link, 0, 0, 0);
                }

                // The label is cleared to null when no metadata could be parsed, so the button
                // does not keep text left over from an earlier binding.
                viewHolder.mFromChannelLinkButton.setText(channelMessage != null ? channelMessage.getEventBtnLabel() : null);
            }
        }
    }
    
    /**
     * Opens the gallery with every image key and caption, starting at index 0. It does nothing for
     * non-image messages or when "contentList" is absent.
     */
    @Override
    public void performChannelImageClickAction(AirMessage currentTalk) {
        final String attachData = currentTalk.getAttachMetadata();
        int nAttachItemType = parseAttachDataType(attachData);
        
        if (nAttachItemType == CHANNEL_MSG_TYPE_IMAGE) {
            final ChannelMessage channelMessage = parseAttachData(attachData);
            // 선택한 이미지 심플 뷰
            if (channelMessage != null) {
                ChannelImageGalleryActivity.invokeActivity(mTalkActivity, channelMessage.getImageKeyList(),
                        channelMessage.getImagecontentList(), 0);
            }
        }
    }

    /**
     * Opens the event target with the button label and target url taken from the last "E" entry.
     * It does nothing unless the metadata's type is event.
     */
    @Override
    public void performChannelEventButtonClickAction(AirMessage currentTalk) {
        final String attachData = currentTalk.getAttachMetadata();
        int nAttachItemType = parseAttachDataType(attachData);
        
        if (nAttachItemType == CHANNEL_MSG_TYPE_EVENT) {
            final ChannelMessage channelMessage = parseAttachData(attachData);
            if (channelMessage != null) {
                LinkifyWrappingActivity.invokeActivityWithNativeBrowserCheck(mTalkActivity, channelMessage.getEventBtnLabel(), channelMessage.getEventBtnTarget(), 3, 1);
            }
        }
    }
    
    /**
     * Long press uses the shared long-click handling from the base class.
     */
    @Override
    public void performBubbleLongClickAction(AirMessage currentTalk) {
        showLongClickAction(currentTalk);
    }
    
    /**
     * The image count takes precedence: imgCnt 2 with evtCnt 1 gives IMAGE. A missing key reads as
     * 0, so metadata without either count, or with zero or negative counts, gives TEXT.
     */
    private int parseAttachDataType(String attachData) {
        int returnType = CHANNEL_MSG_TYPE_TEXT;
        
        int nImageCount = JsonUtil.optInt(attachData, "imgCnt", 0);
        int nEventCount = JsonUtil.optInt(attachData, "evtCnt", 0);
        
        if (nImageCount > 0) {
            returnType = CHANNEL_MSG_TYPE_IMAGE;
        } else if (nEventCount > 0) {
            returnType = CHANNEL_MSG_TYPE_EVENT;
        }
        return returnType;
    }

    /**
     * Returns null only when there is no "contentList" array; otherwise it returns a message that
     * may be empty. "I" entries need "image", and their "text" defaults to "". "E" entries need
     * "text" and "link", and "image" is optional. A later "E" overwrites an earlier one. Entries
     * missing a required field are skipped silently, and other type codes are ignored.
     */
    private ChannelMessage parseAttachData(String attachData) {
        ChannelMessage retMessage = null;
        
        final JSONArray jAry = JsonUtil.optJSONArray(attachData, "contentList");
        if (jAry != null) {
            retMessage = new ChannelMessage();
            
            for (int i = 0; i < jAry.length(); i++) {
                JSONObject jSon = jAry.optJSONObject(i);
                String contentType = JsonUtil.optString(jSon, "type", null);
                
                if (ValidationUtils.isSame(contentType, "I")) {
                    try {
                        String imKey = JsonUtil.getString(jSon, "image");
                        String imText = JsonUtil.optString(jSon, "text", "");
                        retMessage.addImageKeyList(imKey);
                        retMessage.addImagecontentList(imText);
                    } catch (JSONException e) {
                    }
                } else if (ValidationUtils.isSame(contentType, "E")) {
                    try {
                        String linkText = JsonUtil.getString(jSon, "text");
                        String linkUrl = JsonUtil.getString(jSon, "link");
                        String btnImage = JsonUtil.optString(jSon, "image", null);
                        retMessage.setEventBtnImageKey(btnImage);
                        retMessage.setEventBtnLabel(linkText);
                        retMessage.setEventBtnTarget(linkUrl);
                    } catch (JSONException e) {
                    }
                }
            }
        }
        
        return retMessage;
    }
    
    /**
     * Parsed contents of a channel message; the image key and caption lists are parallel, index
     * for index.
     */
    private static class ChannelMessage {
        private ArrayList<String> mImageKeyList = null;
        private ArrayList<String> mImagecontentList = null;
        private String mEventBtnImageKey = null;
        private String mEventBtnLabel = null;
        private String mEventBtnTarget = null;
        
        public ChannelMessage() {
            mImageKeyList = new ArrayList<String>();
            mImagecontentList = new ArrayList<String>();
        }
        
        public ArrayList<String> getImageKeyList() {
            return this.mImageKeyList;
        }
        
        public void addImageKeyList(String mediaKey) {
            this.mImageKeyList.add(mediaKey);
        }
        
        public ArrayList<String> getImagecontentList() {
            return this.mImagecontentList;
        }
        
        public void addImagecontentList(String imagecontent) {
            this.mImagecontentList.add(imagecontent);
        }
        
        public String getEventBtnImageKey() {
            return this.mEventBtnImageKey;
        }
        
        public void setEventBtnImageKey(String eventBtnImageKey) {
            this.mEventBtnImageKey = eventBtnImageKey;
        }
        
        public String getEventBtnLabel() {
            return this.mEventBtnLabel;
        }
        
        public void setEventBtnLabel(String eventBtnLabel) {
            this.mEventBtnLabel = eventBtnLabel;
        }
        
        public String getEventBtnTarget() {
            return this.mEventBtnTarget;
        }
        
        public void setEventBtnTarget(String eventBtnTarget) {
            this.mEventBtnTarget = eventBtnTarget;
        }
    }
}
