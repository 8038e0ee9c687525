/*
 * Opens the Swing demo window, either with a grammar given by -L or with the built-in grammars,
 * and checks its tree, table and emission text. Both tests are skipped on a headless display, and
 * each disposes the frame in finally so the window is closed even when an assertion fails.
 */
package com.microchip.crownking.opt.swing;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import javax.swing.SwingUtilities;
import org.junit.Assume;
import org.junit.Test;

/** Needs a display (e.g. xvfb-run); skipped when headless. */
public class DemoTest {

    @Test
    public void opensTheWindowAndParsesIntoTheEmission() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Demo demo = new Demo();
        assertTrue(demo.parseArgs(new String[] {"-L", "src/test/resources/swing/swingtool.optionLanguage.xml"}));
        demo.run();
        try {
            // The clicks and text changes run on the event dispatch thread, and invokeAndWait
            // blocks until they are done, so the assertions below see the result of the parse.
            SwingUtilities.invokeAndWait(() -> {
                demo.tree.expandRow(0);
                demo.tree.setSelectionRow(1); // Swing test tool > Main
                demo.parseText.setText("-v");
                demo.parseButton.doClick();
            });
            assertTrue(demo.frame.isShowing());
            assertEquals(7, demo.table.getRowCount());
            assertEquals("-v", demo.emissionText.getText());
        } finally {
            demo.frame.dispose();
        }
    }

    @Test
    public void opensTheDemoGrammarsWhenNoFileIsGiven() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Demo demo = new Demo();
        assertTrue(demo.parseArgs(new String[0]));
        demo.run();
        try {
            // With no file given, 13 grammars are loaded and each becomes one child of the tree
            // root.
            assertEquals(13, demo.langs.size());
            assertEquals(13, demo.tree.getModel().getChildCount(demo.tree.getModel().getRoot()));
        } finally {
            demo.frame.dispose();
        }
    }
}
