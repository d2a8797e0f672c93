/*
 * Holds one reward read from a JSON object. The constructor copies eight keys into fields, and the
 * getters only return them. There are no setters, so the values are fixed once the object is
 * built.
 */
package com.obvefen.api.mmc.data;

import com.obvefen.json.JSONObject;

public class Reward {

    private String id;
    private String name;
    private int pointValue;
    private String imageURL;
    private String type;
    private String validUntil;
    private String url;
    private String tier;

    /**
     * These are the JSON key names the constructor reads. Changing one of these strings changes
     * which key fills the matching field.
     */
    private static final String REWARD_ID           = "id";
    private static final String REWARD_NAME         = "name";
    private static final String REWARD_POINTS       = "points";
    private static final String REWARD_IMAGE_URL    = "image";
    private static final String REWARD_TYPE         = "type";
    private static final String REWARD_EXPIRES_AT   = "expires_at";
    private static final String REWARD_URL          = "url";
    private static final String REWARD_TIER         = "tier";

    /**
     * Construct a Reward object from JSONObject.
     *
     * @param rewardJSON
     * The JSONObject to read the reward from.
     */
    public Reward(JSONObject rewardJSON) {
        // A null object leaves every String field null and pointValue at 0, and the getters return
        // those defaults.
        if (rewardJSON != null) {
            id = rewardJSON.getString(REWARD_ID);
            name = rewardJSON.getString(REWARD_NAME);
            // Points are the only value read as an int; every other field is kept as the raw
            // string.
            pointValue = rewardJSON.getInt(REWARD_POINTS);
            imageURL = rewardJSON.getString(REWARD_IMAGE_URL);
            type = rewardJSON.getString(REWARD_TYPE);
            // The expiry is stored as the string found under expires_at with no date parsing, and
            // getValidUntil returns it unchanged.
            validUntil = rewardJSON.getString(REWARD_EXPIRES_AT);
            url = rewardJSON.getString(REWARD_URL);
            tier = rewardJSON.getString(REWARD_TIER);
        }

    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the pointValue
     */
    public int getPointValue() {
        return pointValue;
    }

    /**
     * @return the imageURL
     */
    public String getImageURL() {
        return imageURL;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the validUntil
     */
    public String getValidUntil() {
        return validUntil;
    }


    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the tier
     */
    public String getTier() {
        return tier;
    }

}
