package com.microchip.crownking.edc;

import java.util.List;

import org.w3c.dom.Node;

public class Place extends edcDendron
{
    protected String regionid;

    // range of the nmmrid values of the SFRs in this place
    protected long lowID = Long.MAX_VALUE;
    /**
     * lowID starts at Long.MAX_VALUE, so the first nmmrid found replaces it.
     */
    protected long highID = 0;
    protected boolean idsAreReady = false;

    public Place(Node node){
        this.node = node;
        
        regionid = get("regionid");
    }

    public String getID() { return regionid; }

    public long getLowID() {
        initIDs();
        return lowID; 
    }

    public long getHighID() {
        initIDs();
        return highID; 
    }

    private void initIDs() {
        // The result is computed once and cached, so later changes to the node are not seen.
        if(idsAreReady)
            return; // computed only once

        List<Node> sfrs = children(node, "SFRDef");
        for(Node n: sfrs){
            // SFRs without an nmmrid take part in neither bound.
            long nmmrID = getAsLongElse(n, "nmmrid", -1L); // default value of -1 means - don't care
            if(nmmrID != -1){
                if(nmmrID < lowID) lowID = nmmrID;
                if(nmmrID > highID) highID = nmmrID;
            }
        }
        // When no SFR has an nmmrid, both bounds end up 0.
        if(lowID > highID) lowID = highID; // no nmmrid in this place
        idsAreReady = true;
    }
}
