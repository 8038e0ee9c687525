package com.microchip.crownking.mplabinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands a value either through property references or, when it has none, by treating it as a
 * regular expression over the candidate file names.
 */
public class AttributeWithPropertyOrFiles extends AttributeWithProperty {
    // Names of candidate files, matched against the unexpanded value
    // when it holds no property reference.
    List<String> possibleFiles;

    public AttributeWithPropertyOrFiles(Properties properties, String unexpandedValue, String separator, List<String> possibleFiles) {
        super(properties, unexpandedValue, separator);
        this.possibleFiles = possibleFiles;
    }  
    
    @Override
    public String getExpandedValue() {
        // If there is a property reference, the super class does the work.
        
        StringBuilder res = new StringBuilder();
        List<String> listOfStrings = getExpandedValueAsList();
        int counter = 0;
        for (String aString : listOfStrings) {
            res.append(aString);
            counter++;
            // The separator goes only between items, so a list of "a.c" and "b.c" gives "a.c" +
            // separator + "b.c", and an empty list gives "".
            if (counter != listOfStrings.size())
                res.append(separator);
        }
        return res.toString();
    }
    
    @Override
    public List<String> getExpandedValueAsList() {
        if (containsProperty())
            return super.getExpandedValueAsList();
        
        List<String> res = new ArrayList<>();
        // If there is no property to be resolved, then the unexpandedValue
        // is a regular expression. Covert it to a pattern, and then
        // loop over the possible files and perform a match.
        Pattern patternForFiles = Pattern.compile(unexpandedValue);
        // Results keep the order of possibleFiles, and a name listed twice is added twice. A
        // malformed pattern throws PatternSyntaxException.
        for (String aFileName : possibleFiles) {
            Matcher aMatch = patternForFiles.matcher(aFileName);
            // matches() needs the whole name to fit: "foo.*\.c" accepts "foo1.c" but not
            // "xfoo1.c".
            if (aMatch.matches()) {
                res.add(aFileName);
            }
        }   
        return res;
    }
    
}
