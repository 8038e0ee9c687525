/*
 * Opens each listed module file and indexes its document root element by file name, starting each
 * loaded file's use count at 0; both maps keep import order.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.Stream;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

// index of imported Module documents by file name

public class ModuleIndex extends edcDendron {

	// one-to-one mapping of file name to Module elements
	protected Map<String, Node> mFileOntoModule;

	// use count for each imported file
	protected Map<String, Integer> mFileOntoRefCount;

	public ModuleIndex(List<String> vstrFile) throws Anomaly, SAXException, IOException, ParserConfigurationException {

		mFileOntoModule = new LinkedHashMap<String, Node>();
		mFileOntoRefCount = new LinkedHashMap<String, Integer>();

		for (String strFile : vstrFile) {
			// A name already loaded is warned about and skipped; a name whose earlier open
			// returned null is tried again.
			if (mFileOntoModule.containsKey(strFile)) {
				Stream.println(-1, "Warning, multiple imports for module `" + strFile + "'");
				continue;
			}

			String locatorFlavor = "edc:Module";
			// Files ending in .PinList are located with the edc:PinList flavor, and all others
			// with edc:Module.
			if (strFile.endsWith(".PinList"))
				locatorFlavor = "edc:PinList";
			Document doc = DocumentIndex.openDoc(new edcDocumentLocator(strFile, locatorFlavor));
			// A null document leaves the file out of both maps.
			if (doc != null) {
				mFileOntoModule.put(strFile, doc.getDocumentElement());
				mFileOntoRefCount.put(strFile, 0);
			}
		}
	}

	public Map<String, Node> getFileOntoModule() {
		return mFileOntoModule;
	}

	public Map<String, Integer> getFileOntoRefCount() {
		return mFileOntoRefCount;
	}
}
