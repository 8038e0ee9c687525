/*
 * Builds per-architecture word traits for each kind of device memory: word size, address
 * increment, implemented-bit mask and initial value. The constructor hands the node to MemTraits,
 * then reads the arch attribute from the owning document's root element and fills only the trait
 * fields that architecture defines, leaving the rest null. For a few memory kinds the defaults are
 * then overridden from matching child elements of the node. Callers read the results through the
 * getters and must treat a null return as a memory kind the architecture lacks or as a failed
 * initialisation.
 */
package com.microchip.mplab.crownkingx;

import com.microchip.crownking.Stream;
import com.microchip.crownking.edc.MemTraits;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

@SuppressWarnings("WeakerAccess")
public class xMemTraits extends MemTraits {
    /**
     * One field per memory kind; each starts null and is assigned only by the branch of
     * initWordTraits that matches the architecture, after which the held object can still change
     * through its setters.
     */
    protected WordTraits HWStackWordTraits;
    protected WordTraits flashDataWordTraits;
    protected WordTraits codeWordTraits;
    protected WordTraits extCodeWordTraits;
    protected WordTraits configFuseWordTraits;
    protected WordTraits configWORMWordTraits;
    protected WordTraits calDataWordTraits;
    protected WordTraits testWordTraits;
    protected WordTraits deviceIDWordTraits;
    protected WordTraits userIDWordTraits;
    protected WordTraits userOTPWordTraits;
    protected WordTraits backgroundDebugWordTraits;
    protected WordTraits emulRegsWordTraits;
    protected WordTraits EEDataWordTraits;
    protected WordTraits fileRegsWordTraits;
    protected WordTraits NMMRWordTraits;
    protected WordTraits bootRAMWordTraits;
    protected WordTraits userCodeWordTraits;
    protected WordTraits periphWordTraits;
    protected WordTraits intRAMWordTraits;
    protected WordTraits bootConfigWordTraits;
    protected WordTraits dataFlashWordTraits;
    protected WordTraits ebiWordTraits;

    /**
     * initWordTraits reads the inherited node field, so it can only run once super(node) has
     * returned; a null node leads to an error message and every trait left null.
     */
    public xMemTraits(Node node) {
        super(node);
        initWordTraits();
    }

    // memory word traits:
    // [word size], [address increment], [implemented mask], [initial value]
    @SuppressWarnings("WeakerAccess")
    public
    class WordTraits {
        /**
         * Inner non-static class, so each instance is tied to an enclosing xMemTraits and outside
         * code must create one as outer.new WordTraits(...). The four values are stored with no
         * checks, so zero or negative values are kept as given.
         */
        protected long wordSize;
        protected long addrInc;
        /**
         * A long is used so that the 32-bit all-ones mask 4294967295 of the 32xxxx branch stays
         * positive, which it would not in an int.
         */
        protected long implMask;
        protected long initValue;

        public WordTraits(long wordSize, long addrInc, long implMask, long initValue) {
            this.wordSize = wordSize;
            this.addrInc = addrInc;
            this.implMask = implMask;
            this.initValue = initValue;
        }

        public long getWordSize() { return wordSize; }

        /**
         * The setters change the object in place, so every holder of a reference obtained from a
         * getter sees the change; updateWordTraitsWithXML applies its overrides this way.
         */
        public void setWordSize(long wordSize) {
            this.wordSize = wordSize;
        }

        public long getAddrInc() {
            return addrInc;
        }

        public void setAddrInc(long addrInc) {
            this.addrInc = addrInc;
        }

        public long getImplMask() {
            return implMask;
        }

        public void setImplMask(long implMask) {
            this.implMask = implMask;
        }

        public long getInitValue() {
            return initValue;
        }

        public void setInitValue(long initValue) {
            this.initValue = initValue;
        }
    }

    /**
     * Overrides size, mask and initial value of an already built WordTraits from attributes of the
     * first child of node named wordTraitName; the address increment is never read from XML. If no
     * such child exists, nothing changes.
     */
    private void updateWordTraitsWithXML(WordTraits wordTraits, String wordTraitName) {
        Node MemTraitsNode = first(this.node, wordTraitName);
        if (MemTraitsNode != null) {
            // Each attribute is handled on its own: a missing one keeps the default, and one that
            // fails with NumberFormatException is printed to System.err with the default kept, so
            // the other two can still apply. Example: defaults (2, 1, 127, 16383) with only
            // wordimpl present end with the new mask while size 2, increment 1 and initial value
            // 16383 stay.
            if (has(MemTraitsNode, "wordsize")) {
                try {
                    long wordSize = getAsLong(MemTraitsNode, "wordsize");
                    wordTraits.setWordSize(wordSize);
                } catch (NumberFormatException x) {
                        x.printStackTrace(System.err);
                }
            }
            if (has(MemTraitsNode, "wordimpl")) {
                try {
                    long ImplMask = getAsLong(MemTraitsNode, "wordimpl");
                    wordTraits.setImplMask(ImplMask);
                } catch (NumberFormatException x) {
                    x.printStackTrace(System.err);
                }
            }
            if (has(MemTraitsNode, "wordinit")) {
                try {
                    long InitMask = getAsLong(MemTraitsNode, "wordinit");
                    wordTraits.setInitValue(InitMask);
                } catch (NumberFormatException x) {
                     x.printStackTrace(System.err);
                }
            }
        }
    }

    // wordsize, addrinc, implementation & initialization masks
    private void initWordTraits() {
        // Each of the three guards below prints the same message and returns before any field is
        // assigned, so all getters then return null.
        if (node == null) {
            Stream.err.println("Unable to initialize `word traits'.");
            return;
        }
        Document doc = node.getOwnerDocument();
        if (doc == null) {
            Stream.err.println("Unable to initialize `word traits'.");
            return;
        }

        // arch is an attribute on the PIC node, let's find it
        Node nodePIC = doc.getDocumentElement();
        if (nodePIC == null) {
            Stream.err.println("Unable to initialize `word traits'.");
            return;
        }

        // The architecture comes from the document root rather than from node itself, so node can
        // sit anywhere in the device document. The comparisons are exact and case-sensitive; a
        // value matching no branch reaches the final else.
        String arch = get(nodePIC, "arch");
        // All three kinds share one byte layout: size 1, increment 1, and 255 sets all eight bits
        // in both mask and initial value.
        if (arch.contentEquals("SEE")) { // 1|1|FF|FF
            configFuseWordTraits = new WordTraits(1, 1, 255, 255);
            configWORMWordTraits = new WordTraits(1, 1, 255, 255);
            EEDataWordTraits = new WordTraits(1, 1, 255, 255);

        } else if (arch.contentEquals("HCS")) {
            EEDataWordTraits = new WordTraits(1, 1, 255, 255);

        } else if (arch.contentEquals("16c5x")) {
            // 4095 sets the low twelve bits, so code-like kinds use a 2-byte word with 12
            // implemented bits; userID keeps only the low four bits (mask 15) yet starts at 4095.
            // Kinds with initial value 0, such as file registers, start cleared.
            HWStackWordTraits = new WordTraits(2, 1, 4095, 0);
            flashDataWordTraits = new WordTraits(1, 1, 255, 255);
            codeWordTraits = new WordTraits(2, 1, 4095, 4095);
            configFuseWordTraits = new WordTraits(2, 1, 4095, 4095);
            calDataWordTraits = new WordTraits(2, 1, 4095, 4095);
            testWordTraits = new WordTraits(2, 1, 4095, 4095);
            userIDWordTraits = new WordTraits(2, 1, 15, 4095);
            EEDataWordTraits = new WordTraits(1, 1, 255, 255);
            fileRegsWordTraits = new WordTraits(1, 1, 255, 0);
            NMMRWordTraits = new WordTraits(1, 1, 255, 0);
            emulRegsWordTraits = new WordTraits(1, 1, 255, 0);

        } else if (arch.contentEquals("16xxxx")) {
            // 16383 sets the low fourteen bits; extCode alone uses the full 16-bit mask 65535 and
            // an address increment of 2 rather than 1.
            HWStackWordTraits = new WordTraits(2, 1, 8191, 0);
            codeWordTraits = new WordTraits(2, 1, 16383, 16383);
            extCodeWordTraits = new WordTraits(2, 2, 65535, 65535);
            configFuseWordTraits = new WordTraits(2, 1, 16383, 16383);
            calDataWordTraits = new WordTraits(2, 1, 16383, 16383);
            testWordTraits = new WordTraits(2, 1, 16383, 16383);
            deviceIDWordTraits = new WordTraits(2, 1, 16383, 16383);
            userIDWordTraits = new WordTraits(2, 1, 127, 16383);
            // The override must follow the assignment because it mutates that object; placed
            // earlier, it would call a setter on null and throw NullPointerException as soon as a
            // UserIDMemTraits element carries any of the three attributes.
            updateWordTraitsWithXML(userIDWordTraits, "UserIDMemTraits");
            backgroundDebugWordTraits = new WordTraits(2, 1, 16383, 16383);
            EEDataWordTraits = new WordTraits(1, 1, 255, 255);
            fileRegsWordTraits = new WordTraits(1, 1, 255, 0);
            NMMRWordTraits = new WordTraits(1, 1, 255, 0);
            emulRegsWordTraits = new WordTraits(1, 1, 255, 0);

        } else if (arch.contentEquals("16Exxx")) {
            // Same values as the 16xxxx branch, plus byte-wide flashData traits.
            HWStackWordTraits = new WordTraits(2, 1, 8191, 0);
            flashDataWordTraits = new WordTraits(1, 1, 255, 255);
            codeWordTraits = new WordTraits(2, 1, 16383, 16383);
            extCodeWordTraits = new WordTraits(2, 2, 65535, 65535);
            configFuseWordTraits = new WordTraits(2, 1, 16383, 16383);
            calDataWordTraits = new WordTraits(2, 1, 16383, 16383);
            testWordTraits = new WordTraits(2, 1, 16383, 16383);
            deviceIDWordTraits = new WordTraits(2, 1, 16383, 16383);
            userIDWordTraits = new WordTraits(2, 1, 127, 16383);
            updateWordTraitsWithXML(userIDWordTraits, "UserIDMemTraits");
            backgroundDebugWordTraits = new WordTraits(2, 1, 16383, 16383);
            EEDataWordTraits = new WordTraits(1, 1, 255, 255);
            fileRegsWordTraits = new WordTraits(1, 1, 255, 0);
            NMMRWordTraits = new WordTraits(1, 1, 255, 0);
            emulRegsWordTraits = new WordTraits(1, 1, 255, 0);

        } else if (arch.contentEquals("18xxxx")) {
            // HWStack is four bytes with a 21-bit mask (2097151); code, test, backgroundDebug and
            // bootRAM use 2-byte words with address increment 2, while config, deviceID and EEData
            // stay byte-wide.
            HWStackWordTraits = new WordTraits(4, 1, 2097151, 0);
            codeWordTraits = new WordTraits(2, 2, 65535, 65535);
            configFuseWordTraits = new WordTraits(1, 1, 255, 255);
            configWORMWordTraits = new WordTraits(1, 1, 255, 255);
            testWordTraits = new WordTraits(2, 2, 65535, 65535);
            deviceIDWordTraits = new WordTraits(1, 1, 255, 255);
            userIDWordTraits = new WordTraits(1, 1, 15, 255);
            updateWordTraitsWithXML(userIDWordTraits, "UserIDMemTraits");
            backgroundDebugWordTraits = new WordTraits(2, 2, 65535, 65535);
            emulRegsWordTraits = new WordTraits(1, 1, 255, 0);
            EEDataWordTraits = new WordTraits(1, 1, 255, 255);
            fileRegsWordTraits = new WordTraits(1, 1, 255, 0);
            bootRAMWordTraits = new WordTraits(2, 2, 65535, 65535);
            NMMRWordTraits = new WordTraits(1, 1, 255, 0);

        } else if (arch.contentEquals("24xxxx") || arch.contentEquals("33xxxx")) {
            // Both arch values share this branch. 16777215 sets the low 24 bits, so code words are
            // 4 bytes wide with 24 implemented bits and advance the address by 2; data-side kinds
            // use 16-bit words, and dataFlash is the only one of these with increment 1.
            codeWordTraits = new WordTraits(4, 2, 16777215, 16777215);
            extCodeWordTraits = new WordTraits(4, 2, 16777215, 16777215);
            configFuseWordTraits = new WordTraits(2, 2, 65535, 65535);
            // ConfigFuse, UserID and UserOTP are the three kinds in this branch that XML can
            // override.
            updateWordTraitsWithXML(configFuseWordTraits, "ConfigFuseMemTraits");
            testWordTraits = new WordTraits(4, 2, 16777215, 16777215);
            deviceIDWordTraits = new WordTraits(2, 2, 65535, 65535);
            userIDWordTraits = new WordTraits(2, 2, 255, 255);
            updateWordTraitsWithXML(userIDWordTraits, "UserIDMemTraits");
            userOTPWordTraits = new WordTraits(4, 2, 16777215, 16777215);
            updateWordTraitsWithXML(userOTPWordTraits, "UserOTPMemTraits");
            // 16744447 is 16777215 with bit 15 (value 32768) cleared, so that bit is left out of
            // the implemented mask while the initial value keeps all 24 bits.
            backgroundDebugWordTraits = new WordTraits(4, 2, 16744447, 16777215);
            emulRegsWordTraits = new WordTraits(2, 2, 65535, 0);
            EEDataWordTraits = new WordTraits(2, 2, 65535, 65535);
            fileRegsWordTraits = new WordTraits(2, 2, 65535, 0);
            NMMRWordTraits = new WordTraits(2, 2, 65535, 0);
            dataFlashWordTraits = new WordTraits(2, 1, 65535, 65535);

        } else if (arch.contentEquals("30xxxx")) {
            // Same as the 24xxxx/33xxxx defaults except that userID is a 4-byte, 24-bit word,
            // userOTP and dataFlash are absent, and no trait is overridden from XML.
            codeWordTraits = new WordTraits(4, 2, 16777215, 16777215);
            extCodeWordTraits = new WordTraits(4, 2, 16777215, 16777215);
            configFuseWordTraits = new WordTraits(2, 2, 65535, 65535);
            testWordTraits = new WordTraits(4, 2, 16777215, 16777215);
            deviceIDWordTraits = new WordTraits(2, 2, 65535, 65535);
            userIDWordTraits = new WordTraits(4, 2, 16777215, 16777215);
            backgroundDebugWordTraits = new WordTraits(4, 2, 16744447, 16777215);
            emulRegsWordTraits = new WordTraits(2, 2, 65535, 0);
            EEDataWordTraits = new WordTraits(2, 2, 65535, 65535);
            fileRegsWordTraits = new WordTraits(2, 2, 65535, 0);
            NMMRWordTraits = new WordTraits(2, 2, 65535, 0);

        } else if (arch.contentEquals("32xxxx")) {
            // Every kind uses 4-byte words, increment 4 and the full 32-bit mask; the L suffix is
            // needed because 4294967295 exceeds int range. Kinds with initial value 0, such as
            // file registers, peripherals and internal RAM, start cleared.
            codeWordTraits = new WordTraits(4, 4, 4294967295L, 4294967295L);
            extCodeWordTraits = new WordTraits(4, 4, 4294967295L, 4294967295L);
            configFuseWordTraits = new WordTraits(4, 4, 4294967295L, 4294967295L);
            configWORMWordTraits = new WordTraits(4, 4, 4294967295L, 4294967295L);
            testWordTraits = new WordTraits(4, 4, 4294967295L, 4294967295L);
            deviceIDWordTraits = new WordTraits(4, 4, 4294967295L, 4294967295L);
            userIDWordTraits = new WordTraits(4, 4, 4294967295L, 4294967295L);
            backgroundDebugWordTraits = new WordTraits(4, 4, 4294967295L, 4294967295L);
            EEDataWordTraits = new WordTraits(4, 4, 4294967295L, 4294967295L);
            fileRegsWordTraits = new WordTraits(4, 4, 4294967295L, 0);
            NMMRWordTraits = new WordTraits(4, 4, 4294967295L, 0);
            userCodeWordTraits = new WordTraits(4, 4, 4294967295L, 4294967295L);
            // This assignment replaces the one just above, so on 32xxxx the userCode traits end as
            // size 2, increment 2, mask 65535, initial value 0.
            userCodeWordTraits = new WordTraits(2, 2, 65535, 0);
            periphWordTraits = new WordTraits(4, 4, 4294967295L, 0);
            intRAMWordTraits = new WordTraits(4, 4, 4294967295L, 0);
            bootConfigWordTraits = new WordTraits(4, 4, 4294967295L, 4294967295L);
            emulRegsWordTraits = new WordTraits(4, 4, 4294967295L, 0);
            ebiWordTraits = new WordTraits(4, 4, 4294967295L, 4294967295L);
        } else {
            // Unknown architecture: message only, and every trait stays null.
            Stream.err.println("Unable to initialize `word traits'.");
        }
    }

    /* Getters
     *
     * properties that are null are not defined for the device's architecture
     */
    public WordTraits getHWStackWordTraits() { return HWStackWordTraits; }
    public WordTraits getFlashDataWordTraits() { return flashDataWordTraits; }
    public WordTraits getCodeWordTraits() {
        return codeWordTraits;
    }
    public WordTraits getExtCodeWordTraits() { return extCodeWordTraits; }
    public WordTraits getConfigFuseWordTraits() { return configFuseWordTraits; }
    public WordTraits getConfigWORMWordTraits() {
        return configWORMWordTraits;
    }
    public WordTraits getCalDataWordTraits() { return calDataWordTraits; }
    public WordTraits getTestWordTraits() { return testWordTraits; }
    public WordTraits getDeviceIDWordTraits() { return deviceIDWordTraits; }
    public WordTraits getUserIDWordTraits() { return userIDWordTraits; }
    public WordTraits getUserOTPWordTraits() { return userOTPWordTraits; }
    public WordTraits getBackgroundDebugWordTraits() { return backgroundDebugWordTraits; }
    public WordTraits getEmulRegsWordTraits() { return emulRegsWordTraits; }
    public WordTraits getEEDataWordTraits() { return EEDataWordTraits; }
    public WordTraits getFileRegsWordTraits() { return fileRegsWordTraits; }
    public WordTraits getNMMRWordTraits() { return NMMRWordTraits; }
    public WordTraits getBootRAMWordTraits() { return bootRAMWordTraits; }
    public WordTraits getUserCodeWordTraits() { return userCodeWordTraits; }
    public WordTraits getPeriphWordTraits() { return periphWordTraits; }
    public WordTraits getIntRAMWordTraits() { return intRAMWordTraits; }
    public WordTraits getBootConfigWordTraits() { return bootConfigWordTraits; }
    public WordTraits getDataFlashWordTraits() { return dataFlashWordTraits; }
    /**
     * Only fields assigned by the matching arch branch are non-null; on HCS, for example, every
     * getter but getEEDataWordTraits returns null.
     */
    public WordTraits getEBIWordTraits() { return ebiWordTraits; }

}
