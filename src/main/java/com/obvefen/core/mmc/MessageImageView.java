package com.obvefen.core.mmc;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Handles fetching an image from a URL as well as the life-cycle of the
 * associated request.
 * @hide
 */
public class MessageImageView extends ImageView {
    /**
     * The URL of the network image to load
     */
    private String mUrl;

    /**
     * Resource ID of the image to be used as a placeholder until the network image is loaded.
     */
    private int mDefaultImageId;

    /**
     * Resource ID of the image to be used if the network response fails.
     */
    private int mErrorImageId;

    /**
     * Local copy of the ImageLoader.
     */
    private ImageLoader mImageLoader;

    /**
     * Current ImageContainer. (either in-flight or finished)
     */
    private ImageLoader.ImageContainer mImageContainer;

    private ResponseObserver mObserver;

    public interface ResponseObserver {
        public void onError();
        public void onSuccess();
    }

    public void setResponseObserver(ResponseObserver observer) {
        mObserver = observer;
    }
    public MessageImageView(Context context) {
        super(context);
    }

    public MessageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets URL of the image that should be loaded into this view. Note that calling this will
     * immediately either set the cached image (if available) or the default image specified by
     * {@link MessageImageView#setDefaultImageResId(int)} on the view.
     *
     * NOTE: If applicable, {@link MessageImageView#setDefaultImageResId(int)} should be called prior to
     * calling this function.
     *
     * @param url The URL that should be loaded into this ImageView.
     * @param imageLoader ImageLoader that will be used to make the request.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        mUrl = url;
        mImageLoader = imageLoader;
        // The URL has potentially changed. See if we need to load it.
        loadImageIfNecessary(false);
    }

    /**
     * Sets the default image resource ID to be used for this view until the attempt to load it
     * completes.
     */
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    /**
     * Sets the error image resource ID to be used for this view in the event that the image
     * requested fails to load.
     */
    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }


    /**
     * Loads the image for the view if it isn't already loaded.
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        int width = getWidth();
        int height = getHeight();
        final boolean isFullyWrapContent = getLayoutParams()!= null && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT &&
                getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
        // if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
        // view, hold off on loading the image.
        // A view with no size yet is retried from onLayout, which calls this method again once
        // bounds are known.
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }

        // if the URL to be loaded in this view is empty, cancel any old requests and clear the
        // currently loaded image.
        if (TextUtils.isEmpty(mUrl)) {
            // Cancelling here keeps a late response for an old URL from overwriting the cleared
            // view.
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            setDefaultImageOrNot();
            return;
        }

        // if there was an old request in this view, check if it needs to be canceled.
        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            // Returning on the same URL is what stops every layout pass from issuing a new
            // request. This includes the pass triggered by adjustImageAspect's setLayoutParams.
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                // if the request is from the same URL, return.
                return;
            } else {
                // if there is a pre-existing request, cancel it if it's fetching a different URL.
                mImageContainer.cancelRequest();
                setDefaultImageOrNot();
            }
        }
        // A non-empty URL requires mImageLoader to have been set through setImageUrl. A cached
        // image can make the listener fire before get() returns.
        mImageContainer = mImageLoader.get(mUrl, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mErrorImageId != 0) {
                    setImageResource(mErrorImageId);
                }
                if (mObserver != null) {
                    mObserver.onError();
                }
            }
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                // If this was an immediate response that was delivered inside of a layout
                // pass do not set the image immediately as it will trigger a requestLayout
                // inside of a layout. Instead, defer setting the image by posting back to
                // the main thread.
                if (isImmediate && isInLayoutPass) {
                    // Re-entering with isImmediate false skips this branch, so the post happens at
                    // most once per response.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }
                if (response.getBitmap() != null) {
                    int imageBitmapWidth =0;
                    int imageBitmapHeight =0;
                    Bitmap imageBitmap =response.getBitmap();
                    setImageBitmap(imageBitmap);
                    if (imageBitmap != null) {
                        imageBitmapWidth = imageBitmap.getWidth();
                        imageBitmapHeight=imageBitmap.getHeight();
                    }
                    // A null bitmap leaves both sizes at 0, and adjustImageAspect then returns
                    // without resizing.
                    adjustImageAspect(imageBitmapWidth, imageBitmapHeight);
                } else if (mDefaultImageId != 0) {
                    setImageResource(mDefaultImageId);
                }
                if (mObserver != null) {
                    mObserver.onSuccess();
                }
            }
        });
    }

    private void setDefaultImageOrNot() {
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mImageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
           mImageContainer.cancelRequest();
            // Nulling the container makes the same-URL check miss on reattach, so the image is
            // requested again.
            setImageBitmap(null);
            // also clear out the container so we can reload the image if necessary.
            mImageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }
    private void adjustImageAspect(int imageBitmapWidth,int imageBitmapHeight) {
        // The cast requires the parent to be a LinearLayout; any other parent throws
        // ClassCastException here.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)getLayoutParams();
        // skip resizing when the bitmap has no size
        if (imageBitmapWidth ==0 || imageBitmapHeight ==0){
            return;
        }
        // This keeps the bitmap's aspect at the current view width, using integer division that
        // truncates. For example, a 600 px view with a 400x300 bitmap gets 600*300/400 = 450.
        layoutParams.width=this.getWidth();
        layoutParams.height=this.getWidth()*imageBitmapHeight/imageBitmapWidth;
        setLayoutParams(layoutParams);
    }

}
