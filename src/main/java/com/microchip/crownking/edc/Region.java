/*
 * Captures one memory region's attributes from its DOM element in the constructor and serves them
 * through getters. Addresses are stored as real values; the magic values add magicoffset. For
 * EEDataSector, that offset comes from the ancestor PIC's ArchDef/MemTraits/EEDataMemTraits;
 * otherwise it comes from the region or its enclosing space. Because EEDataSector addresses
 * already include the offset, the constructor subtracts it after computing it. The unqualified
 * address getters return magic values.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.FDOM;
import com.microchip.crownking.Pair;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Region extends edcDendron
{
    protected String regionid;
    protected long beginaddr;
    protected long endaddr;
    protected boolean isreserved;
    protected boolean isotp;
    protected boolean isprogrammedatruntime;
    /**
     * Stays 0 when no magicoffset is found on any of the searched nodes.
     */
    protected long magicoffset = 0L;
    /**
     * Null unless the node carries pagesize in the atdf namespace.
     */
    private Long pagesize;
    /**
     * Null when the erasepagesize attribute is absent.
     */
    private Long erasepagesize;
    private boolean isexecutable;
    private String accessprotocol;
    private String type;
    private String registerprefix;
    private Access access;

    public Region(Node regionNode)
    {
        node = regionNode;
        regionid = FDOM.get2(node, "regionid", "");
        beginaddr = FDOM.get2(node, "beginaddr", FDOM.STRING2LONG, 0L);
        endaddr = FDOM.get2(node, "endaddr", FDOM.STRING2LONG, 0L);
        isreserved = FDOM.get2(node, "isreserved", FDOM.STRING2BOOLEAN, false);
        isotp = FDOM.get2(node, "isotp", FDOM.STRING2BOOLEAN, false);
        
        isexecutable = FDOM.get2(node, "isexecutable", FDOM.STRING2BOOLEAN, false);
        access = parseAccess();
        accessprotocol = FDOM.get2(node, "accessprotocol", "");
        type = FDOM.get2(node, "type", "");
        // Unlike the other string attributes, this stays null when absent rather than becoming an
        // empty string.
        registerprefix = FDOM.get2(node, "registerprefix", (String)null);
        isprogrammedatruntime = FDOM.get2(node, "isprogrammedatruntime", FDOM.STRING2BOOLEAN, false);
        // The node must be an Element for this cast. Here pagesize is read only under the atdf
        // namespace URI, so a pagesize attribute outside that namespace leaves the field null.
        if (((Element)node).hasAttributeNS("http://crownking/atdf", "pagesize")) {
            String pagesizeAsString = ((Element)node).getAttributeNS("http://crownking/atdf", "pagesize");
            pagesize = FDOM.STRING2LONG.call(pagesizeAsString);
        }
        erasepagesize =  FDOM.get2(node, "erasepagesize", FDOM.STRING2LONG, null);
        
        // Order matters here: the offset must be known before the EEDataSector subtraction uses
        // it. The executable default runs last so it overrides the isexecutable attribute.
        _initMagicOffset(regionNode);
        _handleEEDATAPeculiarity();
        _handleExecutableDefaults();
    }

    private Access parseAccess()
    {
        // Matched case-insensitively, so "R" means READ and "Rw" means READWRITE; a missing
        // attribute or any other text gives UNKNOWN.
        String accessString = FDOM.get2(node, "rw", (String) null);
        if (isRead(accessString))
            return Access.READ;
        if (isWrite(accessString))
            return Access.WRITE;
        if (isReadWrite(accessString))
            return Access.READWRITE;
        return Access.UNKNOWN;
    }

    private boolean isRead(String accessString)
    {
        return (accessString != null) && accessString.equalsIgnoreCase("r");
    }

    private boolean isWrite(String accessString)
    {
        return (accessString != null) && accessString.equalsIgnoreCase("w");
    }

    private boolean isReadWrite(String accessString)
    {
        return (accessString != null) && accessString.equalsIgnoreCase("rw");
    }      

    public Access getAccess()
    {
        return access;
    }
    private void _initMagicOffset(Node regionNode)
    {
        if (regionNode.getLocalName().equals("EEDataSector"))
            _initMagicOffsetForEEDataSector(regionNode);
        else
            _initMagicOffsetForTypicalRegion(regionNode);
    }

    private void _initMagicOffsetForEEDataSector(Node regionNode)
    {
        Node pic;
        // Walks up the ancestors until it reaches an element whose local name is PIC. If none is
        // found, magicoffset stays 0.
        for (pic = regionNode.getParentNode(); null != pic && !pic.getLocalName().equals("PIC"); pic = pic.getParentNode())
            ;
        if (null == pic)
            return;
        {
            Node archDef = FDOM.first(pic, "ArchDef");
            if (null == archDef)
                return;
            {
                Node memTraits = FDOM.first(archDef, "MemTraits");
                if (null == memTraits)
                    return;
                {
                    Node eeDataMemTraits = FDOM.first(memTraits, "EEDataMemTraits");
                    if (null != eeDataMemTraits)
                    {
                        // The current magicoffset, which is 0 at this point, is passed as the
                        // default, so a missing attribute leaves it unchanged.
                        magicoffset = FDOM.get2(eeDataMemTraits, "magicoffset", FDOM.STRING2LONG, magicoffset);
                    }
                }
            }
        }
    }

    private void _handleExecutableDefaults() 
    {
        // Any element whose local name contains "Code" is forced executable, whatever its
        // isexecutable attribute says.
        if (!node.getLocalName().contains("Code"))
            return;
        // Code regions are always executable
        isexecutable = true;
    }

    private void _initMagicOffsetForTypicalRegion(Node regionNode)
    {
        // A magicoffset on the region itself overrides the one on its enclosing
        // space (a Subspace level in between is skipped).
        Node spaceNode = regionNode.getParentNode();
        // For a region inside a …Subspace element, the offset is read from the element above that
        // subspace.
        if (null != spaceNode && spaceNode.getLocalName().endsWith("Subspace"))
            spaceNode = spaceNode.getParentNode();
        if (null != spaceNode)
            magicoffset = FDOM.get2(spaceNode, "magicoffset", FDOM.STRING2LONG, 0L);
        // The region's own attribute takes precedence; if neither node has one, the offset is 0.
        magicoffset = FDOM.get2(regionNode, "magicoffset", FDOM.STRING2LONG, magicoffset);
    }

    private void _handleEEDATAPeculiarity()
    {
        // For example, with magicoffset 0x1000 and beginaddr attribute 0x1400, the real begin
        // becomes 0x400 and getMagicBeginAddr returns 0x1400 again.
        if (addressesIncludeMagicOffset()) {
            /* EEDataSector addresses already include the magic offset,
             * so store them without it.
             */
            beginaddr -= magicoffset;
            endaddr -= magicoffset;
        }
    }

    public boolean addressesIncludeMagicOffset()
    {
        return node.getLocalName().equals("EEDataSector");
    }

    
    /* getXxx **********************************************************************/
    public Node getNode()
    {
        return node;
    }

    public String getID()
    {
        return regionid;
    }

    public long getBeginAddr()
    {
        return getMagicBeginAddr();
    }

    public long getRealBeginAddr()
    {
        return beginaddr;
    }

    public long getMagicBeginAddr()
    {
        return beginaddr + magicoffset;
    }

    public long getEndAddr()
    {
        return getMagicEndAddr();
    }

    public long getRealEndAddr()
    {
        return endaddr;
    }

    public long getMagicEndAddr()
    {
        return endaddr + magicoffset;
    }

    public boolean isReserved()
    {
        return isreserved;
    }

    public boolean isOTP()
    {
        return isotp;
    }

    public boolean isProgrammedAtRuntime()
    {
        return isprogrammedatruntime;
    }

    public boolean isExecutable() 
    {
        return isexecutable;
    }

    public static enum Protocol { NONE, SPI, QSPI, DDR, EBI };
    public Protocol getAccessProtocol()
    {
        // An empty value gives NONE. Otherwise the name is upper-cased with the English locale,
        // and valueOf throws IllegalArgumentException for any name outside the enum.
        if ("".equals(accessprotocol))
            return Protocol.NONE;
        return Protocol.valueOf(accessprotocol.toUpperCase(Locale.ENGLISH));
    }

    public static enum RegionType { NONE, FLASH, ROM, RAM, EEPROM };
    public RegionType getRegionType()
    {
        if ("".equals(type))
            return RegionType.NONE;
        // Same rule as getAccessProtocol: empty gives NONE, and an unknown name throws
        // IllegalArgumentException.
        return RegionType.valueOf(type.toUpperCase(Locale.ENGLISH));
    }

    public String getRegisterPrefix()
    {
        return registerprefix;
    }

    public long getMagicOffset()
    {
        return magicoffset;
    }

    public Pair<Long, Long> getAddrRange()
    {
        return getMagicAddrRange();
    }

    public Pair<Long, Long> getRealAddrRange()
    {
        return new Pair<Long, Long>(getRealBeginAddr(), getRealEndAddr());
    }

    public Pair<Long, Long> getMagicAddrRange()
    {
        return new Pair<Long, Long>(getMagicBeginAddr(), getMagicEndAddr());
    }

    /**
     * Uses real addresses, but the result equals the magic range's width because the offset
     * cancels out.
     */
    public long getSize()
    {
        return endaddr - beginaddr;
    }

    // Returns true if this region contains the given magic addr
    @Deprecated
    public boolean contains(long magicAddr) 
    {
        return containsMagicAddr(magicAddr);
    }

    public boolean containsRealAddr(long realAddr)
    {
        // Half-open range: the end address itself is outside the region.
        return (realAddr >= getRealBeginAddr()) && (realAddr < getRealEndAddr());
    }

    public boolean containsMagicAddr(long magicAddr) 
    {
        return (magicAddr >= getMagicBeginAddr()) && (magicAddr < getMagicEndAddr());
    }
    public Long getPageSize()
    {
        return pagesize;
    }
    public Long getErasePageSize()
    {
        return erasepagesize;
    }

    /** Returns true if node is a sector */
    public boolean isSector()
    {
        return edcDendron.isSector(node);
    }

    /** Returns true if node is a place */
    public boolean isPlace()
    {
        return edcDendron.isPlace(node);
    }

    public Node _visitFirstEntityNode()
    {
        // Returns the first node under this region that satisfies IsEntityElement, or whatever
        // FDOM.first yields when none does.
        return FDOM.first(node, new IsEntityElement());
    }
    private static class IsEntityElement implements FDOM.ElementPredicate {
        private static String namespaceURI = "http://crownking/edc";
        @Override
        public boolean isSatisfiedBy(Node node) {
            // A node must be an element in the edc namespace and also be classed as an entity by
            // edcDendron.isEntity.
            return (Node.ELEMENT_NODE == node.getNodeType()) &&
                    namespaceURI.equals(node.getNamespaceURI()) &&
                    edcDendron.isEntity(node);
        }
    }

    public String getType()
    {
        return node.getLocalName();
    }

    public long getMovableSize()
    {
        // Parsed from the nzsize attribute on each call, with 0 when the attribute is absent.
        return FDOM.get2(node, "nzsize", FDOM.STRING2LONG, 0L);
    }


}
