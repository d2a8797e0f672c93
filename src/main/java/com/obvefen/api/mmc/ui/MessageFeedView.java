/*
 * Builds a card in code that shows a MessageData: an icon, a header, a subheader, an optional
 * description and an optional image. Call setFeedMessageData and setFeedMessageViewGroup before
 * present. present adds the card to the host ViewGroup, slides it in from one edge and starts a
 * timer that dismisses it after a fixed delay. A tap, the timer or an explicit dismiss call ends
 * in finishDismissal, which removes the card from the host. After that, getParent is null again,
 * so the card can be presented again.
 */
package com.obvefen.api.mmc.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.obvefen.api.mmc.data.MessageData;
import com.obvefen.core.Util;
import com.obvefen.core.mmc.MessageImageView;
import com.obvefen.core.mmc.MessageUtil;

import java.util.Timer;
import java.util.TimerTask;

public class MessageFeedView extends MessageView {

    private final static String TAG = "MessageFeedView";
    /**
     * The delay in milliseconds is counted from present and includes the 400 ms start offset and
     * 400 ms slide of the entrance animation.
     */
    private static final int DEFAULT_DISMISS_TIME = 7000;
    public LinearLayout layoutBg;
    public TextView headerTextView;
    public TextView subHeaderTextView;
    public TextView descriptionTextView;
    public NetworkImageView iconImageView;
    public MessageImageView messageImageView;

    /**
     * One loader from MessageUtil serves both the icon and the message image.
     */
    ImageLoader imageLoader;

    /**
     * Only FROM_TOP pins the card to the top of the host. FROM_BOTTOM and FROM_LEFT both pin it to
     * the bottom, and FROM_LEFT differs only in its animations.
     */
    public enum feedMessagePresentationStyle {
        FROM_BOTTOM,
        FROM_TOP,
        FROM_LEFT
    }


    /**
     * Timer tasks run on the timer's own thread, so the view work is posted to the UI thread
     * through runOnUiThread. This requires the view's context to be an Activity, otherwise the
     * cast throws ClassCastException.
     */
    private class DismissTask extends TimerTask {

        @Override
        public void run() {
            ((Activity)getContext()).runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // A timed dismissal always animates out.
                    dismiss(true);
                }
            });
        }
    }

    /**
     * This is null while no dismissal is pending. present creates a new Timer, and dismiss cancels
     * it and clears the field.
     */
    private Timer dismissTimer;
    private feedMessagePresentationStyle presentationStyle = feedMessagePresentationStyle.FROM_BOTTOM;
    /**
     * present adds the card to this group and finishDismissal removes it, so it must be set before
     * present runs.
     */
    protected ViewGroup feedMessageViewGroup;

    public MessageFeedView(Context context) {
        super(context);

        // Both constructors fetch the loader and then build the view tree. setLayout must run
        // before setFeedMessageData because it creates the views that method fills.
        imageLoader = MessageUtil.getInstance(context).getImageLoader();
        setLayout(context);
    }

    public MessageFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        imageLoader = MessageUtil.getInstance(context).getImageLoader();
        setLayout(context);
    }

    @Override
    public void setFeedMessageData(final MessageData message) {
        super.setFeedMessageData(message);

        headerTextView.setText(message.getHeader());
        subHeaderTextView.setText(message.getSubHeader());

        // A null or empty description hides its TextView with GONE, so it takes no space in the
        // card.
        if (!TextUtils.isEmpty(message.getDescription())) {
            descriptionTextView.setText(message.getDescription());
            descriptionTextView.setVisibility(View.VISIBLE);
        } else {
            descriptionTextView.setVisibility(View.GONE);
        }

        iconImageView.setImageUrl(message.getIconURL(), imageLoader);

        // An image URL counts as absent when it is null or the literal text "null". For example,
        // "null" hides the image view instead of loading it.
        if ((message.getImageURL() != null) && (!message.getImageURL().equals("null"))) {
            messageImageView.setImageUrl(message.getImageURL(), imageLoader);

            messageImageView.setVisibility(VISIBLE);

            messageImageView.setResponseObserver(new MessageImageView.ResponseObserver() {
                @Override
                public void onError() {
                }

                @Override
                public void onSuccess() {
                }
            });
        } else {
            messageImageView.setVisibility(GONE);
        }

        // Each call replaces the click listener with one bound to this message.
        this.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // only fire if there is a URL
                if ((message.getActionURL() != null) && (!message.getActionURL().equals("null"))) {
                    // url is set before tap() because tap passes the field to the portal and then
                    // dismisses without animation. The message's own tap event is logged after
                    // that.
                    url = message.getActionURL();
                    tap();
                    message.notifyTapped();
                }
            }
        });
    }

    /**
     * This private overload takes no arguments and picks top or bottom alignment from
     * presentationStyle. It then applies the result through the framework setLayoutParams.
     */
    private void setLayoutParams() {
        RelativeLayout.LayoutParams paramsLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (presentationStyle == feedMessagePresentationStyle.FROM_TOP) {
            paramsLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            paramsLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        setLayoutParams(paramsLayout);
    }

    /**
     * Builds a grey background holding a white padded panel. The panel stacks a header row (a
     * square icon beside a column of header and subheader), the description and the message image.
     * All sizes pass through Util.asIntPixels.
     */
    private void setLayout(Context context) {

        layoutBg = new LinearLayout(context);
        ViewGroup.LayoutParams layoutBgParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutBg.setLayoutParams(layoutBgParams);
        layoutBg.setBackgroundColor(Color.parseColor("#d3d6db"));
        layoutBg.setOrientation(LinearLayout.VERTICAL);

        LinearLayout layoutParent = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int padding = Util.asIntPixels(12, context);
        layoutParent.setPadding(padding, padding, padding, padding);
        layoutParent.setOrientation(LinearLayout.VERTICAL);
        layoutParent.setBackgroundColor(Color.parseColor("#ffffff"));
        layoutParentParams.bottomMargin = Util.asIntPixels(10, context);
        layoutParentParams.topMargin = Util.asIntPixels(10, context);
        layoutParent.setLayoutParams(layoutParentParams);

        LinearLayout layoutHeader = new LinearLayout(context);
        LinearLayout.LayoutParams layoutHeaderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutHeader.setOrientation(LinearLayout.HORIZONTAL);
        layoutHeader.setLayoutParams(layoutHeaderParams);

        iconImageView = new NetworkImageView(context);
        ViewGroup.LayoutParams iconImageViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconImageViewParams.width = Util.asIntPixels(40, context);
        iconImageViewParams.height = Util.asIntPixels(40, context);
        iconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconImageView.setLayoutParams(iconImageViewParams);

        LinearLayout layoutHeaderText = new LinearLayout(context);
        LinearLayout.LayoutParams layoutHeaderTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutHeaderText.setOrientation(LinearLayout.VERTICAL);
        layoutHeaderText.setPadding(Util.asIntPixels(10, context), 0, 0, 0);
        layoutHeaderText.setLayoutParams(layoutHeaderTextParams);

        headerTextView = new TextView(context);
        ViewGroup.LayoutParams headerTextViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerTextView.setTextSize(14);
        headerTextView.setTypeface(Typeface.DEFAULT_BOLD);
        headerTextView.setTextColor(Color.parseColor("#000000"));
        headerTextView.setLayoutParams(headerTextViewParams);

        subHeaderTextView = new TextView(context);
        subHeaderTextView.setTextSize(12);
        subHeaderTextView.setTextColor(Color.parseColor("#8c909b"));
        // One params object is shared by the header, subheader and description TextViews.
        subHeaderTextView.setLayoutParams(headerTextViewParams);

        layoutHeaderText.addView(headerTextView);
        layoutHeaderText.addView(subHeaderTextView);

        layoutHeader.addView(iconImageView);
        layoutHeader.addView(layoutHeaderText);

        descriptionTextView = new TextView(context);
        descriptionTextView.setTextSize(14);
        descriptionTextView.setTextColor(Color.parseColor("#000000"));
        descriptionTextView.setPadding(0, 0, Util.asIntPixels(13, context), Util.asIntPixels(5, context));
        descriptionTextView.setLayoutParams(headerTextViewParams);

        messageImageView = new MessageImageView(context);
        ViewGroup.MarginLayoutParams imageLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageLayoutParams.topMargin = Util.asIntPixels(12, context);
        messageImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        messageImageView.setLayoutParams(imageLayoutParams);

        layoutParent.addView(layoutHeader);
        layoutParent.addView(descriptionTextView);
        layoutParent.addView(messageImageView);

        layoutBg.addView(layoutParent);
        addView(layoutBg);
    }

    public void setFeedMessageViewGroup(ViewGroup messageViewGroup) {
        feedMessageViewGroup = messageViewGroup;
    }

    @Override
    public void present() {
        // A card that is already attached returns here, before the listener is told, so a second
        // present neither notifies twice nor adds the view twice.
        if (getParent() != null) {
            return;
        }
        super.present();

        // Layout params are set before addView so the host places the card on the edge
        // presentationStyle chooses.
        setLayoutParams();
        feedMessageViewGroup.addView(this, this.getLayoutParams());
        startAnimation(createPresentAnimation());
        // The timer starts here, in parallel with the 800 ms entrance animation, so the card stays
        // fully shown for about 6200 ms.
        scheduleDismissTimer();
    }

    @Override
    public void dismiss(boolean animated) {
        // The base class tells the listener onDismissed first, before any animation runs.
        super.dismiss(animated);

        // Cancelling here stops a pending DismissTask from calling dismiss a second time after a
        // tap or manual dismissal.
        cancelDismissTimer();

        if (animated) {
            Animation dismissAnim = createDismissAnimation();
            startAnimation(dismissAnim);

            dismissAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The removal is posted to the view's message queue rather than run inside the
                    // animation callback, so the view leaves the host on a later UI-thread turn.
                    MessageFeedView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            finishDismissal();
                        }
                    });
                }
            });
        } else {
            finishDismissal();
        }
    }

    @Override
    protected void finishDismissal() {
        super.finishDismissal();

        // Once the card is removed, getParent returns null, which lets the guard in present pass
        // again.
        feedMessageViewGroup.removeView(this);
    }

    private void scheduleDismissTimer() {
        // Each present gets a new Timer with its own background thread, and cancelDismissTimer
        // ends it.
        dismissTimer = new Timer();
        dismissTimer.schedule(new DismissTask(), DEFAULT_DISMISS_TIME);
    }

    private void cancelDismissTimer() {
        if (dismissTimer != null) {
            dismissTimer.cancel();
            dismissTimer = null;
        }
    }


    /**
     * Each branch slides the card by one full width or height of itself to its resting place.
     * FROM_LEFT starts one width to the left, FROM_TOP one height above, and FROM_BOTTOM one
     * height below. The slide waits 400 ms and then lasts 400 ms.
     */
    private Animation createPresentAnimation() {
        TranslateAnimation anim;
        if (presentationStyle == feedMessagePresentationStyle.FROM_LEFT) {
            anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1f,
                    TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0,
                    TranslateAnimation.ABSOLUTE, 0f);
        } else if (presentationStyle == feedMessagePresentationStyle.FROM_TOP) {
            anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE,
                    0f, TranslateAnimation.RELATIVE_TO_SELF, -1,
                    TranslateAnimation.ABSOLUTE, 0f);
        } else {
            anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE,
                    0f, TranslateAnimation.RELATIVE_TO_SELF, 1,
                    TranslateAnimation.ABSOLUTE, 0f);
        }
        anim.setDuration(400);
        anim.setStartOffset(400);
        return anim;
    }

    /**
     * These animations mirror the entrance ones, ending one width left, one height up or one
     * height down. With the same 400 ms offset and duration, an animated dismiss removes the card
     * about 800 ms after it is called.
     */
    private Animation createDismissAnimation() {
        TranslateAnimation anim;
        if (presentationStyle == feedMessagePresentationStyle.FROM_LEFT) {
            anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.RELATIVE_TO_SELF, -1,
                    TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE,
                    0f);
        } else if (presentationStyle == feedMessagePresentationStyle.FROM_TOP) {
            anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0f,
                    TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.RELATIVE_TO_SELF,
                    -1f);
        } else {
            anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0f,
                    TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.RELATIVE_TO_SELF,
                    1f);
        }
        anim.setDuration(400);
        anim.setStartOffset(400);
        return anim;

    }
}
