/*
 * Command-line tool that loads the device named by the first argument and prints its sections in a
 * fixed order. It extends the base region display with the file-register range and the instruction
 * regions. Each exception type is turned into a one-line message.
 */
package com.microchip.mplab.crownkingx;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.Stream;
import com.microchip.crownking.edc.ShowPIC;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class xShowPIC extends ShowPIC {
    public xShowPIC(String[] vstrArg) {
    }
    
    public void displayRegions(xPIC xpic) {
        super.displayRegions(xpic);
        // showRegions comes from the base class; when it is false, only the base region output is
        // printed.
        if (!showRegions)
            return; // not needed
        
        Stream.println1("File Registers (MPLAB Extension):");
        // Uses the deprecated xPIC getters, which forward to the main partition.
        Stream.out.println("  " + fmtRange(xpic.getFileRange()));

        Stream.println1("Inst Regions (MPLAB Extension):");
        for (Node node: xpic.getInstRegions())
            Stream.out.println(fmtRegion(node));
    }

    public static void main(String[] vstrArg) {
        String strDevice = "?";

        try {
            // With no argument, main returns without printing anything.
            if (vstrArg.length<1)
                return;
            strDevice = vstrArg[0];

            xPIC xpic = new xPIC(strDevice);

            xShowPIC xshowpic = new xShowPIC(vstrArg);
            xshowpic.displayBasics(xpic);
            xshowpic.displayDebug(xpic);
            xshowpic.displayClock(xpic);
            xshowpic.displayPower(xpic);
            xshowpic.displayRegions(xpic);
            xshowpic.displaySFRs(xpic);
            xshowpic.displayDCRs(xpic);
            xshowpic.displayNMMRs(xpic);
        } catch (Anomaly x) {
            // An Anomaly while loading is reported as an unknown device name.
            System.out.println("Can't find device: " + strDevice);
        } catch (ParserConfigurationException x) {
            System.out.println("Can't configure the XML Parser.");
        } catch (IOException x) {
            System.out.println("Can't find the XML file.");
        } catch (SAXException x) {
            System.out.println("Can't parse the XML.");
        }
    } // main
}
