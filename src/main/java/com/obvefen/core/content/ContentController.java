package com.obvefen.core.content;

import com.obvefen.core.Session;
import com.obvefen.core.content.data.CoreContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal Controller class for Content
 * 
 * This class handled the internal management of the Content module.
 */
public class ContentController {
    
    // Content List
    private List<CoreContent> coreContents = new ArrayList<CoreContent>();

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
        // The return value carries no status. True comes back whatever the Session call does,
        // unless that call throws.
        Session.getSession().fetchContent(id, isExternalID);
        return true;
    }
}
