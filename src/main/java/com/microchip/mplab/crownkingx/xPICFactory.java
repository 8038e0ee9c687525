/*
 * Supplies xPIC objects to the base factory and its cache. create builds an xPIC directly from the
 * device name when no part name is given, and otherwise goes through xAC. One shared instance is
 * created on the first getInstance call.
 */
package com.microchip.mplab.crownkingx;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.Pair;
import com.microchip.crownking.edc.PIC;
import com.microchip.crownking.edc.PICFactory;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class xPICFactory extends PICFactory {
        @Override
        protected xPIC create(String aPartName, String aDeviceName) throws Anomaly, SAXException, IOException, ParserConfigurationException {
            if (aPartName==null)
                return new xPIC(aDeviceName);

            // With a part name, the xPIC comes from the xAC built for that part and device pair.
            return new xAC(aPartName, aDeviceName).getPIC();
        }

    @Override
    protected Map<String, Pair<Integer, PIC>> getCache() {
        return cache;
    }

    // singleton
    public static xPICFactory getInstance() {
        // The instance is created on first use and reused afterwards.
        if (theOnlyOne==null)
            theOnlyOne = new xPICFactory();
        return theOnlyOne;
    }

    protected xPICFactory() {}
    
    private static xPICFactory theOnlyOne = null;
}
