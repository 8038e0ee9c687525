/*
 * Wraps an SFRFieldDef or DCRFieldDef element and reads its attributes from the node on each call.
 * The constructor first chooses the child element names that fit the register kind. It then uses
 * those names to collect the option children once into two lists: every option, and the options
 * left after duplicate conditions are dropped. Both lists keep document order.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.Dendron;
import com.microchip.crownking.Pair;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Represents a field within an SFR or DCR register.
 * Can be an SFRFieldDef node or a DCRFieldDef node.
 */
public class Field extends edcDendron {

    public Field(Node node) {
        this.node = node;
        // Must run before initOptionLists, because the predicate and the duplicate check both
        // compare against the names set here.
        initLocalNames();
        initOptionLists();
    }

    public String getName() {
        return get(node, "cname");
    }

    public String getDesc() {
        return get(node, "desc");
    }

    public Long getWidth() {
        return getAsLong(node, "nzwidth");
    }

    public Long getMask() {
        return getAsLong(node, "mask");
    }

    public Boolean isHidden() {
        return getAsBooleanElse(node, "ishidden", false);
    }
    /** For a SFRFieldSemantic, the local name is not the same as for
     * DCRFieldSemantic
     */
    private String singleValue_localName; // SFRFieldSemantic || DCRFieldSemantic
    private String valueRange_localName;  // SFRFieldValueRange || DCRFieldValueRange

    public String getOptionLocalName() {
        return singleValue_localName;
    }

    /**
     * Accepts only element children in the edc namespace whose local name is one of the two option
     * names chosen for this field.
     */
    private class OptionPredicate implements Dendron.NodePredicate {
        @Override
        public boolean test(Node node) {
            if (node.getNodeType() != Node.ELEMENT_NODE)
                return false;
            if (!node.getNamespaceURI().equals("http://crownking/edc"))
                return false;
            if (node.getLocalName().equals(singleValue_localName))
                return true;
            if (node.getLocalName().equals(valueRange_localName))
                return true;
            return false;
        }
    }

    /**
     * For any other element name, both names stay null, so String.equals never matches and both
     * option lists end up empty.
     */
    private void initLocalNames() {
        if (node.getLocalName().contentEquals("SFRFieldDef")) {
            singleValue_localName = "SFRFieldSemantic";
            valueRange_localName  = "SFRFieldValueRange";
        } else if (node.getLocalName().contentEquals("DCRFieldDef")) {
            singleValue_localName = "DCRFieldSemantic";
            valueRange_localName  = "DCRFieldValueRange";
        }
    }

    protected List<Node> allOptions;
    public List<Node> getOptions() { return allOptions; }

    protected List<Node> uniqueOptions;
    public List<Node> getUniqueOptions() { return uniqueOptions; }

    /**
     * A semantic option is kept only if its parsed when pair was not seen before, and a range
     * option only if its min/max pair is new. The two kinds are tracked in separate lists, so a
     * semantic and a range never displace each other. Whether two pairs count as equal depends on
     * Pair's equals, which contains uses.
     */
    private void initOptionLists() {
        allOptions = children(node, new OptionPredicate());
        uniqueOptions = new ArrayList<Node>();

        List<Pair<Long,Long>> whens = new ArrayList<Pair<Long,Long>>();
        List<Pair<Long,Long>> ranges = new ArrayList<Pair<Long,Long>>();
        for (Node option_node : allOptions) {
            if (option_node.getLocalName().equals(singleValue_localName)) {
                Pair<Long, Long> when = parseWhen(get(option_node, "when"));
                if (!whens.contains(when)) {
                    uniqueOptions.add(option_node);
                    whens.add(when);
                }
            } else if (option_node.getLocalName().equals(valueRange_localName)) {
                Long min = getAsLong(option_node, "min");
                Long max = getAsLong(option_node, "max");
                Pair<Long, Long> range = new Pair<Long, Long>(min, max);
                if (!ranges.contains(range)) {
                    uniqueOptions.add(option_node);
                    ranges.add(range);
                }
            }
        }
    }


}
