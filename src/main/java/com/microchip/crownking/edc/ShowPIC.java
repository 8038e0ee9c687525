/*
 * Prints a text report of device descriptions: identity, instruction set, ID registers, memory
 * regions, register maps with bit fields and options, peripherals, unused address space, mirrors
 * and programming values. main turns the command line into Properties and builds one ShowPIC whose
 * boolean flags come from them. It then loads an AC or PIC for each file token and passes it to
 * displayPIC or displayAC. displayPIC calls the display methods in a fixed order, and each one
 * checks its own flag and returns at once if its section is off. The static fmt helpers turn
 * ranges, regions, places and modes into strings that those methods print.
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

public class ShowPIC
{
	/**
	 * Printed between devices when several file tokens are given, never before the first one.
	 */
	private static final String SEPARATOR = "======================================================================"; 

	/**
	 * Section switches, one per display method. The Properties constructor overwrites all of them
	 * except showProgramming, which keeps this initializer value under both constructors.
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
	protected boolean showProgramming = true;

	/**
	 * Leaves every flag at its initializer value.
	 */
	public ShowPIC() {}

	/**
	 * Each flag is read from a "show.*" key, with the same fallback as its field initializer. Note
	 * that showUnusedRegs is driven by "show.unused".
	 */
	public ShowPIC(Properties props)
	{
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
		showUnusedRegs = PropertyConverter.getAsBooleanElse(props, "show.unused", false);
		showMirrors = PropertyConverter.getAsBooleanElse(props, "show.mirrors", false);
	}
	
	/**
	 * Renders a half-open hex interval: the first value is inclusive and the second exclusive. For
	 * example, first=0x800 and second=0x1000 gives "[0x800, 0x1000)".
	 */
	public static String fmtRange(Pair<Long,Long> range)
	{
		return String.format("[0x%x, 0x%x)", range.first, range.second);
	}
	
	/**
	 * Both checks read the node's immediate parent. A region wrapped in TraditionalModeOnly or
	 * ExtendedModeOnly gets a trailing note, and any other parent gets none.
	 */
	public static String fmtRegion(Node node)
	{
		String note = "";
		Node traditionalModeParent = node.getParentNode(); 
		if (traditionalModeParent != null && traditionalModeParent.getLocalName().equals("TraditionalModeOnly"))
			note = " # Visible in TRADITIONAL mode only!";

		Node extendedModeParent = node.getParentNode(); 
		if (extendedModeParent != null && extendedModeParent.getLocalName().equals("ExtendedModeOnly"))
			note = " # Visible in EXTENDED mode only!";

		// The result reads "ID @ [0xlow, 0xhigh)" followed by the mode note, if any.
		Region region = new Region(node);
		return String.format("%s @ %s%s", region.getID(), fmtRange(region.getAddrRange()), note);			
	}
	
	/**
	 * Places are ranges of NMMR IDs, so the bounds are inclusive and printed in decimal, e.g. "ID
	 * @ [3, 7]".
	 */
	public static String fmtPlace(Node node)
	{
		Place place = new Place(node);
		return String.format("%s @ [%d, %d] # These are nmmrids, not addresses!", place.getID(), place.getLowID(), place.getHighID());
	}
	
	/**
	 * A null bounds pair yields "", so a caller that prints the result emits a blank line instead
	 * of failing.
	 */
	public static String fmtIDBounds(Pair<Long,Long> bounds)
	{
		if (bounds == null)
			return "";
		else
			return String.format("[%d, %d] # These are nmmrids, not addresses!", bounds.first, bounds.second);
	}

	/**
	 * Builds one line per field of the mode, keyed by the bit position of the field's least
	 * significant bit. The upper bit is place + width - 1, so a 3-bit field at place 4 prints
	 * "<6:4>" and a 1-bit field at place 0 prints "<0:0>". With showOptions set, each field's
	 * options follow, indented two more spaces. Range options print their min-max in hex, and the
	 * others print their bit pattern.
	 */
	public static String fmtMode(Node node, String indent, boolean showOptions)
	{		
		if (node == null) // a register without a mode list has no fields
			return "";
		Mode mode = new Mode(node);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Long, Node> entry : mode.getPlaceOntoField().entrySet())
		{
			long place = entry.getKey();
			Field field = new Field(entry.getValue()); 
			long lsb = place; 
			long msb = place + field.getWidth() - 1; 
			sb.append(String.format("%s<%d:%d> : %s : %s\n", indent, msb, lsb, field.getName(), field.getDesc()));
			if (showOptions)
			{
				for (Node option_node : field.getOptions())
				{
					Option option = new Option(option_node);
					if (option.isRange())
						sb.append(String.format("%s  0x%x-0x%x : %s : %s\n", indent, option.getMinValue(), option.getMaxValue(), option.getName(), option.getDesc()));
					else
						sb.append(String.format("%s  %s : %s : %s\n", indent, option.getPattern(), option.getName(), option.getDesc()));
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Prints the device name, the bank count from the memory traits and the list of module
	 * dependencies, one per line.
	 */
	protected void displayBasics(PIC pic)
	{
		Stream.println(0, "Device name: " + pic.getName());
		pic.get("arch");
		pic.getAsBooleanElse("isextended", false);
		pic.getAsLongElse("procid", 0L);

		Stream.println(0, "Number of banks: " + pic.getMemTraits().getBankCount());

		Stream.println(0, "Module dependencies: ");
		for (String str : pic.getModuleDeps())
			Stream.println(0, "  " + str);
	}

	/**
	 * Prints the base instruction set ID and then one line per extension ID.
	 */
	protected void displayInstructionSet(PIC pic)
	{
		if (!showInstructionSet)
			return;

		InstructionSet instructionSet = pic.getInstructionSet();
		Stream.format(0, "Instruction set: %s\n", instructionSet.getID());
		for (String s : instructionSet.getExtensionIDs())
			Stream.format(0, "  Instruction set extension: %s\n", s);
	}
	
	/**
	 * Both ID ranges are optional and each is printed only when present. DEVID also shows its mask
	 * and value as 8-digit hex. The silicon revision table maps each revision ID to its name.
	 */
	protected void displayDEVID(PIC pic)
	{
		if (!showDEVID)
			return;
		
		Stream.format(0, "DEVID & REVID:\n");
		Pair<Long,Long> devidRange = pic.getMainPartition().getDeviceIDRange();
		if (devidRange != null)
			Stream.format(0, "  DEVID @ %s mask=0x%08x value=0x%08x\n", fmtRange(devidRange), pic.getMainPartition().getDeviceIDMask(), pic.getMainPartition().getDeviceIDValue());
	
		Pair<Long,Long> revidRange = pic.getMainPartition().getRevisionIDRange();
		if (revidRange != null)
			Stream.format(0, "  REVID @ %s\n", fmtRange(revidRange));
		
		Stream.format(0, "Silicon Revisions:\n");
		for (Map.Entry<Long, String> entry : pic.getMainPartition().getRevisionIDOntoNames().entrySet())
			Stream.format(0, "  0x%08x : %s\n", entry.getKey(), entry.getValue());
		
	}

	/**
	 * The header prints even when the device has no freeze bit; only the address/mask/value line
	 * depends on it.
	 */
	protected void displayFreeze(PIC pic)
	{
		if (!showFreeze)
			return;

		Stream.println(0, "Freeze all other peripherals bit:");
		FreezeBit freezeBit = pic.getFreeze().getFreezeAllOtherPeripheralsBit();  
		if (freezeBit != null)
		{
			String freezeBitData = String.format("addr=0x%x mask=0x%x value=0x%x", freezeBit.getAddr(), freezeBit.getMask(), freezeBit.getValue());
			Stream.println(0,"  " + freezeBitData);
		}
	}


	/**
	 * A null breakpoints object prints a placeholder. Note that the scratch RAM answer comes from
	 * the PIC itself, not from the breakpoints object.
	 */
	protected void displayDebug(PIC pic)
	{
		if (!showDebug)
			return;

		Stream.println(0, "On-die debugging capabilities:");
		if (pic.getBreakpoints() == null)
		{
			Stream.println(0,"  (No breakpoints content exists.)");
		}
		else
		{
			System.out.println("  Debug module flavor: "+pic.getBreakpoints().getDebugModuleFlavor());
			System.out.println("  Has appin/out: "+pic.getBreakpoints().hasAppInOut());
			System.out.println("  Has scratch RAM: "+pic.hasScratchRAM());
		}
	}
	
	/**
	 * Prints a placeholder when there is no oscillator content; otherwise prints clock switching
	 * support and the top speed in MIPS.
	 */
	protected void displayClock(PIC pic)
	{
		if (!showClock)
			return;
		
		Stream.println(0, "Oscillator:");
		if (pic.getOscillator() == null)
		{
			Stream.println(0, "  (No oscillator content exists.)");
		}
		else
		{
			System.out.println("  Has clock switching: "+pic.getOscillator().hasClockSwitching());
			System.out.println("  Max clock speed in MIPS: "+pic.getOscillator().getMaxClockMIPS());
		}
	}
	
	/**
	 * Vpp and Vdd each print min/max/default on one line; the two Vdd default bounds follow on
	 * lines of their own.
	 */
	protected void displayPower(PIC pic)
	{
		if (!showPower)
			return;
		
		Stream.println(0, "Power:");
		if (pic.getPower() == null)
		{
			Stream.println(0, "  (No power content exists.)");
		}
		else
		{
			System.out.println("  Vpp min/max/default voltage: "+pic.getPower().getVppMinVoltage()+"/"+pic.getPower().getVppMaxVoltage()+"/"+pic.getPower().getVppDefaultVoltage());
			System.out.println("  Vdd min/max/default voltage: "+pic.getPower().getVddMinVoltage()+"/"+pic.getPower().getVddMaxVoltage()+"/"+pic.getPower().getVddDefaultVoltage());
			System.out.println("  Vdd min default voltage: "+pic.getPower().getVddMinDefaultVoltage());
			System.out.println("  Vdd max default voltage: "+pic.getPower().getVddMaxDefaultVoltage());
			System.out.println("  MCLR line is high-voltage tolerant: "+pic.getPower().hasHighVoltageMCLR() );
		}
	}
	
	/**
	 * Prints four groups in turn. First comes X/Y data memory. Next comes every region keyed by
	 * ID. Then comes a presence line per region type, with its range where one exists. Last comes
	 * the list of regions for each of code, SFR, GPR, DPR and DCR, plus the NMMR places. WORM and
	 * NMMR presence print without a range.
	 */
	protected void displayRegions(PIC pic)
	{
		if (!showRegions)
			return;
		
		Stream.println(0, "X-Y Memory:");
		
		if (pic.getMainPartition().hasXMemory())
			System.out.println("  Has X memory @ " + fmtRange(pic.getMainPartition().getXMemoryRange()));

		if (pic.getMainPartition().hasYMemory())
			System.out.println("  Has Y memory @ " + fmtRange(pic.getMainPartition().getYMemoryRange()));

		Stream.println(0, "Memory regions by ID:");
		
		for (Map.Entry<String, Node> entry : pic.getMainPartition().getIDOntoRegion().entrySet())
		{
			System.out.println("  " + fmtRegion(entry.getValue()));
		}

		Stream.println(0, "Memory regions by type:");
		
		if (pic.getMainPartition().hasCode())
			System.out.println("  Has code memory @ " + fmtRange(pic.getMainPartition().getCodeRange()));

		if (pic.getMainPartition().hasExternalCode())
			System.out.println("  Has ext-code memory @ " + fmtRange(pic.getMainPartition().getExternalCodeRange()));

		if (pic.getMainPartition().hasSFR())
			System.out.println("  Has SFRs @ " + fmtRange(pic.getMainPartition().getSFRRange()));

		if (pic.getMainPartition().hasGPR())
			System.out.println("  Has GPRs @ " + fmtRange(pic.getMainPartition().getGPRRange()));

		if (pic.getMainPartition().hasDPR())
			System.out.println("  Has DPRs @ " + fmtRange(pic.getMainPartition().getDPRRange()));

		// Presence is asked of the PIC, while the window range comes from the main partition.
		if (pic.hasEDS())
			System.out.println("  Has EDS window @ " + fmtRange(pic.getMainPartition().getEDSWindowRange()));
		
		if (pic.getMainPartition().hasDCR())
			System.out.println("  Has DCRs @ " + fmtRange(pic.getMainPartition().getDCRRange()));

		if (pic.getMainPartition().hasEEData())
			System.out.println("  Has EE data @ " + fmtRange(pic.getMainPartition().getEEDataRange()));

		if (pic.getMainPartition().hasFlashData())
			System.out.println("  Has flash data @ " + fmtRange(pic.getMainPartition().getFlashDataRange()));

		if (pic.getMainPartition().hasUserID())
			System.out.println("  Has USERID @ " + fmtRange(pic.getMainPartition().getUserIDRange()));

		if (pic.getMainPartition().hasUserOTP())
			System.out.println("  Has USEROTP @ " + fmtRange(pic.getMainPartition().getUserOTPRange()));

		if (pic.getMainPartition().hasDeviceID())
			System.out.println("  Has DEVID @ " + fmtRange(pic.getMainPartition().getDeviceIDRange()));

		if (pic.getMainPartition().hasBKBUGVector())
			System.out.println("  Has BKBUG vector @ " + fmtRange(pic.getMainPartition().getBKBUGVectorRange()));

		if (pic.getMainPartition().hasEmulationRegs())
			System.out.println("  Has emulation regs @ " + fmtRange(pic.getMainPartition().getEmulationRegsRange()));

		if (pic.getMainPartition().hasWORM())
			Stream.println(0, "  Has WORM");

		if (pic.getMainPartition().hasBootRAM())
			System.out.println("  Has boot RAM @ " + fmtRange(pic.getMainPartition().getBootRAMRange()));

		if (pic.getMainPartition().hasBootConfig())
			System.out.println("  Has boot config memory @ " + fmtRange(pic.getMainPartition().getBootConfigRange()));

		if (pic.getMainPartition().hasNMMR())
			Stream.println(0, "  Has NMMRs");

		if (pic.getMainPartition().hasTestMemory())
			System.out.println("  Has test memory @ " + fmtRange(pic.getMainPartition().getTestRange()));

		if (pic.getMainPartition().hasCalibrationMemory())
			System.out.println("  Has calibration memory @ " + fmtRange(pic.getMainPartition().getCalibrationRange()));
		
		Stream.println(0, "Code regions:");
		for (Node node : pic.getMainPartition().getCodeRegions())
			System.out.println("  " + fmtRegion(node));
		
		Stream.println(0, "SFR regions:");
		for (Node node : pic.getMainPartition().getSFRRegions())
			System.out.println("  " + fmtRegion(node));

		Stream.println(0, "GPR regions:");
		for (Node node : pic.getMainPartition().getGPRRegions())
			System.out.println("  " + fmtRegion(node));

		Stream.println(0, "DPR regions:");
		for (Node node : pic.getMainPartition().getDPRRegions())
			System.out.println("  " + fmtRegion(node));

		Stream.println(0, "DCR regions:");
		for (Node node : pic.getMainPartition().getDCRRegions())
			System.out.println("  " + fmtRegion(node));
		
		Stream.println(0, "NMMR places:");
		for (Node node : pic.getMainPartition().getNMMRPlaces())
			System.out.println("  " + fmtPlace(node));
	}
	
	/**
	 * Walks the main partition's address-to-SFR map and prints each address in hex with the
	 * register name.
	 */
	protected void displaySFRs(PIC pic)
	{
		if (!showSFRs)
			return;

		Stream.println(0, "SFR memory map:");
		RegisterMap registerMap = pic.getMainPartition().getRegisterMap();  	
		for (Map.Entry<Long, Node> entry : registerMap.getAddrOntoSFR().entrySet())
		{
			long addr = entry.getKey();
			Node register_node = entry.getValue();

			Register register = new Register(register_node);
			System.out.format("  0x%x : %s\n", addr, register.getName());

			List<String> portalNames = register.getPortalNames();
			// The portal line appears only when the register lists portal names; hasPortals then
			// picks which of the two messages prints.
			if (!portalNames.isEmpty())
			{
				if (register.hasPortals())
					System.out.println("  This SFR has portals: " + portalNames);
				else
					System.out.println("  (This SFR has no portals.)");
			}
			
			// Fields print only with showFields. With showModes, every mode's ID prints followed
			// by its fields indented six spaces; otherwise only the default mode prints, indented
			// four. SFR options are never printed because showOptions is passed as false.
			if (showFields)
			{
				if (showModes)
				{
					for (Node mode_node : register.getModes())
					{						
						Mode mode = new Mode(mode_node);
						System.out.format("    %s\n", mode.get("id"));
						System.out.print(fmtMode(mode_node, "      ", false));
					}
				}
				else // show default mode
				{					
					Node mode_node = register.getMode();
					if (mode_node != null)
						System.out.print(fmtMode(mode_node, "    ", false));
				}
			}
		}

		// The ID bounds line reads the PIC's register map, while the shadow entries below come
		// from the main partition's map fetched above.
		Stream.println(0, "Shadow SFR memory map:");
		if (pic.getRegisterMap().hasShadowSFRs())
			System.out.println(fmtIDBounds(pic.getRegisterMap().getShadowSFRIDBounds()));

		Map<Long, Node> addrOntoShadowSFR = registerMap.getAddrOntoShadowSFR();
		for (Map.Entry<Long, Node> entry : addrOntoShadowSFR.entrySet())
		{
			long addr = entry.getKey();
			Node register_node = entry.getValue();
			
			Register register = new Register(register_node);
			System.out.format("  0x%x : %s\n", addr, register.getName());
			// A missing nmmrid attribute gives a null Long, which %d prints as "null".
			Long nmmrid = register.getAsLong("nmmrid");
			System.out.format("    nmmrID=%d\n", nmmrid);
			// Each visibility value is optional and gets a line only when present.
			Long visibilityAddr = register.getVisibilityAddr();
			if (visibilityAddr != null)
				System.out.format("    visibilityAddr=0x%x\n", visibilityAddr);
			Long visibilityMask = register.getVisibilityMask();
			if (visibilityMask != null)
				System.out.format("    visibilityMask=0x%x\n", visibilityMask);
			Long visibilityValue = register.getVisibilityValue();
			if (visibilityValue != null)
				System.out.format("    visibilityValue=0x%x\n", visibilityValue);

			if (showFields)
			{
				if (showModes)
				{
					for (Node mode_node : register.getModes())
					{						
						Mode mode = new Mode(mode_node);
						System.out.format("    %s\n", mode.get("id"));
						System.out.print(fmtMode(mode_node, "      ", false));
					}
				}
				else // show default mode
				{					
					System.out.print(fmtMode(register.getMode(), "    ", false));
				}
			}
		}
	}
	
	/**
	 * Joined SFRs print address and name only, with no fields.
	 */
	protected void displayJoinedSFRs(PIC pic)
	{
		if (!showJoinedSFRs)
			return;

		Stream.println(0, "Joined SFR memory map:");
		RegisterMap registerMap = pic.getMainPartition().getRegisterMap();  	
		Map<Long, Node> addrOntoNode = registerMap.getAddrOntoJoinedSFR();
		for (Map.Entry<Long, Node> entry : addrOntoNode.entrySet())
		{
			long addr = entry.getKey();
			Node register_node = entry.getValue();
			Register register = new Register(register_node);
			System.out.format("  0x%x : %s\n", addr, register.getName());
		}
	}
	
	/**
	 * Prints the main partition first and then each explicitly declared partition, so the main
	 * partition's DCRs are listed before those of the named partitions.
	 */
	protected void displayDCRs(PIC pic)
	{		
		if (!showDCRs)
			return;

		// Display the DCRs for the main partition.
		_displayDCRs(pic.getMainPartition());
		
		// Then for each explicit partition.
		for (Map.Entry<String, MemoryPartition> entry : pic.getIDOntoPartition().entrySet())
		{
			MemoryPartition memoryPartition = entry.getValue();
			_displayDCRs(memoryPartition);
		}
	}
	
	/**
	 * Prints the configuration and alternate configuration registers of one partition. A partition
	 * with a null ID is labelled "main".
	 */
	protected void _displayDCRs(MemoryPartition memoryPartition)
	{
		String id = memoryPartition.getID();
		if (id == null)
			id = "main";
			
		// ==== ConfigRegs ====
		Stream.println(0, "Configuration register map (partition '" + id + "'):");
		for (Map.Entry<Long, Node> entry : memoryPartition.getRegisterMap().getAddrOntoDCR().entrySet())
		{
			long nAddr = entry.getKey();
			Node node_reg = entry.getValue();
			// Each DCR line shows address, name and initial value in hex. Unlike the SFR listing,
			// fields here honour showOptions.
			DCR dcr = new DCR(node_reg);
			System.out.format("  0x%x : %s : 0x%x\n", nAddr, dcr.getName(), dcr.getInit());
			if (showFields)
			{
				if (showModes)
				{
					for (Node mode_node : dcr.getModes())
					{						
						Mode mode = new Mode(mode_node);
						System.out.format("    %s\n", mode.get("id"));
						System.out.print(fmtMode(mode_node, "      ", showOptions));
					}
				}
				else // show default mode
				{					
					System.out.print(fmtMode(dcr.getMode(), "    ", showOptions));
				}
			}
		}

		// ==== Alternate ConfigRegs ====
		Stream.println(0, "Alternate configuration register map (partition '" + id + "'):");
		// Alternate registers print address, name and initial value only.
		for (Map.Entry<Long, Node> entry : memoryPartition.getRegisterMap().getAddrOntoAltDCR().entrySet())
		{
			long addr = entry.getKey();
			Node register_node = entry.getValue();
			DCR dcr = new DCR(register_node);
			System.out.format("  0x%x : %s : 0x%x\n", addr, dcr.getName(), dcr.getInit());
		}
	}
	
	/**
	 * USERID registers are wrapped as DCRs so their names and fields can be read.
	 */
	protected void displayUserIDRegs(PIC pic)
	{
		if (!showUserIDRegs)
			return;
		
		Stream.println(0, "USERID register memory map:");
		for (Map.Entry<Long, Node> entry : pic.getRegisterMap().getAddrOntoUserIDReg().entrySet())
		{			
			long addr = entry.getKey();
			DCR dcr = new DCR(entry.getValue());
			System.out.format("  0x%x : %s\n", addr, dcr.getName());
			if (showFields)
			{
				if (showModes)
				{
				}
				// Fields come straight from the register's own place-to-field map, using the same
				// upper-bit arithmetic as fmtMode. Options print by pattern.
				for (Map.Entry<Long, Node> entry2 : dcr.getPlaceOntoField().entrySet())
				{
					long place = entry2.getKey();
					Field field = new Field(entry2.getValue()); 
					long lsb = place; 
					long msb = place + field.getWidth() - 1; 
					System.out.format("    <%d:%d> : %s : %s\n", msb, lsb, field.getName(), field.getDesc());
					if (showOptions)
					{
						for (Node option_node : field.getOptions())
						{
							Option option = new Option(option_node);
							System.out.format("    %s : %s : %s\n", option.getPattern(), option.getName(), option.getDesc());
						}
					}
				}
			}
		}
	}

	/**
	 * Core NMMRs are keyed by NMMR ID rather than by address. The key therefore prints in decimal
	 * even though the local variable is called addr.
	 */
	protected void displayNMMRs(PIC pic)
	{
		if (!showNMMRs)
			return;
		
		Stream.println(0, "Core NMMR `memory map':");
		if (pic.getRegisterMap().hasCoreNMMRs())
			Stream.println(0, fmtIDBounds(pic.getRegisterMap().getNMMRIDBounds()));
		
		for (Map.Entry<Long, Node> entry : pic.getRegisterMap().getIDOntoCoreNMMR().entrySet())
		{
			long addr = entry.getKey();
			Register reg = new Register(entry.getValue());
			System.out.println("  " + addr + " : " + reg.getName());
			
			if (showFields)
			{
				if (showModes)
				{
					for (Node mode_node : reg.getModes())
					{						
						Mode mode = new Mode(mode_node);
						System.out.format("    %s\n", mode.get("id"));
						System.out.print(fmtMode(mode_node, "      ", false));
					}
				}
				else // show default mode
				{
					System.out.print(fmtMode(reg.getMode(), "    ", false));
				}
			}
		}
	}
	
	/**
	 * Scans the PIC's SFR map for registers that carry the baseofperipheral attribute in the ltx
	 * namespace. Registers without it are skipped silently.
	 */
	protected void displayPeripherals(PIC pic)
	{
		if (!showPeripherals)
			return;

		Stream.println(0, "Peripherals:");
		for (Map.Entry<Long, Node> entry : pic.getRegisterMap().getAddrOntoSFR().entrySet())
		{			
			Long addr = entry.getKey();
			Node reg_node = entry.getValue();

			String ltxNSURI = "http://crownking/ltx";
			String ltxNSPrefix = "ltx";
			String attrLocalName = "baseofperipheral";  

			// The cast relies on every SFR node in the map being an Element.
			if (((Element)reg_node).hasAttributeNS(ltxNSURI, attrLocalName))
			{
				Register reg = new Register(reg_node);
				System.out.format("  0x%x : %s :", addr, reg.getName());
				String value = ((Element)reg_node).getAttributeNS(ltxNSURI, attrLocalName);
				// The attribute holds whitespace-separated names that are printed on the
				// register's line. For example, a value of "A  B" prints " A B" after the name.
				for (String token : value.split("\\s+"))
					System.out.format(" %s", token);
				System.out.format("\n");
			}
		}
	}
	
	/**
	 * Both lists are half-open address ranges from the main partition, printed with fmtRange.
	 */
	protected void displayUnusedRegs(PIC pic)
	{
		if (!showUnusedRegs)
			return;
		
		Stream.println(0, "Unused Banks:");
		for (Pair<Long,Long> range : pic.getMainPartition().getUnusedBanks())
		{
			long startAddr = range.first;
			long endAddrExc = range.second;
			System.out.format("  %s\n", fmtRange(range));
		}
		
		Stream.println(0, "Unused Ranges:");
		for (Pair<Long,Long> range : pic.getMainPartition().getUnusedRanges())
		{
			long startAddr = range.first;
			long endAddrExc = range.second;
			System.out.format("  %s\n", fmtRange(range));
		}
	}
	
	protected void displayMirrors(PIC pic)
	{
		if (!showMirrors)
			return;
		
		// Each mirror is printed through its own string form.
		Stream.println(0, "Mirrors:");
		for (Mirror mirror : pic.getRegisterMap().getMirrors())
			System.out.format("  %s\n", mirror);
	}
	
	/**
	 * The AC and PIC overloads both funnel into the Programming overload, so the flag check and
	 * null handling live in one place.
	 */
	protected void displayProgramming(AC ac) { displayProgramming(ac.getProgramming()); }	
	protected void displayProgramming(PIC pic) { displayProgramming(pic.getProgramming()); }
	protected void displayProgramming(Programming programming)
	{
		if (!showProgramming)
			return;

		Stream.println(0, "Programming:");
		// A device without programming data prints the header only.
		if (programming == null)
			return;

		// Each value prints on its own line with no label, in this fixed order, so the reader must
		// know the order to match values to names.
		System.out.println(programming.getCfgLatches());
		System.out.println(programming.getCfgWait());
		System.out.println(programming.getLvPgmWait());
		System.out.println(programming.getEedataLatches());
		System.out.println(programming.getEedataWait());
		System.out.println(programming.getEraseWait());
		System.out.println(programming.getEraseLatches());
		System.out.println(programming.getPgmLatches());
		System.out.println(programming.getPgmWait());
		System.out.println(programming.getUseridWait());
		System.out.println(programming.getUseridLatches());
		System.out.println(programming.getLvpthresh());
	}

	/**
	 * An AC report is a marker line followed by its programming values.
	 */
	protected void displayAC(AC ac)
	{
		System.out.println("This is an AC.");
		displayProgramming(ac);
	}
	
	
	/**
	 * Starts with one line per explicitly declared partition, showing its ID and half-open range
	 * in uppercase hex. It then runs every section; the call order here is the order of sections
	 * in the output.
	 */
	protected void displayPIC(PIC pic)
	{
		for (MemoryPartition partition : pic.getIDOntoPartition().values())
			System.out.format("%s @ [0x%X, 0x%X)\n", partition.getID(), partition.getBeginAddress(), partition.getEndAddress());
			
		displayBasics(pic);
		displayInstructionSet(pic);
		displayDEVID(pic);
		displayFreeze(pic);
		displayDebug(pic);
		displayClock(pic);
		displayPower(pic);
		displayRegions(pic);
		displaySFRs(pic);
		displayJoinedSFRs(pic);
		displayDCRs(pic);
		displayUserIDRegs(pic);
		displayNMMRs(pic);
		displayPeripherals(pic);
		displayUnusedRegs(pic);
		displayMirrors(pic);
		// Shows the programming for the main partition.
		displayProgramming(pic);
	}

	/**
	 * Reads the option grammar from a classpath resource next to this class, then parses the
	 * arguments and stores the results as Properties.
	 */
	public static void main(String[] args) throws Anomaly, SAXException, IOException, ParserConfigurationException
	{
		OptionLanguage optionLanguage = new OptionLanguage(ShowPIC.class.getResourceAsStream("showpic.optionLanguage.xml"), null, null, null, true);
		optionLanguage.parse(args);
		Properties props = optionLanguage.store();

		// Help takes priority: it prints detailed help and exits before files are checked.
		if (PropertyConverter.getAsBooleanElse(props, "help", false))
		{
			System.out.println(optionLanguage.getDetailedHelp());
			return;
		}

		// No files, or any unrecognized option, prints each bad option to stderr and the usage
		// summary, then exits without loading anything.
		if (optionLanguage.getFiles().isEmpty() || !optionLanguage.getUnmatchedOptions().isEmpty())
		{				
			for (String badOption : optionLanguage.getUnmatchedOptions())
				System.err.println("showpic: Unrecognized option: `" + badOption + "'.");
			System.out.println(optionLanguage.getUsageSummary());
			return;
		}

		// These system properties are set before any device is loaded, so loaders see them. If
		// both quiet and verbose are given, verbose wins because it is set second.
		if (PropertyConverter.getAsBooleanElse(props, "quiet", false))
			System.setProperty("crownking.stream.verbosity", "quiet");
		if (PropertyConverter.getAsBooleanElse(props, "verbose", false))
			System.setProperty("crownking.stream.verbosity", "verbose");
		if (PropertyConverter.getAsBooleanElse(props, "search.development.dir", false))
			System.setProperty("crownking.documentlocator.searchdevelopmentdir", "true");
		if (PropertyConverter.getAsBooleanElse(props, "search.working.dir", false))
			System.setProperty("crownking.documentlocator.searchworkingdir", "true");

		// Holds the token being processed so the Anomaly handler can name the product that failed.
		String product = "";
		// The try wraps the whole loop, so a caught exception on one token ends the run and skips
		// the remaining tokens.
		try
		{
			ShowPIC showpic = new ShowPIC(props);
			boolean isFirst = true;
			for (String token : optionLanguage.getFiles())
			{				
				product = token;
				if (!isFirst)
					System.out.println(SEPARATOR);
				// An "AC:PIC" token needs exactly two parts. Otherwise the token is reported and
				// skipped; isFirst is left unchanged, so the next token does not print a
				// separator.
				if (token.contains(":"))  // The file is actually an (AC,PIC) pair.
				{
					String[] subTokens = token.split(":");
					if (subTokens.length != 2)
					{
						System.out.println("Too many colons in AC:PIC token.");
						continue;
					}
					
					String  acName = subTokens[0];
					String picName = subTokens[1];

					// The PIC is reported first, and then the AC attached to that PIC.
					AC ac = new AC(acName, picName);
					showpic.displayPIC(ac.getPIC());
					showpic.displayAC(ac.getPIC().getAC());
				}
				else if ((new File(token)).exists())  // The file is an AC or PIC document.
				{
					Document doc = DocumentIndex.openDoc(token);
					String localName = doc.getDocumentElement().getLocalName();
					if (localName.equals("AC"))
					{
						showpic.displayAC(new AC(doc));
					}
					else if (localName.equals("PIC"))
					{
						showpic.displayPIC(new PIC(doc));
					}
				}
				else if (token.startsWith("AC") && !token.contains("_AS_")) // The file is an AC code.
				{
					showpic.displayAC(new AC(token));
				}
				else  // The file is a PIC code.
				{
					showpic.displayPIC(new PIC(token));
				}				
				isFirst = false;
			}			
		} catch (Anomaly x) {
			x.printStackTrace(System.err);
			System.out.println("Cannot find product: " + product);
		} catch (ParserConfigurationException x) {
			System.out.println("Cannot configure the XML Parser.");
		} catch (IOException x) {
			System.out.println("Cannot find the XML file.");
		} catch (SAXException x) {
			System.out.println("Cannot parse the XML file.");
		}
	}
}
