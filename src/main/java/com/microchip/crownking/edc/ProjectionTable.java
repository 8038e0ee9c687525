/*
 * Translates addresses between physical and virtual by applying a per-segment arithmetic operator.
 * The constructor reads ksegmask and one Segment per Projection child, keyed by its ksegval. It
 * then gives each SFR data sector's begin/end range to the segment whose ksegval matches the
 * sector's begin address. virtualToPhysical picks a segment by masking the address itself, while
 * physicalToVirtual scans the segments' recorded address blocks. Both return null when no segment
 * applies.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class ProjectionTable extends edcDendron
{
    // Bits forced on a physical SFR address before masking it to its kseg value
    private static final long kseg1 = 0xa0000000L;

    private long ksegmask = 0L;
    /**
     * Insertion order is kept, so physicalToVirtual checks segments in Projection order. A later
     * Projection with the same ksegval replaces the earlier one.
     */
    private Map<Long, Segment> ksegvalOntoSegment = new LinkedHashMap<Long, Segment>();
    
    public ProjectionTable(Node node, List<Node> sfrDataSectorNodes)
    {
        this.node = node;
        ksegmask = getAsLong("ksegmask");
        
        for (Node _projection : children("Projection")) {
            long ksegval = getAsLongElse(_projection, "ksegval", 0L);
            // An operator name that is not an Operator constant decodes to NOP, which leaves the
            // address unchanged.
            Operator ptovop = decodeOperator(get(_projection, "ptovop"));
            long ptovval = getAsLongElse(_projection, "ptovval", 0L);
            Operator vtopop = decodeOperator(get(_projection, "vtopop"));
            long vtopval = getAsLongElse(_projection, "vtopval", 0L);
            ksegvalOntoSegment.put(ksegval, new Segment(ptovop, ptovval, vtopop, vtopval));
        }
        
        for (Node sfrDataSectorNode : sfrDataSectorNodes) {
            Region region = new Region(sfrDataSectorNode);
            long beginaddr = region.getBeginAddr();
            long endaddr = region.getEndAddr();
            // For example, beginaddr 0x1F800000 ORed with kseg1 is 0xBF800000, and masked with
            // ksegmask 0xE0000000 it gives 0xA0000000. Sectors whose key has no Projection are
            // dropped.
            long ksegval = (beginaddr | kseg1) & ksegmask;
            if (ksegvalOntoSegment.containsKey(ksegval)) {
                Segment segment = ksegvalOntoSegment.get(ksegval);
                segment.getBlocks().add(new Pair<Long, Long>(beginaddr, endaddr));
            }
        }
    }
    
    public Long physicalToVirtual(long physicalAddr)
    {
        // The first segment with a block containing the address wins; a segment that received no
        // SFR sector blocks can never match here.
        for (Segment segment : ksegvalOntoSegment.values()) {
            if (segment.hasAddr(physicalAddr))
                return operate(physicalAddr, segment.getPhysicalToVirtualOperator(), segment.getPhysicalToVirtualOperand());
        }
        return null;
    }
    
    public Long virtualToPhysical(long virtualAddr)
    {
        // No kseg1 bits are forced here, so the virtual address's own high bits select the
        // segment.
        long ksegval = virtualAddr & ksegmask;
        if (ksegvalOntoSegment.containsKey(ksegval)) {
            Segment segment = ksegvalOntoSegment.get(ksegval);
            return operate(virtualAddr, segment.getVirtualToPhysicalOperator(), segment.getVirtualToPhysicalOperand());
        }
        return null;
    }
    
    public static class Segment
    {
        private Operator ptovop;
        private long ptovval;
        private Operator vtopop;
        private long vtopval;
        private List<Pair<Long, Long>> blocks = new ArrayList<Pair<Long, Long>>();
        
        public Segment(Operator ptovop, long ptovval, Operator vtopop, long vtopval)
        {
            this.ptovop = ptovop;
            this.ptovval = ptovval;
            this.vtopop = vtopop;
            this.vtopval = vtopval;
        }
        
        public Operator getPhysicalToVirtualOperator()
        {
            return ptovop;
        }
        
        public long getPhysicalToVirtualOperand()
        {
            return ptovval;
        }
        
        public Operator getVirtualToPhysicalOperator()
        {
            return vtopop;
        }
        
        public long getVirtualToPhysicalOperand()
        {
            return vtopval;
        }
        
        /**
         * Returns the live list; the constructor appends sector ranges to it.
         */
        public List<Pair<Long, Long>> getBlocks()
        {
            return blocks;
        }
        
        public boolean hasAddr(long addr)
        {
            for (Pair<Long, Long> block : blocks) {
                // Blocks are half-open: the begin address is inside, the end address is not.
                if (addr >= block.first && addr < block.second)
                    return true;
            }
            return false;
        }
    }
    
    private enum Operator { NOP, AND, OR, XOR, NOR, ADD, SUB, DIV, MUL }
    
    private Operator decodeOperator(String s)
    {
        try {
            return Operator.valueOf(s);
        } catch (IllegalArgumentException x) {
            return Operator.NOP;
        }
    }
    
    /**
     * The address is always operand1, so SUB and DIV compute address minus value and address
     * divided by value.
     */
    private long operate(long operand1, Operator operator, long operand2)
    {
        switch (operator) {
        case AND:
            return operand1 & operand2;
        case OR:
            return operand1 | operand2;
        case XOR:
            return operand1 ^ operand2;
        case NOR:
            // The result is not masked; for example NOR of 0 and 0 gives -1, with all 64 bits set.
            return ~(operand1 | operand2);
        case ADD:
            return operand1 + operand2;
        case SUB:
            return operand1 - operand2;
        case DIV:
            // A DIV projection whose operand is 0 throws ArithmeticException.
            return operand1 / operand2;
        case MUL:
            return operand1 * operand2;
        default:
               return operand1;
       }
    }
    /**
     * Returns the internal map itself, so changes made by a caller alter later translations.
     */
    public Map<Long, Segment> getKsegvalOntoSegment() { return ksegvalOntoSegment; }

}
