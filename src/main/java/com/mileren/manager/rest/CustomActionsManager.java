/*
 * Registry filled by CustomActionReflectionScanner: one path-keyed map of CustomAction per HTTP
 * verb, plus a list of warning messages for rejected declarations. The getters hand out the live
 * mutable collections, so callers add to them directly; they are a plain HashMap and ArrayList
 * with no locking here.
 */
package com.mileren.manager.rest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomActionsManager {

    private final Map<String,CustomAction> getActions = new HashMap<String, CustomAction>();
    private final Map<String,CustomAction> postActions = new HashMap<String, CustomAction>();
    private final Map<String,CustomAction> putActions = new HashMap<String, CustomAction>();
    private final Map<String,CustomAction> deleteActions = new HashMap<String, CustomAction>();
    /**
     * Warnings from every scanned class build up here.
     */
    private final List<String> warningsActions = new ArrayList<String>();

    public Map<String, CustomAction> getGetActions() {
        return getActions;
    }

    public Map<String, CustomAction> getPostActions() {
        return postActions;
    }

    public Map<String, CustomAction> getPutActions() {
        return putActions;
    }

    public Map<String, CustomAction> getDeleteActions() {
        return deleteActions;
    }

    public List<String> getWarningActions() {return warningsActions;}


}
