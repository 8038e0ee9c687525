package com.microchip.crownking.mplabinfo;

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

    }

    public void displayBasics(DeviceSupport ds)
    {
        System.out.println("(The basics)");
    }

    public static void main(String[] args)
    {
        try
        {
            DeviceSupport ds = DeviceSupport.getInstance();

            ShowSupport x = new ShowSupport(args);
            x.displayBasics(ds);
        }
        catch(Exception x)
        {
            System.err.println("An exception occurred: " + x);
        }

    }
}
