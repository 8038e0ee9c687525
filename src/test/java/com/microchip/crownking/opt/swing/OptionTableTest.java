/*
 * Checks that the Swing option table edits one category of the swingtool grammar and that those
 * edits reach the language's emission. model loads a new language with the context properties
 * simple and locked, which decide which options are hidden or read-only, and wraps the named
 * category in a table model. emission joins the emitted command-line values with spaces. Picker is
 * the editor factory used for the Picked option: it always yields chosen and records the base dir
 * it was given.
 */
package com.microchip.crownking.opt.swing;

import static org.junit.Assert.*;

import com.microchip.crownking.Pair;
import com.microchip.crownking.opt.OptionCategory;
import com.microchip.crownking.opt.OptionLanguage;
import com.microchip.crownking.opt.StringOption;
import com.microchip.crownking.opt.util.IDNamePair;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.Properties;
import javax.swing.JButton;
import org.junit.Test;

public class OptionTableTest {

    /** Stands in for a grammar-named editor: the user "picks" a fixed value. */
    public static class Picker implements DialogBasedOptionEditor.Factory {
        /**
         * Static so the test can read the dir the table passed even though the editor object is
         * not kept; the value stays from the last call across tests.
         */
        static String baseDir;
        /**
         * The Dialog overload delegates to the Frame one with a null parent, since this editor
         * shows no window.
         */
        public DialogBasedOptionEditor create(Dialog parent, StringOption option) { return create((Frame) null, option); }
        public DialogBasedOptionEditor create(Frame parent, StringOption option) {
            return new DialogBasedOptionEditor() {
                public void setBaseDir(String dir) { baseDir = dir; }
                public void setInitialDir(String dir) { }
                public void display() { }
                public boolean commitChanges() { return true; }
                public String getValue() { return "chosen"; }
            };
        }
    }

    /**
     * Replaced on every call to model, so emission reads the language behind the most recent
     * model.
     */
    private OptionLanguage lang;
    private OptionTable table = new OptionTable();

    /**
     * Returns the table model for the category with the given ID, or throws an AssertionError
     * naming the ID when no category has it. Model.create may itself return null, as it does for a
     * hidden category.
     */
    private OptionTable.Model model(String simple, String locked, String categoryID) throws Exception {
        Properties context = new Properties();
        context.setProperty("simple", simple);
        context.setProperty("locked", locked);
        lang = new OptionLanguage("src/test/resources/swing/swingtool.optionLanguage.xml", null, context,
                getClass().getClassLoader());
        for (OptionCategory category : lang.getOptionCategories()) {
            if (category.getID().equals(categoryID)) {
                return OptionTable.Model.create(category, table);
            }
        }
        throw new AssertionError(categoryID);
    }

    /**
     * Finds the row whose column 0 shows the given option name, or returns -1 when no row does, as
     * for a hidden option.
     */
    private int row(OptionTable.Model model, String name) {
        for (int row = 0; row < model.getRowCount(); ++row) {
            if (name.equals(model.getValueAt(row, 0))) return row;
        }
        return -1;
    }

    /**
     * Keeps only the second item of each emitted pair, the command-line text, and separates items
     * with single spaces, so an empty emission gives an empty string.
     */
    private String emission() {
        StringBuilder sb = new StringBuilder();
        for (Pair<String, String> pair : lang.emit(null)) {
            sb.append(sb.length() > 0 ? " " : "").append(pair.second);
        }
        return sb.toString();
    }

    @Test
    public void editsInTheTableChangeTheEmission() throws Exception {
        OptionTable.Model model = model("false", "false", "main");
        table.setModel(model);
        assertEquals("", emission());
        // Column 1 holds the value: a Boolean sets a flag, an IDNamePair selects an enumerated
        // value by its ID, and strings set text options. Together they emit -v, -O2, -oa.out and
        // one -I per include, in that order.
        model.setValueAt(true, row(model, "Verbose"), 1);
        model.setValueAt(new IDNamePair("2", "High"), row(model, "Level"), 1);
        model.setValueAt("a.out", row(model, "Output"), 1);
        model.setValueAt("inc;;lib", row(model, "Includes"), 1); // split at ';', empty items dropped
        assertEquals("-v -O2 -oa.out -Iinc -Ilib", emission());
        assertTrue(table.getCellRenderer(row(model, "Verbose"), 1) instanceof OptionTable.CheckBoxCellRenderer);
    }

    @Test
    public void contextHidesAndGrays() throws Exception {
        OptionTable.Model model = model("false", "false", "main");
        assertTrue(row(model, "Secret") >= 0);
        assertTrue(model.isCellEditable(row(model, "Fixed"), 1));
        // With simple and locked both true, Secret has no row and Fixed is read-only, while Output
        // stays editable.
        model = model("true", "true", "main");
        assertEquals(-1, row(model, "Secret"));
        assertFalse(model.isCellEditable(row(model, "Fixed"), 1));
        assertTrue(model.isCellEditable(row(model, "Output"), 1));
        assertNull(model("true", "true", "expert")); // a hidden category has no table
    }

    @Test
    public void grammarNamedEditorAssignsThePickedValue() throws Exception {
        OptionTable.Model model = model("false", "false", "main");
        table.setModel(model);
        table.setBaseDir("base");
        // Editing the Picked cell shows a button. Clicking it runs the Picker editor, whose value
        // chosen is emitted after -p, and the table hands over base with a file separator appended
        // as the base dir.
        assertTrue(table.editCellAt(row(model, "Picked"), 1));
        ((JButton) table.getEditorComponent()).doClick();
        assertEquals("-pchosen", emission());
        assertEquals("base" + java.io.File.separator, Picker.baseDir);
    }

    @Test
    public void feedbackValidatesTheEditedOption() throws Exception {
        OptionTable.Model model = model("false", "false", "main");
        table.setModel(model);
        // Stopping the edit commits the text and validates it. A.OUT holds upper-case letters
        // outside [a-z.]*, so the feedback label reports the mismatch.
        assertTrue(table.editCellAt(row(model, "Output"), 1));
        ((javax.swing.text.JTextComponent) table.getEditorComponent()).setText("A.OUT");
        table.getCellEditor().stopCellEditing();
        assertEquals("'A.OUT' does not match regular expression '[a-z.]*'.", table.validationFeedbackLabel.getText());
    }
}
