/*
 * Shows a promotion dialog whose background image is decoded from the local file at
 * C.PRPopup.ImageFileLocalPath. Its only control is a confirm button that closes it. Orientation
 * is locked before the base dialog is created.
 */
package net.daum.android.air.activity.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseDialog;
import net.daum.android.air.common.C;
import net.daum.android.air.common.PhotoUtils;

public class VersionUpPromotionPopup extends BaseDialog {

    private static final String TAG = VersionUpPromotionPopup.class.getSimpleName();
    private static final boolean TR_LOG = false;
    
    private static final String FILTER = "mypeople";

    private ImageView background; // 배경
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setOrientationLock();
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.popup_promotion);
        
        initView();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        
    }

    /**
     * 뷰 초기화
     */
    private void initView() {
        background = (ImageView) findViewById(R.id.background);
        // If decoding yields null, setImageBitmap(null) just leaves the background view without an
        // image instead of failing.
        Bitmap bm = PhotoUtils.decodeFile(C.PRPopup.ImageFileLocalPath, null);
        background.setImageBitmap(bm);
        Button confirmButton = (Button) findViewById(R.id.confirmButton);
        // Confirming simply finishes the dialog; nothing else is recorded or returned.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
