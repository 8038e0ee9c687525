// Stand-in for the maker's pack library (com.microchip.packslib), which cannot be had here:
// written from this project's callers (mplabinfo.MPLABPackProvider).
package com.microchip.packslib;

import java.util.Optional;

public interface IPack {

    String getName();

    boolean isDeprecated();

    IPackRelease getLatestInstalledRelease();

    Optional<PackContext> getReplacement();
}
