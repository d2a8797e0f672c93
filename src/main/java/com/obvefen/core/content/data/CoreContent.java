package com.obvefen.core.content.data;

import com.obvefen.api.content.data.Content;
import com.obvefen.json.JSONObject;

import org.jacoco.agent.rt.internal_773e439.Offline;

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

    private static transient boolean[] $jacocoData;

    /**
     * Builds the Content from its JSON; a null object leaves all fields unset.
     */
    public CoreContent(JSONObject content) {
        boolean[] $jacocoInit = $jacocoInit();
        // A null object returns early, leaving every String field and metadata null and weight at
        // 0. Callers must expect null from every getter.
        if (content == null) {
            $jacocoInit[0] = true;
            return;
        }
        this.id = content.getString("id");
        this.externalID = content.getString("external_id");
        this.name = content.getString("name");
        this.type = content.getString("type");
        this.state = content.getString("state");
        this.description = content.getString("description");
        // Weight is the only numeric field and is read as an int, unlike the times, which are kept
        // as the raw strings.
        this.weight = content.getInt("weight");
        this.image = content.getString("image");
        this.createdTime = content.getString("created_at");
        this.updatedTime = content.getString("updated_at");
        this.expireTime = content.getString("expires_on");
        this.metadata = content.getJSONObject("metadata");
        $jacocoInit[1] = true;
    }

    public String getID() {
        boolean[] $jacocoInit = $jacocoInit();
        String id = this.id;
        $jacocoInit[2] = true;
        return id;
    }

    public String getExternalID() {
        boolean[] $jacocoInit = $jacocoInit();
        String externalID = this.externalID;
        $jacocoInit[3] = true;
        return externalID;
    }

    public String getName() {
        boolean[] $jacocoInit = $jacocoInit();
        String name = this.name;
        $jacocoInit[4] = true;
        return name;
    }

    public String getType() {
        boolean[] $jacocoInit = $jacocoInit();
        String type = this.type;
        $jacocoInit[5] = true;
        return type;
    }

    public String getState() {
        boolean[] $jacocoInit = $jacocoInit();
        String state = this.state;
        $jacocoInit[6] = true;
        return state;
    }

    public String getImage() {
        boolean[] $jacocoInit = $jacocoInit();
        String image = this.image;
        $jacocoInit[7] = true;
        return image;
    }

    public int getWeight() {
        boolean[] $jacocoInit = $jacocoInit();
        int weight = this.weight;
        $jacocoInit[8] = true;
        return weight;
    }

    public String getCreatedTime() {
        boolean[] $jacocoInit = $jacocoInit();
        String createdTime = this.createdTime;
        $jacocoInit[9] = true;
        return createdTime;
    }

    public String getUpdatedTime() {
        boolean[] $jacocoInit = $jacocoInit();
        String updatedTime = this.updatedTime;
        $jacocoInit[10] = true;
        return updatedTime;
    }

    public String getExpireTime() {
        boolean[] $jacocoInit = $jacocoInit();
        String expireTime = this.expireTime;
        $jacocoInit[11] = true;
        return expireTime;
    }

    public String getDescription() {
        boolean[] $jacocoInit = $jacocoInit();
        String description = this.description;
        $jacocoInit[12] = true;
        return description;
    }

    /**
     * Metadata is stored as a com.obvefen.json object but handed out as org.json.
     */
    public org.json.JSONObject getMetadata() {
        boolean[] $jacocoInit = $jacocoInit();
        if (this.metadata != null) {
            // This conversion runs on every call rather than being cached, so each call yields its
            // own result object.
            org.json.JSONObject metadataObject = this.metadata.toJSONObject();
            $jacocoInit[13] = true;
            return metadataObject;
        }
        // Missing metadata, or an object built from null, gives null rather than an empty object.
        $jacocoInit[14] = true;
        return null;
    }

    /**
     * The size 15 must cover every probe index used in this class, 0 through 14. A new branch or
     * getter needs a larger count here.
     */
    private static boolean[] $jacocoInit() {
        boolean[] $jacocoData = com.obvefen.core.content.data.CoreContent.$jacocoData;
        if ($jacocoData != null) {
            return $jacocoData;
        }
        boolean[] $jacocoInit = Offline.getProbes(1521646146269301291L, "com/obvefen/core/content/data/CoreContent", 15);
        com.obvefen.core.content.data.CoreContent.$jacocoData = $jacocoInit;
        return $jacocoInit;
    }
}
