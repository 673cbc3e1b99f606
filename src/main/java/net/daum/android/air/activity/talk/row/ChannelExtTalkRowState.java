/*
 * Displays talk rows, and handles taps on them, for messages whose attach metadata is a JSON
 * object with extra channel content. bind parses that JSON into a ChannelExtMessage and uses it to
 * show a video thumbnail, the first attached image with an image count, and an event button. Each
 * click handler except the long click parses the same metadata again, then opens an image gallery,
 * a confirmation popup for video, a browser for the button, or the video itself. Playback uses a
 * direct link when the metadata has one; otherwise it asks ChannelDao for a URL by clip id on a
 * background thread. Thumbnails can arrive later through listeners. Each ImageView's tag holds the
 * key it currently expects, so a callback for a key the view no longer expects is ignored.
 */
package net.daum.android.air.activity.talk.row;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.channel.media.ChannelImageGalleryActivity;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.business.AirImageDownloadManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.network.was.api.ChannelDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on the incoming-row state: the superclass binding runs first, and this class then fills
 * the channel-specific fields of the same row holder.
 */
public class ChannelExtTalkRowState extends FromTalkRowState {
    
    public ChannelExtTalkRowState(TalkActivity activity) {
        super(activity);
    }
     
    @Override
    public void bind(TalkRow row, final AirMessage message, boolean isDeleteMode) {
        // Runs before the holder is switched to the channel layout, so the fields set below are
        // applied after the superclass's own binding.
        super.bind(row, message, isDeleteMode);

        TalkRowUIHolder uiHolder = row.getUIHolder();
        uiHolder.initializeFromChannelExtLayout();
        
        // Emoticon codes in the content are turned into images first, then links are added to the
        // same text.
        uiHolder.mFromChannelExtContentField.setText(AirEmoticonManager.getInstance().getTextWithEmoticon(message.getContent(), false));
        addLinkfy(uiHolder.mFromChannelExtContentField, message);
        // In delete mode, link taps are turned off by removing the movement method, and none of
        // the attached video, images or button is bound.
        if (isDeleteMode) {
            uiHolder.mFromChannelExtContentField.setMovementMethod(null);
            uiHolder.mFromChannelExtContentField.clearFocus();
        } else {
            // LinkMovementMethod makes the linkified spans clickable.
            uiHolder.mFromChannelExtContentField.setMovementMethod(LinkMovementMethod.getInstance());
            
            String attachData = message.getAttachMetadata();
            // parseAttachData returns null when the metadata is not valid JSON, and every use
            // below checks for that first.
            final ChannelExtMessage channelMessage = parseAttachData(attachData);
            
            //------------------
            // 동영상 썸네일
            final ImageView videoThumbFiled = uiHolder.mFromChannelExtVideoThumbField;
            Bitmap thumb = null; 
            // A thumbnail key comes from either the thl or the vid object. The video layout is
            // shown even when that key is empty, and then it gets the placeholder image.
            if (channelMessage != null && channelMessage.getVidThumbKey() != null) {
                uiHolder.mFromChannelExtVideoLayout.setVisibility(View.VISIBLE);
           
                String videoThumbKey = channelMessage.getVidThumbKey();
                if(!ValidationUtils.isEmpty(videoThumbKey)) {
                    // The tag records the key this view now expects. The listener below only sets
                    // the drawable if the tag still equals the loaded URI, so a view that was
                    // rebound to another message keeps its new image.
                    videoThumbFiled.setTag(videoThumbKey);
                    // A non-null bitmap is shown at once below; on null the placeholder is shown,
                    // and the listener can replace it when the image is loaded.
                    thumb = WasMediaManager.getInstance().getImageThumbnail(
                            videoThumbKey,
                            false,
                            new AirImageDownloadManager.ImageLoadedListener() {

                                public void imageLoaded(String photoUri, String filePath, Drawable imageDrawable) {
                                    Object tagObject = videoThumbFiled.getTag();
                                    if (tagObject instanceof String && ValidationUtils.isSame((String) tagObject, photoUri)) {
                                        videoThumbFiled.setImageDrawable(imageDrawable);
                                    }
                                }
                            });
                    }
               
                // Wraps the already available bitmap; otherwise img_no_pic_an fills the view until
                // the listener delivers an image.
                if(thumb != null) {
                    uiHolder.mFromChannelExtVideoThumbField.setImageDrawable(new BitmapDrawable(thumb));
                }
                else {
                    uiHolder.mFromChannelExtVideoThumbField.setImageResource(R.drawable.img_no_pic_an);
                }
            }
            
            //------------------
            // 사진 리스트 1장만 우선
            uiHolder.mFromChannelExtAdditionalPanel.setVisibility(View.VISIBLE);
            
            final ImageView photoField = uiHolder.mFromChannelExtImageField;
            Bitmap bm = null; 
            // Only the first image key is shown in the row; all keys are reached through the
            // gallery opened by performChannelExtImageClickAction.
            if (channelMessage != null && channelMessage.getImageKeyList() != null  && channelMessage.getImageKeyList().size() > 0 ){
            	uiHolder.mFromChannelExtImageLayout.setVisibility(View.VISIBLE);
            	
            	String firstImageKey = channelMessage.getImageKeyList().get(0);
            	
                // The count comes from the description list, which parseAttachData fills in step
                // with the key list. It is shown only for two or more images; for example, three
                // entries display the count 3.
                if (channelMessage.getImageDescList().size() > 1){
                    uiHolder.mFromChannelExtImageCount.setText(mTalkActivity.getString(R.string.friends_profile_phto_count, channelMessage.getImageDescList().size()));
                    uiHolder.mFromChannelExtImageCount.setVisibility(View.VISIBLE);
                }
                else {
                    uiHolder.mFromChannelExtImageCount.setVisibility(View.GONE);
                }
                
                if(!ValidationUtils.isEmpty(firstImageKey)) {
                    // Same tag check as for the video thumbnail, this time keyed by the first
                    // image key.
                    photoField.setTag(firstImageKey);
                    bm = WasMediaManager.getInstance().getImageThumbnail(
                            firstImageKey,
                            false,
                            new AirImageDownloadManager.ImageLoadedListener() {

                                public void imageLoaded(String photoUri, String filePath, Drawable imageDrawable) {
                                    Object tagObject = photoField.getTag();
                                    if (tagObject instanceof String && ValidationUtils.isSame((String) tagObject, photoUri)) {
                                        photoField.setImageDrawable(imageDrawable);
                                    }
                                }
                            });
                }               

                if(bm != null) {
                    uiHolder.mFromChannelExtImageField.setImageDrawable(new BitmapDrawable(bm));
                }
                else {
                    uiHolder.mFromChannelExtImageField.setImageResource(R.drawable.img_no_pic_an);
                }
                
                uiHolder.mFromChannelExtImageField.setVisibility(View.VISIBLE);
            }
            
            // The button appears whenever a label was parsed, even if no target was parsed with
            // it.
            if (channelMessage != null && channelMessage.getEventBtnLabel() != null ) {
                uiHolder.mFromChannelExtLinkButton.setVisibility(View.VISIBLE);
                uiHolder.mFromChannelExtLinkButton.setText(channelMessage.getEventBtnLabel());
            }
        }
    }
    
    
    
    /**
     * Reads the metadata again instead of keeping what bind parsed, and opens the gallery at index
     * 0 with all image keys and their matching descriptions.
     */
    public void performChannelExtImageClickAction(AirMessage message) {
        ChannelExtMessage channelExtMessage = parseAttachData(message.getAttachMetadata());
        if (channelExtMessage != null && channelExtMessage.getImageKeyList().size() > 0) {
            ChannelImageGalleryActivity.invokeActivity(mTalkActivity, channelExtMessage.getImageKeyList(), channelExtMessage.getImageDescList(), 0);
        }
    }
    
    public void performChannelExtVideoClickAction(AirMessage message) {
        ChannelExtMessage channelExtMessage = parseAttachData(message.getAttachMetadata());
        // Acts only when a clip id or a direct link was parsed. The whole message goes to the
        // popup in the MESSAGE extra, and the popup is started for a result with request code 140,
        // which the talk activity receives.
        if (channelExtMessage != null && (channelExtMessage.getVidClipId() != null || channelExtMessage.getVidLink() != null)) {
            Intent intent = new Intent(mTalkActivity, MessagePopup.class);

            intent.putExtra("message_popup_message", mTalkActivity.getString(R.string.channel_message_video_play_noti));
            intent.putExtra("message_popup_buttontype", 3);
            intent.putExtra("MESSAGE", message); // 메세지를 함께 전달 한다.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mTalkActivity.startActivityForResult(intent, 140);
        }
    }   

    public void performChannelExtEventButtonClickAction(AirMessage message) {
        ChannelExtMessage channelExtMessage = parseAttachData(message.getAttachMetadata());
        // Needs a parsed label; the label and the target are passed on, along with the fixed
        // values 3 and 1.
        if (channelExtMessage != null && channelExtMessage.getEventBtnLabel() != null ) {
            LinkifyWrappingActivity.invokeActivityWithNativeBrowserCheck(mTalkActivity, channelExtMessage.getEventBtnLabel(), channelExtMessage.getEventBtnTarget(), 3, 1);
        }
    }
    
    /**
     * Long presses on the bubble go to the shared long-click handling.
     */
    public void performBubbleLongClickAction(AirMessage message) {
        showLongClickAction(message);
    }
    
    public void performChannelExtPlayVideo(AirMessage message) {
        if (message != null){
            final ChannelExtMessage channelExtMessage = parseAttachData(message.getAttachMetadata());
            // A direct link from thl is opened right away with ACTION_VIEW; otherwise the clip id
            // from vid is turned into a URL off the main thread.
            if ( channelExtMessage.getVidLink() != null) {
                Uri videoLink = Uri.parse(channelExtMessage.getVidLink());
                Intent intent = new Intent(Intent.ACTION_VIEW, videoLink);
                mTalkActivity.startActivity(intent);
            }
            else {
                // onPreExecute and onPostExecute run on the main thread and wrap the request in a
                // busy indicator; doInBackground makes the network call.
                new AsyncTask<Void, Void, Pair<Boolean, String>>(){
                    @Override
                    protected void onPreExecute() {
                        mTalkActivity.beginBusy(R.string.talk_event_button_background_call_progress);
                    }
    
                    @Override
                    protected Pair<Boolean, String> doInBackground(Void... params) {
                        String videoURL;
                        // An AirHttpException gives (false, null); otherwise the result is (true,
                        // url), and onPostExecute checks both parts before using the URL.
                        try {
                            videoURL = ChannelDao.requestVideoURL(AirPreferenceManager.getInstance().getCookie(), channelExtMessage.getVidClipId());
                        } catch (AirHttpException e) {
                            if (e.isServerHandledWasErrorCode()) {
                            }
                            return new Pair<Boolean, String>(false, null);
                        } 
                        return new Pair<Boolean, String>(true, videoURL); 
                    }         
                    @Override
                    protected void onPostExecute(Pair<Boolean, String> result) {
                        // Nothing is done once the activity is finishing, so neither endBusy nor a
                        // video launch reaches an activity that is closing.
                        if (!mTalkActivity.isFinishing()) {
                            mTalkActivity.endBusy();
                            if(result.first && result.second != null) {
                                Uri videoURI = Uri.parse(result.second);
                                Intent intent = new Intent(Intent.ACTION_VIEW, videoURI);
                                intent.setDataAndType(videoURI,"video/*");
                                mTalkActivity.startActivity(intent);
                            }
                        }
                    }
                }.execute();
            }
        }
    }
         
    /**
     * Builds a ChannelExtMessage from JSON such as
     * {"btn":{"lbl":"Go","lnk":"t"},"vid":{"clipid":"c1","thumb":"k"},"img":[{"key":"a","desc":"d"}]}.
     * Invalid JSON gives null, and absent keys leave their string fields null or their lists
     * empty.
     */
    private ChannelExtMessage parseAttachData(String  attach) {
        ChannelExtMessage retMessage = null;
        
        JSONObject obj = null;
        try {
            obj = new JSONObject(attach);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        if (obj != null) {
            retMessage = new ChannelExtMessage();
            
            // Label and target are read separately, so a button object may set either one without
            // the other.
            JSONObject btnObject = JsonUtil.optJSONObject(obj, "btn");
            if (btnObject != null) {
                String btnLabel = JsonUtil.optString(btnObject, "lbl", null);
                String btnLink = JsonUtil.optString(btnObject, "lnk", null);
                if (btnLabel != null) {
                    retMessage.setEventBtnLabel(btnLabel);
                }
                if (btnLink != null) {
                    retMessage.setEventBtnTarget(btnLink);
                }
            }
            
            // thl takes precedence: when it is present vid is never read, so the parsed message
            // holds a link or a clip id but never both.
            JSONObject vidLinkObject = JsonUtil.optJSONObject(obj, "thl");
            if (vidLinkObject != null) {
                String vidLink = JsonUtil.optString(vidLinkObject, "lnk", null);
                String vidThumbKey = JsonUtil.optString(vidLinkObject, "thumb", null);
                if (vidLink != null) {
                    retMessage.setVidLink(vidLink);
                }
                if (vidThumbKey != null) {
                    retMessage.setVidThumbKey(vidThumbKey);
                }
            }
            else {
                JSONObject vidObject = JsonUtil.optJSONObject(obj, "vid");
                if (vidObject != null) {
                    String vidClipId = JsonUtil.optString(vidObject, "clipid", null);
                    String vidThumbKey = JsonUtil.optString(vidObject, "thumb", null);
                    if (vidClipId != null) {
                        retMessage.setVidClipId(vidClipId);
                    }
                    if (vidThumbKey != null) {
                        retMessage.setVidThumbKey(vidThumbKey);
                    }
                }
                
            }
            
            // An img entry is added only if both key and desc read without a JSONException. An
            // entry missing either is skipped whole, so the two lists stay the same length and
            // aligned by index.
            JSONArray array = JsonUtil.optJSONArray(obj, "img");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject imbObj = array.optJSONObject(i);
                    try {
                        String imageKey = JsonUtil.getString(imbObj, "key");
                        String imageDesc = JsonUtil.getString(imbObj, "desc");
                        retMessage.addImageKeyList(imageKey);
                        retMessage.addImageDescList(imageDesc);
                    } catch (JSONException e) { 
                    }
                }
            }
        }
        
        return retMessage;
    }

    /**
     * Holds the parsed metadata. Both lists are created in the constructor so their getters never
     * return null, while the string fields stay null unless parseAttachData sets them.
     */
    private static class ChannelExtMessage {
        private String mVideoThumbKey = null;
        private String mVideoLink = null;
        private String mVideoClipId = null;
        
        private ArrayList<String> mImageKeyList = null;
        private ArrayList<String> mImageDescList = null;
  
        private String mEventBtnLabel = null;
        private String mEventBtnTarget = null;
        
        public ChannelExtMessage() {
            mImageKeyList = new ArrayList<String>();
            mImageDescList = new ArrayList<String>();
        }
        
        public ArrayList<String> getImageKeyList() {
            return mImageKeyList;
        }
    
        /**
         * parseAttachData calls this and addImageDescList in pairs, so index i of both lists
         * describes the same image.
         */
        public void addImageKeyList(String imageKey) {
            mImageKeyList.add(imageKey);
        }
        
        public ArrayList<String> getImageDescList() {
            return mImageDescList;
        }
        
        public void addImageDescList(String imagecontent) {
            mImageDescList.add(imagecontent);
        }
        
        public String getVidClipId() {
            return mVideoClipId;
        }
            
        public void setVidClipId(String vidClipId) {
            mVideoClipId = vidClipId;
        }
        
        public String getVidLink() {
            return mVideoLink;
        }
        
        public void setVidLink(String vidLink) {
            mVideoLink = vidLink;
        }
        
        public String getVidThumbKey() {
            return mVideoThumbKey;
        }
            
        public void setVidThumbKey(String vidThumbKey) {
            mVideoThumbKey = vidThumbKey;
        }
    
        public String getEventBtnLabel() {
            return mEventBtnLabel;
        }
        
        public void setEventBtnLabel(String eventBtnLabel) {
            mEventBtnLabel = eventBtnLabel;
        }
      
        public String getEventBtnTarget() {
            return mEventBtnTarget;
        }
        
        public void setEventBtnTarget(String eventBtnTarget) {
            mEventBtnTarget = eventBtnTarget;
        }
      
    }
    
}
