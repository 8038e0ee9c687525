/*
 * Command-line tool that loads Microchip PIC device descriptions and AC documents and prints
 * selected facts about them to the console. main parses the arguments with an OptionLanguage,
 * turns the result into Properties and builds one ShowPIC whose boolean flags decide which
 * sections appear. Each file token is resolved to an AC, a PIC or both, then passed to displayAC
 * or displayPIC. displayPIC calls the per-section display methods in a fixed order, and each
 * returns at once when its flag is off. The static fmt helpers turn DOM nodes and address pairs
 * into the one-line text the sections print.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.Pair;
import com.microchip.crownking.Stream;
import com.microchip.crownking.opt.OptionLanguage;
import com.microchip.crownking.opt.util.PropertyConverter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**  
  <code>ShowPIC</code> displays information from PIC and AC content.
  
  <p>
  Each file argument is either an {ac name}:{pic name} pair, a path to a PIC or AC 
  document on disk, an AC name, or a PIC name.
*/
public class ShowPIC {
  /**
   * Printed between the output of two consecutive file tokens, never before the first one.
   */
  private static final String SEPARATOR = "======================================================================";

  /**
   * Each show flag gates exactly one display method; the initial values here are the defaults when
   * the no-argument constructor is used.
   */
  protected boolean showInstructionSet = true;

  protected boolean showDEVID = false;

  protected boolean showFreeze = false;

  protected boolean showDebug = false;

  protected boolean showClock = false;

  protected boolean showPower = false;

  protected boolean showRegions = true;

  protected boolean showSFRs = true;

  protected boolean showJoinedSFRs = true;

  protected boolean showDCRs = true;

  protected boolean showUserIDRegs = true;

  protected boolean showNMMRs = true;

  protected boolean showModes = false;

  protected boolean showFields = false;

  protected boolean showOptions = false;

  protected boolean showPeripherals = false;

  protected boolean showUnusedRegs = false;

  protected boolean showMirrors = false;

  /**
   * The only flag not read from the properties in the Properties constructor, so the programming
   * section stays on in both constructors.
   */
  protected boolean showProgramming = true;

  public ShowPIC() {
  }

  /**
   * Reads each flag from its "show.*" key, passing the same default that the field declaration
   * uses, so a key missing from props leaves the section as it would be with the no-argument
   * constructor.
   */
  public ShowPIC( final Properties props) {
    showInstructionSet = PropertyConverter.getAsBooleanElse(props, "show.instructionset", true);

    showDEVID = PropertyConverter.getAsBooleanElse(props, "show.devid", false);

    showFreeze = PropertyConverter.getAsBooleanElse(props, "show.freeze", false);

    showDebug = PropertyConverter.getAsBooleanElse(props, "show.debug", false);

    showClock = PropertyConverter.getAsBooleanElse(props, "show.clock", false);

    showPower = PropertyConverter.getAsBooleanElse(props, "show.power", false);

    showRegions = PropertyConverter.getAsBooleanElse(props, "show.regions", true);

    showSFRs = PropertyConverter.getAsBooleanElse(props, "show.sfrs", true);

    showJoinedSFRs = PropertyConverter.getAsBooleanElse(props, "show.joinedsfrs", true);

    showDCRs = PropertyConverter.getAsBooleanElse(props, "show.dcrs", true);

    showUserIDRegs = PropertyConverter.getAsBooleanElse(props, "show.useridregs", true);

    showNMMRs = PropertyConverter.getAsBooleanElse(props, "show.nmmrs", true);

    showModes = PropertyConverter.getAsBooleanElse(props, "show.modes", false);

    showFields = PropertyConverter.getAsBooleanElse(props, "show.fields", false);

    showOptions = PropertyConverter.getAsBooleanElse(props, "show.options", false);

    showPeripherals = PropertyConverter.getAsBooleanElse(props, "show.peripherals", false);

    // The key is "show.unused", not "show.unusedregs", so the option language must store it under
    // that name.
    showUnusedRegs = PropertyConverter.getAsBooleanElse(props, "show.unused", false);

    showMirrors = PropertyConverter.getAsBooleanElse(props, "show.mirrors", false);
  } // ShowPIC

  //////////////////////////////////
  //
  // Static helper methods

  public static String fmtRange(final Pair<Long, Long> range) {
    // Prints the pair as a half-open hex interval: first is included and second is not; for
    // example (0x100, 0x200) becomes "[0x100, 0x200)".
    return String.format( "[0x%x, 0x%x)", range.first, range.second);
  } // fmtRange

  /**
   * Formats a region node as "id @ [lo, hi)", adding a note when the node sits directly inside a
   * TraditionalModeOnly or ExtendedModeOnly element, since such regions are visible in one
   * addressing mode only.
   */
  public static String fmtRegion( final Node node ) {
    String note = "";
    // Only the immediate parent is checked; a region nested deeper inside a mode-only element gets
    // no note.
    Node traditionalModeOnlyParent = node.getParentNode();
    if (traditionalModeOnlyParent != null && traditionalModeOnlyParent.getLocalName()
        .equals("TraditionalModeOnly")) {
      note = " # Visible in TRADITIONAL mode only!";
    }

    // The same parent is read again; because it has one local name, at most one of the two notes
    // can apply.
    Node extendedModeOnlyParent = node.getParentNode();
    if (extendedModeOnlyParent != null && extendedModeOnlyParent.getLocalName()
        .equals("ExtendedModeOnly")) {
      note = " # Visible in EXTENDED mode only!";
    }

    // Region reads its ID and address range from the node, so the note must be computed from the
    // DOM first, as Region carries no parent information.
    Region region = new Region(node);
    return String.format("%s @ %s%s", region.getID(), fmtRange(region.getAddrRange()), note);
  } // fmtRegion


  /**
   * Places are ranges of nmmrids rather than addresses, so the bounds print in decimal and closed
   * on both ends, unlike fmtRange.
   */
  public static String fmtPlace( final Node node ) {
    Place place = new Place(node);
    return String.format("%s @ [%d, %d] # These are nmmrids, not addresses!", 
      place.getID(), place.getLowID(), place.getHighID());
  } // fmtPlace

  /**
   * Returns an empty string for null bounds, so callers print a blank line rather than fail when
   * no bounds exist.
   */
  public static String fmtIDBounds( Pair<Long, Long> bounds ) {
    if (bounds == null) return "";
    
    return String.format("[%d, %d] # These are nmmrids, not addresses!", 
      bounds.first, bounds.second);
  } // fmtIDBounds


  /**
   * Builds one line per field of the mode, in the order of the mode's place-onto-field map, each
   * showing the bit span, name and description, optionally followed by the field's options
   * indented two more spaces.
   */
  public static String fmtMode( final Node node, String indent, boolean showOptions) {
    Mode mode = new Mode(node);

    StringBuilder sb = new StringBuilder();
    for (Map.Entry<Long, Node> entry : mode.getPlaceOntoField().entrySet()) {
      long place = entry.getKey();
      Field field = new Field(entry.getValue());

      // The map key is the field's lowest bit position; the highest bit is derived from the width,
      // for example place 4 with width 3 gives msb 6 and prints "<6:4>".
      long lsb = place;
      long msb = place + field.getWidth() - 1;
      sb.append(String.format("%s<%d:%d> : %s : %s\n", indent, msb, lsb, field.getName(), field.getDesc()));

      if (showOptions) {
        for (Node option_node : field.getOptions()) {
          Option option = new Option(option_node);
          // Range options print their inclusive minimum and maximum in hex; other options print
          // their bit pattern as stored.
          if (option.isRange()) {
            sb.append(String.format("%s  0x%x-0x%x : %s : %s\n", indent, option.getMinValue(), option.getMaxValue(),
                option.getName(), option.getDesc()));
          } else {
            sb.append(String.format("%s  %s : %s : %s\n", indent, option.getPattern(), option.getName(), option.getDesc()));
          }
        }
      }
    }

    return sb.toString();
  } // fmtMode

  //////////////////////////////////
  //
  // Instance methods

  @SuppressWarnings("unused")
  protected void displayBasics( final PIC pic ) {
    // Prints the device name, bank count and module dependencies; the arch, extended and procid
    // values read below are not printed.
    Stream.println( 0, "Device name: " + pic.getName());

    String arch = pic.get("arch");

    boolean isExtended = pic.getAsBooleanElse("isextended", Boolean.FALSE);

    long procid = pic.getAsLongElse("procid", Long.valueOf(0L));

    Stream.println( 0, "Number of banks: " + pic.getMemTraits().getBankCount());

    Stream.println( 0, "Module dependencies: ");
    // One indented line per module dependency, in the order getModuleDeps returns them.
    for (final String str : pic.getModuleDeps()) {
      Stream.println( 0, "  " + str);
    }
  } // displayBasics

  protected void displayInstructionSet( final PIC pic ) {
    if (!showInstructionSet) return;

    // Prints the instruction set ID and then one line per extension ID it lists.
    InstructionSet instructionSet = pic.getInstructionSet();
    Stream.format( 0, "Instruction set: %s\n", instructionSet.getID());

    for (final String s : instructionSet.getExtensionIDs()) {
      Stream.format( 0, "  Instruction set extension: %s\n", s);
    }
  } // displayInstructionSet

  protected void displayDEVID( final PIC pic ) {
    if (!showDEVID) return;

    Stream.format( 0, "DEVID & REVID:\n");
    // DEVID and REVID lines print only when their address ranges exist; the DEVID mask and value
    // are padded to eight hex digits.
    Pair<Long, Long> devidRange = pic.getMainPartition().getDeviceIDRange();
    if (devidRange != null) {
      Stream.format( 0, "  DEVID @ %s mask=0x%08x value=0x%08x\n", fmtRange(devidRange), 
        pic.getMainPartition().getDeviceIDMask(), pic.getMainPartition().getDeviceIDValue());
    }
    Pair<Long, Long> revidRange = pic.getMainPartition().getRevisionIDRange();
    if (revidRange != null) {
      Stream.format( 0, "  REVID @ %s\n", fmtRange(revidRange));
    }

    Stream.format( 0, "Silicon Revisions:\n");
    // Lists every known silicon revision as its REVID value followed by its name, in the map's
    // iteration order.
    for (Map.Entry<Long, String> entry : pic.getMainPartition()
        .getRevisionIDOntoNames()
        .entrySet()) {
      Stream.format( 0, "  0x%08x : %s\n", entry.getKey(), entry.getValue());
    }
  } // displayDEVID

  protected void displayFreeze( final PIC pic ) {
    if (!showFreeze) return;

    Stream.println( 0, "Freeze all other peripherals bit:");
    // Without a freeze bit only the header line is printed.
    FreezeBit freezeBit = pic.getFreeze().getFreezeAllOtherPeripheralsBit();
    if (freezeBit != null) {
      String freezeBitData = String.format("addr=0x%x mask=0x%x value=0x%x", freezeBit.getAddr(), freezeBit.getMask(),
          freezeBit.getValue());
      Stream.println( 0, "  " + freezeBitData);
    }
  } // displayFreeze

  protected void displayDebug( final PIC pic ) {
    if (!showDebug) return;

    Stream.println( 0, "On-die debugging capabilities:");
    // A null breakpoints object means the device has no debug content, so a placeholder line
    // replaces the details.
    if (pic.getBreakpoints() == null) {
      Stream.println( 0, "  (No breakpoints content exists.)");
    } else {
      Stream.out.println("  Debug module flavor: " + pic.getBreakpoints().getDebugModuleFlavor());
      Stream.out.println("  Has appin/out: " + pic.getBreakpoints().hasAppInOut());
      // Scratch RAM is read from the PIC itself, not from the breakpoints object, though it is
      // printed in the same block.
      Stream.out.println("  Has scratch RAM: " + pic.hasScratchRAM());
    }

  } // displayDebug

  protected void displayClock( final PIC pic ) {
    if (!showClock) return;

    Stream.println( 0, "Oscillator:");
    // A null oscillator prints a placeholder instead of the clock-switching and speed lines.
    if (pic.getOscillator() == null) {
      Stream.println( 0, "  (No oscillator content exists.)");
    } else {
      Stream.out.println("  Has clock switching: " + pic.getOscillator().hasClockSwitching());
      Stream.out.println("  Max clock speed in MIPS: " + pic.getOscillator().getMaxClockMIPS());
    }
  } // displayClock

  protected void displayPower( final PIC pic ) {
    if (!showPower) return;

    Stream.println( 0, "Power:");
    // A null power object prints a placeholder; otherwise Vpp and Vdd each print as
    // min/max/default triples, followed by separate Vdd default bounds and the MCLR high-voltage
    // flag.
    if (pic.getPower() == null) {
      Stream.println( 0, "  (No power content exists.)");
    } else {
      Stream.out.println(
          "  Vpp min/max/default voltage: " + pic.getPower().getVppMinVoltage() + "/" + pic.getPower()
              .getVppMaxVoltage() + "/" + pic.getPower().getVppDefaultVoltage());
      Stream.out.println(
          "  Vdd min/max/default voltage: " + pic.getPower().getVddMinVoltage() + "/" + pic.getPower()
              .getVddMaxVoltage() + "/" + pic.getPower().getVddDefaultVoltage());
      Stream.out.println("  Vdd min default voltage: " + pic.getPower().getVddMinDefaultVoltage());
      Stream.out.println("  Vdd max default voltage: " + pic.getPower().getVddMaxDefaultVoltage());
      Stream.out.println("  MCLR line is high-voltage tolerant: " + pic.getPower().hasHighVoltageMCLR());
    }
  } // displayPower

  protected void displayRegions( final PIC pic ) {
    if (!showRegions) return;

    Stream.println( 0, "X-Y Memory:");
    // Each has-check guards its range getter, so a range is formatted only for memory the main
    // partition reports as present.
    if (pic.getMainPartition().hasXMemory()) Stream.out.println("  Has X memory @ " + fmtRange(pic.getMainPartition().getXMemoryRange()));
    if (pic.getMainPartition().hasYMemory()) Stream.out.println("  Has Y memory @ " + fmtRange(pic.getMainPartition().getYMemoryRange()));

    Stream.println( 0, "Memory regions by ID:");
    // Every region in the main partition, keyed by ID, formatted with fmtRegion so mode-only
    // regions carry their note.
    for (Map.Entry<String, Node> entry : pic.getMainPartition().getIDOntoRegion().entrySet()) {
      Stream.out.println("  " + fmtRegion(entry.getValue()));
    }

    Stream.println( 0, "Memory regions by type:");
    if (pic.getMainPartition().hasCode()) Stream.out.println("  Has code memory @ " + fmtRange(pic.getMainPartition().getCodeRange()));
    if (pic.getMainPartition().hasExternalCode()) Stream.out.println(
        "  Has ext-code memory @ " + fmtRange(pic.getMainPartition().getExternalCodeRange()));
    if (pic.getMainPartition().hasSFR()) Stream.out.println("  Has SFRs @ " + fmtRange(pic.getMainPartition().getSFRRange()));
    if (pic.getMainPartition().hasGPR()) Stream.out.println("  Has GPRs @ " + fmtRange(pic.getMainPartition().getGPRRange()));
    if (pic.getMainPartition().hasDPR()) Stream.out.println("  Has DPRs @ " + fmtRange(pic.getMainPartition().getDPRRange()));
    // Presence of the EDS window is asked of the PIC, while its range comes from the main
    // partition.
    if (pic.hasEDS()) Stream.out.println("  Has EDS window @ " + fmtRange(pic.getMainPartition().getEDSWindowRange()));
    if (pic.getMainPartition().hasDCR()) Stream.out.println("  Has DCRs @ " + fmtRange(pic.getMainPartition().getDCRRange()));
    if (pic.getMainPartition().hasEEData()) Stream.out.println("  Has EE data @ " + fmtRange(pic.getMainPartition().getEEDataRange()));
    if (pic.getMainPartition().hasFlashData())
      Stream.out.println("  Has flash data @ " + fmtRange(pic.getMainPartition().getFlashDataRange()));
    if (pic.getMainPartition().hasUserID()) Stream.out.println("  Has USERID @ " + fmtRange(pic.getMainPartition().getUserIDRange()));
    if (pic.getMainPartition().hasUserOTP()) Stream.out.println("  Has USEROTP @ " + fmtRange(pic.getMainPartition().getUserOTPRange()));
    if (pic.getMainPartition().hasDeviceID()) Stream.out.println("  Has DEVID @ " + fmtRange(pic.getMainPartition().getDeviceIDRange()));
    if (pic.getMainPartition().hasBKBUGVector())
      Stream.out.println("  Has BKBUG vector @ " + fmtRange(pic.getMainPartition().getBKBUGVectorRange()));
    if (pic.getMainPartition().hasEmulationRegs())
      Stream.out.println("  Has emulation regs @ " + fmtRange(pic.getMainPartition().getEmulationRegsRange()));
    // WORM and NMMRs are reported by presence only, with no range, because NMMRs are identified by
    // nmmrid rather than address.
    if (pic.getMainPartition().hasWORM()) Stream.println( 0, "  Has WORM");
    if (pic.getMainPartition().hasBootRAM()) Stream.out.println("  Has boot RAM @ " + fmtRange(pic.getMainPartition().getBootRAMRange()));
    if (pic.getMainPartition().hasBootConfig()) Stream.out.println(
        "  Has boot config memory @ " + fmtRange(pic.getMainPartition().getBootConfigRange()));
    if (pic.getMainPartition().hasNMMR()) Stream.println( 0, "  Has NMMRs");
    if (pic.getMainPartition().hasTestMemory()) Stream.out.println("  Has test memory @ " + fmtRange(pic.getMainPartition().getTestRange()));
    if (pic.getMainPartition().hasCalibrationMemory())
      Stream.out.println("  Has calibration memory @ " + fmtRange(pic.getMainPartition().getCalibrationRange()));

    // The per-type lists below repeat regions already printed by ID, grouped by kind; an empty
    // list prints only its header.
    Stream.println( 0, "Code regions:");
    for (final Node node : pic.getMainPartition().getCodeRegions()) {
      Stream.out.println("  " + fmtRegion(node));
    }

    Stream.println( 0, "SFR regions:");
    for (final Node node : pic.getMainPartition().getSFRRegions()) {
      Stream.out.println("  " + fmtRegion(node));
    }

    Stream.println( 0, "GPR regions:");
    for (final Node node : pic.getMainPartition().getGPRRegions()) {
      Stream.out.println("  " + fmtRegion(node));
    }

    Stream.println( 0, "DPR regions:");
    for (final Node node : pic.getMainPartition().getDPRRegions()) {
      Stream.out.println("  " + fmtRegion(node));
    }

    Stream.println( 0, "DCR regions:");
    for (final Node node : pic.getMainPartition().getDCRRegions()) {
      Stream.out.println("  " + fmtRegion(node));
    }

    Stream.println( 0, "NMMR places:");
    // NMMR places use fmtPlace, so their bounds show as nmmrids rather than an address range.
    for (final Node node : pic.getMainPartition().getNMMRPlaces()) {
      Stream.out.println("  " + fmtPlace(node));
    }

  } // displayRegions

  protected void displaySFRs( final PIC pic ) {
    if (!showSFRs) return;

    Stream.println( 0, "SFR memory map:");
    // The SFR map is keyed by address; each entry prints its hex address and register name.
    RegisterMap registerMap = pic.getMainPartition().getRegisterMap();
    Map<Long, Node> addrOntoSFR = registerMap.getAddrOntoSFR();
    for (Map.Entry<Long, Node> entry : addrOntoSFR.entrySet()) {
      long addr = entry.getKey();
      Node register_node = entry.getValue();
      Register register = new Register(register_node);
      Stream.out.format( "  0x%x : %s\n", addr, register.getName());

      // The portal line prints only when the register has portal names; hasPortals then picks
      // between listing them and the "no portals" note.
      List<String> portalNames = register.getPortalNames();
      if (!portalNames.isEmpty()) {
        if (register.hasPortals()) Stream.out.println("  This SFR has portals: " + portalNames);
        else Stream.out.println("  (This SFR has no portals.)");
      }

      // Fields print only with showFields; showModes then chooses between every mode, each headed
      // by its id and indented deeper, and just the register's default mode.
      if (showFields) {
        if (showModes) {
          for (final Node mode_node : register.getModes()) {
            Mode mode = new Mode(mode_node);
            Stream.out.format( "    %s\n", mode.get("id"));
            // Options are never listed for SFR fields, whatever showOptions says.
            Stream.out.print( fmtMode(mode_node, "      ", false));
          } // for each mode
        } // show modes
        else {
          Node mode_node = register.getMode();
          // A register without a default mode prints no field lines rather than passing null to
          // fmtMode.
          if (mode_node != null) Stream.out.print( fmtMode(mode_node, "    ", false));
        } // just show the default (first) mode
      } // show fields
    } // for each SFR

    Stream.println( 0, "Shadow SFR memory map:");
    // The nmmrid bounds of the shadow SFRs print before the shadow map, only when the register map
    // reports shadow SFRs.
    if (pic.getRegisterMap().hasShadowSFRs())
      Stream.out.println( fmtIDBounds(pic.getRegisterMap().getShadowSFRIDBounds()));
    
    // Shadow SFRs come from the same main-partition register map as the regular SFRs above.
    Map<Long, Node> addrOntoShadowSFR = registerMap.getAddrOntoShadowSFR();
    for (Map.Entry<Long, Node> entry : addrOntoShadowSFR.entrySet()) {
      long addr = entry.getKey();
      Node register_node = entry.getValue();
      Register register = new Register(register_node);
      Stream.out.format( "  0x%x : %s\n", addr, register.getName());

      // Shadow registers also carry an nmmrid, printed in decimal, because they are reached by id
      // as well as address.
      Long nmmrid = register.getAsLong("nmmrid");
      Stream.out.format( "    nmmrID=%d\n", nmmrid);
      
      // Each visibility attribute prints only when the register defines it, so shadow registers
      // without visibility control show just their nmmrid.
      Long visibilityAddr = register.getVisibilityAddr();
      if (visibilityAddr != null) Stream.out.format( "    visibilityAddr=0x%x\n", visibilityAddr);
      
      Long visibilityMask = register.getVisibilityMask();
      if (visibilityMask != null) Stream.out.format( "    visibilityMask=0x%x\n", visibilityMask);
      
      Long visibilityValue = register.getVisibilityValue();
      if (visibilityValue != null) Stream.out.format( "    visibilityValue=0x%x\n", visibilityValue);
       
      if (showFields) {
        if (showModes) {        // Show all modes.
          for (final Node mode_node : register.getModes()) {
            Mode mode = new Mode(mode_node);
            Stream.out.format( "    %s\n", mode.get("id"));
            Stream.out.print( fmtMode(mode_node, "      ", false));
          } // for each mode
        } // show modes
        else {                  // Just show the default (first) mode.
          // Unlike the regular SFR loop, the default mode is passed to fmtMode without a null
          // check.
          Stream.out.print( fmtMode(register.getMode(), "    ", false));
        } // just show the default (first) mode
      } // show fields
    } // for each shadow SFR

  } // displaySFRs

  protected void displayJoinedSFRs( final PIC pic ) {
    if (!showJoinedSFRs) return;

    Stream.println( 0, "Joined SFR memory map:");
    RegisterMap registerMap = pic.getMainPartition().getRegisterMap();
    // Joined SFRs print address and name only; no fields or modes are shown for them.
    Map<Long, Node> addrOntoNode = registerMap.getAddrOntoJoinedSFR();
    for (Map.Entry<Long, Node> entry : addrOntoNode.entrySet()) {
      long addr = entry.getKey();
      Node register_node = entry.getValue();
      Register register = new Register(register_node);
      Stream.out.format( "  0x%x : %s\n", addr, register.getName());
    }
  } // displayJoinedSFRs

  protected void displayDCRs( final PIC pic ) {
    if (!showDCRs) return;

    Stream.println( 0, "DCR memory map:");
    // Each DCR prints its address, name and initial value in hex; its fields follow under the same
    // showFields and showModes rules as SFRs.
    for (Map.Entry<Long, Node> entry : pic.getRegisterMap().getAddrOntoDCR().entrySet()) {
      long nAddr = entry.getKey();
      Node node_reg = entry.getValue();
      DCR dcr = new DCR(node_reg);
      Stream.out.format( "  0x%x : %s : 0x%x\n", nAddr, dcr.getName(), dcr.getInit());

      if (showFields) {
        if (showModes) {
          for (final Node mode_node : dcr.getModes()) {
            Mode mode = new Mode(mode_node);
            Stream.out.format( "    %s\n", mode.get("id"));
            // DCR fields are the one place fmtMode receives showOptions, so configuration option
            // patterns appear when requested.
            Stream.out.print( fmtMode(mode_node, "      ", showOptions));
          }
        } // show modes
        else Stream.out.print( fmtMode(dcr.getMode(), "    ", showOptions));
      } // show fields
    } // for each DCR

    Stream.println( 0, "Alternate DCR memory map:");
    // Alternate DCRs print address, name and initial value only, with no field detail.
    for (Map.Entry<Long, Node> entry : pic.getRegisterMap().getAddrOntoAltDCR().entrySet()) {
      long addr = entry.getKey();
      Node register_node = entry.getValue();
      DCR dcr = new DCR(register_node);
      Stream.out.format( "  0x%x : %s : 0x%x\n", addr, dcr.getName(), dcr.getInit());
    }
  } // displayDCRs

  protected void displayUserIDRegs( final PIC pic ) {
    if (!showUserIDRegs) return;

    Stream.println( 0, "USERID register memory map:");
    for (Map.Entry<Long, Node> entry : pic.getRegisterMap().getAddrOntoUserIDReg().entrySet()) {
      long addr = entry.getKey();
      // USERID registers are read through the DCR class, so they share its name and field
      // accessors.
      DCR dcr = new DCR(entry.getValue());
      Stream.out.format( "  0x%x : %s\n", addr, dcr.getName());

      if (showFields) {
        if (showModes) {

        }

        // Fields come straight from the register's place-onto-field map, not from a mode, so this
        // loop repeats fmtMode's bit arithmetic: place 0 with width 8 prints "<7:0>".
        for (Map.Entry<Long, Node> fieldEntry : dcr.getPlaceOntoField().entrySet()) {
          long place = fieldEntry.getKey();
          Field field = new Field(fieldEntry.getValue());

          long lsb = place;
          long msb = place + field.getWidth() - 1;
          Stream.out.format( "    <%d:%d> : %s : %s\n", msb, lsb, field.getName(), field.getDesc());

          if (showOptions) {
            for (Node option_node : field.getOptions()) {
              Option option = new Option(option_node);
              // Options here always print by pattern, even for range options, and at the same
              // indent as the field line.
              Stream.out.format( "    %s : %s : %s\n", option.getPattern(), option.getName(), option.getDesc());
            }
          }
        }
      } // show fields
    } // for each USERID register
  } // displayUserIDRegs

  protected void displayNMMRs( final PIC pic ) {
    if (!showNMMRs) return;

    Stream.println( 0, "Core NMMR `memory map':");
    
    // The nmmrid bounds line prints only when the register map reports core NMMRs.
    if (pic.getRegisterMap().hasCoreNMMRs()) {
      Stream.println( 0, fmtIDBounds(pic.getRegisterMap().getNMMRIDBounds()));
    }
    
    // Keys are nmmrids, not addresses, so they print in decimal with no hex prefix.
    for (Map.Entry<Long, Node> entry : pic.getRegisterMap().getIDOntoCoreNMMR().entrySet()) {
      long addr = entry.getKey();
      Register reg = new Register(entry.getValue());
      Stream.out.println( "  " + addr + " : " + reg.getName());

      if (showFields) {
        if (showModes) {
          for (final Node mode_node : reg.getModes()) {
            Mode mode = new Mode(mode_node);
            Stream.out.format( "    %s\n", mode.get("id"));
            Stream.out.print( fmtMode(mode_node, "      ", false));
          }
        } // show modes
        else Stream.out.print( fmtMode(reg.getMode(), "    ", false));
      } // show fields

    } // for each NMMR
  } // displayNMMRs

  protected void displayPeripherals( final PIC pic ) {
    if (!showPeripherals) return;

    Stream.println( 0, "Peripherals:");
    // Peripheral membership is recorded on SFR elements as the baseofperipheral attribute in the
    // ltx namespace; SFRs without that attribute are skipped.
    final String ltxNSURI = "http://crownking/ltx";
    final String ltxNSPrefix = "ltx";
    final String attrLocalName = "baseofperipheral";
    for (Map.Entry<Long, Node> entry : pic.getRegisterMap().getAddrOntoSFR().entrySet()) {
      Long addr = entry.getKey();
      Node reg_node = entry.getValue();
      // The cast assumes every SFR node in the map is an Element.
      if (((Element)reg_node).hasAttributeNS(ltxNSURI, attrLocalName)) {
        Register reg = new Register(reg_node);
        Stream.out.format( "  0x%x : %s :", addr, reg.getName());
        final String value = ((Element)reg_node).getAttributeNS(ltxNSURI, attrLocalName);
        // The attribute holds whitespace-separated peripheral names; each is printed after the
        // register name, separated by single spaces, so "A  B" prints as " A B".
        String [] tokens = value.split("\\s+");
        for (String token : tokens) {
          Stream.out.format( " %s", token);
        }
        Stream.out.format( "\n");
      } // if the register is within a peripheral
    } // for each SFR
  } // displayPeripherals

  protected void displayUnusedRegs( final PIC pic ) {
    if (!showUnusedRegs) return;

    Stream.println( 0, "Unused Banks:");
    // Unused banks and unused ranges are printed as half-open hex intervals via fmtRange; the
    // local beg and end are not used in the output.
    for (Pair<Long, Long> range : pic.getMainPartition().getUnusedBanks()) {
      long beg = range.first;
      long end = range.second;
      Stream.out.format( "  %s\n", fmtRange(range));
    }

    Stream.println( 0, "Unused Ranges:");
    for (Pair<Long, Long> range : pic.getMainPartition().getUnusedRanges()) {
      long beg = range.first;
      long end = range.second;
      Stream.out.format( "  %s\n", fmtRange(range));
    }
  } // displayUnusedRegs

  protected void displayMirrors( final PIC pic ) {
    if (!showMirrors) return;

    Stream.println( 0, "Mirrors:");
    // Each mirror prints through %s, so the text comes from Mirror's toString.
    for (Mirror mirror : pic.getRegisterMap().getMirrors()) {
      Stream.out.format( "  %s\n", mirror);
    }
  } // displayMirrors


  /**
   * The AC and PIC overloads only fetch the programming object and defer to the Programming
   * overload, which checks the flag.
   */
  protected void displayProgramming( final AC ac ) {
    displayProgramming( ac.getProgramming());
  } // displayProgramming

  protected void displayProgramming( final PIC pic ) {
    displayProgramming( pic.getProgramming());
  } // displayProgramming

  protected void displayProgramming( final Programming programming ) {
    if (!showProgramming) return;

    // The header prints before the null check, so a missing programming object shows an empty
    // "Programming:" section.
    Stream.println( 0, "Programming:");
    if (programming == null) return;
    
    // The values are written with System.out, not Stream, so they bypass Stream's verbosity
    // handling, and they print one per line with no labels, so their order here is what identifies
    // them.
    System.out.println( programming.getCfgLatches());
    System.out.println( programming.getCfgWait());
    System.out.println( programming.getLvPgmWait());

    System.out.println( programming.getEedataLatches());
    System.out.println( programming.getEedataWait());
    System.out.println( programming.getEraseWait());
    System.out.println( programming.getEraseLatches());

    System.out.println( programming.getPgmLatches());
    System.out.println( programming.getPgmWait());

    System.out.println( programming.getUseridWait());
    System.out.println( programming.getUseridLatches());

    System.out.println( programming.getLvpthresh());
    
  } // displayProgramming

  protected void displayAC( final AC ac ) {
    // An AC shows only this banner and its programming data; none of the PIC sections apply to it.
    System.out.println("This is an AC.");
    displayProgramming( ac);
    
  } // displayAC

  /**
   * Runs every section in a fixed order; each section returns immediately when its own flag is
   * off, so this order is also the order of the output.
   */
  protected void displayPIC( final PIC pic ) {
    displayBasics( pic );
    displayInstructionSet( pic );
    displayDEVID( pic );
    displayFreeze( pic );
    displayDebug( pic );
    displayClock( pic );
    displayPower( pic );
    displayRegions( pic );
    displaySFRs( pic );
    displayJoinedSFRs( pic );
    displayDCRs( pic );
    displayUserIDRegs( pic );
    displayNMMRs( pic );
    displayPeripherals( pic );
    displayUnusedRegs( pic );
    displayMirrors( pic );
    displayProgramming( pic );
  } // displayPIC


  public static void main( final String[] args)
      throws Anomaly, SAXException, IOException, ParserConfigurationException {

    // The option grammar is loaded from a resource next to this class; a missing resource would
    // fail before any argument is examined.
    OptionLanguage optionLanguage =
        new OptionLanguage(ShowPIC.class.getResourceAsStream("showpic.optionLanguage.xml"), null, null, null, true);
    optionLanguage.parse( args);
    Properties props = optionLanguage.store();

    boolean showHelp = PropertyConverter.getAsBooleanElse(props, "help", false);
    // Help wins over everything else: it prints the detailed help and exits without touching any
    // file.
    if (showHelp) {
      Stream.out.println( optionLanguage.getDetailedHelp());
      return;
    }

    // With no file tokens, or with any unrecognized option, every bad option is reported on stderr
    // and the usage summary printed, and nothing is displayed.
    if (optionLanguage.getFiles().isEmpty() || !optionLanguage.getUnmatchedOptions().isEmpty()) {
      for (String badOption : optionLanguage.getUnmatchedOptions()) {
        Stream.err.println( "showpic: Unrecognized option: `" + badOption + "'.");
      }
      Stream.out.println( optionLanguage.getUsageSummary());

      return;
    }

    boolean be_quiet = PropertyConverter.getAsBooleanElse(props, "quiet", false);
    // Verbosity is passed through a system property; because verbose is set after quiet, giving
    // both leaves the verbose setting in place.
    if (be_quiet) System.setProperty("crownking.stream.verbosity", "quiet");

    boolean be_verbose = PropertyConverter.getAsBooleanElse(props, "verbose", false);
    if (be_verbose) System.setProperty("crownking.stream.verbosity", "verbose");

    boolean search_development_dir = PropertyConverter.getAsBooleanElse(props, "search.development.dir", false);
    // The search-directory switches must become system properties before any AC or PIC is
    // constructed, since loading by name happens inside the loop below.
    if (search_development_dir) System.setProperty("crownking.documentlocator.searchdevelopmentdir", "true");

    boolean search_working_dir = PropertyConverter.getAsBooleanElse(props, "search.working.dir", false);
    if (search_working_dir) System.setProperty("crownking.documentlocator.searchworkingdir", "true");

    String product = "";
    try {
      // One ShowPIC, with its flags, serves every token, so all tokens get the same sections.
      ShowPIC showpic = new ShowPIC(props);

      boolean isFirst = true;
      for (final String token : optionLanguage.getFiles()) {
        // Kept outside the try so the Anomaly handler can name the token that was being processed
        // when it failed.
        product = token;

        if (!isFirst) Stream.out.println( SEPARATOR);

        // A colon marks an AC:PIC pair; split must yield exactly two parts, so "a:b:c" gives three
        // and is skipped with a message.
        if (token.contains(":")) {
          String[] subTokens = token.split(":");
          if (subTokens.length != 2) {
            System.out.println("Too many colons in AC:PIC token.");
            // continue bypasses isFirst = false, so a rejected first token leaves the following
            // token without a separator line.
            continue;
          }
          String acName = subTokens[0];
          String picName = subTokens[1];
          AC ac = new AC(acName, picName);
          // For a pair, the PIC reached through the AC is printed in full, then the AC reached
          // back through that PIC.
          showpic.displayPIC( ac.getPIC());
          showpic.displayAC( ac.getPIC().getAC());
        } else if (new File(token).exists()) {
          Document doc = DocumentIndex.openDoc( token);
          String localName = doc.getDocumentElement().getLocalName();
          if (localName.equals("AC")) {
            AC ac = new AC(doc);
            showpic.displayAC( ac);
          } else if (localName.equals("PIC")) {
            PIC pic = new PIC(doc);
            showpic.displayPIC( pic);
          }
        } else if (token.startsWith("AC") && !token.contains("_AS_")) {
          AC ac = new AC(token);
          showpic.displayAC( ac);
        } else {
          PIC pic = new PIC(token);
          showpic.displayPIC( pic);
        } // else (is PIC name)

        isFirst = false;
      } // for each PIC name.

    } catch (Anomaly x) {
      // The handlers sit outside the loop, so the first failure of any kind ends processing and
      // the remaining tokens are not shown.
      x.printStackTrace( System.err);
      Stream.out.println( "Cannot find product: " + product);
    } catch (ParserConfigurationException x) {
      Stream.out.println( "Cannot configure the XML Parser.");
    } catch (IOException x) {
      Stream.out.println( "Cannot find the XML file.");
    } catch (SAXException x) {
      Stream.out.println( "Cannot parse the XML file.");
    }

  } // main()

} // class ShowPIC
