/*
 * Modal dialog that edits a list-valued string option as a one-column table, with Destroy, Down,
 * Up and Browse buttons above it and OK/Cancel below. Both constructors copy the option's values
 * into strings and append an empty entry as the row for typing a new value. The Model, the
 * renderer, the selection listener and actionPerformed all read and change that one list. display
 * blocks until the dialog is hidden; the caller then checks commitChanges and reads getValue.
 * Browsing goes through one JFileChooser made in init, which setBaseDir and setInitialDir
 * configure.
 */
package com.microchip.crownking.opt.swing;

import com.microchip.crownking.opt.Option;
import com.microchip.crownking.opt.StringListOption;
import com.microchip.crownking.opt.util.PathRelativizer;
import com.microchip.crownking.opt.util.StringJoiner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class StringListEditorDialog extends JDialog implements ActionListener, DialogBasedOptionEditor {

    private StringListOption stringListOption;
    /**
     * Working copy of the values, one per row; it holds an empty entry as the placeholder row,
     * which Model.setValueAt re-adds whenever an edit leaves none.
     */
    private List<String> strings;
    private String baseDir;
    /**
     * Becomes true only through the OK action.
     */
    private boolean commitChanges = false;
    private JButton cancelButton;
    private JButton okButton;
    private JButton destroyButton;
    private JButton downButton;
    private JButton upButton;
    private JButton browseButton;
    private JScrollPane scrollPane;
    private StringTable table;
    private JTextPane browseInfo;
    private JPanel bottomPanel;
    private JFileChooser fileChooser;
    private static final int margin = 10;  // widget margin
    private static final int padding = 8; //widget padding
    /**
     * Used both to join the list in getValue and to split typed values in Model.setValueAt, so one
     * setter changes both.
     */
    private String stringJoinerSeparator = ";";

    /**
     * Modal, because the third super argument is true, so setVisible(true) in display blocks. The
     * dialog is placed a quarter of the owner's size in from its top-left corner; an owner at
     * (100, 100) sized 800x600 puts it at (300, 250). The new ArrayList is a copy, so edits change
     * only strings.
     */
    public StringListEditorDialog(Dialog d, StringListOption stringListOption) {
        super(d, stringListOption.getName(), true);
        setSize(400, 300);
        if (d != null) {
            setLocation(d.getX() + (d.getWidth() / 4), d.getY() + (d.getHeight() / 4));
        }

        this.stringListOption = stringListOption;
        strings = new ArrayList<String>(stringListOption.getValues());
        strings.add(""); // this stands for new string typed into table

        init();
    }

    /**
     * Same setup as the Dialog constructor, for a Frame owner.
     */
    public StringListEditorDialog(Frame f, StringListOption stringListOption) {
        super(f, stringListOption.getName(), true);
        setSize(400, 300);
        if (f != null) {
            setLocation(f.getX() + (f.getWidth() / 4), f.getY() + (f.getHeight() / 4));
        }

        this.stringListOption = stringListOption;
        strings = new ArrayList<String>(stringListOption.getValues());
        strings.add(""); // this stands for new string typed into table

        init();
    }

    /**
     * Takes effect for later edits and for getValue; rows already split keep their current
     * contents.
     */
    public void setStringJoinerSeparator(String separator) {
        stringJoinerSeparator = separator;
    }

    /**
     * fileChooser already exists because the constructor ran init. With a null baseDir no
     * accessory is added, so browsed paths stay as the chooser returns them.
     */
    @Override
    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
        if (this.baseDir != null) {
            fileChooser.setAccessory(new PathAccessory());
        }
    }

    /**
     * A null initialDir passes null to setCurrentDirectory, which makes JFileChooser start in the
     * user's default directory.
     */
    @Override
    public void setInitialDir(String initialDir) {
        File file = null;
        if (initialDir != null) {
            file = new File(initialDir);
        }
        fileChooser.setCurrentDirectory(file);
    }

    /**
     * The widgets must exist before layoutWidgets puts constraints on them; file-only options keep
     * the chooser's default FILES_ONLY mode.
     */
    private void init() {
        createWidgets();
        layoutWidgets();
        fileChooser = new JFileChooser();
        if (stringListOption.isFile() && stringListOption.isDirectory()) {
            fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        } else if (stringListOption.isDirectory()) {
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
    }

    /**
     * Dispatches on the action command strings set in createWidgets. Destroy, Down and Up index
     * strings with the selected row and depend on SelectionListener having enabled them only where
     * that index is valid.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Model model = (Model) table.getModel();
        if (e.getActionCommand().equals("cancel")) {
            // Hides the dialog without touching commitChanges, so the blocked display call
            // returns.
            setVisible(false);

        } else if (e.getActionCommand().equals("ok")) {
            if (table.isEditing()) {
                // put any partially edited string back into model
                table.getCellEditor().stopCellEditing();
            }
            commitChanges = true;
            setVisible(false);

        } else if (e.getActionCommand().equals("destroy")) {
            // Destroy is enabled only on a non-empty row, so the placeholder row is not removed
            // here.
            int row = table.getSelectedRow();
            strings.remove(table.getSelectedRow());
            // A structure change rebuilds the table and drops the selection, so the row is
            // reselected below: the same index, or the one before it when the last row was
            // removed, e.g. deleting row 2 of 3 selects row 1.
            model.fireTableStructureChanged();
            if (strings.size() > 0) {
                if (row >= strings.size()) {
                    row--;
                }
                table.setRowSelectionInterval(row, row);
                table.setColumnSelectionInterval(0, 0);
            }
        } else if (e.getActionCommand().equals("down")) {
            if (table.isEditing()) {
                // put any partially edited string back into model
                table.getCellEditor().stopCellEditing();
            }
            // Down is enabled only below the last index, so row + 1 exists; the two entries swap
            // and the selection follows the moved string, e.g. ["a","b",""] at row 0 becomes
            // ["b","a",""] with row 1 selected.
            int row = table.getSelectedRow();
            String s = strings.get(row);
            strings.set(row, strings.get(row + 1));
            strings.set(row + 1, s);
            model.fireTableDataChanged();
            table.setRowSelectionInterval(row + 1, row + 1);
            table.setColumnSelectionInterval(0, 0);
        } else if (e.getActionCommand().equals("up")) {
            if (table.isEditing()) {
                // put any partially edited string back into model
                table.getCellEditor().stopCellEditing();
            }
            // Up is enabled only for row > 0, so row - 1 exists; this mirrors Down.
            int row = table.getSelectedRow();
            String s = strings.get(row);
            strings.set(row, strings.get(row - 1));
            strings.set(row - 1, s);
            model.fireTableDataChanged();
            table.setRowSelectionInterval(row - 1, row - 1);
            table.setColumnSelectionInterval(0, 0);
        } else if (e.getActionCommand().equals("browse")) {
            if (table.isEditing()) {
                // put any partially edited string back into model
                table.getCellEditor().stopCellEditing();
            }
            int row = table.getSelectedRow();
            if (row < 0 || row >= strings.size()) {
                // if there is no valid selection, add a blank item
                // at the end and select it before browsing
                strings.add("");
                model.fireTableStructureChanged();
                row = strings.size() - 1;
                table.setRowSelectionInterval(row, row);
                table.setColumnSelectionInterval(0, 0);
            }

            // A modal open dialog, so this returns only after the user approves or cancels;
            // cancelling leaves the row as it was, including a blank row just added above.
            int dismissalCode = fileChooser.showOpenDialog(this);
            if (JFileChooser.APPROVE_OPTION == dismissalCode) {
                String path = fileChooser.getSelectedFile().getPath();
                if (baseDir != null) {
                    PathAccessory accessory = (PathAccessory) fileChooser.getAccessory();
                    if (accessory.isRelative()) {
                        path = PathRelativizer.convert(baseDir, path, File.separator);
                    }
                }
                // Writes the list directly rather than through Model.setValueAt, so the path is
                // not split on the separator and no placeholder row is re-added.
                strings.set(row, path);
                model.fireTableDataChanged();
            }
        }
    }

    /**
     * The focus request is queued before setVisible because setVisible(true) on this modal dialog
     * does not return until it is hidden; the queued task runs on the event thread while the
     * dialog is up. With a baseDir, each display installs a fresh PathAccessory, so Relative
     * starts selected again every time.
     */
    @Override
    public void display() {
        class TableFocuser implements Runnable {

            @Override
            public void run() {
                table.requestFocusInWindow();
            }
        }

        // give the table focus once the dialog is shown
        SwingUtilities.invokeLater(new TableFocuser());

        if (baseDir != null) {
            fileChooser.setAccessory(new PathAccessory());
        }
        setVisible(true);
    }

    @Override
    public boolean commitChanges() {
        return commitChanges;
    }

    @Override
    public String getValue() {
        // Joins every entry, including any empty placeholder entry, with the current separator
        // through StringJoiner.join.
        return StringJoiner.join(strings, stringJoinerSeparator);
    }

    /**
     * Keeps the enabled state of Destroy, Down and Up in step with the single selected row. With
     * ["a","b",""], selecting row 1 enables all three (1 < 2 and 1 > 0); selecting row 2 enables
     * only Up, since that entry is empty and last.
     */
    private class SelectionListener implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Skips the intermediate events fired while the selection is still changing.
            if (e.getValueIsAdjusting()) {
                return;
            }
            int row = table.getSelectedRow();
            destroyButton.setEnabled((row >= 0
                    && row < strings.size()
                    && strings.get(row).length() > 0));
            downButton.setEnabled(row >= 0 && row < strings.size() - 1);
            upButton.setEnabled(row > 0);
        }
    }

    /**
     * A new renderer for every cell means a colour or border set for one cell never carries over
     * to another.
     */
    private class StringTable extends JTable {

        @Override
        public TableCellRenderer getCellRenderer(int row, int col) {
            return new TextFieldCellRenderer();
        }
    }

    /**
     * Draws each cell as a text field; the text comes from strings by row index, not from the
     * value argument.
     */
    private class TextFieldCellRenderer extends JTextField implements TableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus,
                int row, int col) {
            // A selected cell takes the table's selection background, and the focused cell gets a
            // blue line border.
            if (isSelected) {
                setBackground(table.getSelectionBackground());
            }
            if (hasFocus) {
                Border border = null;
                if (isSelected) {
                    border = null;
                }
                if (border == null) {
                    border = new LineBorder(new Color(99, 130, 191));
                }
                setBorder(border);
            }
            String s = strings.get(row);
            // An empty entry shows a hint instead; the hint mentions Browse only when the option
            // is browsable, matching the Browse button's visibility.
            if (s.length() == 0) {
                if (stringListOption.isBrowsable()) {
                    setText("(Enter or 'Browse' string here)");
                } else {
                    setText("(Enter string here)");
                }
            } else {
                setText(s);
                // A non-empty entry the option's validator rejects is drawn on red with a "!!! "
                // prefix; the prefix is only on screen and never enters strings.
                Option.Validator v = stringListOption.getValidator();
                if (v != null && !v.isValid(s)) {
                    setBackground(Color.RED);
                    setText("!!! " + s);
                }
            }

            return this;
        }
    }

    /**
     * Table model over strings with one unnamed column; every row in range is editable, the
     * placeholder included.
     */
    private class Model extends AbstractTableModel {

        @Override
        public String getColumnName(int col) {
            return "";
        }

        @Override
        public int getRowCount() {
            return strings.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Object getValueAt(int row, int col) {
            // Out-of-range requests return null rather than throwing.
            Object retVal = null;
            if (col == 0 && row >= 0 && row < strings.size()) {
                retVal = strings.get(row);
            }
            return retVal;
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            // Edits outside column 0 or the list's bounds are ignored.
            if (col != 0 || row < 0 || row >= strings.size()) {
                return;
            }
            // a value containing the joiner separator is split into several rows
            String[] tokens = ((String) value).split("(?:" + java.util.regex.Pattern.quote(stringJoinerSeparator) + ")+");
            // The regex treats a run of separators as one, and empty tokens are skipped. With ";"
            // and "a;;b" typed into the placeholder of ["x",""], the tokens are "a" and "b": "a"
            // replaces the row and "b" is inserted after it, giving ["x","a","b"]. No empty entry
            // is left, so one is appended and tokensAdded reaches 3. A value with no non-empty
            // token leaves the row unchanged.
            int tokensAdded = 0;
            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i];
                if (token.length() > 0) {
                    if (tokensAdded == 0) {
                        strings.set(row, token);
                    } else {
                        strings.add(row + tokensAdded, token);
                    }
                    tokensAdded++;
                }
            }
            // Keeps a blank row available for the next new string.
            if (!strings.contains("")) {
                strings.add("");
                tokensAdded++;
            }
            // More than one entry written or appended changes the row count, so the table is told
            // its structure changed; a lone in-place replacement fires nothing here.
            if (tokensAdded > 1) {
                fireTableStructureChanged();
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return col == 0 && row >= 0 && row < strings.size();
        }
    }

    /**
     * Builds every widget and adds it to the content pane. Destroy, Down and Up start disabled
     * until a selection event enables them, and Browse is hidden for options that are not
     * browsable.
     */
    private void createWidgets() {
        cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        okButton = new JButton("OK");
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);

        destroyButton = new JButton("Destroy");
        destroyButton.setEnabled(false);
        destroyButton.setActionCommand("destroy");
        destroyButton.addActionListener(this);
        getContentPane().add(destroyButton);

        downButton = new JButton("Down");
        downButton.setEnabled(false);
        downButton.setActionCommand("down");
        downButton.addActionListener(this);
        getContentPane().add(downButton);

        upButton = new JButton("Up");
        upButton.setEnabled(false);
        upButton.setActionCommand("up");
        upButton.addActionListener(this);
        getContentPane().add(upButton);

        browseButton = new JButton("Browse...");
        browseButton.setActionCommand("browse");
        browseButton.addActionListener(this);
        if (!stringListOption.isBrowsable()) {
            browseButton.setVisible(false);
        }
        getContentPane().add(browseButton);

        table = new StringTable();

        table.setTableHeader(null);
        // Rows are made padding (8) pixels taller than the default.
        table.setRowHeight(table.getRowHeight() + padding);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(new SelectionListener());
        table.setModel(new Model());
        // Needs the model set above so that rows exist; it selects the last entry, the
        // placeholder, and the listener added earlier then updates the buttons.
        table.setRowSelectionInterval(this.strings.size() - 1, this.strings.size() - 1);
        table.setColumnSelectionInterval(0, 0);

        scrollPane = new JScrollPane(table);
        getContentPane().add(scrollPane);

        // Read-only HTML pane showing the option's browse info in the button font one size
        // smaller; it gets its dashed border only when that info is not blank.
        browseInfo = new JTextPane();
        browseInfo.setContentType("text/html");
        browseInfo.setFont(browseButton.getFont());
        browseInfo.setEditable(false);
        browseInfo.setBackground(this.getBackground());
        if(!stringListOption.getBrowseInfo().trim().isEmpty()) {
            browseInfo.setBorder(BorderFactory.createDashedBorder(Color.GRAY));
        }
        browseInfo.setMinimumSize(cancelButton.getPreferredSize());
        browseInfo.setText("<font face=\"" + browseButton.getFont().getFontName() + "\" size=\"-1\">"
                + stringListOption.getBrowseInfo() + "</font>");

        // OK, Cancel and the browse info share a panel so layoutWidgets can arrange them as one
        // strip.
        bottomPanel = new JPanel();
        this.getContentPane().add(bottomPanel);
        bottomPanel.add(browseInfo);
        bottomPanel.add(okButton);
        bottomPanel.add(cancelButton);
    }

    /**
     * Lays out bottomPanel with its own SpringLayout first, then the dialog with a second one.
     */
    private void layoutWidgets() {
        SpringLayout layout = new SpringLayout();
        bottomPanel.setLayout(layout);
        // The panel is as tall as the taller of the Cancel button and the info pane; the width of
        // this square Dimension is only a starting value, since the dialog layout pins the panel's
        // left and right edges.
        int h = Math.max(cancelButton.getPreferredSize().height,
                browseInfo.getPreferredSize().height);
        Dimension d = new Dimension(h, h);
        bottomPanel.setPreferredSize(d);
        bottomPanel.setMinimumSize(d);
        // Inside the panel, Cancel sits at the bottom-right corner and OK 10 pixels to its left;
        // the info pane stretches from the left edge to 10 pixels before OK, inset 1 pixel at top
        // and bottom.
        layout.putConstraint(SpringLayout.EAST, cancelButton, 0, SpringLayout.EAST,
                bottomPanel);
        layout.putConstraint(SpringLayout.SOUTH, cancelButton, 0, SpringLayout.SOUTH,
                bottomPanel);
        layout.putConstraint(SpringLayout.EAST, okButton, -10, SpringLayout.WEST,
                cancelButton);
        layout.putConstraint(SpringLayout.SOUTH, okButton, 0, SpringLayout.SOUTH,
                bottomPanel);

        layout.putConstraint(SpringLayout.EAST, browseInfo, -10, SpringLayout.WEST, 
                okButton);
        layout.putConstraint(SpringLayout.WEST, browseInfo, 0, SpringLayout.WEST, 
                bottomPanel);
        layout.putConstraint(SpringLayout.NORTH, browseInfo, 1, SpringLayout.NORTH, 
                bottomPanel);
        layout.putConstraint(SpringLayout.SOUTH, browseInfo, -1, SpringLayout.SOUTH, 
                bottomPanel);

        // JDialog forwards setLayout to its content pane, the container that every constraint
        // below refers to.
        layout = new SpringLayout();
        this.setLayout(layout);

        // The bottom panel spans the width less margin (10) on each side and sits margin above the
        // bottom edge.
        layout.putConstraint(SpringLayout.EAST, bottomPanel, -margin, SpringLayout.EAST,
                this.getContentPane());
        layout.putConstraint(SpringLayout.WEST, bottomPanel, margin, SpringLayout.WEST,
                this.getContentPane());
        layout.putConstraint(SpringLayout.SOUTH, bottomPanel, -margin, SpringLayout.SOUTH,
                this.getContentPane());

        layout.putConstraint(SpringLayout.EAST, cancelButton, -margin, SpringLayout.EAST,
                this.getContentPane());
        layout.putConstraint(SpringLayout.SOUTH, cancelButton, -margin, SpringLayout.SOUTH,
                this.getContentPane());
        layout.putConstraint(SpringLayout.EAST, okButton, -padding, SpringLayout.WEST,
                cancelButton);
        layout.putConstraint(SpringLayout.SOUTH, okButton, -margin, SpringLayout.SOUTH,
                this.getContentPane());

        // Destroy, Down, Up and Browse form a row margin below the top, each one placed against
        // the right edge of the one before.
        layout.putConstraint(SpringLayout.WEST, destroyButton, margin, SpringLayout.WEST,
                this.getContentPane());
        layout.putConstraint(SpringLayout.NORTH, destroyButton, margin, SpringLayout.NORTH,
                this.getContentPane());

        layout.putConstraint(SpringLayout.WEST, downButton, 0, SpringLayout.EAST,
                destroyButton);
        layout.putConstraint(SpringLayout.NORTH, downButton, margin, SpringLayout.NORTH,
                this.getContentPane());

        layout.putConstraint(SpringLayout.WEST, upButton, 0, SpringLayout.EAST,
                downButton);
        layout.putConstraint(SpringLayout.NORTH, upButton, margin, SpringLayout.NORTH,
                this.getContentPane());

        layout.putConstraint(SpringLayout.WEST, browseButton, 0,
                SpringLayout.EAST, upButton);
        layout.putConstraint(SpringLayout.NORTH, browseButton, margin,
                SpringLayout.NORTH, this.getContentPane());

        // The scroll pane fills the space from padding below the button row to margin above the
        // bottom panel, so it absorbs any resizing of the dialog.
        layout.putConstraint(SpringLayout.EAST, scrollPane, -margin, SpringLayout.EAST,
                this.getContentPane());
        layout.putConstraint(SpringLayout.SOUTH, scrollPane, -margin, SpringLayout.NORTH,
                bottomPanel);
        layout.putConstraint(SpringLayout.WEST, scrollPane, margin, SpringLayout.WEST,
                this.getContentPane());
        layout.putConstraint(SpringLayout.NORTH, scrollPane, padding, SpringLayout.SOUTH,
                destroyButton);
        
        layout.putConstraint(SpringLayout.WEST, browseInfo, margin, SpringLayout.WEST, 
                this.getContentPane());
        layout.putConstraint(SpringLayout.SOUTH, browseInfo, -margin, SpringLayout.SOUTH, 
                this.getContentPane());
        layout.putConstraint(SpringLayout.EAST, browseInfo, -10, SpringLayout.WEST, 
                okButton);
    }
}
