/*
 * Exercises the makefile-writer description read from a toolchain file: its rules, emitters and
 * build steps, and how a rule turns properties and option settings into command words.
 * ToolchainTest's load and parse helpers supply the toolchain. The local emit helper walks a
 * rule's emitters in order, setting properties on each one before asking whether it emits. Option
 * words come from an OptionBook created from the XC8-CC signature, so an assignment on that book
 * changes what later emit calls produce.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.Pair;
import com.microchip.crownking.opt.OptionBook;
import com.microchip.crownking.opt.OptionGrammarCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.*;

public class MakefileWriterTest {

    /** What the host does with a rule: keep the emitters whose condition holds, expand their text, emit options. */
    static String emit(MakeRuleEmitterXML rule, Properties props, OptionBook book) {
        List<String> words = new ArrayList<String>();
        for (BasicEmitter e : rule.getEmitters()) {
            // Properties are set before emit() because the emitter's condition is judged against
            // them, as the link step below shows by changing answer when only its properties
            // change.
            e.setProperties(props);
            if (!e.emit()) {
                continue;
            }
            if (e instanceof TextEmitter) {
                words.add(new AttributeWithTextAndProperties(props, e.getText(), e.getSeparatorAttribute()).getExpandedValue());
            } else if (e instanceof OptionEmitter) {
                for (Pair<String, String> p : book.emitGroup(((OptionEmitter) e).getGroup(), null)) {
                    words.add(p.second);
                }
            }
        }
        return String.join(" ", words);
    }

    /**
     * Builds Properties from alternating key and value arguments, e.g. props("a", "1", "b", "2")
     * sets a=1 and b=2. An odd count throws ArrayIndexOutOfBoundsException when the last key is
     * read.
     */
    static Properties props(String... kv) {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        return p;
    }

    @Test
    public void makefileWriterDescriptionIsRead() throws Exception {
        MakefileWriterXML mw = ToolchainTest.load("/tools/toolchain.xml").getMakefileWriterInfo();
        // No writer class is named in this description, so the getter gives an empty string rather
        // than null.
        assertEquals("", mw.getMakefileWriterClass());
        assertTrue(mw.isCheckOs());
        assertEquals(Collections.singletonMap("c", "p1"), mw.getMapInputToOutputExtensions());
        assertEquals("CC=${compiler}", mw.getMakeCode().getEmitters().get(0).getText());
        MakeRuleEmitterXML rule = mw.getMakeRuleByID("XC8-CC");
        assertEquals("${OBJECTDIR}/%.p1", rule.getTarget());
        assertEquals("%.c", rule.getPrerequisites());
        assertTrue(rule.isFinal());
        List<BasicEmitter> emitters = rule.getEmitters();
        // Eight emitters in file order: index 4 is the option emitter for the XC8-CC group, 5
        // starts a redirect that chops, and 7 stops it.
        assertEquals(8, emitters.size());
        assertEquals("XC8-CC", ((OptionEmitter) emitters.get(4)).getIdref());
        assertTrue(((RedirectStart) emitters.get(5)).isChop());
        assertTrue(emitters.get(7) instanceof RedirectStop);
        // An undefined rule ID gives null, not an exception.
        assertNull(mw.getMakeRuleByID("XC8-AS"));
        Build app = mw.getApplicationBuild();
        assertEquals("hex", app.getOutputFilenameSuffix());
        assertEquals("elf", app.getDebuggableFilenameSuffix());
        assertEquals(Arrays.asList("XC8-CC", "XC8-LD"), app.getBuildStepsIDs());
        // No library build is described, so this is null.
        assertNull(mw.getLibraryBuild());
    }

    @Test
    public void ruleEmitsByConditionWithPropertiesExpanded() throws Exception {
        mpLanguageToolchain tc = ToolchainTest.load("/tools/toolchain.xml");
        OptionBook book = OptionGrammarCache._create().createOptionBook(tc.getSignature("XC8-CC"), new Properties());
        MakeRuleEmitterXML rule = tc.getMakefileWriterInfo().getMakeRuleByID("XC8-CC");
        // INCLUDES holds two ';'-separated paths and each becomes its own -I word, so the value is
        // split before the prefix is applied.
        assertEquals("xc8-cc -c -g -O2 -Iinc -Ilib/inc",
                emit(rule, props("CC", "xc8-cc", "debug", "true", "small", "true", "INCLUDES", "inc;lib/inc"), book));
        // The book keeps this assignment, so it applies to the second emission together with the
        // changed properties.
        book.assignOption("speed", false);
        assertEquals("xc8-cc -c -DNDEBUG -Os -O0 -Iinc",
                emit(rule, props("CC", "xc8-cc", "debug", "false", "small", "true", "INCLUDES", "inc"), book));

        // Build steps decide by their properties too: with link and lib both false the step stays
        // silent, and setting lib to true alone makes it emit.
        BuildStep link = tc.getMakefileWriterInfo().getApplicationBuild().getBuildSteps().get(1);
        link.setProperties(props("link", "false", "lib", "false"));
        assertFalse(link.emit());
        link.setProperties(props("link", "false", "lib", "true"));
        assertTrue(link.emit());
    }

    @Test
    public void attributeWithPropertyOrFilesMatchesFilesWhenNoProperty() {
        List<String> files = Arrays.asList("a.c", "b.s", "c.c");
        // With no property reference, the attribute is a regular expression matched against the
        // file list, keeping matches in list order and joining them with the separator: a.c and
        // c.c match, b.s does not.
        assertEquals("a.c,c.c", new AttributeWithPropertyOrFiles(props(), ".*\\.c", ",", files).getExpandedValue());
        // With a ${LD} reference, the property's ';'-separated value is used instead of the files
        // and rejoined with ','.
        assertEquals("x.ld,y.ld", new AttributeWithPropertyOrFiles(props("LD", "x.ld;y.ld"), "${LD}", ",", files).getExpandedValue());
    }

    @Test
    public void badMakefileWriterDescriptionsAreRefused() throws Exception {
        // Each body is refused: a rule with no id, an unknown build type, and a text emitter
        // marked both debug-only and production-only.
        String[] bad = {
            "<mp:makeRule mp:target='x'/>",
            "<mp:build mp:buildtype='bogus'/>",
            "<mp:makeRule mp:id='r'><mp:textEmitter mp:text='x' mp:onlydebug='true' mp:onlyproduction='true'/></mp:makeRule>",
        };
        for (String body : bad) {
            try {
                // parse wraps the body in a languageToolchain root, so reaching fail means the
                // body was accepted.
                ToolchainTest.parse("<mp:makefileWriter>" + body + "</mp:makefileWriter>");
                fail(body);
            } catch (MakefileXMLException expected) {
            }
        }
        // an external writer class: the children are not read at all
        MakefileWriterXML mw = ToolchainTest.parse("<mp:makefileWriter mp:class='ex.Writer'>" + bad[0] + "</mp:makefileWriter>")
                .getMakefileWriterInfo();
        assertEquals("ex.Writer", mw.getMakefileWriterClass());
        assertTrue(mw.getMakeRules().isEmpty());
    }

    @Test
    public void propertyNamesMayHoldAHyphen() {
        // Hyphens are accepted inside ${...} names, both when the whole attribute is one reference
        // and when references are mixed with text.
        assertEquals("gcc", new AttributeWithProperty(props("CC-NAME", "gcc"), "${CC-NAME}", ",").getExpandedValue());
        assertEquals("-o out/a.o", new AttributeWithTextAndProperties(props("OUT-DIR", "out"), "-o ${OUT-DIR}/a.o", ",").getExpandedValue());
    }
}
