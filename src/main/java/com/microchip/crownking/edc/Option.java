/*
 * Wraps one option element of the device description and classifies it once, in the constructor,
 * by its local name. A value-range option answers min and max. Any other option answers mask,
 * value and pattern from its "when" attribute. A DCR field semantic also carries an optional
 * checksum and a code-guard reference.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.FDOM;
import com.microchip.crownking.Pair;

import org.w3c.dom.Node;

public class Option extends edcDendron
{
    protected boolean isRange = false;
    protected boolean isDCRFieldSemantic = false;

    private Checksum checksum;
    
    public Option(Node node){
        this.node = node;
        assessElementNature();
    }

    /**
     * The two checks are independent, so a name containing both markers sets both flags.
     */
    private void assessElementNature() {
        assessValueRange();
        assessDCRFieldSemantic();
    }

    /**
     * Uses contains, not equals, so any local name holding "ValueRange" counts as a range.
     */
    private void assessValueRange() {
        if(node.getLocalName().contains("ValueRange"))
            isRange = true;
    }
    
    private void assessDCRFieldSemantic() {
        if(node.getLocalName().contains("DCRFieldSemantic")){
            isDCRFieldSemantic = true;
            initChecksum();
        }
    }

    /**
     * The checksum stays null when no Checksum child exists, and for every option that is not a
     * DCR field semantic.
     */
    private void initChecksum() {
        Node checksum_node = FDOM.first(node, "Checksum");
        if(checksum_node != null){
            checksum = new Checksum(checksum_node);
        }
    }

    public String getName() {
        return get(node, "cname");
    }
    public String getDesc() {
        return get(node, "desc");
    }

    public boolean isHidden() {
        return getAsBooleanElse(node, "ishidden", false);
    }

    @Deprecated
    public boolean isIDEHidden() {
        return getAsBooleanElse(node, "isidehidden", false);
    }

    /**
     * True when either flag is set; both default to false when the attribute is absent.
     */
    public boolean isHiddenFromIDE() {
        return isHidden() || isIDEHidden();
    }
    
    /**
     * The "when" attribute is parsed again on every call, and a range option returns null here
     * instead of parsing it.
     */
    public Long getMask() {
        if(isRange)
            return null;
        Pair<Long, Long> pair = parseWhen2(get(node, "when"));
        return pair.first;
    }
    public Long getValue() {
        if(isRange)
            return null;
        Pair<Long, Long> pair = parseWhen2(get(node, "when"));
        return pair.second;
    }
    /**
     * Built from the same parsed pair as getMask and getValue, so the three always agree for one
     * node.
     */
    public String getPattern() {
        if(isRange)
            return null;
        Pair<Long, Long> pair = parseWhen2(get(node, "when"));
        return mv2str(pair.first, pair.second);
    }

    public boolean isRange() { return isRange; }
    /**
     * Null for non-range options, mirroring how the mask getters return null for ranges.
     */
    public Long getMinValue() {
        if(!isRange)
            return null;
        return getAsLong("min"); 
    }
    
    public Long getMaxValue() {
        if(!isRange)
            return null;
        return getAsLong("max"); 
    }
    
    public Checksum getChecksum() {
        return checksum;
    }

    public Node getNode() {
        return node;
    }

    /**
     * Null unless the element was classified as a DCR field semantic at construction.
     */
    public String getCodeGuardIDRef() {
        if(!isDCRFieldSemantic)
            return null;
        return get(node, "codeguardidref"); 
    }
}
