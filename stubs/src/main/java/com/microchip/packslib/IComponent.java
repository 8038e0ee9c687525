// Stand-in for the maker's pack library (com.microchip.packslib), which cannot be had here:
// written from this project's callers (mplabinfo.MPLABPackProvider, toolpacks.ToolPackSupportInfo).
package com.microchip.packslib;

public interface IComponent {

    String getCsub();

    String getCversion();

    PackContext getPackContext();
}
