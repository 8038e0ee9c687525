/*
 * Wraps an SFRFieldDef or DCRFieldDef node and reads its attributes through FDOM on each call. The
 * node's local name picks which child names count as options, the single-value kind or the
 * value-range kind. The constructor builds allOptions from every matching child, then
 * uniqueOptions keeping the first option per distinct when pair or min/max pair. place, modeID and
 * peripheralID come only from the caller's setters.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.FDOM;
import com.microchip.crownking.Pair;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/*
"SFRFieldDef" (EDC) in SFR Register
    "DCRFieldDef" (EDC) in DCR Register
        "SFRFieldSemantic" a/k/a SFRFieldOption (EDC)
        "DCRFieldSemantic" a/k/a SFRFieldOption (EDC)
        "SFRFieldValueRange"
        "DCRFieldValueRange"
 */
public class Bitfield {

    private Node node;

    /**
     * Not read from the node; null until setPlace is called.
     */
    private Long place;

    // Mode and peripheral identifiers assigned to this bitfield by the caller
    private String modeID = "";
    private String peripheralID = "";
    /**
     * Both stay null for any other local name, so no child matches and both option lists stay
     * empty.
     */
    private String singleValue_localName;
    private String valueRange_localName;

    // A Bitfield contains a vector of Option
    // A Bitfield is the parent of an Option

    // A valid bitfield can have zero options
    protected List<Option> allOptions;
    /**
     * Holds new Option objects, not the ones held in allOptions.
     */
    protected List<Option> uniqueOptions;

    public Bitfield(Node node) {
        this.node = node;

        initLocalNames();
        initOptionLists();
    }

    public Long getPlace() {
        return this.place;
    }

    public void setPlace(Long place) {
        this.place = place;
    }

    public String getName() {
        return FDOM.get2(node, "cname");
    }

    public String getDesc() {
        return FDOM.get2(node, "desc", "");
    }

    public Long getWidth() {
        return FDOM.get2(node, "nzwidth", FDOM.STRING2LONG);
    }

    /**
     * Without a mask attribute, the mask is nzwidth low ones built one bit at a time: width 3
     * gives 0b111 = 7, and width 0 throws.
     */
    public Long getMask() {
        if (FDOM.has(node, "mask"))
            return FDOM.get2(node, "mask", FDOM.STRING2LONG);
        else {
            long width = FDOM.get2(node, "nzwidth", FDOM.STRING2LONG);
            if (width == 0) throw new FDOM.AttributeValueException(); // unlikely to happen
            long mask = 0x0L;
            for (int i=0; i<width; ++i) {
                mask <<= 1L;
                mask |= 0x1L;
            }
            return mask;
        }
    }

    public Boolean isHidden() {
        return FDOM.get2(node, "ishidden", FDOM.STRING2BOOLEAN, false);
    }


    public Boolean isHiddenFromIDE() {
        // True when either ishidden or isidehidden is true; both default to false.
        return isHidden() || FDOM.get2(node, "isidehidden", FDOM.STRING2BOOLEAN, false);
    }

    public String getModeID(){
        return modeID;
    }

    public void setModeID(String ID){
        modeID = ID;
    }

    public String getPeripheralID(){
        return peripheralID;
    }

    public void setPeripheralID(String ID){
        peripheralID = ID;
    }

    public Node getNode() { return node; }

    public String getOptionLocalName() {
        return singleValue_localName;
    }

    // The following is a filter on the first level of children of
    // a BIT node (register bitfield), returning stuff that are Options
    private class OptionPredicate implements FDOM.ElementPredicate {

        @Override
        public boolean isSatisfiedBy(Node node) {
            // Only the local name is compared, so the namespace prefix does not matter.
            return node.getLocalName().equals(singleValue_localName)
                    || node.getLocalName().equals(valueRange_localName);
        }
    }

    private void initLocalNames() {
        String node_localname = node.getLocalName();
        if (node_localname.equals("SFRFieldDef")) {
            singleValue_localName = "SFRFieldSemantic";
            valueRange_localName = "SFRFieldValueRange";
        } else if (node_localname.equals("DCRFieldDef")) {
            singleValue_localName = "DCRFieldSemantic";
            valueRange_localName = "DCRFieldValueRange";
        }
    }

    public List<Option> getOptions() {
        return allOptions;
    }

    public boolean hasOptions() {
        return (uniqueOptions.isEmpty() == false);
    }

    public List<Option> getUniqueOptions() {
        return uniqueOptions;
    }

    /**
     * allOptions must be filled first, because the deduplication below walks it.
     */
    private void initOptionLists() {    
        allOptions = new ArrayList<>();
        for (Node option_node : FDOM.children(node, new OptionPredicate())) {
            allOptions.add(new Option(option_node));
        }
        
        uniqueOptions = new ArrayList<>();
        List<Pair<Long,Long>> whens = new ArrayList<>();
        List<Pair<Long,Long>> ranges = new ArrayList<>();
        for (Option o : allOptions) {
            Node option_node = o.getNode();
            if (option_node.getLocalName().equals(singleValue_localName)) {
                // The first option with a given parsed when pair is kept; later ones whose pair
                // equals it are skipped.
                Pair<Long, Long> when = edcDendron.parseWhen2(FDOM.get2(option_node, "when"));
                if (whens.contains(when) == false) {
                    this.uniqueOptions.add(new Option(option_node));
                    whens.add(when);
                }
            } else if (option_node.getLocalName().equals(valueRange_localName)) {
                // Range options are deduplicated on the (min, max) pair the same way, with the
                // first kept.
                Long min_long =
                        FDOM.get2(option_node, "min", FDOM.STRING2LONG);
                Long max_long =
                        FDOM.get2(option_node, "max", FDOM.STRING2LONG);
            Pair<Long, Long> range = new Pair(min_long, max_long);
            if (ranges.contains(range) == false) {
                this.uniqueOptions.add(new Option(option_node));
                ranges.add(range);                }
            }
        }
    }
}
