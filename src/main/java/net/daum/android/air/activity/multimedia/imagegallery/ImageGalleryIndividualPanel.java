/*
 * Builds one gallery page from a layout: a zoomable image view linked to its own zoom control,
 * plus two panels that can each host a progress bar passed in from outside. The constructor
 * inflates the layout before looking up views. showProgressBar puts the bar into the panel that
 * mMoveProgressBar picks, and hideProgressBar hides that same panel. So setMoveProgressBar must
 * come before showing for the two to agree.
 */
package net.daum.android.air.activity.multimedia.imagegallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.multimedia.imagegallery.imageview.DynamicZoomControl;
import net.daum.android.air.activity.multimedia.imagegallery.imageview.GalleryImageView;

public final class ImageGalleryIndividualPanel extends LinearLayout {
    private GalleryImageView mImageView;
    private DynamicZoomControl mZoomControl;
    private LinearLayout mProgressPanel;
    private LinearLayout mUpProgressPanel;
    private boolean mMoveProgressBar = false;

    public ImageGalleryIndividualPanel(BaseActivity activity) {
        super(activity.getApplication());
        inflate(activity);
        initialize(activity);
    }

    private void inflate(BaseActivity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        inflater.inflate(R.layout.image_gallery_individual_view, this);
    }

    private void initialize(BaseActivity activity) {
        mZoomControl = new DynamicZoomControl();

        mImageView = (GalleryImageView) findViewById(R.id.imageView);
        // The link runs both ways: the image view follows the zoom state the control changes, and
        // the control reads the view's aspect quotient.
        mImageView.setZoomState(mZoomControl.getZoomState());
        mZoomControl.setAspectQuotient(mImageView.getAspectQuotient());

        mProgressPanel = (LinearLayout) findViewById(R.id.progressPanel);
        mUpProgressPanel = (LinearLayout) findViewById(R.id.upProgressPanel);
    }

    public GalleryImageView getImageView() {
        return mImageView;
    }

    public DynamicZoomControl getZoomControl() {
        return mZoomControl;
    }

    public void hideProgressBar() {
        // The flag picks the panel, so it matches the panel showProgressBar filled only if the
        // flag was not set in between.
        if (mMoveProgressBar) {
            mUpProgressPanel.setVisibility(View.GONE);
        } else {
            mProgressPanel.setVisibility(View.GONE);
        }
    }

    public void showProgressBar(ProgressBar progressBar) {
        if (progressBar != null) {
            // A view with a parent cannot be added elsewhere, so the bar is detached first.
            // removeAllViews also drops any other children of that old parent.
            ViewGroup parent = (ViewGroup) progressBar.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }

            if (mMoveProgressBar) {
                mProgressPanel.setVisibility(View.GONE);
                mUpProgressPanel.removeAllViews();
                mUpProgressPanel.addView(progressBar);
                mUpProgressPanel.setVisibility(View.VISIBLE);
            } else {
                mUpProgressPanel.setVisibility(View.GONE);
                mProgressPanel.removeAllViews();
                mProgressPanel.addView(progressBar);
                mProgressPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The flag only ever turns on, and nothing here resets it.
     */
    public void setMoveProgressBar() {
        mMoveProgressBar = true;
    }
}
