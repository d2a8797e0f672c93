package com.obvefen.core.content;

import com.obvefen.core.Session;
import com.obvefen.core.content.data.CoreContent;

import java.util.ArrayList;
import java.util.List;

import org.jacoco.agent.rt.internal_773e439.Offline;

/**
 * Internal Controller class for Content
 * 
 * This class handled the internal management of the Content module.
 */
public class ContentController {
    
    // Content List
    private List<CoreContent> coreContents = new ArrayList<CoreContent>();

    private static transient boolean[] $jacocoData;

    public ContentController() {
        boolean[] $jacocoInit = $jacocoInit();
        $jacocoInit[0] = true;
    }

    /**
     * Method to retrieve Content
     * 
     * @param id for the requested Content
     * @param isExternalID indicates if the ID is intended to be the external id of the content
     * 
     * @return always true
     * 
     */
    public boolean fetchContent(String id, boolean isExternalID) {
        boolean[] $jacocoInit = $jacocoInit();
        // The return value carries no status. True comes back whatever the Session call does,
        // unless that call throws.
        Session.getSession().fetchContent(id, isExternalID);
        $jacocoInit[1] = true;
        return true;
    }

    /**
     * The probe array is built once per class and cached in the static field. The size 2 matches
     * the two slots, 0 and 1, that this class sets.
     */
    private static boolean[] $jacocoInit() {
        boolean[] $jacocoData = com.obvefen.core.content.ContentController.$jacocoData;
        if ($jacocoData != null) {
            return $jacocoData;
        }
        boolean[] $jacocoInit = Offline.getProbes(-6622665181360317497L, "com/obvefen/core/content/ContentController", 2);
        com.obvefen.core.content.ContentController.$jacocoData = $jacocoInit;
        return $jacocoInit;
    }
}
