/*
 * Loads a PIC device description XML document and keeps its root element as node, building Java
 * views of the device from it. Construction runs in three steps. preFlatteningInit reads the
 * module import list and builds the instruction set, memory traits, power, programming,
 * oscillator, breakpoint, freeze and memory partition objects. flatten then splices the contents
 * of referenced module documents in place of Module_ref and PinList_ref elements.
 * postFlatteningInit builds the register maps, the EDS flag and the WORM range, all of which must
 * see the spliced registers. Most remaining accessors are thin delegations to the main
 * MemoryPartition, its RegisterMap, or the helper objects built during initialization.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.Pair;
import com.microchip.crownking.Stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Extends edcDendron, whose node field and helpers such as first, get, put, has, children and walk
 * all work relative to the root element stored in node.
 */
public class PIC extends edcDendron {

  /**
   * return the org.w3c.dom.Document for this class.
   *
   * @return the DOM document instance.
   */
  public Document getDoc() {
    // node holds the root element rather than the document, so the document is reached through it;
    // every walk() call below starts from this document.
    return node.getOwnerDocument();
  }


  /**
   * Opens the document for the device through DocumentIndex and runs the full three-step
   * initialization; the pack name, vendor and version stay null with this constructor.
   */
  @Deprecated
  public PIC(String device) throws Anomaly, SAXException, IOException, ParserConfigurationException {
    Document doc = DocumentIndex.openDoc(new edcDocumentLocator(device));
    // A null from DocumentIndex means the document could not be located, and construction fails
    // with an Anomaly rather than continuing with no root.
    if (doc == null) {
      throw new Anomaly();
    }

    // node must be set before any init step, since every helper they call reads the tree through
    // it.
    node = doc.getDocumentElement();

    // The order matters: flatten needs moduleDeps from initModuleDeps and the main partition from
    // initMemoryPartitions (through getIDOntoRegion), while the post-flattening steps need the
    // registers that flatten inserts.
    preFlatteningInit();
    flatten();
    postFlatteningInit();
  }


  @Deprecated
  public PIC(Document doc) throws Anomaly, SAXException, IOException, ParserConfigurationException {
    // Same null guard as the device-name constructor, and the one the four-argument constructors
    // reach through this(doc).
    if (doc == null) {
      throw new Anomaly();
    }

    node = doc.getDocumentElement();

    preFlatteningInit();
    flatten();
    postFlatteningInit();
  }


  /**
   * The pack information is given both to the document locator, to choose the file, and to the
   * Document constructor, which records it on the instance.
   */
  public PIC(String device, String packName, String packVendor, String packVersion)
      throws Anomaly, SAXException, IOException, ParserConfigurationException {
    this(DocumentIndex.openDoc(new edcDocumentLocator(device, packName, packVendor, packVersion)),
        packName, packVendor, packVersion);
  }


  public PIC(Document doc, String packName, String packVendor, String packVersion)
      throws Anomaly, SAXException, IOException, ParserConfigurationException {
    // this(doc) completes the whole initialization before the pack fields are assigned, so nothing
    // during initialization can see the pack name, vendor or version.
    this(doc);
    this.packName = packName;
    this.packVendor = packVendor;
    this.packVersion = packVersion;
  }


  /**
   * Wraps an existing node without calling flatten, so any module references in it are left as
   * they are and moduleIndex stays null; the register maps are still built from the tree as given.
   */
  @Deprecated
  public PIC(Node node) throws Anomaly, SAXException, IOException, ParserConfigurationException {
    this.node = node;

    preFlatteningInit();
    postFlatteningInit();
  }

  /**
   * Initializations pursuant to return from PIC constructor, must be done before flatten().
   */
  private void preFlatteningInit() {
    // initModuleDeps has to come first of these, because flatten, which runs next, returns at once
    // when moduleDeps is empty.
    initModuleDeps();
    initInstructionSet();
    // memtraits must exist before initMemoryPartitions, which passes it to every partition it
    // creates.
    initMemTraits();
    initPower();
    initProgramming();
    initOscillator();
    initBreakpoints();
    initFreeze();
    // Builds mainPartition, which flatten needs through getSpaces and getIDOntoRegion when
    // resolving AltConfigFuseSector references.
    initMemoryPartitions();
  }

  /**
   * Initializations pursuant to return from PIC constructor, must be done after flatten().
   */
  private void postFlatteningInit() {
    // Register maps are built only after flatten, so SFRs imported from modules are included in
    // them.
    initRegisterMaps();
    // Relies on the register maps just built, since it scans the main partition's SFRs for DSRPAG.
    initEDS();
    // Stores the WORMHoleSector range once; getWORMRangeInProgramMemory returns this stored pair
    // rather than recomputing it.
    wormRangeInProgramMemory = initWORMRangeInProgramMemory();
  }

  // ---- field accessors ----

  protected List<String> moduleDeps;

  /**
   * A list of file names designating the modules that must be imported into the body of the device file.
   *
   * @return the list of file names of modules that should be integrated into the body of the device file.
   */
  public List<String> getModuleDeps() {
    return moduleDeps;
  }

  /**
   * Collects the modsrc of each Module_import, then the src of each PinList_import, under the
   * first Import element. With no Import element the list stays empty, and flatten then does
   * nothing.
   */
  private void initModuleDeps() {
    moduleDeps = new ArrayList<>();
    Node Import_node = first("Import");
    if (Import_node != null) {
      for (Node Module_import_node : children(Import_node, "Module_import")) {
        moduleDeps.add(get(Module_import_node, "modsrc"));
      }
      for (Node nodePinList_import : children(Import_node, "PinList_import")) {
        moduleDeps.add(get(nodePinList_import, "src"));
      }
    }
  }

  /**
   * Created by flatten from moduleDeps. It maps each module file name to its parsed module and to
   * a count of how many references have used it so far.
   */
  protected ModuleIndex moduleIndex;

  /**
   * Fill the device representation with the module contents that have been integrated into it.
   *
   * @throws Anomaly
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  public void flatten() throws Anomaly, SAXException, IOException, ParserConfigurationException {
    // With no dependencies moduleIndex is never created, and any Module_ref or PinList_ref
    // elements remain in the document untouched.
    if (moduleDeps.isEmpty()) {
      return;
    }

    moduleIndex = new ModuleIndex(moduleDeps);

    // Visits every region child of each space. AltConfigFuseSector regions copy registers from
    // another region, while all other regions are scanned for module references.
    for (Node space_node : getSpaces()) {
      for (Node nodeRegion : children(space_node, new IsRegion())) {
        if (is(nodeRegion, "AltConfigFuseSector")) {
          flattenAltConfigFuseSector(nodeRegion);
        }
        else {
          flattenRegion(nodeRegion);
        }
      }

    }

    // The pin list is resolved after the memory regions and only for the first PinList_ref
    // element.
    Node PinList_ref_node = first("PinList_ref");
    if (PinList_ref_node != null) {
      flattenPinList_ref(PinList_ref_node);
    }

    // Import entries are removed only after every reference has been resolved against moduleIndex,
    // so the flattened document no longer lists modules it already contains.
    Node nodeImport = first("Import");
    if (nodeImport != null) {
      for (Node Module_import_node : children(nodeImport, "Module_import")) {
        nodeImport.removeChild(Module_import_node);
      }
      for (Node nodePinList_import : children(nodeImport, "PinList_import")) {
        nodeImport.removeChild(nodePinList_import);
      }
    }
  }

  /**
   * Copy the DCRDef registers of the region named by edc:regionidref into AltConfigFuseSector_node, prefixing
   * their names with edc:registerprefix.
   *
   * @param AltConfigFuseSector_node an edc:AltConfigFuseSector node.
   *
   *
   *                                 <pre>{@code
   *                                 <edc:AltConfigFuseSector edc:regionidref="appio" edc:registerprefix="ALT_">
   *                                 <edc:DCRDef  edc:cname="CONFIG0">
   *                                 <edc:DCRDef  edc:cname="CONFIG1">
   *                                 <edc:DCRDef  edc:cname="DEVCFG">
   *                                 <edc:DCRDef  edc:cname="FICD">
   *                                 <edc:DCRDef  edc:cname="FPOR">
   *                                 <edc:DCRDef  edc:cname="FWDT">
   *                                 </edc:AltConfigFuseSector>
   *                                 }</pre>
   */
  private void flattenAltConfigFuseSector(Node AltConfigFuseSector_node) {

    // Both attributes are required, and an empty value counts as missing: the sector is left empty
    // and an error is logged.
    String regionidref = get(AltConfigFuseSector_node, "regionidref");
    String registerprefix = get(AltConfigFuseSector_node, "registerprefix");

    if ("".equals(regionidref)) {
      Stream.println(-2, "ERROR: <edc:AltConfigFuseSector is missing attribute edc:regionidref.");
      return;
    }
    if ("".equals(registerprefix)) {
      Stream.println(-2, "ERROR: <edc:AltConfigFuseSector> is missing attribute edc:registerprefix.");
      return;
    }

    Stream.println(0, "Flattening <edc:AltConfigFuseSector>.");

    boolean foundRegion = false;

    // Linear search of the main partition's regions for the one whose regionid equals regionidref;
    // the first match is used and the loop stops.
    for (Map.Entry<String, Node> entry : getIDOntoRegion().entrySet()) {
      Node sector_node = entry.getValue();
      if (!regionidref.equals(get(sector_node, "regionid"))) {
        continue;
      }

      for (Node register_node : children(sector_node, "DCRDef")) {
        // Deep clones leave the source region's registers in place, so each register then exists
        // twice, once under its own name and once prefixed. For example, with registerprefix
        // "ALT_" a DCRDef with cname FICD is copied as cname and name ALT_FICD.
        Node clone_node = register_node.cloneNode(true);
        String cname = get(clone_node, "cname");
        put(clone_node, "cname", registerprefix + cname);
        // name is overwritten with the prefixed cname, so any distinct name the source register
        // had is not carried over.
        put(clone_node, "name", registerprefix + cname);
        AltConfigFuseSector_node.appendChild(clone_node);
      }
      foundRegion = true;
      break;
    }

    // A regionidref that matches no region leaves the sector without registers and only logs an
    // error.
    if (!foundRegion) {
      Stream.format(-2, "ERROR: <edc:AltConfigFuseSector@edc:regionidref> refers to nonexistent region '%s'.\n",
          regionidref);
      return;
    }
  }

  /**
   * For an edc:Region node, flatten its contents.
   *
   * @param nodeRegion an edc:Region node
   */
  private void flattenRegion(Node nodeRegion) {

    // Each branch returns the next entity to examine, so the loop ends when a branch returns null.
    Node nodeEntity = visitFirstEntity(nodeRegion);

    while (nodeEntity != null) {

      if (is(nodeEntity, "Module_ref")) {
        // flattenModule_ref returns the entity that followed the reference before splicing, and
        // the imported copies are inserted ahead of that point, so this loop does not revisit
        // them.
        nodeEntity = flattenModule_ref(nodeEntity);
      }

      else if (is(nodeEntity, "SelectSFR")) {
        // For a SelectSFR with an SFRDef child, scanning resumes after that child; otherwise it
        // resumes after the SelectSFR itself.
        Node nodeChild = first(nodeEntity, "SFRDef");
        if (nodeChild != null) {
          nodeEntity = flattenRegister(nodeChild);
        }
        else {
          nodeEntity = visitNextEntity(nodeEntity, true, true);
        }
      }

      else if (is(nodeEntity, "JoinedSFRDef") || is(nodeEntity, "SFRDef")) {
        nodeEntity = flattenRegister(nodeEntity);
      }

      else {
        nodeEntity = visitNextEntity(nodeEntity, true, true);
      }
    }
  }

  /**
   * Registers need no flattening of their own; move on to the following entity.
   *
   * @param nodeRegister the register node
   * @return the entity following the register
   */
  private Node flattenRegister(Node nodeRegister) {
    // Only advances the scan; registers found in a region are kept as they are.
    return visitNextEntity(nodeRegister, true, true);
  }

  /**
   * For a Module_ref node, replace it with a node that is a reduction of the node that is referenced by the
   * modsrc attribute.
   *
   * @param nodeModule_ref The <code>Module_ref</code> node.
   * @return The first node beyond the <code>Module_ref</code>, which already can be treated in an iterative search.
   */
  private Node flattenModule_ref(Node nodeModule_ref) {
    // The following entity must be found before the reference is removed at the end, because a
    // detached node no longer has siblings to walk from.
    Node nodeNext = visitNextEntity(nodeModule_ref, true, true);

    String modsrc = get(nodeModule_ref, "modsrc");
    // An unknown module is logged and its Module_ref is left in the document; scanning continues
    // after it.
    if (!moduleIndex.getFileOntoModule().containsKey(modsrc)) {
      Stream.println(-2, "Cannot find module: " + modsrc);
      return nodeNext;
    }

    // The count starts at whatever ModuleIndex holds for this file, and the new value is later
    // passed to sanitizeImportedNMMRIDs, so the second and later references of one module get
    // shifted nmmrids.
    moduleIndex.getFileOntoRefCount().put(modsrc, moduleIndex.getFileOntoRefCount().get(modsrc) + 1);

    Node nodeModule = moduleIndex.getFileOntoModule().get(modsrc);

    // m is in the half open interval [beginaddr, endaddr).
    long beginaddr = 0, endaddr = Long.MAX_VALUE;
    // begin and end apply only when both are present; otherwise the range stays [0,
    // Long.MAX_VALUE) and the whole module is imported.
    if (has(nodeModule_ref, "begin") && has(nodeModule_ref, "end")) {
      beginaddr = getAsLong(nodeModule_ref, "begin");
      endaddr = getAsLong(nodeModule_ref, "end");
    }

    Stream.format(0, "Flattening Module reference `%s' [0x%x, 0x%x)\n", modsrc, beginaddr, endaddr);

    //---- Get the offsets and entities that need to be imported.

    List<Pair<Long, Node>> vnodeImportMe = new ArrayList<>(); // vnode is for "list of nodes".

    Node nodeEntity = visitFirstEntity(nodeModule);

    // addr is each entity's start offset, found by adding data entity sizes in module order, and
    // an entity is taken when begin <= addr < end. For example, with sizes 2, 2 and 4 and range
    // [2, 6), the entities at 2 and 4 are taken and the loop stops at 8. Only the start offset is
    // checked against end.
    for (long addr = 0; nodeEntity != null && addr < endaddr; addr += getDataEntitySize(nodeEntity), nodeEntity = visitNextEntity(nodeEntity, false, false)) {
      if (addr >= beginaddr) {
        vnodeImportMe.add(new Pair<>(addr, nodeEntity));
      }
    }

    //---- Make a list of the templates for insertion.
    List<Pair<Long, Node>> vnodeInsertMe = new ArrayList<>();

    for (Pair<Long, Node> pair : vnodeImportMe) {
        // Module nodes belong to another document and have to be imported into this one before
        // insertion; the module tree itself is unchanged, so later references can import it again.
        vnodeInsertMe.add(new Pair<>(pair.first, this.node.getOwnerDocument().importNode(pair.second, true)));
    }

    //---- Filter all the nodes as defined by the module reference.

    ModuleRefReducer moduleRefReducer = new ModuleRefReducer(nodeModule_ref);
    ModuleRefResolver moduleRefResolver = new ModuleRefResolver(nodeModule_ref);

    Node nodeParent = nodeModule_ref.getParentNode();

    for (Pair<Long, Node> p: vnodeInsertMe) {
      long offset = p.first;
      Node node = p.second;
      // insertBefore returns the inserted node. Inserting each copy ahead of the reference keeps
      // the module's entity order.
      node = nodeParent.insertBefore(node, nodeModule_ref);
      // The reducer gets the entity's offset within the module and this PIC, then the resolver
      // processes the whole subtree, and only then are nmmrids adjusted.
      moduleRefReducer.apply(node, offset, this);
      moduleRefResolver.applyDeep(node);
      sanitizeImportedNMMRIDs(node, moduleIndex.getFileOntoRefCount().get(modsrc));
    }

    // The reference is removed last, because it is the insertion point for every copy.
    nodeParent.removeChild(nodeModule_ref);

    return nodeNext;
  }

  /**
   * Imports the whole pin list module with no range filtering. An unknown src returns without any
   * message and leaves the reference in place; the reference count is increased but not used here.
   */
  private void flattenPinList_ref(Node PinList_ref_node) {
    Stream.println(0, "Flattening PinList reference");

    String src = get(PinList_ref_node, "src");
    if (!moduleIndex.getFileOntoModule().containsKey(src)) {
      return;
    }

    moduleIndex.getFileOntoRefCount().put(src, moduleIndex.getFileOntoRefCount().get(src) + 1);

    Node PinList_node = this.node.getOwnerDocument().importNode(moduleIndex.getFileOntoModule().get(src), true);

    // Insert the PinList module into the device file.
    Node nodeParent = PinList_ref_node.getParentNode();
    nodeParent.insertBefore(PinList_node, PinList_ref_node);

    nodeParent.removeChild(PinList_ref_node);
  }

  /**
   * A module's first import keeps its nmmrids, and each further import adds 1000 per extra
   * reference. For example, with refCount 3, nmmrid 5 becomes 2005.
   */
  private void sanitizeImportedNMMRIDs(Node register_node, int refCount) {
    // Only a module imported more than once needs its nmmrids shifted to stay unique.
    if (refCount < 2) {
      return;
    }

    /**
     * Adjust the nmmrid attribute of the register node and its descendants, if they are SFRs.
     */
    List<Node> nodes = new ArrayList<>();
    nodes.add(register_node);
    // The register's descendant registers, as given by Register, are adjusted together with the
    // register itself.
    nodes.addAll((new Register(register_node)).getDescendantRegisters());

    for (Node node: nodes) {
      // Only SFR nodes that have an nmmrid are changed; other nodes in the list are skipped.
      if (isSFR(node) && has(node, "nmmrid")) {
        Long oldnmmrid = getAsLong(node, "nmmrid");
        Long newnmmrid = oldnmmrid + 1000 * (refCount - 1);
        put(node, "nmmrid", newnmmrid.toString());
        Stream.format(0, "Adjusting imported nmmrid from `%d' to `%d'.", oldnmmrid, newnmmrid);
      }
    }
  }

  // ---- information from PIC attributes ----

  private AC ac;

  /**
   * Set only by the constructors that take pack information; null for the others.
   */
  private String packName;
  private String packVendor;
  private String packVersion;

  public String getPackName() {
    return packName;
  }

  public String getPackVendor() {
    return packVendor;
  }

  public String getPackVersion() {
    return packVersion;
  }

  /**
   * No constructor sets ac, so it is null until setAC is called.
   */
  public AC getAC() {
    return ac;
  }

  public void setAC(AC ac) {
    this.ac = ac;
  }

  public String getName() {
    return PICNameFixer.getDeviceName(get("name"));
  }

  /**
   * Bank size by the arch attribute, for example 0x80 for "16xxxx". Any arch not listed returns 0.
   */
  public long getBankSize() {
    String arch = get("arch");

    if (arch.equals("16c5x")) {
      return 0x20;
    }
    if (arch.equals("16xxxx")) {
      return 0x80;
    }
    if (arch.equals("16Exxx")) {
      return 0x80;
    }
    if (arch.equals("17xxxx")) {
      return 0x100;
    }
    if (arch.equals("18xxxx")) {
      return 0x100;
    }

    return 0;
  }

  /**
   * Both spellings "16Exxx" and "16exxx" map to 0xa0. An arch not listed returns 0.
   */
  public int getFamilyCode() {
    String arch = get("arch");

    if (arch.contentEquals("16c5x")) {
      return 0x80;
    }
    if (arch.contentEquals("16xxxx") || arch.contentEquals("16Exxx") || arch.contentEquals("16exxx")) {
      return 0xa0;
    }
    if (arch.contentEquals("17xxxx")) {
      return 0xd0;
    }
    if (arch.contentEquals("18xxxx")) {
      return 0xb0;
    }
    if (arch.contentEquals("32xxxx")) {
      return 0x20;
    }
    if (arch.contentEquals("HCS")) {
      return 0x02;
    }
    if (arch.contentEquals("SEE")) {
      return 0x07;
    }

    return 0;
  }

  /**
   * Looks up a per-arch constant by the arch attribute; an arch not listed returns 0.
   */
  public int getHighByteRETLW() {
    String arch = get("arch");

    if (arch.contentEquals("16c5x")) {
      return 0x08;
    }
    if (arch.contentEquals("16xxxx") || arch.contentEquals("16Exxx")) {
      return 0x34;
    }
    if (arch.contentEquals("17xxxx")) {
      return 0xB6;
    }
    if (arch.contentEquals("18xxxx")) {
      return 0x0C;
    }

    return 0;
  }

  /**
   * Only meaningful for the 18xxxx architecture.
   *
   * @return the low byte of the start address of the "accesssfr" region, or -1 if there is none.
   */
  public long getAccessBankSplitOffset() {
    // Only the first SFR region with regionid "accesssfr" is used, and only the low eight bits of
    // its beginaddr are kept. For example, beginaddr 0xF60 gives 0x60.
    if (!get("arch").equals("18xxxx")) {
      return -1;
    }

    for (Node region_node : getSFRRegions()) {
      if (get(region_node, "regionid").equals("accesssfr")) {
        return getAsLong(region_node, "beginaddr") & 0xFF;
      }
    }

    return -1;
  }

  /**
   * For only one architecture does the stack pointer coexist with the SFRs: 18xxxx.
   *
   * @return does the stack pointer coexist with the SFRs?
   */
  public boolean getStackPointerIsSFR() {
    return get("arch").contentEquals("18xxxx");
  }

  public boolean hasScratchRAM() {
    // Look for /PIC/DataSpace@hasscratchram value = true|false
    Node DataSpace_node = walk(getDoc(), "/PIC/DataSpace/");
    if (DataSpace_node == null) {
      return false;
    }

    return getAsBooleanElse(DataSpace_node, "hasscratchram", false);
  }

  /**
   * null means not yet computed. Each flag is filled on its first query and then reused, so later
   * changes to the document are not reflected.
   */
  private Boolean has16Mips = null;
  private Boolean hasMicroMips = null;

  /**
   * @return True, if the InstructionSet element has a child whose edc:instructionsetid is "micromips"
   */
  public boolean hasMicroMips() {
    if (null == hasMicroMips) {
      hasMicroMips = hasSpecifiedMips("micromips");
    }
    return hasMicroMips;
  }

  /**
   * @return True, if the InstructionSet element has a child whose edc:instructionsetid is "mips16"
   */
  public boolean has16Mips() {
    if (null == has16Mips) {
      has16Mips = hasSpecifiedMips("mips16");
    }
    return has16Mips;
  }

  /**
   * @param mipsXMLValue
   * @return True, if the InstructionSet element has a child element with edc:instructionsetid=[mipsXMLValue]
   */
  private boolean hasSpecifiedMips(String mipsXMLValue) {
      // Only Element children are checked, and the attribute is read by its qualified name
      // "edc:instructionsetid". DOM returns an empty string for an absent attribute, which never
      // equals a requested value.
      Node instructionSetMips = first("InstructionSet");
      if (null == instructionSetMips) {
          return false;
      }
      for (Node instructionSetNode : children(instructionSetMips)) {
          if (instructionSetNode instanceof Element) {
              Element el = (Element) instructionSetNode;
              String instructionSetValue = el.getAttribute("edc:instructionsetid");
              if (mipsXMLValue.equals(instructionSetValue)) {
                  return true;
              }
          }
      }
      return false;
  }

  public Pair<Long, Node> getWorkingRegister() {
    // the name of the register is not specified
    if (get("arch").equals("16xxxx")) {
      return new Pair<>(0L, null);
    }

    // The SFR map is searched first, keyed by address; if no SFR is named WREG, the core NMMR map
    // is searched, where the key is an NMMR id. null means neither has a WREG.
    Map<Long, Node> addr_onto_SFR = getAddrOntoSFR();
    for (Map.Entry<Long, Node> entry : addr_onto_SFR.entrySet()) {
      Node reg_node = entry.getValue();
      String cname = get(reg_node, "cname");
      if (cname.equals("WREG")) {
        return new Pair<>(entry.getKey(), reg_node);
      }
    }

    Map<Long, Node> id_onto_CoreNMMR = getIDOntoCoreNMMR();
    for (Map.Entry<Long, Node> entry : id_onto_CoreNMMR.entrySet()) {
      Node reg_node = entry.getValue();
      String cname = get(reg_node, "cname");
      if (cname.equals("WREG")) {
        return new Pair<>(entry.getKey(), reg_node);
      }
    }

    return null;
  }

  public Pair<Long, Node> getBankSelectionRegister() {
    String device = getName();

    // These three devices take BSR from the core NMMRs; every other device searches the SFRs by
    // address for a cname that depends on arch.
    if (device.equals("PIC12F529") || device.equals("PIC16F527") || device.equals("PIC16F570")) {
      for (Map.Entry<Long, Node> entry : getIDOntoCoreNMMR().entrySet()) {
        Node reg_node = entry.getValue();
        String cname = get(reg_node, "cname");
        if (cname.equals("BSR")) {
          return new Pair<>(entry.getKey(), reg_node);
        }
      }
    } else {
      String arch = get("arch");

      // The first matching entry in the map's iteration order wins. For an arch not listed below,
      // no entry matches and the method returns null.
      for (Map.Entry<Long, Node> entry : getAddrOntoSFR().entrySet()) {
        Node reg_node = entry.getValue();
        String cname = get(reg_node, "cname");
        if (arch.equals("16c5x")) {
          if (cname.equals("FSR")) {
            return new Pair<>(entry.getKey(), reg_node);
          }
          continue;
        }
        if (arch.equals("16Exxx") || arch.equals("18xxxx")) {
          if (cname.equals("BSR")) {
            return new Pair<>(entry.getKey(), reg_node);
          }
          continue;
        }
        if (arch.equals("16xxxx")) {
          if (cname.equals("STATUS") || cname.equals("ALUSTA") || cname.equals("SR")) {
            return new Pair<>(entry.getKey(), reg_node);
          }
          continue;
        }
      }
    }

    return null;
  }

  public boolean hasApplicationIO() {
    Node Breakpoints_node = first("Breakpoints");
    // An explicit hasappinout attribute decides the result. Only without it do the fallbacks
    // apply, based on arch and a substring of the device name.
    if (Breakpoints_node != null && has(Breakpoints_node, "hasappinout")) {
      return getAsBoolean(Breakpoints_node, "hasappinout");
    }

    String arch = get("arch");
    if (arch.equals("33xxxx")) {
      return get("name").contains("EP");
    }
    if (arch.equals("24xxxx")) {
      return get("name").contains("DA");
    }

    return false;
  }

  public boolean hasFPU() {
    return first("FPU") != null;
  }

  /**
   * Always returns an empty string.
   *
   * @return an empty string
   */
  @Deprecated
  public String getInstructionSetID() {
    return "";
  }

  protected InstructionSet instructionSet;

  public InstructionSet getInstructionSet() {
    return instructionSet;
  }

  private void initInstructionSet() {
    Node PIC_node = this.node;
    Node InstructionSet_node = first(PIC_node, "InstructionSet");

    // Built even when there is no InstructionSet element, in which case InstructionSet receives a
    // null node.
    instructionSet = new InstructionSet(PIC_node, InstructionSet_node);
  }

  // ---- hardware element accessors ----

  protected MemTraits memtraits;

  public MemTraits getMemTraits() {
    return this.memtraits;
  }

  /**
   * These four offset and size methods delegate to memtraits, which exists only when the document
   * has /PIC/ArchDef/MemTraits.
   */
  public long getProgEntityOffset(Node node) {
    return this.memtraits.getProgEntityOffset(node);
  }

  public long getProgEntitySize(Node node) {
    return this.memtraits.getProgEntitySize(node);
  }

  public long getDataEntityOffset(Node node) {
    return this.memtraits.getDataEntityOffset(node);
  }

  public long getDataEntitySize(Node node) {
    return this.memtraits.getDataEntitySize(node);
  }

  protected void initMemTraits() {
    // A missing MemTraits is logged at level -2, the level this file uses for errors, and
    // memtraits stays null.
    Node MemTraits_node = walk(getDoc(), "/PIC/ArchDef/MemTraits/");
    if (MemTraits_node != null) {
      memtraits = new MemTraits(MemTraits_node);
    } else {
      Stream.println(-2, "Cannot find a <edc:MemTraits> element.");
    }
  }

  ///////////////////////////////////////////////

  protected Power power;

  private void initPower() {
    Node Power_node = walk(getDoc(), "/PIC/Power/");
    if (Power_node != null) {
      // The voltage getters below delegate to this object, which stays null when the Power element
      // is absent.
      power = new Power(Power_node);
    } else {
      Stream.println(-2, "Cannot find a <edc:Power> element.");
    }
  }

  public Power getPower() {
    return power;
  }

  public boolean hasHighVoltageMCLR() {
      return power.hasHighVoltageMCLR();
  }
  public float getVppMaxVoltage() {
      return power.getVppMaxVoltage();
  }
  public float getVppMinVoltage() {
      return power.getVppMinVoltage();
  }
  public float getVppDefaultVoltage() {
      return power.getVppDefaultVoltage();
  }
  public float getVddMaxVoltage() {
      return power.getVddMaxVoltage();
  }
  public float getVddMinVoltage() {
      return power.getVddMinVoltage();
  }
  public float getVddDefaultVoltage() {
      return power.getVddDefaultVoltage();
  }
  public float getVddMaxDefaultVoltage() {
      return power.getVddMaxDefaultVoltage();
  }
  public float getVddMinDefaultVoltage() {
      return power.getVddMinDefaultVoltage();
  }
  public Programming getProgramming() {
    return programming;
  }

  protected Programming programming;
  /**
   * The latch and wait getters delegate to programming, which initProgramming sets only when
   * /PIC/Programming exists.
   */
  public long getCfgLatches() {
    return programming.getCfgLatches();
  }

  public long getCfgWait() {
    return programming.getCfgWait();
  }

  public long getLvPgmWait() {
    return programming.getLvPgmWait();
  }

  public long getEedataLatches() {
    return programming.getEedataLatches();
  }

  public long getEedataWait() {
    return programming.getEedataWait();
  }

  public long getEraseWait() {
    return programming.getEraseWait();
  }

  public long getPgmLatches() {
    return programming.getPgmLatches();
  }

  public long getPgmWait() {
    return programming.getPgmWait();
  }

  public long getEraseLatches() {
    return programming.getEraseLatches();
  }

  public long getUseridWait() {
    return programming.getUseridWait();
  }

  public long getUseridLatches() {
    return programming.getUseridLatches();
  }

  private void initProgramming() {
    Node Programming_node = walk(getDoc(), "/PIC/Programming/");

    if (Programming_node != null) {
      programming = new Programming(Programming_node);
    } else {
      // A missing Programming element is logged at level 0, lower than the -2 used for MemTraits
      // and Power.
      Stream.println(0, "Cannot find a <edc:Programming> element.");
    }
  }

  ///////////////////////////////////////////////

  protected Oscillator oscillator;

  public Oscillator getOscillator() {
    return oscillator;
  }

  private void initOscillator() {
    Node Oscillator_node = walk(getDoc(), "/PIC/Oscillator/");
    if (Oscillator_node != null) {
      oscillator = new Oscillator(Oscillator_node);
    } else {
      Stream.println(0, "Cannot find an <edc:Oscillator> element.");
    }
  }

  ///////////////////////////////////////////////

  protected Breakpoints breakpoints;

  public Breakpoints getBreakpoints() {
    return breakpoints;
  }

  private void initBreakpoints() {
    Node Breakpoints_node = walk(getDoc(), "/PIC/Breakpoints/");
    if (Breakpoints_node != null) {
      breakpoints = new Breakpoints(Breakpoints_node);
    } else {
      Stream.println(0, "Cannot find an <edc:Breakpoints> element.");
    }
  }

  // ---- freeze configuration ----

  protected Freeze freeze;

  public Freeze getFreeze() {
    return freeze;
  }

  private void initFreeze() {
    // first("Freeze") may be null; Freeze receives it together with the arch attribute.
    this.freeze = new Freeze(first("Freeze"), get("arch"));
  }

  // ---- projections ----

  private ProjectionTable projectionTable;

  public ProjectionTable getProjectionTable() {
    // Built on first use from the main partition's SFR regions. When the element is absent,
    // nothing is cached and each call looks for it again.
    if (projectionTable == null) {
      Node ProjectionTable_node = first("ProjectionTable");
      if (ProjectionTable_node == null) {
        return null;
      }

      projectionTable = new ProjectionTable(ProjectionTable_node, getMainPartition().getSFRRegions());
    }

    return projectionTable;
  }

  // ---- memory-related information ----

  @Deprecated
  public List<Pair<Long, Long>> getUnusedRanges() {
    return getMainPartition().getUnusedRanges();
  }

  @Deprecated
  public List<Pair<Long, Long>> getUnusedBanks() {
    return getMainPartition().getUnusedBanks();
  }

  public boolean isMe(long rawDeviceID) {
    // The raw ID is masked and then compared. For example, with mask 0x3FE0 and value 0x1240, a
    // raw ID of 0x1245 masks to 0x1240 and matches.
    return (rawDeviceID & getMainPartition().getDeviceIDMask()) == getMainPartition().getDeviceIDValue();
  }

  //////////

  protected MemoryPartition mainPartition = null;
  /**
   * LinkedHashMap keeps the subspaces in the order they appear in the document, and
   * initRegisterMaps visits them in that order.
   */
  private Map<String, MemoryPartition> idOntoPartition = new LinkedHashMap<>();

  public MemoryPartition getMainPartition() {
    return mainPartition;
  }

  public Map<String, MemoryPartition> getIDOntoPartition() {
    return idOntoPartition;
  }

  /**
   * The main partition is built from the physical, program and data-mode spaces; the
   * DataFlashSpace that getSpaces also returns is excluded here.
   */
  private void initMemoryPartitions() {
    List<Node> space_nodes = new ArrayList<>();
    for (Node node : getSpaces()) {
      if (is(node, "PhysicalSpace") || is(node, "ProgramSpace")
              || is(node, "RegardlessOfMode") || is(node, "TraditionalModeOnly") || is(node, "ExtendedModeOnly")) {
        space_nodes.add(node);
      }
    }
    mainPartition = createMemoryPartition(space_nodes, memtraits);

    for (Node space_node : space_nodes) {
      if (!is(space_node, "ProgramSpace")) {
        continue;
      }
      for (Node subspace_node : children(space_node, "ProgramSubspace")) {
        String subspace_id = get(subspace_node, "id");
        if ("".equals(subspace_id)) {
          Stream.println(-2, "<edc:ProgramSubspace> has no edc:id!\n");
          continue;
        }

        // Each ProgramSubspace with an id gets its own partition. A repeated id replaces the
        // earlier partition, and a subspace without an id is logged and skipped.
        idOntoPartition.put(subspace_id, createMemoryPartition(subspace_node, memtraits));
      }
    }
  }

  /**
   * Protected factory methods, so a subclass can supply its own MemoryPartition type for both the
   * main partition and the subspaces.
   */
  protected MemoryPartition createMemoryPartition(List<Node> space_node, MemTraits memoryTraits) {
    return new MemoryPartition(space_node, memoryTraits);
  }

  protected MemoryPartition createMemoryPartition(Node subspace_node, MemTraits memoryTraits) {
    return new MemoryPartition(subspace_node, memoryTraits);
  }

  @Deprecated
  public Pair<Long, Long> getDataSpaceRange() {
    return getMainPartition().getDataSpaceRange();
  }

  @Deprecated
  public boolean hasCode() {
    return getMainPartition().hasCode();
  }

  @Deprecated
  public boolean hasExternalCode() {
    return getMainPartition().hasExternalCode();
  }

  @Deprecated
  public boolean hasAuxCode() {
    return getMainPartition().hasAuxCode();
  }

  @Deprecated
  public boolean hasSFR() {
    return getMainPartition().hasSFR();
  }

  @Deprecated
  public boolean hasGPR() {
    return getMainPartition().hasGPR();
  }

  @Deprecated
  public boolean hasDPR() {
    return getMainPartition().hasDPR();
  }

  @Deprecated
  public boolean hasLinear() {
    return getMainPartition().hasLinear();
  }

  @Deprecated
  public Pair<Long, Long> getLinearRange() {
    return getMainPartition().getLinearRange();
  }

  @Deprecated
  public List<Node> getLinearizedRegions() {
    return getMainPartition().getLinearizedRegions();
  }

  /**
   * Computed once by initEDS after flattening; false until then.
   */
  private boolean hasEDS = false;

  public boolean hasEDS() {
    return hasEDS;
  }

  @Deprecated
  public Pair<Long, Long> getEDSWindowRange() {
    return getMainPartition().getEDSWindowRange();
  }

  @Deprecated
  public boolean hasDCR() {
    return getMainPartition().hasDCR();
  }

  @Deprecated
  public boolean hasEEData() {
    return getMainPartition().hasEEData();
  }

  @Deprecated
  public boolean hasFlashData() {
    return getMainPartition().hasFlashData();
  }

  @Deprecated
  public boolean hasUserID() {
    return getMainPartition().hasUserID();
  }

  @Deprecated
  public boolean hasDeviceID() {
    return getMainPartition().hasDeviceID();
  }

  @Deprecated
  public boolean hasRevisionID() {
    return getMainPartition().hasRevisionID();
  }

  @Deprecated
  public boolean hasBKBUGVector() {
    return getMainPartition().hasBKBUGVector();
  }

  @Deprecated
  public boolean hasEmulationRegs() {
    return getMainPartition().hasEmulationRegs();
  }

  @Deprecated
  public boolean hasWORM() {
    return getMainPartition().hasWORM();
  }

  @Deprecated
  public boolean hasBootRAM() {
    return getMainPartition().hasBootRAM();
  }

  @Deprecated
  public boolean hasBootConfig() {
    return getMainPartition().hasBootConfig();
  }

  @Deprecated
  public boolean hasNMMR() {
    return getMainPartition().hasNMMR();
  }

  @Deprecated
  public boolean hasTestMemory() {
    return getMainPartition().hasTestMemory();
  }

  @Deprecated
  public boolean hasCalibrationMemory() {
    return getMainPartition().hasCalibrationMemory();
  }

  @Deprecated
  public boolean hasXMemory() {
    return getMainPartition().hasXMemory();
  }

  @Deprecated
  public boolean hasYMemory() {
    return getMainPartition().hasYMemory();
  }

  @Deprecated
  public Pair<Long, Long> getXMemoryRange() {
    return getMainPartition().getXMemoryRange();
  }

  @Deprecated
  public Pair<Long, Long> getYMemoryRange() {
    return getMainPartition().getYMemoryRange();
  }

  @Deprecated
  public Map<String, Node> getIDOntoRegion() {
    return getMainPartition().getIDOntoRegion();
  }

  @Deprecated
  public Map<Long, List<Node>> getBankOntoRegions() {
    return getMainPartition().getBankOntoRegions();
  }

  @Deprecated
  public List<Node> getCodeRegions() {
    return getMainPartition().getCodeRegions();
  }

  @Deprecated
  public List<Node> getSFRRegions() {
    return getMainPartition().getSFRRegions();
  }

  @Deprecated
  public List<Node> getGPRRegions() {
    return getMainPartition().getGPRRegions();
  }

  @Deprecated
  public List<Node> getDPRRegions() {
    return getMainPartition().getDPRRegions();
  }

  @Deprecated
  public List<Node> getBootConfigRegions() {
    return getMainPartition().getBootConfigRegions();
  }

  @Deprecated
  public List<Node> getDCRRegions() {
    return getMainPartition().getDCRRegions();
  }

  @Deprecated
  public List<Node> getNMMRPlaces() {
    return getMainPartition().getNMMRPlaces();
  }

  @Deprecated
  public Pair<Long, Long> getCodeRange() {
    return getMainPartition().getCodeRange();
  }

  @Deprecated
  public Pair<Long, Long> getExternalCodeRange() {
    return getMainPartition().getExternalCodeRange();
  }

  @Deprecated
  public Pair<Long, Long> getAuxCodeRange() {
    return getMainPartition().getAuxCodeRange();
  }

  @Deprecated
  public Pair<Long, Long> getSFRRange() {
    return getMainPartition().getSFRRange();
  }

  @Deprecated
  public Pair<Long, Long> getGPRRange() {
    return getMainPartition().getGPRRange();
  }

  @Deprecated
  public Pair<Long, Long> getDPRRange() {
    return getMainPartition().getDPRRange();
  }

  @Deprecated
  public Pair<Long, Long> getDCRRange() {
    return getMainPartition().getDCRRange();
  }

  /**
   * Get the address range for EE Data memory.
   *
   * @return the EE Data address range of the main partition
   */
  @Deprecated
  public Pair<Long, Long> getEEDataRange() {
    return getMainPartition().getEEDataRange();
  }

  @Deprecated
  public Pair<Long, Long> getMagicEEDataRange() {
    return getMainPartition().getMagicEEDataRange();
  }

  @Deprecated
  public Pair<Long, Long> getFlashDataRange() {
    return getMainPartition().getFlashDataRange();
  }

  @Deprecated
  public Pair<Long, Long> getUserIDRange() {
    return getMainPartition().getUserIDRange();
  }

  @Deprecated
  public Pair<Long, Long> getDeviceIDRange() {
    return getMainPartition().getDeviceIDRange();
  }

  @Deprecated
  public Pair<Long, Long> getRevisionIDRange() {
    return getMainPartition().getRevisionIDRange();
  }

  @Deprecated
  public Map<Long, String> getRevisionIDOntoNames() {
    return getMainPartition().getRevisionIDOntoNames();
  }

  @Deprecated
  public long getDeviceIDMask() {
    return getMainPartition().getDeviceIDMask();
  }

  @Deprecated
  public long getDeviceIDChecksumMask() {
    return getMainPartition().getDeviceIDChecksumMask();
  }

  @Deprecated
  public long getDeviceIDValue() {
    return getMainPartition().getDeviceIDValue();
  }

  @Deprecated
  public Pair<Long, Long> getBKBUGVectorRange() {
    return getMainPartition().getBKBUGVectorRange();
  }

  @Deprecated
  public Pair<Long, Long> getEmulationRegsRange() {
    return getMainPartition().getEmulationRegsRange();
  }

  @Deprecated
  public Pair<Long, Long> getBootRAMRange() {
    return getMainPartition().getBootRAMRange();
  }

  @Deprecated
  public Pair<Long, Long> getWORMConfigRange() {
    return getMainPartition().getWORMConfigRange();
  }

  @Deprecated
  public Pair<Long, Long> getBootConfigRange() {
    return getMainPartition().getBootConfigRange();
  }

  @Deprecated
  public Pair<Long, Long> getTestRange() {
    return getMainPartition().getTestRange();
  }

  @Deprecated
  public Pair<Long, Long> getCalibrationRange() {
    return getMainPartition().getCalibrationRange();
  }

  public RegisterMap getRegisterMap() {
    return getMainPartition().getRegisterMap();
  }

  @Deprecated
  public Map<Long, Node> getAddrOntoDCR() {
    return getRegisterMap().getAddrOntoDCR();
  }

  @Deprecated
  public Map<Long, Node> getAddrOntoAltDCR() {
    return getRegisterMap().getAddrOntoAltDCR();
  }

  @Deprecated
  public Map<Long, Node> getAddrOntoUserIDReg() {
    return getRegisterMap().getAddrOntoUserIDReg();
  }

  @Deprecated
  public Map<Long, Node> getAddrOntoSFR() {
    return getRegisterMap().getAddrOntoSFR();
  }

  @Deprecated
  public boolean hasShadowSFRs() {
    return getRegisterMap().hasShadowSFRs();
  }

  @Deprecated
  public Map<Long, Node> getAddrOntoShadowSFR() {
    return getRegisterMap().getAddrOntoShadowSFR();
  }

  @Deprecated
  public Map<Long, Node> getIDOntoShadowSFR() {
    return getRegisterMap().getIDOntoShadowSFR();
  }

  @Deprecated
  public Pair<Long, Long> getShadowSFRIDBounds() {
    return getRegisterMap().getShadowSFRIDBounds();
  }

  @Deprecated
  public boolean hasCoreNMMRs() {
    return getRegisterMap().hasCoreNMMRs();
  }

  @Deprecated
  public Map<Long, Node> getIDOntoCoreNMMR() {
    return getRegisterMap().getIDOntoCoreNMMR();
  }

  @Deprecated
  public Pair<Long, Long> getCoreNMMRIDBounds() {
    return getRegisterMap().getCoreNMMRIDBounds();
  }

  @Deprecated
  public Pair<Long, Long> getNMMRIDBounds() {
    return getRegisterMap().getNMMRIDBounds();
  }

  @Deprecated
  public Map<Long, List<Node>> getAddrOntoEntities() {
    return getRegisterMap().getAddrOntoEntities();
  }

  @Deprecated
  public List<Mirror> getMirrors() {
    return getRegisterMap().getMirrors();
  }

  private void initRegisterMaps() {
    // The main partition and each subspace partition build their register maps from the tree after
    // flattening.
    mainPartition.initRegisterMap(memtraits);
    for (MemoryPartition partition : idOntoPartition.values()) {
      partition.initRegisterMap(memtraits);
    }
  }

  private void initEDS() {
    /** hasEDS is true if any of the following are true:
     *
     * 1. There is a window into EDS.
     * 2. There is an ExtendedDataSpace.
     * 3. There is an 'DSRPAG' register.
     */
    boolean hasEDSWindow = mainPartition.hasEDSWindow();
    // Any one of the three signs enables EDS. The else-if chain below reports only the first
    // missing piece, so for example having a window and a space but no DSRPAG logs only the DSRPAG
    // error.
    boolean hasEDSSpace = first(this.node, "ExtendedDataSpace") != null;
    boolean hasEDSRegister = false;
    for (Node SFRDef_node : mainPartition.getRegisterMap().getAddrOntoSFR().values()) {
      if (get(SFRDef_node, "cname").equals("DSRPAG")) {
        hasEDSRegister = true;
        break;
      }
    }

    hasEDS = hasEDSWindow || hasEDSSpace || hasEDSRegister;

    if (hasEDS) {
      if (!hasEDSSpace) {
        Stream.println(-2, "ERROR: Has EDS, but no <edc:ExtendedDataSpace>");
      }
      else if (!hasEDSWindow) {
        Stream.println(-2, "ERROR: Has EDS, but no <edc:EDSWindowSector>");
      }
      else if (!hasEDSRegister) {
        Stream.println(-2, "ERROR: Has EDS, but no 'DSRPAG' register");
      }
    }
  }

  /**
   * Order is physical, program, the data-mode spaces, then data flash. Both flatten and
   * initMemoryPartitions iterate this list.
   */
  public List<Node> getSpaces() {
    List<Node> vnode = new ArrayList<>();

    Node PhysicalSpace_node = walk(getDoc(), "/PIC/PhysicalSpace/");
    if (PhysicalSpace_node != null) {
      vnode.add(PhysicalSpace_node);
    }

    Node ProgramSpace_node = walk(getDoc(), "/PIC/ProgramSpace/");
    if (ProgramSpace_node != null) {
      vnode.add(ProgramSpace_node);
    }

    vnode.addAll(getDataSpaces());

    Node DataFlashSpace_node = walk(getDoc(), "/PIC/DataFlashSpace/");
    if (DataFlashSpace_node != null) {
      vnode.add(DataFlashSpace_node);
    }

    return vnode;
  }

  /**
   * Takes at most one of each data-mode child, the first found, in the fixed order
   * RegardlessOfMode, TraditionalModeOnly, ExtendedModeOnly.
   */
  public List<Node> getDataSpaces() {
    List<Node> nodes = new ArrayList<>();

    Node DataSpace_node = walk(getDoc(), "/PIC/DataSpace/");
    if (DataSpace_node != null) {
      Node RegardlessOfMode_node = first(DataSpace_node, "RegardlessOfMode");
      if (RegardlessOfMode_node != null) {
        nodes.add(RegardlessOfMode_node);
      }
      Node TraditionalModeOnly_node = first(DataSpace_node, "TraditionalModeOnly");
      if (TraditionalModeOnly_node != null) {
        nodes.add(TraditionalModeOnly_node);
      }
      Node ExtendedModeOnly_node = first(DataSpace_node, "ExtendedModeOnly");
      if (ExtendedModeOnly_node != null) {
        nodes.add(ExtendedModeOnly_node);
      }
    }

    return nodes;
  }

  public boolean isEgg() {
    boolean res = false;

    String arch = get("arch");
    String isExtended = get(node, "isextended");
    // True only when arch is "18xxxx" and the root's isextended attribute is exactly "true".
    if (isExtended != null
            && arch != null
            && arch.equals("18xxxx") && isExtended.equals("true")) {
      res = true;
    }

    return res;
  }

  /**
   * Address range of the WORMHoleSector in the program space, or <-1, -1> if none found.
   */
  protected Pair<Long, Long> wormRangeInProgramMemory = new Pair<>(-1L, -1L);

  public Pair<Long, Long> initWORMRangeInProgramMemory() {
    Pair<Long, Long> res = new Pair<>(-1L, -1L);
    // hasWORM reads the main partition, so this must run after initMemoryPartitions. A missing
    // ProgramSpace or WORMHoleSector leaves <-1, -1>, and a missing address attribute gives -1 for
    // that end only.
    if (hasWORM()) {
      Node programSpace = first("ProgramSpace");
      if (programSpace != null) {
        Node wh = first(programSpace, "WORMHoleSector");
        if (wh != null) {
          long beg = getAsLongElse(wh, "beginaddr", -1L);
          long end = getAsLongElse(wh, "endaddr", -1L);
          res.first = beg;
          res.second = end;
        }
      }
    }

    return res;
  }

  public Pair<Long, Long> getWORMRangeInProgramMemory() {
    return wormRangeInProgramMemory;
  }

  // **************************
  // ** Debugging Section ***
  // **************************
  public static void dumpLastEntriesOfStack(String prefix, int numEntries) {
    StringBuilder s = new StringBuilder("XXXX " + prefix);
    s.append("\n");
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    // Prints at most numEntries frames, fewer when the current stack is shorter, each line
    // prefixed with the marker text.
    int n = stackTrace.length < numEntries ? stackTrace.length : numEntries;
    for (int i = 0; i < n; i++) {
      s.append( "XXXX " );
      s.append(stackTrace[i]);
      s.append( "\n" );
    }
    System.out.println(s);
}
  /**
   * Static, so calls to debug are numbered across all PIC instances.
   */
  private static int counter = 0;

  private static void debug(String name) {
    counter++;
    // Each call prints its sequence number and the given name, followed by up to 15 stack frames.
    dumpLastEntriesOfStack(String.format("#%d, device = %s", counter, name), 15);
  }
}
