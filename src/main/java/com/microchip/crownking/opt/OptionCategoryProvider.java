package com.microchip.crownking.opt;

import java.util.List;
import java.util.Properties;

/**
 * Provides a clonable set of option categories.
 */
public interface OptionCategoryProvider {
    
    /**
     * Returns the provider type, not Object, so callers need no cast.
     */
    public OptionCategoryProvider clone();
    public void actualize(Properties props);
    public List<OptionCategory> getOptionCategories();
    
}//OptionCategoryProvider
