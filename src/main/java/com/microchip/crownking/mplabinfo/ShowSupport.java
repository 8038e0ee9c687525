/*
 * Command-line tool that prints every installed device family in sorted order, each followed by
 * the names of its devices and each device's tool-support text. main fetches the DeviceSupport
 * singleton, lets the constructor check the arguments, then calls displayBasics. Any exception is
 * printed to stderr rather than propagated.
 */
package com.microchip.crownking.mplabinfo;

import java.util.Collections;
import java.util.List;

public class ShowSupport
{
    public static void showUsage()
    {
        System.out.println("Usage: showsupport [options]");
    }

    public ShowSupport()
    {

    }

    public ShowSupport(String[] args)
    {
        parseOptions(args);
    }

    protected void parseOptions(String[] args)
    {
        // No options are recognised: only the first argument is reported, and the listing still
        // runs afterwards.
        if (args.length > 0)
        {
            System.out.println("Unknown option: " + args[0]);
            showUsage();
        }
    }

    public void displayBasics(DeviceSupport ds)
    {
        List<FamilyDefinitions.Family> families = ds.getInstalledFamilies();
        // Sorts the returned list in place, using the families' natural order.
        Collections.sort(families);
        for (FamilyDefinitions.Family family : families)
        {
            System.out.println(family);
            for (String name : ds.getDeviceNamesInFamily(family))
            {
                System.out.println("    " + name + " " + ds.getDeviceFromDeviceName(name).getFromToolToSupport());
            }
        }
    }

    public static void main(String[] args)
    {
        try
        {
            DeviceSupport ds = DeviceSupport.getInstance();

            ShowSupport showSupport = new ShowSupport(args);
            showSupport.displayBasics(ds);
        }
        catch(Exception x)
        {
            System.err.println("An exception occurred: " + x);
        }

    }
}
