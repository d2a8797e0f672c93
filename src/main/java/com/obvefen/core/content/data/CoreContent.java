/*
 * Turns a content record given as JSON into a value that implements the Content interface. The
 * constructor reads each JSON key into a field once, and the getters only return those fields.
 * Metadata is the one exception: it is converted to the org.json type each time it is requested.
 */
package com.obvefen.core.content.data;

import com.obvefen.api.content.data.Content;
import com.obvefen.json.JSONObject;

/**
 * Content object is used to abstract information from retrieved Content.
 */
public class CoreContent implements Content {
    private String id;

    private String externalID;

    private String name;

    private String type;

    private String state;

    private String description;

    private String image;

    private String createdTime;

    private String updatedTime;

    private String expireTime;

    private int weight;

    private JSONObject metadata;

    /**
     * Builds the Content from its JSON; a null object leaves all fields unset.
     */
    public CoreContent(JSONObject content) {
        // With null input the constructor returns before any field is set, so every getter returns
        // null and getWeight returns 0.
        if (content == null) {
            return;
        }
        this.id = content.getString("id");
        this.externalID = content.getString("external_id");
        this.name = content.getString("name");
        this.type = content.getString("type");
        this.state = content.getString("state");
        this.description = content.getString("description");
        this.weight = content.getInt("weight");
        this.image = content.getString("image");
        // The three timestamps come from JSON keys named differently from their fields:
        // created_at, updated_at and expires_on.
        this.createdTime = content.getString("created_at");
        this.updatedTime = content.getString("updated_at");
        this.expireTime = content.getString("expires_on");
        this.metadata = content.getJSONObject("metadata");
    }

    public String getID() {
        return id;
    }

    public String getExternalID() {
        return externalID;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getState() {
        return state;
    }

    public String getImage() {
        return image;
    }

    public int getWeight() {
        return weight;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Metadata is stored as a com.obvefen.json object but handed out as org.json.
     */
    public org.json.JSONObject getMetadata() {
        // Metadata is null after a null-JSON construction, and then no conversion is tried.
        // Otherwise a conversion runs on every call, since the result is not cached.
        if (this.metadata != null) {
            return this.metadata.toJSONObject();
        }
        return null;
    }
}
