/*
 * A RelativeLayout that wraps an EditText built from the same attributes, plus a clear icon pinned
 * right and centered vertically. A text watcher shows the icon while the text is non-empty and
 * hides it when the text is empty. Tapping the icon empties the field and returns focus to it.
 * While the icon shows, the editor's right padding is set to the icon's width so text does not run
 * under it, and the saved padding comes back when it hides. Most public methods, including the
 * touch, key, click and long-click listener setters, forward to the inner EditText, so they act on
 * the editor instead of the container.
 */
package net.daum.android.air.activity.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.business.AirFontManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.common.Utf8ByteLengthFilter;
import net.daum.android.air.common.ValidationUtils;

public class ClearableEditText extends RelativeLayout {
    private ImageView mClearIcon;
    /**
     * Protected so subclasses can reach the inner editor directly.
     */
    protected EditText mEditText;
    private int mIconSize;
    /**
     * The editor's right padding saved just before the icon is shown; it is restored when the icon
     * hides.
     */
    private int mPaddingRight;

    public ClearableEditText(Context context) {
        super(context);
        initView(context, null);
    }

    @SuppressLint("RtlHardcoded")
    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
        // The same attributes reach both the container and the inner editor, so the container's
        // padding and background are cleared and only the editor keeps them.
        setPadding(0, 0, 0, 0);
        setBackgroundDrawable(null);
    }

    @SuppressLint("RtlHardcoded")
    private void initView(Context context, AttributeSet attrs) {
        // icon size 32dp fixed, icon position center fixed
        mIconSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 32f, getResources()
                        .getDisplayMetrics());
        // Built with the same attributes, so text, hint and style settings from the layout apply
        // to the editor.
        mEditText = new EditText(context, attrs);

        // Set Edittext Gravity
        String systemLocale = AirLocaleManager.getInstance().getCurrentLocale();
        // For the "ar" and "fa" locales the gravity is rebuilt as RIGHT, plus CENTER_VERTICAL only
        // when the old gravity had it and not TOP. For example, LEFT|CENTER_VERTICAL becomes
        // RIGHT|CENTER_VERTICAL, and LEFT|TOP becomes RIGHT alone.
        if (systemLocale.equals("ar") || systemLocale.equals("fa")) {
            int gravity = mEditText.getGravity();
            int setGravity = 0;
            setGravity |= Gravity.RIGHT;
            if ((gravity & Gravity.TOP) != Gravity.TOP) {
                if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
                    setGravity |= Gravity.CENTER_VERTICAL;
                }
            }
            mEditText.setGravity(setGravity);
        }

        Typeface current = AirFontManager.getInstance().getCurrentFont();
        if (current != null){
            mEditText.setTypeface(current);
        }
        // The attributes would otherwise give the editor the same ID as the container.
        mEditText.setId(NO_ID);
        mEditText.setVisibility(VISIBLE);

        // Get Filter Option
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ClearableEditText, 0, 0);
        if (a != null) {
            // Filter format = int, attrs.xml
            int maxByteLength = a.getInt(0, -1);
            // The default -1 means no byte limit; 0 and up install a UTF-8 byte-length filter that
            // replaces the editor's filters.
            if (maxByteLength >= 0) {
                setFilters(new InputFilter[] { new Utf8ByteLengthFilter(
                        maxByteLength) });
            }
            a.recycle();
        }

        int topMargin = 0;
        int leftMargin = 0;
        int rightMargin = 0;
        int bottomMargin = 0;

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        lp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        // The subject passed here is the editor's ID, NO_ID (-1). RelativeLayout treats any
        // nonzero value as true for this boolean rule, so the editor is centered vertically.
        lp.addRule(RelativeLayout.CENTER_VERTICAL, mEditText.getId());
        mEditText.setLayoutParams(lp);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clear Icon visible changed
                setClearIconVisible((s != null && s.length() > 0) ? VISIBLE
                        : INVISIBLE);
            }
        });

        mClearIcon = new ImageView(context);
        int id = R.drawable.btn_input_del;

        mClearIcon.setImageResource(id);
        mClearIcon.setScaleType(ImageView.ScaleType.CENTER);
        mClearIcon.setVisibility(INVISIBLE);
        lp = new LayoutParams(mIconSize, mIconSize);
        // The same nonzero-ID rule applies here, so the icon is aligned right and centered
        // vertically.
        lp.addRule(ALIGN_PARENT_RIGHT, mClearIcon.getId());
        lp.addRule(RelativeLayout.CENTER_VERTICAL, mClearIcon.getId());

        mClearIcon.setLayoutParams(lp);
        // The icon starts INVISIBLE, so this call only does anything when the layout supplied
        // initial text.
        setClearIconVisible(ValidationUtils.isEmpty(mEditText.getText()) ? INVISIBLE
                : VISIBLE);
        mClearIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.getText().clear();
                mEditText.setText("");
                mEditText.requestFocus();

                // The watcher normally hides the icon already once the text empties; then the
                // equality check in setClearIconVisible makes this call do nothing.
                setClearIconVisible(INVISIBLE);
            }
        });

        // Added after the editor so the icon draws on top of it.
        addView(mEditText);
        addView(mClearIcon);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // With a fixed size or MATCH_PARENT, the editor fills the container on that axis.
        // WRAP_CONTENT (-2) leaves the editor's own size.
        if (params.width > 0 || params.width == LayoutParams.MATCH_PARENT) {
            mEditText.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        }
        if (params.height > 0 || params.height == LayoutParams.MATCH_PARENT) {
            mEditText.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        }
    }

    public EditText getEditText() {
        return mEditText;
    }

    private void setClearIconVisible(int visibility) {
        // Acts only on a real change, so repeated calls cannot overwrite the saved padding with
        // the widened one.
        if (mClearIcon.getVisibility() != visibility) {
            int paddingRight = 0;
            LayoutParams lp = (LayoutParams) mClearIcon.getLayoutParams();
            if (visibility == VISIBLE) {
                // The icon's margins plus its size replace the right padding rather than add to
                // it. For example, with a 64-pixel icon and zero margins, a padding of 10 becomes
                // 64, and 10 is saved for later.
                paddingRight = lp.leftMargin + mIconSize + lp.rightMargin;
                mPaddingRight = mEditText.getPaddingRight();
            } else {
                paddingRight = mPaddingRight;
            }
            mEditText.setPadding(mEditText.getPaddingLeft(),
                    mEditText.getPaddingTop(), paddingRight,
                    mEditText.getPaddingBottom());
            mClearIcon.setVisibility(visibility);
        }
    }

    // --------------------------------------------
    // EditText Implementation method
    // --------------------------------------------
    public void addTextChangedListener(TextWatcher watcher) {
        mEditText.addTextChangedListener(watcher);
    }

    public void setOnEditorActionListener(
            TextView.OnEditorActionListener listener) {
        mEditText.setOnEditorActionListener(listener);
    }

    public Editable getText() {
        return mEditText.getText();
    }

    public void setText(CharSequence text) {
        mEditText.setText(text);
    }

    public void setTextColor(int textcolor) {
        mEditText.setTextColor(textcolor);
    }

    public void setTextClearIconVisible(boolean visible) {
        // Hides with GONE and bypasses the padding logic. GONE differs from INVISIBLE, so the next
        // text change still runs setClearIconVisible.
        if (visible)
            mClearIcon.setVisibility(View.VISIBLE);
        else
            mClearIcon.setVisibility(View.GONE);
    }

    public void setCursorVisible(boolean visible) {
        mEditText.setCursorVisible(visible);
    }

    public void setSelection(int index) {
        mEditText.setSelection(index);
    }

    public void setInputType(int type) {
        mEditText.setInputType(type);
    }

    public int getInputType() {
        return mEditText.getInputType();
    }

    public void setMaxLength(int maxlength) {
        // Replaces every filter on the editor, including a byte-length filter from the attributes.
        // A negative value removes all filters.
        if (maxlength >= 0) {
            mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                    maxlength) });
        } else {
            mEditText.setFilters(new InputFilter[] {});
        }
    }

    @Override
    public void setBackgroundResource(int resid) {
        int paddingLeft = mEditText.getPaddingLeft();
        int paddingTop = mEditText.getPaddingTop();
        int paddingRight = mEditText.getPaddingRight();
        int paddingBottom = mEditText.getPaddingBottom();
        // Setting a background can replace the view's padding with the drawable's own, so the four
        // paddings are saved first and restored after.
        mEditText.setBackgroundResource(resid);
        /*
         * Keeping paddings
         */
        mEditText.setPadding(paddingLeft, paddingTop, paddingRight,
                paddingBottom);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        mEditText.setOnTouchListener(l);
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener l) {
        mEditText.setOnKeyListener(l);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mEditText.setOnClickListener(l);
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        mEditText.setOnLongClickListener(l);
    }

    public void setOnFocusChangeListener(
            android.view.View.OnFocusChangeListener l) {
        mEditText.setOnFocusChangeListener(l);
    }

    public Editable getEditableText() {
        return mEditText.getEditableText();
    }

    public void setImeActionLabel(String label, int actionId) {
        mEditText.setImeActionLabel(label, actionId);
    }

    public void setFilters(InputFilter[] filters) {
        mEditText.setFilters(filters);
    }

    public void setSelection(int start, int stop) {
        mEditText.setSelection(start, stop);
    }

    public void setHint(String hint) {
        mEditText.setHint(hint);
    }

    public ImageView getClearIcon() {
        return mClearIcon;
    }

    public IBinder getWindowToken() {
        return mEditText.getWindowToken();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the editor's enabled state changes, not the container's. Enabling shows the icon
        // whatever the text, and disabling hides it with GONE.
        if (enabled) {
            mEditText.setEnabled(true);
            mClearIcon.setVisibility(View.VISIBLE);
        } else {
            mEditText.setEnabled(false);
            mClearIcon.setVisibility(View.GONE);
        }
    }
}
