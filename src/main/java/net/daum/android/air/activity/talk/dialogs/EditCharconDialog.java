/*
 * Lets the user add a new custom text item or edit an existing one in a small dialog activity, and
 * saves it through AirCharconDao. Callers start it only through the static invokeActivity
 * overloads, which refuse to open an add dialog once 50 custom items exist and otherwise pass
 * either the item to edit or some prefilled text in the intent. onCreate reads that item, initView
 * fills the field and wires the buttons, and onClick validates, inserts or updates, then returns
 * the saved item to the caller.
 */
package net.daum.android.air.activity.talk.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseDialog;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirCharcon;
import net.daum.android.air.repository.dao.AirCharconDao;

public class EditCharconDialog extends BaseDialog implements View.OnClickListener  {

    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople";
    private static final String TAG = EditCharconDialog.class.getSimpleName();
    
    /**
     * Edit entry point: the item travels as the CHARCON_OBJECT extra, and -1 is passed as the
     * count because the limit check only applies when no item is given.
     */
    public static void invokeActivity(Activity activity, AirCharcon airCharcon){
        invokeActivity(activity, null, airCharcon, -1, 4118);
    }
    
    public static void invokeActivity(Activity activity, String extra_text){
        // Add-with-text entry point: the current custom item count is read here so the private
        // overload can refuse the add before any UI opens.
        int object_count = AirCharconDao.getInstance().getCustomItemCount();
        invokeActivity(activity, extra_text, null, object_count, 4118);
    }
    
    public static void invokeActivity(Activity activity, int object_count){
        invokeActivity(activity, null, null, object_count, 4118);
    }

    /**
     * With no item and 50 or more existing custom items (for example a count of 50), only a toast
     * is shown and nothing is started; a count of 49 opens the dialog.
     */
    private static void invokeActivity(Activity activity, String extraText, AirCharcon airCharcon, int object_count, int request_code){
        
        if(airCharcon == null && object_count >= 50)
        {
            AirToastManager.showToastMessageCustom(activity.getResources().getString(R.string.add_over_maximum_count, 50), Toast.LENGTH_SHORT);
        } 
        else
        {
            Intent intent = new Intent(activity, EditCharconDialog.class);
            
            // An item to edit takes precedence, so prefilled text is dropped whenever an item is
            // also given.
            if (airCharcon != null) {
                intent.putExtra("CHARCON_OBJECT", airCharcon);
            } else if(!ValidationUtils.isEmpty(extraText)){
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
            }
            
            // On RESULT_OK the caller's onActivityResult gets the saved item under CHARCON_OBJECT;
            // on cancel it gets no data.
            activity.startActivityForResult(intent, request_code);
        }
    }

    private AirCharcon mCharcon;
    private ClearableEditText mTextEditBox;
    private Button mAddButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_text_dialog);

        // Null for the add overloads, which never put CHARCON_OBJECT; this null is what selects
        // add mode in initView and onClick.
        mCharcon  = getIntent().getParcelableExtra("CHARCON_OBJECT");
        
        initView();
    }
    
    protected void initView() {
        
        mTextEditBox = (ClearableEditText) findViewById(R.id.edittext);
        
        mTextEditBox.setImeActionLabel(getResources().getString(R.string.button_save), EditorInfo.IME_ACTION_DONE);
        
        mTextEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent arg2) {
                // The keyboard's done action goes through the save button, so it gets the same
                // empty check and database handling; mAddButton is assigned later in initView, but
                // this listener can only fire after initView has returned.
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    mAddButton.performClick();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mTextEditBox.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        
        });
        
        // Caps typed input at 50 characters, the same limit the prefilled text is cut to below.
        mTextEditBox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        
        if(mCharcon != null){
            mTextEditBox.setText(mCharcon.getContent());
            // Selecting the whole existing text lets the first keystroke replace it.
            mTextEditBox.setSelection(0, mCharcon.getContent().length());
        } 
        else
        {
            String extra_content = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            if(!ValidationUtils.isEmpty(extra_content))
            {
                // Prefilled text longer than the cap is cut to its first 50 characters with a
                // toast; a 60-character share keeps characters 0 to 49.
                if(extra_content.length() > 50)
                {
                    extra_content = extra_content.substring(0, 50);
                    AirToastManager.showToastMessageCustom(getResources().getString(R.string.over_maximum_length, 50), Toast.LENGTH_SHORT);
                }
                
                mTextEditBox.setText(extra_content);
                mTextEditBox.setSelection(0, extra_content.length());
            }
        }
        
        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(mCharcon != null ? R.string.title_charcon_edit : R.string.title_charcon_add);
        
        // Hides the layout's secondary text view, which this dialog does not use.
        findViewById(R.id.text).setVisibility(View.GONE);
        
        mAddButton = (Button) findViewById(R.id.button1);
        mAddButton.setText(R.string.button_save);
        mAddButton.setOnClickListener(this);
        

    	Button mCloseButton = (Button) findViewById(R.id.button2);
    	mCloseButton.setText(R.string.button_cancel);
    	mCloseButton.setOnClickListener(this);
    	
    }

    @Override
    public void onClick(View v) {
        
    	if (v.getId() == R.id.button1) {
            // Trimmed, so input made only of spaces counts as empty and the dialog stays open with
            // a toast.
            String title = mTextEditBox.getText().toString().trim();

            if(ValidationUtils.isEmpty(title))
            {

            	AirToastManager.showToastMessageCustom(R.string.empty_input_text, Toast.LENGTH_SHORT);
                return;
            }
            
            AirCharcon charcon = mCharcon;
            if(charcon == null)
            {
                // Add path: insert returns the new row id, and -1 means the insert failed, in
                // which case the dialog stays open and nothing is returned to the caller.
                charcon = new AirCharcon(1);
                charcon.setContent(title.toString());
                         
                long id = AirCharconDao.getInstance().insert(charcon);
                
                if(id == -1L)
                {
                    AirToastManager.showToastMessageCustom(R.string.db_error, Toast.LENGTH_SHORT);
                    return;
                }
                // The caller receives the item with its database id set.
                charcon.setId(id);
            } else
            {
                // Edit path: the content of the item read from the intent is changed before update
                // runs, so it already holds the new text even when update reports failure and the
                // dialog stays open.
                charcon.setContent(title.toString());
                boolean update = AirCharconDao.getInstance().update(charcon);
                if(!update)
                {
                    AirToastManager.showToastMessageCustom(R.string.db_error, Toast.LENGTH_SHORT);
                    return;
                }
            }
            
            Intent intent = new Intent();
            intent.putExtra("CHARCON_OBJECT", charcon);
            
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        else if (v.getId() == R.id.button2) {

            onBackPressed();
        }


    }
    
    @Override
    public void onBackPressed() {
        // Both the cancel button and the back key end with RESULT_CANCELED, so the caller sees no
        // CHARCON_OBJECT.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
