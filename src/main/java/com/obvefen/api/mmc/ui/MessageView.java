/*
 * Base card view that stores a MessageData, a listener and a target URL. present, tap and dismiss
 * here only notify the listener and open the portal; subclasses draw the card and attach or remove
 * it. A tap notifies the listener, opens the stored URL in the portal, and then dismisses without
 * animation.
 */
package com.obvefen.api.mmc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.obvefen.api.ObveFen;
import com.obvefen.api.mmc.data.MessageData;

public class MessageView extends RelativeLayout {

    protected static final String TAG = "ObveFen.MessageView";

    protected MessageData messageData;
    protected MessageViewListener feedMessageListener;
    /**
     * The URL starts empty, and tap passes whatever value the field holds at that moment to
     * presentActivity.
     */
    protected String url = "";

    public interface MessageViewListener {
        void onPresented(MessageView view);
        void onTapped(MessageView view);
        void onDismissed(MessageView view);
    }

    public MessageView(Context context) {
        super(context);
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFeedMessageListener(MessageViewListener messageListener) {
        feedMessageListener = messageListener;
    }

    public void setFeedMessageData(MessageData messageData) {
        this.messageData = messageData;
    }

    /**
     * The listener hears onPresented only while the view has no parent. MessageFeedView calls this
     * before adding itself, so the check passes on the first present.
     */
    public void present() {
        // Already presented
        if (getParent() != null) {
            return;
        }

        if (feedMessageListener != null) {
            feedMessageListener.onPresented(this);
        }
    }

    /**
     * The animated flag is ignored here; only subclasses act on it.
     */
    public void dismiss(boolean animated) {
        if (feedMessageListener != null) {
            feedMessageListener.onDismissed(this);
        }
    }

    /**
     * The order is onTapped, then the portal, then dismiss(false). In MessageFeedView that last
     * step removes the card at once.
     */
    protected void tap() {
        if (feedMessageListener != null) {
            feedMessageListener.onTapped(this);
        }

        ObveFen.getInstance().presentActivity(ObveFen.ActivityType.PORTAL, url);

        dismiss(false);
    }

    /**
     * Subclasses override this to detach the view once any dismiss animation has ended.
     */
    protected void finishDismissal() {
        // no-op in base class
    }
}
