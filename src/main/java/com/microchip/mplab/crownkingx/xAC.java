/*
 * Specialises AC so that each PIC it builds from a document is an xPIC linked back to this AC.
 * getPIC narrows the inherited result to xPIC.
 */
package com.microchip.mplab.crownkingx;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.edc.AC;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class xAC extends AC {
	
	public xAC(String acRoot, String partName) throws Anomaly, SAXException, IOException, ParserConfigurationException {
		super(acRoot, partName);
	}
	
	@Override
	public xPIC getPIC() throws Anomaly, SAXException, IOException, ParserConfigurationException {
		return (xPIC)super.getPIC();
	}

	@Override
	protected xPIC createPICFromDocument(Document document) 
		throws Anomaly, SAXException, IOException, ParserConfigurationException {

		// The back-link to this AC is set before the xPIC is returned to the caller.
		xPIC xpic = new xPIC(document);  // may throw exception!
		xpic.setAC(this);
		return xpic;
	}
}
