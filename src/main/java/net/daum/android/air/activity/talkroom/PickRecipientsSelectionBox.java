/*
 * Shows the chosen recipients as a horizontal strip of chips. addButton inflates a chip for a
 * user, appends it, scrolls to the right end and shows the box. removeButton removes the first
 * chip whose name text matches the user, also checking the chip's tagged user when one is set, and
 * hides the box once no chips remain. The hosting context must be a PickRecipientsActivity,
 * because removable chips tell that activity to drop the user before removing themselves.
 */
package net.daum.android.air.activity.talkroom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.RoundedImageView;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.domain.AirUser;

public class PickRecipientsSelectionBox extends LinearLayout
{
    private LayoutInflater mInflater;

    private ViewGroup mButtonList;

    private PickRecipientsHorizontalScrollView mHorizontalScrollView;
    private PickRecipientsActivity mParentActivity;

    public PickRecipientsSelectionBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context)
    {
        // This cast throws ClassCastException if the view is inflated under any other context, so
        // the box can only live inside PickRecipientsActivity.
        mParentActivity = (PickRecipientsActivity)context;

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated views as children of this LinearLayout, which
        // lets the lookups below find them.
        View layout = mInflater.inflate(R.layout.pick_recipients_selection_box, this);

        mHorizontalScrollView = (PickRecipientsHorizontalScrollView) layout.findViewById(R.id.horizontalScrollView);
        mButtonList = (ViewGroup) layout.findViewById(R.id.buttonList);
    }

    public void addButton(AirUser inputUser, boolean constraints)
    {
        mButtonList.addView(createButton(inputUser, constraints));
        // Scrolling after the append keeps the newly added chip in view.
        mHorizontalScrollView.forceScrollToRight();
        this.setVisibility(VISIBLE);
    }

    public void removeButton(AirUser user)
    {
        // The count is read once, which is fine because the loop breaks right after a removal and
        // never reads the shifted indices.
        int childCount  = mButtonList.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View row  = mButtonList.getChildAt(i);
            TextView nameField = (TextView)row.findViewById(R.id.nameField);
            
            AirUser tagUser = null;
            if (nameField.getTag() instanceof AirUser)
            {
                tagUser = (AirUser) nameField.getTag();
            }           

            // A name match alone is not enough: with two chips named "Kim", a chip tagged with a
            // different user is skipped and the search continues.
            if (nameField.getText().equals(user.getName())) 
            {
                if (tagUser == null) // no user attached, the name match is enough
                {
                    mButtonList.removeViewAt(i);
                    break;
                }
                else // same name, so the attached user must match as well
                {
                    if (user.equals(tagUser))
                    {
                        mButtonList.removeViewAt(i);
                        break;
                    }
                }
            }
        }
        
        // Hiding the box when it is empty is what undoes the VISIBLE set in addButton.
        if (mButtonList.getChildCount() == 0)
        {
            this.setVisibility(GONE);
        }
    }

    private ViewGroup createButton(final AirUser inputUser, boolean constarints)
    {
        LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.pick_recipients_button, null);

        LinearLayout photoFieldBG = (LinearLayout) row.findViewById(R.id.photoFieldBG);
        // The photo background carries the user as its tag, so the click listener can read it back
        // from the clicked view.
        photoFieldBG.setTag(inputUser);
        
        RoundedImageView photoField = (RoundedImageView) row.findViewById(R.id.photoField);
        photoField.applyLeftRoundClipping();
        
        // loadPhoto gets the user, a flag and a fallback drawable; if it still returns null, the
        // image is cleared so no earlier bitmap stays.
        Bitmap photo = AirProfileImageLoader.getInstance().loadPhoto(inputUser, AirProfileImageLoader.FLAG_USER, R.drawable.talk_img_add_nophoto);
        if (photo != null) photoField.setImageBitmap(photo);
        else photoField.setImageDrawable(null);
        
        TextView nameField = (TextView) row.findViewById(R.id.nameField);
        nameField.setText(inputUser.getName());
        nameField.setTag(inputUser);
        // When true, the chip can be removed by tapping the photo area. When false, the name's
        // icons are stripped and the photo area is disabled, so the chip stays.
        if (constarints) 
        {
            photoFieldBG.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AirUser targetUser = inputUser; 
                    Object o = v.getTag();
                    if (o instanceof AirUser) {
                        targetUser = (AirUser)o;
                    }
                    
                    // The activity's selection is updated first, and then the chip is removed
                    // through the same matching rules as an outside removal.
                    mParentActivity.removeSelectedUser(targetUser);
                    removeButton(targetUser);
                }
            });
        }
        else
        {
            nameField.setCompoundDrawablePadding(0);
            nameField.setCompoundDrawables(null, null, null, null);
            photoFieldBG.setEnabled(false);
        }
         
        return row;
    }

    /**
     * Visibility simply follows the chip count: one or more chips shows the box, zero hides it.
     */
    public void setVisibleIfNeeded()
    {
        int childCount  = mButtonList.getChildCount();
        if (childCount > 0)
            this.setVisibility(VISIBLE);
        else
            this.setVisibility(GONE);
    }

}
