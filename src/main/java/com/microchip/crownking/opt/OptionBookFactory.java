package com.microchip.crownking.opt;

import java.util.Properties;

/**
 * Provides a factory method, used for "spawning" a new option book from an
 * already initialized set of option book providers.
 */
public interface OptionBookFactory {

    public void addOptionCategoryProvider(OptionCategoryProvider optionCategoryProvider);

    public void addOptionProvider(String optionCategoryID, OptionProvider optionProvider);

    /**
     * Spawns a new book from the providers registered through the two add methods.
     */
    public OptionBook createOptionBook(Properties props);

}//OptionBookFactory
