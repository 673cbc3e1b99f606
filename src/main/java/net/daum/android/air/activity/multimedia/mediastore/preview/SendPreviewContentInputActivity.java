/*
 * Shows a text box for an optional message sent with an image or video and returns the text to the
 * caller. invokeActivity starts it for a result with the existing text and a mode, and onCreate
 * preloads that text and picks the title and hint by mode. OK returns RESULT_OK with the edited
 * text in the INPUT_TEXT extra of the launching intent; cancel or back leaves the RESULT_CANCELED
 * set in onCreate. The soft keyboard is requested both through the window mode and again on every
 * resume.
 */
package net.daum.android.air.activity.multimedia.mediastore.preview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.view.ClearableEditText;

/**
 * <p>미디어 파일 전송 시 입력하는 텍스트 메세지</p>
 * */
public class SendPreviewContentInputActivity extends BaseActivity {

    /**
     * The mode only changes the header title and, for video, the input hint.
     */
    public static final int MODE_IMAGE = 1;
    public static final int MODE_VIDEO = 2;
    
    private ClearableEditText mContentsInputEdit;
    private Button mContentsInputOkButton;
    private Button mContentsInputCancelButton;
    private int mMode;
    
    /**
     * <p>Notes : 미디어 파일 전송 시 입력하는 텍스트 메세지 실행</p>
     *
     * @param baseActivity - 부모 Activity
     * @param requestCode - Activity request Code
     * @param message - 텍스트 메세지 문자열 데이터 (기존 텍스트가 있다면)
     * @param mode - MODE_IMAGE 또는 MODE_VIDEO
     */
    public static void invokeActivity(BaseActivity baseActivity, int requestCode, String message, int mode) {
        Intent intent = new Intent(baseActivity.getApplicationContext(), SendPreviewContentInputActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extra keys used here are read back in onCreate, and INPUT_TEXT is also the key of
        // the returned text.
        intent.putExtra("INPUT_TEXT", message);
        intent.putExtra("IMAGE_GALLERY_MODE", mode);
        
        baseActivity.startActivityForResult(intent, requestCode);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        setOrientationLock();
        super.onCreate(savedInstanceState);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        
        // Set first so that leaving by back or the cancel button reports RESULT_CANCELED without
        // extra code.
        setResult(Activity.RESULT_CANCELED, getIntent());
        
        // layout 설정
        setContentView(R.layout.image_gallery_input_contents);
        
        // Bundle[Extra]로 기존에 입력한 텍스트가 있는지 가져온다.
        String beforeWritten = getIntent().getStringExtra("INPUT_TEXT");
        // Defaults to MODE_IMAGE; any value other than MODE_IMAGE shows the video texts.
        mMode = getIntent().getIntExtra("IMAGE_GALLERY_MODE", MODE_IMAGE);
        
        mContentsInputEdit = (ClearableEditText) findViewById(R.id.contentsInputEdit);
        if(mMode == MODE_IMAGE){
            setHeaderTitle(R.string.image_gallery_input_title_image);
        } else {
            setHeaderTitle(R.string.image_gallery_input_title_video);
            mContentsInputEdit.setHint(getResources().getString(R.string.image_gallery_input_contents_video));
        }
        mContentsInputEdit.setText(beforeWritten);
        
        
        // OK 버튼 설정
        mContentsInputOkButton = (Button) findViewById(R.id.contentsInputOkButton);
        mContentsInputOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 에디트 텍스트에 설정된 데이터를 가져와서 Bundle로 넘어온 데이터에 추가한다.
                String message = mContentsInputEdit.getEditableText().toString();
                // Reuses the launching intent, so the returned result also carries
                // IMAGE_GALLERY_MODE with the new INPUT_TEXT.
                Intent intent = getIntent();
                intent.putExtra("INPUT_TEXT", message);
                
                // OK!
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        
        // NO 버튼 설정
        mContentsInputCancelButton = (Button) findViewById(R.id.contentsInputCancelButton);
        mContentsInputCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 입력 텍스트를 설정하지 않으려는 상황
                finish();
            }
        });
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// Asked again on each resume so the keyboard shows after returning to this screen.
    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    	imm.showSoftInput(mContentsInputEdit.getEditText(), 0);
    }

}
