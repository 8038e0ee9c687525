// Stand-in for the maker's pack library (com.microchip.packslib), which cannot be had here:
// written from this project's callers (edc.edcDocumentLocator, mplabinfo.DeviceSupport, MPLABPackProvider).
// It reads the packs folder named by the system property packslib.packsfolder, laid out
// <vendor>/<pack>/<version>/ with a CMSIS-style <vendor>.<pack>.pdsc and the device files edc/<Device>.PIC, edc/<AC>.AC.
// The newest version of a pack wins. The stand-in packs hold no tool support and no prerequisites.
package com.microchip.packslib.parsers;

import com.microchip.packslib.FilterCriteria;
import com.microchip.packslib.IComponent;
import com.microchip.packslib.IDevice;
import com.microchip.packslib.IDeviceToolSupport;
import com.microchip.packslib.IPack;
import com.microchip.packslib.IPackManager;
import com.microchip.packslib.IPackRelease;
import com.microchip.packslib.IProcessor;
import com.microchip.packslib.PackContext;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PackManager implements IPackManager {

    private static final Logger logger = Logger.getLogger(PackManager.class.getName());
    private static final PackManager theOne = new PackManager();
    private static final String EDC = "http://crownking/edc";

    private String scannedFolder;
    private List<Release> releases = new ArrayList<>(); // newest version first

    public static IPackManager getInstance() {
        return theOne;
    }

    /** The releases of the folder named by packslib.packsfolder, read again when the property changes. */
    private synchronized List<Release> releases() {
        String folder = System.getProperty("packslib.packsfolder", "");
        if (!folder.equals(scannedFolder)) {
            scannedFolder = folder;
            releases = new ArrayList<>();
            File[] vendors = folder.isEmpty() ? null : new File(folder).listFiles(File::isDirectory);
            for (File vendor : vendors == null ? new File[0] : vendors) {
                for (File pack : vendor.listFiles(File::isDirectory)) {
                    for (File version : pack.listFiles(File::isDirectory)) {
                        File pdsc = new File(version, vendor.getName() + "." + pack.getName() + ".pdsc");
                        if (!pdsc.isFile()) continue;
                        try {
                            releases.add(new Release(version.toPath(), pdsc));
                        } catch (Exception x) {
                            logger.warning("Cannot read " + pdsc + ": " + x.getMessage());
                        }
                    }
                }
            }
            releases.sort((a, b) -> compareVersions(b.version, a.version));
        }
        return releases;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c;
            try {
                c = Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]));
            } catch (NumberFormatException e) {
                c = x[i].compareTo(y[i]);
            }
            if (c != 0) return c;
        }
        return Integer.compare(x.length, y.length);
    }

    /** The newest release of each pack. */
    private List<Release> latest() {
        Map<String, Release> newest = new LinkedHashMap<>();
        for (Release r : releases()) newest.putIfAbsent(r.vendor + "." + r.name, r);
        return new ArrayList<>(newest.values());
    }

    private IDevice find(String name, Predicate<Release> which) {
        if (name == null) return null;
        for (Release r : releases()) {
            if (!which.test(r)) continue;
            for (Device d : r.devices) if (d.name.equalsIgnoreCase(name)) return d;
            if (Files.isRegularFile(r.dir.resolve("edc").resolve(name + ".AC"))) return new Device(r, name, null);
        }
        return null;
    }

    public List<IDevice> getDeviceList() {
        List<IDevice> list = new ArrayList<>();
        for (Release r : latest()) list.addAll(r.devices);
        return list;
    }

    public List<IDevice> getCompatibleDeviceList(String consumer, String version) {
        return getDeviceList();
    }

    public List<IDevice> getDeviceListFromSpecificPackVersion(String packName, String packVersion) {
        List<IDevice> list = new ArrayList<>();
        for (Release r : releases())
            if (r.name.equals(packName) && r.version.equals(packVersion)) list.addAll(r.devices);
        return list;
    }

    public List<IPack> getInstalledPacks() {
        List<IPack> list = new ArrayList<>();
        for (Release r : latest()) list.add(new Pack(r));
        return list;
    }

    public List<IPack> getLastKnownPackInformation() {
        return getInstalledPacks();
    }

    public IDevice getLatestVersionOfDevice(String name) {
        return find(name, r -> true);
    }

    public IDevice getVersionOfDevice(String name, String packName, String packVendor, String packVersion) {
        return find(name, r -> r.is(packName, packVendor, packVersion));
    }

    public List<IComponent> getComponentsFromAllPackVersions(List<FilterCriteria> filterCriteria) {
        List<IComponent> list = new ArrayList<>();
        for (Release r : releases()) {
            next:
            for (Element c : r.components) {
                for (FilterCriteria f : filterCriteria)
                    if (!c.getAttribute(f.getAttribute().getPdscAttribute()).equals(f.getValue())) continue next;
                list.add(new Component(r, c));
            }
        }
        return list;
    }

    public IPackRelease getPackRelease(String name, String vendor, String version) {
        for (Release r : releases()) if (r.is(name, vendor, version)) return r;
        return null;
    }

    public IPackRelease getPackReleaseFromAllPacks(String name, String vendor, String version) {
        return getPackRelease(name, vendor, version);
    }

    public List<PackContext> getLatestCompatibleToolPacks(String device, String consumer, String version) {
        return new ArrayList<>();
    }

    public List<String> getSubToolNames(String tool) {
        return new ArrayList<>();
    }

    public void updateToolSupport(InputStream toolSupport, Map<String, String> toolCompatibilityTarget) {
    }

    public boolean isToolSupportCompatible(String platformId, String version) {
        return false;
    }

    public Set<String> getAllToolKeywords() {
        return Collections.emptySet();
    }

    /** One version folder of a pack, read from its .pdsc file. */
    static class Release implements IPackRelease {
        final Path dir;
        final String vendor, name, version, replacement;
        final boolean deprecated;
        final List<Device> devices = new ArrayList<>();
        final List<Element> components = new ArrayList<>();

        Release(Path dir, File pdsc) throws Exception {
            this.dir = dir;
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pdsc).getDocumentElement();
            vendor = child(root, "vendor").getTextContent().trim();
            name = child(root, "name").getTextContent().trim();
            Element release = child(child(root, "releases"), "release"); // the newest is listed first
            version = release.getAttribute("version");
            deprecated = release.hasAttribute("deprecated");
            replacement = release.getAttribute("replacement");
            NodeList nodes = root.getElementsByTagName("device");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element device = (Element) nodes.item(i);
                devices.add(new Device(this, device.getAttribute("Dname"), dcore(device)));
            }
            nodes = root.getElementsByTagName("component");
            for (int i = 0; i < nodes.getLength(); i++) components.add((Element) nodes.item(i));
        }

        /** The Dcore of the nearest processor: the device's own, else its sub-family's or family's. */
        private static String dcore(Element device) {
            for (Node n = device; n instanceof Element; n = n.getParentNode()) {
                Element processor = child((Element) n, "processor");
                if (processor != null && processor.hasAttribute("Dcore")) return processor.getAttribute("Dcore");
            }
            return null;
        }

        boolean is(String packName, String packVendor, String packVersion) {
            return name.equals(packName) && vendor.equalsIgnoreCase(packVendor) && version.equals(packVersion);
        }

        public String getName() { return name; }
        public String getVersion() { return version; }
        public boolean isDeprecated() { return deprecated; }
        public List<IDeviceToolSupport> getDeviceToolSupport() { return new ArrayList<>(); }
        public String getToolName() { return null; }
    }

    static Element child(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(tag)) return (Element) n;
        return null;
    }

    static class Pack implements IPack {
        final Release latest;

        Pack(Release latest) { this.latest = latest; }

        public String getName() { return latest.name; }
        public boolean isDeprecated() { return latest.deprecated; }
        public IPackRelease getLatestInstalledRelease() { return latest; }

        /** The pdsc names a replacement as "Vendor.Pack". */
        public Optional<PackContext> getReplacement() {
            int dot = latest.replacement.indexOf('.');
            if (!latest.deprecated || dot < 0) return Optional.empty();
            return Optional.of(new PackContext(latest.replacement.substring(dot + 1), latest.replacement.substring(0, dot), null));
        }
    }

    static class Component implements IComponent {
        final Release release;
        final Element component;

        Component(Release release, Element component) { this.release = release; this.component = component; }

        public String getCsub() { return component.getAttribute("Csub"); }
        public String getCversion() { return component.getAttribute("Cversion"); }
        public PackContext getPackContext() { return new PackContext(release.name, release.vendor, release.version); }
    }

    /** A device of a pack's .pdsc, or an AC found as edc/<name>.AC (no processor). */
    static class Device implements IDevice {
        final Release release;
        final String name, dcore;

        Device(Release release, String name, String dcore) {
            this.release = release; this.name = name; this.dcore = dcore;
        }

        public String getName() { return name; }
        public boolean isDeprecated() { return release.deprecated; }
        public IProcessor getProcessor() { return dcore == null ? null : () -> dcore; }
        public String getPackName() { return release.name; }
        public String getPackVersion() { return release.version; }
        public String getPackVendor() { return release.vendor; }
        public boolean hasCompatibilityInformation(String consumer) { return false; }
        public boolean meetsPrerequisitesForComponent(String consumer, String version) { return true; }

        private Path edcFile(String fileName) {
            Path p = release.dir.resolve("edc").resolve(fileName);
            return Files.isRegularFile(p) ? p : null;
        }

        public Path getDevicePICLocation() { return edcFile(name + ".PIC"); }
        public Path getDeviceACLocation() { return edcFile(name + ".AC"); }

        /** The PIC file that the AC of this release names for this device in an EmulationTarget (its src, else the device's). */
        public Path getDeviceACAsPICLocation(String acName) {
            Path ac = edcFile(acName + ".AC");
            if (ac == null) return null;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                Document doc = f.newDocumentBuilder().parse(ac.toFile());
                NodeList targets = doc.getElementsByTagNameNS(EDC, "EmulationTarget");
                for (int i = 0; i < targets.getLength(); i++) {
                    Element t = (Element) targets.item(i);
                    if (!name.equalsIgnoreCase(t.getAttributeNS(EDC, "name"))) continue;
                    String src = t.getAttributeNS(EDC, "src");
                    return edcFile(src.isEmpty() ? name + ".PIC" : src);
                }
            } catch (Exception x) {
                logger.warning("Cannot read " + ac + ": " + x.getMessage());
            }
            return null;
        }
    }
}
