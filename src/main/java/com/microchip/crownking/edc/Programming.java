/*
 * Reads a device's programming parameters from one DOM node. Two scalar attributes are read once
 * in the constructor. Row sizes and wait times are looked up again on every call, using a fixed
 * progop string chosen by each public getter. Any missing node, element or attribute, or any value
 * that fails to parse, gives 0 or an empty Optional. For the program and user-ID latches, a region
 * page size takes precedence over the row size, but only after setMemoryPartition has supplied a
 * partition containing that region id.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.FDOM;

import java.util.Map;
import java.util.Optional;

import org.w3c.dom.Node;

/* Programming parameters of a device: row sizes (latches), wait times,
 * lvpthresh and haslvp2. Row sizes and wait times are looked up per
 * programming operation ("progop"), first in ProgrammingRowSize /
 * ProgrammingWaitTime elements and then in the Latches / Wait elements.
 */

public class Programming extends edcDendron
{


    protected float lvpthresh = (float) 0.0;

    protected boolean haslvp2 = false;

    public Programming() {}

    public Programming(Node programmingNode)
    {
        node = programmingNode;
        // With a null node the fields keep their defaults of 0.0 and false, and every lookup below
        // returns 0 or empty because each one checks node for null.
        if (programmingNode == null)
            return;
        lvpthresh = FDOM.get2(node, "lvpthresh", FDOM.STRING2FLOAT, (float) 0.0);
        haslvp2   = FDOM.get2(node, "haslvp2", FDOM.STRING2BOOLEAN, false);
    }

    public long getCfgLatches() {
        return getRowSize("cfg");
    }

    public long getBootCfgLatches() {
        return getRowSize("bootcfg");
    }

    public long getCfgWait()
    {
        return getWaitTime("cfg");
    }

    public long getLvPgmWait()
    {
        return getWaitTime("lvpgm");
    }

    public long getEedataLatches() {
        return getRowSize("eedata");
    }

    public long getEedataWait()
    {
        return getWaitTime("eedata");
    }

    public long getFlashDataLatches() {
        return getRowSize("flashdata");
    }

    public long getFlashDataWait() {
        return getWaitTime("flashdata");
    }

    public long getEraseWait()
    {
        return getWaitTime("erase");
    }

    public long getLvErase() {
        return getWaitTime("lverase");
    }

    public long getEraseLatches()
    {
        return getRowSize("rowerase");
    }

    public Optional<Long> getAddressableEraseLatches()
    {
        return getAddressableRowSize("rowerase");
    }

    public long getPgmLatches()
    {
        // The IFLASH page size is known only after setMemoryPartition has been called; without it,
        // or when that region has no pagesize, the pgm row size is used.
        Long pgmLatches = getPageSize("IFLASH");
        if (null != pgmLatches)
            return pgmLatches;
        return getRowSize("pgm");
    }

    public Optional<Long> getAddessablePgmLatches()
    {
        return getAddressableRowSize("pgm");
    }

    /**
     * Unlike getRowSize, there is no Latches fallback here. The result is empty when there is no
     * node, no matching ProgrammingRowSize, no addressablesize attribute, or a value that fails to
     * parse as a long.
     */
    private Optional<Long> getAddressableRowSize(String progop)
    {
        if (null == node)
            return Optional.empty();
        Node addrSize = FDOM.first(node, new HasProgOp("ProgrammingRowSize", progop));
        if (null != addrSize)
            try {
                return Optional.ofNullable(FDOM.get2(addrSize, "addressablesize", FDOM.STRING2LONG, null));
            } catch (FDOM.AttributeValueException x) {
                return Optional.empty();
            }
        
        return Optional.empty();
    }
    
    public long getPgmWait()
    {
        return getWaitTime("pgm");
    }

    public long getUseridWait()
    {
        return getWaitTime("userid");
    }

    public long getUseridLatches()
    {
        Long pageSize = getPageSize("userid");
        if (null != pageSize)
            return pageSize;
        return getRowSize("userid");
    }

    public float getLvpthresh()
    {
        return lvpthresh;
    }

    public boolean haslvp2()
    {
        return haslvp2;
    }
    /* Private **************************************************/
    private MemoryPartition memoryPartition;
    /**
     * Call this before getPgmLatches or getUseridLatches if page sizes should be used; until then
     * getPageSize returns null and only row sizes apply.
     */
    public void setMemoryPartition(MemoryPartition memoryPartition) {
        this.memoryPartition = memoryPartition;
    }

    /**
     * Matches an element with the given local name whose progop attribute equals the given string;
     * FDOM.first uses it to select the first such element under node.
     */
    private class HasProgOp implements FDOM.ElementPredicate
    {

        private String localName;
        private String progop;

        public HasProgOp(String localName, String progop) {
            this.localName = localName;
            this.progop = progop;
        }

        @Override
        public boolean isSatisfiedBy(Node node) {
            // Non-element nodes are rejected before getLocalName is compared.
            if (node.getNodeType() != Node.ELEMENT_NODE)
                return false;
            if (!node.getLocalName().equals(localName))
                return false;
            return FDOM.get2(node, "progop").equals(progop);
        }
    }


    // Returns the wait time in microseconds
    private long getWaitTime(String progop)
    {
        if (null == node)
            return 0;
        Node waitTime = FDOM.first(node, new HasProgOp("ProgrammingWaitTime", progop));
        if (null != waitTime)
            try {
                long time = FDOM.get2(waitTime, "time", FDOM.STRING2LONG, 0L);
                String timeunits = FDOM.get2(waitTime, "timeunits", "us");

                // Only "ms" is converted, so any other unit, including the default "us", is
                // returned unchanged; for example time="5" with timeunits="ms" gives 5000.
                if (timeunits.equals("ms"))
                    time *= 1000;
                return time;
            } catch (FDOM.AttributeValueException x) {
                return 0;
            }

        // The search reaches this point only when no matching ProgrammingWaitTime exists. A
        // matching one that lacks a time attribute already returned 0. The Wait attribute named
        // after progop is returned without any unit conversion.
        Node wait = FDOM.first(node, "Wait");
        if (null != wait)
            try {
                return FDOM.get2(wait, progop, FDOM.STRING2LONG, 0L);
            } catch (FDOM.AttributeValueException x) {
                return 0;
            }

        return 0;
    }

    private Long getPageSize(String regionid)
    {
        if (memoryPartition == null)
            return null;
        Node regionNode = null;
        // Exact, case-sensitive match on the region id; the result is null when no key matches or
        // when the matched region has no pagesize.
        for (Map.Entry<String, Node> entry : memoryPartition.getIDOntoRegion().entrySet()) {
            if (entry.getKey().equals(regionid)) {
                regionNode = entry.getValue();
                break;
            }
        }
        if (regionNode == null)
            return null;
        // A fresh Region is built on each call, so the page size is parsed from the node every
        // time it is requested.
        Region region = new Region(regionNode);
        return region.getPageSize();
    }

    private long getRowSize(String progop)
    {
        if (null == node)
            return 0;
        Node rowsize = FDOM.first(node, new HasProgOp("ProgrammingRowSize", progop));
        if (null != rowsize)
            try {
                // A ProgrammingRowSize that lacks nzsize yields 0 and does not fall through to
                // Latches.
                return FDOM.get2(rowsize, "nzsize", FDOM.STRING2LONG, 0L);
            } catch (FDOM.AttributeValueException x) {
                return 0;
            }

        // The Latches element holds one attribute per progop name, for example cfg or eedata.
        Node latches = FDOM.first(node, "Latches");
        if (null != latches)
            try {
                return FDOM.get2(latches, progop, FDOM.STRING2LONG, 0L);
            } catch (FDOM.AttributeValueException x) {
                return 0;
            }

        return 0;
    }
}
