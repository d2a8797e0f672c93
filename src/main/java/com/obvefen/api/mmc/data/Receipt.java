package com.obvefen.api.mmc.data;

import android.util.Log;

import com.obvefen.api.ObveFen;
import com.obvefen.core.Session;
import com.obvefen.json.JSONObject;

import java.util.Locale;

/**
 * Receipt read from a feed JSON object. Promotion, order and error are never read from the JSON;
 * they are only filled in through the setters after construction.
 */
public class Receipt {
    public static final String TRACKING_EVENT_RECEIPT_CLICK = "click_receipt";
    public static final String TRACKING_EVENT_RECEIPT_SEEN = "seen_receipt";
    public static final String TRACKING_EVENT_RECEIPT_PRESENT = "present_receipt";

    /**
     * The receipt status types
     */
    public enum ReceiptStatusType {
        APPROVED,
        PENDING,
        REJECTED
    }

    private String id;
    private String name;
    private String campaignID;
    private String messageID;
    private String detailsURL;
    private ReceiptStatusType status;
    private String timestamp;
    private String imageURL;
    private MessageData promotion;
    private Order order;
    private String error;
    private String createdTime;
    private String updatedTime;
    private String reason;
    private JSONObject payloads;

    /**
     * Construct a Receipt object from JSONObject.
     *
     * @param receiptJSON
     * The JSONObject to read the receipt from.
     */
    public Receipt(JSONObject receiptJSON) {
        // With a null JSON every field stays null, including status, because the conversion below
        // is skipped. getStatus() then returns null rather than PENDING.
        if (receiptJSON != null) {
            id = receiptJSON.getString("id");
            name = receiptJSON.getString("name");
            campaignID = receiptJSON.getString("campaign_id");
            // The JSON keys differ from the field names: messageID comes from "creative_id" and
            // detailsURL from "show_url".
            messageID = receiptJSON.getString("creative_id");
            detailsURL = receiptJSON.getString("show_url");
            // Whenever the JSON is non-null, status is never null: a null or unknown "state"
            // becomes PENDING.
            status = convertStringToReceiptStatusType(receiptJSON.getString("state"));
            timestamp = receiptJSON.getString("timestamp");
            imageURL = receiptJSON.getString("image");
            createdTime = receiptJSON.getString("created_at");
            updatedTime = receiptJSON.getString("updated_at");
            reason = receiptJSON.getString("reason");
            payloads = receiptJSON.getJSONObject("event_meta_data");
        }
    }

    /**
     * Returns the receipt's ID.
     * @return the receipt's ID.
     */
    public String getID() {
        return id;
    }

    /**
     * Returns the receipt's name.
     * @return the receipt's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the receipt's campaign ID.
     * @return the receipt's campaign ID.
     */
    public String getCampaignID() {
        return campaignID;
    }

    /**
     * Returns the receipt's message ID.
     * @return the receipt's message ID.
     */
    public String getMessageID() {
        return messageID;
    }

    /**
     * Returns the receipt's status.
     * @return the receipt's status.
     */
    public ReceiptStatusType getStatus() {
        return status;
    }

    /**
     * Returns the receipt's timestamp.
     * @return the receipt's timestamp.
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the receipt's image URL.
     * @return the receipt's image URL.
     */
    public String getImageURL() {
        return imageURL;
    }

    /**
     * Returns the URL which displays details of
     * the receipt.
     * @return the receipt's details URL.
     */
    public String getDetailsURL() {
        return detailsURL;
    }

    /**
     * Returns the receipt's promotion.
     * @return the receipt's promotion.
     */
    public MessageData getPromotion() {
        return promotion;
    }

    /**
     * Returns the receipt's order.
     * @return the receipt's order.
     */
    public Order getOrder() {
        return order;
    }

    /**
     * Returns the receipt's error message.
     * @return the receipt's error message.
     */
    public String getError() {
        return error;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Converts the stored payload to an org.json object for callers. Returns null when
     * "event_meta_data" gave no object.
     */
    public org.json.JSONObject getPayloads() {

        if (payloads != null) {
            return payloads.toJSONObject();
        }

        return null;
    }

    public void setPromotion(MessageData promotion) {
        this.promotion = promotion;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * This convenience function takes the status String from the JSON feed and converts it to a
     * ReceiptStatusType value. Unknown or null statuses map to PENDING.
     * @param statusString
     * @return ReceiptStatusType
     */
    protected ReceiptStatusType convertStringToReceiptStatusType(String statusString) {
        // A switch on a null String throws NullPointerException, so null is handled first.
        // Matching is case-sensitive, so "Approved" falls to the default and becomes PENDING.
        if (statusString != null)
        {
            // Two spellings map to each status, e.g. "valid" and "approved" both become APPROVED.
            switch(statusString) {
                case "pending":
                case "new":
                    return ReceiptStatusType.PENDING;
                case "approved":
                case "valid":
                    return ReceiptStatusType.APPROVED;
                case "rejected":
                case "invalid":
                    return ReceiptStatusType.REJECTED;
                default:
                    // Logging is gated by the "ObveFen.Receipt" tag's log level. The PENDING
                    // fallback happens either way.
                    if (Log.isLoggable("ObveFen.Receipt", Log.ERROR)) {
                        Log.e("ObveFen.Receipt", String.format(Locale.US, "Invalid receipt status: %s! Set to PENDING.", statusString));
                    }
                    return ReceiptStatusType.PENDING;
            }
        }
        else {
            if (Log.isLoggable("ObveFen.Receipt", Log.ERROR)) {
                Log.e("ObveFen.Receipt", "Receipt status is null! Set to PENDING.");
            }
            return ReceiptStatusType.PENDING;
        }
    }

    /**
     * Presents the receipt's details view using the receipt's details URL.
     * @return Whether or not the receipt details page was successfully presented.
     */
    public boolean presentDetailsPage() {
        // A null or empty details URL returns false without calling ObveFen.
        if ((detailsURL != null) && !detailsURL.isEmpty()) {
            return ObveFen.getInstance().presentActivity(ObveFen.ActivityType.PORTAL, detailsURL);
        }
        return false;
    }

    /**
     * Fires a receipt tap event. Should be called when a user clicks on a receipt.
     */
    public void notifyTapped() {
        // Logs one event carrying the receipt id. The id is null for a receipt built from null
        // JSON.
        Session.getSession().logAction(TRACKING_EVENT_RECEIPT_CLICK, 1, id);
    }

    /**
     * Fires a receipt seen event. Should be called when a receipt was shown to the user.
     */
    public void notifySeen() {
        Session.getSession().logAction(TRACKING_EVENT_RECEIPT_SEEN, 1, id);

    }

    /**
     * Fires a receipt present event. Should be called when a receipt is currently on the screen.
     */
    public void notifyPresented() {
        Session.getSession().logAction(TRACKING_EVENT_RECEIPT_PRESENT, 1, id);
    }
}
