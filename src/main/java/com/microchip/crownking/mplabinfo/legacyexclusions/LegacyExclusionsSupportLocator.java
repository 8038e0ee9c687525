/*
 * Gives SupportLocator the resource /xml/mplab.legacy_exclusions.xml and the system property
 * legacy.exclusions.overide.location. When that property holds a non-empty path, the file at that
 * path is read instead of the resource.
 */
package com.microchip.crownking.mplabinfo.legacyexclusions;

import com.microchip.crownking.mplabinfo.supportlocator.SupportLocator;

/**
 * Locates the legacy exclusions XML document.
 */
public class LegacyExclusionsSupportLocator extends SupportLocator{
    public static final String FILE_NAME                             = "mplab.legacy_exclusions.xml";
    public static final String DIR_NAME_FOR_FILE                     = "xml";
    public static final String LEGACY_EXCLUSIONS_OVERRIDE_LOCATION  = "legacy.exclusions.overide.location";
    
    public LegacyExclusionsSupportLocator() {
        super(DIR_NAME_FOR_FILE, FILE_NAME, LEGACY_EXCLUSIONS_OVERRIDE_LOCATION);
    }
}
