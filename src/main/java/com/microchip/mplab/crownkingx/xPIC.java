/*
 * Wraps a parsed device description so callers get family-specific answers about it. Each
 * constructor passes its input to the base class and then runs initFamily, which uses the device
 * name, the arch and procid attributes and the isextended flag to choose a family and subfamily.
 * toFirmwareConsumableAddr maps a physical address to a virtual one only when the address falls
 * inside an SFR region and the projection table has an entry for it. The memory-traits and
 * partition hooks are overridden so the base class builds xMemTraits and xMemoryPartition objects,
 * which the casting getters expect.
 */
package com.microchip.mplab.crownkingx;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.Pair;
import com.microchip.crownking.Stream;
import com.microchip.crownking.edc.MemTraits;
import com.microchip.crownking.edc.PIC;
import com.microchip.crownking.edc.Region;
import com.microchip.crownking.mplabinfo.DeviceSupport;
import com.microchip.crownking.mplabinfo.DeviceSupportException;
import com.microchip.crownking.mplabinfo.FamilyDefinitions;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Extends the basic PIC class with
 * device-family specific functions/properties.
 *
 */

public class xPIC extends PIC {
    /**
     * @deprecated
     */
    @Deprecated
    public xPIC(final String strDevice)
          throws Anomaly, SAXException, IOException, ParserConfigurationException {
        super(strDevice);
        // initFamily reads node and getName, so it has to run after the base constructor has done
        // its work.
        initFamily();
    }
    
    /**
     * @deprecated
     */
    @Deprecated
    public xPIC(final Document document)
          throws Anomaly, SAXException, IOException, ParserConfigurationException {
        super(document);
        initFamily();
    }
    
    /**
     * @deprecated
     */
    @Deprecated
    public xPIC(final Node node)
          throws Anomaly, SAXException, IOException, ParserConfigurationException {
        super(node);
        initFamily();
    }
    
    /**
     * Translate a physical address into a firmware-consumable address
     * @param aAddress - to be translated
     * @return A firmware-consumable address.
     */
    public long toFirmwareConsumableAddr(long aAddress) {
        // With no projection table there is nothing to map, so the address comes back unchanged.
        if (getProjectionTable()==null)
            return aAddress;
        
        // Device names containing PIC32MX skip the mapping and keep their physical address.
        if (getName().contains("PIC32MX"))
            return aAddress;

        boolean isSFRAddr = false;
        // Every SFR region is scanned, building a new Region per node on each call, and the scan
        // stops at the first region that contains the address.
        List<Node> sfrRegions = getSFRRegions();
        for (Node regionNode: sfrRegions) {
            Region region = new Region(regionNode);
            if (region.contains(aAddress)) {
                isSFRAddr = true;
                break;
            }
        }

        if (!isSFRAddr) // if aAddress is not SFR, no need to virtualize
            return aAddress;

        // physicalToVirtual may return null when the address has no mapping; that case falls back
        // to the physical address below.
        Long virtualAddr = getProjectionTable().physicalToVirtual(aAddress);

        if (virtualAddr==null)
            return aAddress;

        return  virtualAddr;
    }

    /**
     * getMemTraits() - Convenience method
     * @return this device's MemTraits.
     */
    @Override
    public xMemTraits getMemTraits() {return (xMemTraits)memtraits;}
    
    /**
     * Get this device's family.
     * See FamilyDefinitions.
     * @return this device's family
     */
    public FamilyDefinitions.Family getFamily() {return family;}
    
    /**
     * Get this device's subfamily.
     * see FamilyDefinitions.
     * @return this device's subfamily
     */
    public FamilyDefinitions.SubFamily getSubFamily() {return subFamily;}

    /**
     * Get whether this PIC18 device supports the extended instruction set
     * @return true if the device supports extended instruction mode
     */
    public boolean has18ExtendedMode() { return has18ExtendedInstructionSet; }
    
    /**
     * Get the device ProcID
     * @return the device ProcID
     */
    public long getProcID() {
    	// Stays 0 when initFamily returned before reading procid, for example when DeviceSupport
    	// was unavailable or the family came back null.
    	return procid;
    }

    @Override
    public xMemoryPartition getMainPartition() {
        // The cast expects mainPartition to be an xMemoryPartition, which is what the
        // createMemoryPartition overrides below produce.
        return (xMemoryPartition) mainPartition;
    }

    /**
     * Convenience method.
     * @return the instruction memory space's regions.
     * @deprecated use xPIC.getMainPartition.getInstRegions();
     */
    @Deprecated
    public List<Node> getInstRegions() { return getMainPartition().getInstRegions(); }

    /**
     * Convenience method.
     * @return the instruction memory range.
     * @deprecated use xPIC.getMainPartition.getInstRange();
     */
    @Deprecated
    public Pair<Long, Long> getInstRange() { return getMainPartition().getInstRange(); }

    /**
     * Convenience method.
     * @return the file register memory space's regions.
     * @deprecated use xPIC.getMainPartition.getFileRegions();
     */
    @Deprecated
    public List<Node> getFileRegions() { return getMainPartition().getFileRegions(); }

    /**
     * Convenience method.
     * @return the file register memory range.
     * @deprecated use xPIC.getMainPartition.getFileRange();
     */
    @Deprecated
    public Pair<Long, Long> getFileRange() {    return getMainPartition().getFileRange(); }

    /**
     * Implementation to house xMemTraits instead of MemTraits.
     */
    @Override
    protected void initMemTraits() {
        // When the MemTraits element is missing, only an error is printed and memtraits is not
        // assigned here, so getMemTraits depends on its earlier value.
        Node node_MemTraits = walk(node.getOwnerDocument(), "/PIC/ArchDef/MemTraits/");
        if (node_MemTraits != null)
            memtraits = new xMemTraits(node_MemTraits);
        else
            Stream.err.println("Can't find <edc:MemTraits> element!");        
    }
    
    
    @Override
    protected xMemoryPartition createMemoryPartition(final List<Node> space_nodes, final MemTraits memtraits) {
        // Builds the extended partition type so getMainPartition can cast safely and reach the
        // instruction and file-register helpers.
        return new xMemoryPartition(space_nodes, memtraits);
    }
    
    
    @Override
    protected xMemoryPartition createMemoryPartition(Node subspace_node, final MemTraits memtraits) {
        return new xMemoryPartition(subspace_node, memtraits);
    }
    

    //
    // protected/private stuff...
    //


    private boolean   bFamilyIsReady = false;
    /**
     * Both family fields stay null until initFamily runs, and it runs once from each constructor.
     */
    private FamilyDefinitions.Family
                      family = null;
    private FamilyDefinitions.SubFamily
                      subFamily = null;
    private boolean   has18ExtendedInstructionSet = false;
    /**
     * Filled from the procid attribute in initFamily, but only if the earlier checks there pass.
     */
    private long      procid;

    /**
     * Figure out the family and subfamily of this device.
     */
    protected void initFamily() {
        // The flag is set before any work, so a run that fails partway is not retried on later
        // calls.
        if (bFamilyIsReady)
            return;
        bFamilyIsReady = true;
        assert node != null;
        // Defaults to UNKNOWN so the early returns below leave defined values, except that an
        // unrecognised device can leave family null.
        family    = FamilyDefinitions.Family   .UNKNOWN;
        subFamily = FamilyDefinitions.SubFamily.UNKNOWN;
        DeviceSupport devSupport;
        try {
            devSupport = DeviceSupport.getInstance();
        } catch (DeviceSupportException ex) {
            System.err.printf("xPIC:initFamily, could not get DeviceSupport singleton. Reason %s\n", ex.getMessage());
            return;
        }
        assert devSupport != null;

        String name = getName();
        // A null family is reported and ends classification with subfamily still UNKNOWN.
        family = devSupport.getDeviceFromDeviceName(name).getFamily();
        if(family==null) {
            System.err.println("xPIC:initFamily, unknown family for device "+name);
            return;
        }
        if(node==null) {
            System.err.println("xPIC:initFamily, document is null");
            return;
        }
        // An empty arch counts as missing; procid is read before that check, so it is set even
        // when arch is absent.
        String arch = getElse("arch", "");
        procid = getAsLong("procid");
        if(arch.length()==0) {
            System.err.println("xPIC:initFamily, arch attribute not found");
            return;
        }

        switch (family) {
        case Baseline:
            // A name containing an uppercase T, or matching PIC16F527 or PIC16F570 ignoring case,
            // counts as enhanced baseline; any other baseline name is plain Baseline.
            if      (name.contains("T"            )            )
                subFamily = FamilyDefinitions.SubFamily.BaselineEnh;
            else if (name.equalsIgnoreCase("PIC16F527"))
                subFamily = FamilyDefinitions.SubFamily.BaselineEnh;
            else if (name.equalsIgnoreCase("PIC16F570"))
                subFamily = FamilyDefinitions.SubFamily.BaselineEnh;
            else                                    
                subFamily = FamilyDefinitions.SubFamily.Baseline;
            break;
        case Midrange:
            // Only arch 16Exxx, compared ignoring case, marks enhanced midrange.
            if (arch.equalsIgnoreCase("16Exxx"))    subFamily = FamilyDefinitions.SubFamily.MidrangeEnh;
            else                                    subFamily = FamilyDefinitions.SubFamily.Midrange;
            break;
        case PIC18:
            // For any other arch the subfamily stays UNKNOWN and has18ExtendedInstructionSet stays
            // false.
            if (arch.equalsIgnoreCase("18xxxx") ) {
                String isExtended = getElse("isextended", "false");
                has18ExtendedInstructionSet = isExtended.equals("true");
                // A J at index 8 or 9 selects PIC18J; in PIC18F24J10 the J sits at index 8, and in
                // PIC18LF24J10 at index 9. The J test runs before the K test, and K before the
                // extended flag, so the first match wins.
                if ((name.length()>8 && name.charAt(8)=='J') || 
                	name.length()>9 && name.charAt(9)=='J') 	subFamily = FamilyDefinitions.SubFamily.PIC18J;
                else if(name.contains("K"))                 subFamily = FamilyDefinitions.SubFamily.PIC18K;
                else if (isExtended.equalsIgnoreCase("false"))  subFamily = FamilyDefinitions.SubFamily.PIC18;
                else                                        subFamily = FamilyDefinitions.SubFamily.PIC18EGG;
            }
            break;
        case PIC24:
            if (arch.equalsIgnoreCase("24xxxx") ) {
                family = FamilyDefinitions.Family.PIC24;
                // PIC24F names become PIC24F, or PIC24F_EDS if they also contain DA; other names
                // with EP or EV become PIC24EP, and the rest PIC24H.
                if      ( name.startsWith("PIC24F")) {
                    subFamily = FamilyDefinitions.SubFamily.PIC24F;
                    if      ( name.contains("DA"))
                        subFamily = FamilyDefinitions.SubFamily.PIC24F_EDS;
                }
                else if ((name.contains("EP") || name.contains("EV")))
                    subFamily = FamilyDefinitions.SubFamily.PIC24EP;
                else
                    subFamily = FamilyDefinitions.SubFamily.PIC24H;
            }
            break;
        case DSPIC30:
            if (arch.equalsIgnoreCase("30xxxx")) {
                family = FamilyDefinitions.Family.DSPIC30;
                subFamily = FamilyDefinitions.SubFamily.DSPIC30;
                // A case-insensitive match in listOfSMPSParts upgrades the subfamily to
                // DSPIC30SMPS and ends the search.
                for(String part : FamilyDefinitions.listOfSMPSParts)
                    if(part.equalsIgnoreCase(name)) {
                        subFamily = FamilyDefinitions.SubFamily.DSPIC30SMPS;
                        break;
                    }
            }
            break;
        case PIC32:
            if (arch.equalsIgnoreCase("32xxxx")) {
                family = FamilyDefinitions.Family.PIC32;
                // The PIC32MZ and PIC32MM prefix tests are case-sensitive, while ipswich and the
                // mec prefix are matched ignoring case.
                if      (name.startsWith("PIC32MZ"))
                    subFamily = FamilyDefinitions.SubFamily.PIC32MZ;
                else if (name.equalsIgnoreCase("ipswich")      ||
                         name.toLowerCase().startsWith("mec")  )
                    subFamily = FamilyDefinitions.SubFamily.MEC;
                else if (name.startsWith("PIC32MM"))
                    subFamily = FamilyDefinitions.SubFamily.PIC32MM;
                else
                    subFamily = FamilyDefinitions.SubFamily.PIC32;
            }
            break;
        case DSPIC33:
            // Unlike the neighbouring cases, no arch check is made here; EP or EV anywhere in the
            // name selects DSPIC33LIGHT.
            subFamily = FamilyDefinitions.SubFamily.DSPIC33;
            if (name.contains("EP") || name.contains("EV")) {
                subFamily = FamilyDefinitions.SubFamily.DSPIC33LIGHT;
            }
            break;
        case HCS:
            subFamily = FamilyDefinitions.SubFamily.HCS;
            break;
        case SEE:
            subFamily = FamilyDefinitions.SubFamily.SEE;
            break;
        // Any other family keeps subfamily UNKNOWN.
        default:
            break;
        }
    } // initFamily



}
