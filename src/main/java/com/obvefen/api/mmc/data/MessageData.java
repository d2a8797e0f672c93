/*
 * Holds a feed message's fields, copied once from its JSON, and reports a tap as an event counted
 * by the session.
 */
package com.obvefen.api.mmc.data;

import com.obvefen.core.Session;
import com.obvefen.json.JSONObject;

/**
 * A feed message read from a feed JSON object. With a null JSON every field stays null.
 */
public class MessageData {
    /**
     * Event name logged by notifyTapped; taps on several messages add up under it, with each
     * message's id kept in the event's id list.
     */
    public static final String TRACKING_EVENT_MESSAGE_CLICK = "click_message";

    private String messageID;
    private String header;
    private String subHeader;
    private String description;
    private String iconURL;
    private String imageURL;
    private String actionURL;

    public MessageData(JSONObject messageJSON) {
        if (messageJSON != null) {
            messageID = messageJSON.getString("id");
            header = messageJSON.getString("header");
            subHeader = messageJSON.getString("sub_header");
            description = messageJSON.getString("description");
            iconURL = messageJSON.getString("icon_url");
            imageURL = messageJSON.getString("image_url");
            actionURL = messageJSON.getString("action_url");
        }
    }

    public String getMessageID() {
        return messageID;
    }

    public String getHeader() {
        return header;
    }

    public String getSubHeader() {
        return subHeader;
    }

    public String getDescription() {
        return description;
    }

    public String getIconURL() {
        return iconURL;
    }

    public String getImageURL() {
        return imageURL;
    }

    /**
     * The page a tap opens, or null.
     */
    public String getActionURL() {
        return actionURL;
    }

    /**
     * Fires a message tap event carrying the message's id.
     */
    public void notifyTapped() {
        // Counted like any logged action, so it waits for the next flush unless the user's
        // achievements count this event.
        Session.getSession().logAction(TRACKING_EVENT_MESSAGE_CLICK, 1, messageID);
    }
}
