/*
 * Shows one option category as a two-column Swing table: option names on the left and the Option
 * objects on the right, with a renderer and editor picked per cell from the option's type and
 * state. Model.create filters the category down to visible options, wraps them in a Model, and
 * attaches a ModelListener that refreshes the shared validation label after each update. Editors
 * hand a Boolean, Integer, String or IDNamePair back through Model.setValueAt, which converts it,
 * assigns it to the option and fires a change event. Row selection drives the description pane and
 * the validation label. Dialog-based editors read parentDialog or parentFrame, baseDir and
 * initialBrowseDir when they are built, so those setters must be called before the user starts
 * editing.
 */
package com.microchip.crownking.opt.swing;

import com.microchip.crownking.Pair;
import com.microchip.crownking.opt.BooleanOption;
import com.microchip.crownking.opt.EnumOption;
import com.microchip.crownking.opt.Option;
import com.microchip.crownking.opt.OptionCategory;
import com.microchip.crownking.opt.PackageLoggingImpl;
import com.microchip.crownking.opt.RangeOption;
import com.microchip.crownking.opt.StringListOption;
import com.microchip.crownking.opt.StringOption;
import com.microchip.crownking.opt.Version;
import com.microchip.crownking.opt.util.IDNamePair;
import com.microchip.crownking.opt.util.StringJoiner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

/** The OptionTable is a table representing one category of options.  The table has two columns: one
 * with the names of the options, and the other for the values of said options.  Depending on the
 * option type, the value cell is rendered and edited with a checkbox, combo box, slider, text field
 * or dialog-based editor.
 *
 * The table also provides a description pane and a validation feedback label which the
 * surrounding UI can display next to it.
 *
 * To create a new OptionTable one needs a list of Option objects -- they will become the rows.
 * This is achieved by specifying the OptionCategory that contains the options we wish to
 * display.
 */
public class OptionTable extends JTable
{
    /**
     * One logger shared by every table instance; only the custom-dialog editor uses it, to report
     * a factory class that cannot be instantiated.
     */
    private final static Logger logger = PackageLoggingImpl.getInstance().getLogger();

    /**
     * For displaying modal dialogs.
     */
    protected Dialog parentDialog;
    /**
     * For displaying modal dialogs.
     */
    protected Frame parentFrame;

    /**
     * For informing the user whether his/her changes were accepted.
     */
    protected JLabel validationFeedbackLabel;

    /**
     * For displaying the description of the selected option.
     */
    protected JTextPane descriptionPane;
    /**
     * Shown in the description pane when the selection lies outside the rows; it is set as-is,
     * without the font wrapping that setDescription adds.
     */
    protected static final String descriptionHint
            = "If you select an option its description will appear here.";
    /**
     * Static, so it is captured from the first description pane ever built and then shared by all
     * tables, sliders and rows that have no font face of their own.
     */
    protected static Font defaultFont;

	/**
	 * Base directory handed to the editor dialogs; once set it always ends
	 * with a file separator.
	 */
	protected String baseDir;

    /**
     * Directory the editor dialogs start browsing in.
     */
    protected String initialBrowseDir;
	
	/**
	 * When true, only options that report themselves overridable stay editable; isCellEditable and
	 * getCellRenderer both read this flag.
	 */
	protected boolean isOverriding = false;

    /**
     * Sets up one table with single-row selection whose selection listener feeds the description
     * pane and validation label.
     */
    public OptionTable()
    {
        super();

        // Adds 8 pixels to the look-and-feel row height so that combo boxes, sliders and "..."
        // buttons fit inside a row.
        setRowHeight(getRowHeight() + 8);

        // Single selection lets SelectionListener rely on getSelectedRow as the one row whose
        // description is shown.
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getSelectionModel().addListSelectionListener(new SelectionListener());

        // Starts as a single space rather than an empty string so the label keeps its height
        // before any message appears.
        validationFeedbackLabel = new JLabel(" ");
        validationFeedbackLabel.setForeground(Color.RED);

        descriptionPane = new JTextPane();
        descriptionPane.setContentType("text/html");
        descriptionPane.setEditable(false);
        // Only the first table to be built sets the static default font; later tables reuse it.
        if (defaultFont == null) {
            defaultFont = descriptionPane.getFont();
        }

        //no header
        setTableHeader(null);

        //make tool tips last a long time
        ToolTipManager.sharedInstance().
                setDismissDelay( Integer.getInteger("tooltipDismissDelay", DEFAULT_TOOLTIP_DISMISS_DELAY_MS) );

    }
    /**
     * One minute in milliseconds; the constructor uses it unless the system property
     * "tooltipDismissDelay" holds an integer, and the setting applies to the shared
     * ToolTipManager, so it affects every tooltip in the application.
     */
    private static int DEFAULT_TOOLTIP_DISMISS_DELAY_MS = 60*1000;

    public void setParentDialog(Dialog parentDialog)
    {
        this.parentDialog = parentDialog;
    }

    public void setParentFrame(Frame parentFrame)
    {
        this.parentFrame = parentFrame;
    }

	/**
	 * Normalises the directory so dialogs can append a file name directly; for example "/work"
	 * becomes "/work/" where the separator is "/", while null is stored as null.
	 */
	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;

        //ensure the baseDir ends in a file separator
        if (this.baseDir != null
            && !this.baseDir.endsWith(File.separator))
        {
            // Runs only for a non-null path lacking the trailing separator, so a path that already
            // ends with it is left unchanged.
            this.baseDir += File.separator;
        }
	}

    public void setInitialBrowseDir(String dir)
    {
        this.initialBrowseDir = dir;
    }

	/**
	 * Read by Model.isCellEditable and getCellRenderer; changing it affects only cells rendered or
	 * edited afterwards.
	 */
	public boolean isOverriding() { return isOverriding; }

	public void setOverriding(boolean isOverriding) {
		this.isOverriding = isOverriding;
	}

    /**
     * Builds a fresh renderer for every cell request, choosing it in a fixed priority order:
     * unsupported in this version, then suppressed, then not overridable while overriding, then by
     * option type.
     */
    @Override
    public TableCellRenderer getCellRenderer(int row,int col)
    {
		// Column 1 always holds the Option, so even a column-0 (name) cell reaches its option
		// here, which LabelCellRenderer needs for the font face.
		Option option = (Option)getModel().getValueAt(row, 1);
		Version version = null;
		if (getModel() instanceof Model) {
			version = ((Model)getModel()).getVersion();
		}

        // Only the value column gets option-specific renderers; the name column falls through to
        // the label renderer below.
        if (col == 1)
        {
			//first lets deal with version support; some options may not be
			//supported in some releases
			if (!option.isSupported(version)) {
				// The interval's first and second ends may each be null; getUnsupportedMessage
				// turns each combination into its own text.
				Pair<Version,Version> support = option.getUnsupportedInterval(version);
				return new UnsupportedCellRenderer(support.first, support.second);
			}
			//second deal with unconditional suppression; some features just happen to be unsupported
			if (option.isSuppressed()) {
				return new SuppressedCellRenderer();
			}
			//third deal with overriding; we're now supported
			if (isOverriding && !option.isOverridable()) {
				return new NotOverridableCellRenderer();
			}
			//now type of renderer depends on the type of option
            if (option instanceof BooleanOption) {
                // The order of these instanceof tests decides which renderer wins if an option
                // matches more than one type, with StringListOption tested ahead of StringOption.
                return new CheckBoxCellRenderer();
            }
            else if (option instanceof EnumOption) {
                return new ComboBoxCellRenderer(option);
            }
            else if (option instanceof RangeOption) {
                return new SliderCellRenderer((RangeOption)option);
            }
            else if (option instanceof StringListOption) {
                return new DialogCellRenderer();
            }
            else if (option instanceof StringOption) {
                if (((StringOption)option).isBrowsable())
                {
                    return new DialogCellRenderer();
                }
				return new TextFieldCellRenderer();
            }
        }
        // Reached for column 0, and also for a column-1 option that matches none of the types
        // above.
        return new LabelCellRenderer(option);
    }

    /**
     * Builds a new editor for each edit, chosen from the type of the object stored in the
     * requested cell.
     */
    @Override
    public TableCellEditor getCellEditor(int row, int col)
    {
        // Column 0 holds a String name, which matches no option type and falls to the text-field
        // editor at the end, although isCellEditable never allows that column to be edited.
        Option option = (Option)getModel().getValueAt(row, col);
        if (option instanceof BooleanOption) {
            // Clicking a checkbox starts editing at once, so the row is selected here explicitly,
            // and the selection listener then shows that option's description.
            changeSelection(row, col, false, false);
            return new StockCellEditor(option, new JCheckBox());
        }
        else if (option instanceof EnumOption) {
            return new StockCellEditor(option, new JComboBox());
        }
        else if (option instanceof RangeOption) {
            return new SliderCellEditor((RangeOption)option);
        }
        else if (option instanceof StringListOption) {
            return new StringListCellEditor((StringListOption)option);
        }
        else if (option instanceof StringOption) {
            //A browsable StringOption opens the file browser only when the
            //button at the east end of the cell is hit; otherwise it is
            //edited as plain text
            //
            StringOption stringOption = (StringOption)option;

            // A custom dialog editor takes precedence over browsing, so an option with both opens
            // its custom dialog wherever it is clicked.
            if (stringOption.hasDialogBasedEditor()) {
                return new CustomDialogBasedCellEditor(stringOption);
            }

            // Checked at edit time so the same browsable cell acts as a text field or as a file
            // chooser depending on where the click landed.
            if (stringOption.isBrowsable())
            {
                // The position is null when the pointer is outside the table, and such edits,
                // including ones started from the keyboard, get the text editor.
                Point point = getMousePosition(/*allowChildren*/false);

                //the button occupies the easternmost 20 pixels of the cell
                if (point != null && point.getX() >= getWidth() - 20 ) {
                    // The test compares against the whole table width; since the value column is
                    // the last column this is the east edge of its cell, matching the 20-pixel
                    // "..." button that DialogCellRenderer lays out there.
                    return new FileChooserCellEditor(stringOption);
                }
            }

            // A non-browsable string, or a browsable one clicked left of the button, is edited as
            // plain text.
            return new StockCellEditor(option, new JTextField());
        }
        return new StockCellEditor(option, new JTextField());
    }

    public JLabel getValidationFeedbackLabel()
    {
        return validationFeedbackLabel;
    }

    public JTextComponent getDescriptionComponent()
    {
        return descriptionPane;
    }

    /**
     * The text is inserted as HTML without escaping, so markup in an option's description is
     * rendered rather than shown literally.
     */
    public void setDescription(String s)
    {
		// Wrap the description in a font tag so it is displayed with the
		// pane's current font.
		descriptionPane.setText("<font face=\"" + descriptionPane.getFont().getFontName() + "\" size=\"-1\">"
			+ s
			+ "</font>");
		// Moving the caret to the start scrolls a long description back to its top after each
		// selection change.
		descriptionPane.setCaretPosition(0);
	}
    /**
     * Recomputes the feedback for one option; ModelListener calls it after edits and
     * SelectionListener after selection changes.
     */
    protected void updateValidationFeedbackLabel(Option option)
    {
        // Cleared first so that a valid option, a non-string option or a null option leaves no
        // earlier message behind.
        validationFeedbackLabel.setText(" ");
        if (option instanceof StringOption) {
            Pair<Boolean, String> pair = ((StringOption) option).validate();
            boolean isValid = pair.first;
            String whyInvalid = pair.second;
            if (!isValid) {
                // An invalid result with an empty reason still becomes a single space, which keeps
                // the label's height the same as when it is blank.
                if (whyInvalid.length() == 0) {
                    whyInvalid = " ";
                }
                validationFeedbackLabel.setText(whyInvalid);
            }
        }
    }

    /**
     * Table model holding a private copy of the visible options: column 0 gives each name and
     * column 1 gives the Option itself, which renderers and editors cast to its type.
     */
    public static class Model extends AbstractTableModel
	{
        protected List<Option> options;
        protected OptionTable table;
		protected Version version;
		
		/**
		 * Returns null when the category is hidden or none of its options is visible, so callers
		 * must check the result before installing it.
		 */
		public static Model create(OptionCategory category, OptionTable table, Version version)
		{
			// A hidden category yields no model at all, even if some of its options are visible.
			if (category.isHidden())
			{
	            return null;
	        }
			// Options keep the category's order, minus the hidden ones, so row i is the i-th
			// visible option.
			List<Option> visibleOptions = new ArrayList<Option>();
	        for (Option option : category.getOptions())
	        {
	            if (!option.isHidden())
	            {
	                visibleOptions.add(option);
	            }
	        }

	        // A category whose options are all hidden is treated the same as a hidden category.
	        if (visibleOptions.isEmpty())
	        {
	            return null;
	        }

	        Model model = new Model(visibleOptions, table, version);
	        if (model == null)
			{
	            return null;
	        }

	        // Links each update event to the validation label of the given table; a model built
	        // directly through the constructor gets no such listener.
	        model.addTableModelListener(new ModelListener(table));

	        return model;			
		}

        /**
         * Passes a null version, which every version check in this table then receives.
         */
        public static Model create(OptionCategory category, OptionTable table)
        {
			return create(category, table, null); // use this if version isn't known
        }
		
		public Version getVersion() {
			return version;
		}
		
		/**
		 * The list is copied, so later changes to the caller's list do not alter the table's rows.
		 */
		public Model(List<Option> options, OptionTable table, Version version)
		{
			this.options = new ArrayList<Option>(options);
			this.table = table;
			this.version = version;
		}

        @Override
        public String getColumnName(int col)
        {
            return "";
        }

        @Override
        public int getRowCount()
        {
            return options.size();
        }

        @Override
        public int getColumnCount()
        {
            return 2;
        }
        
        /**
         * Out-of-range rows and any column other than 0 or 1 give null instead of throwing.
         */
        @Override
        public Object getValueAt(int row, int col)
        {
            if (row < 0 || row >= options.size())
            {
                return null;
            }
            else if (col == 0)
            {
                return options.get(row).getName();
            }
            else if (col == 1)
            {
                // Returning the Option rather than its value lets each renderer read type,
                // validity, support and font from the one object.
                return options.get(row);
            }
            else
            {
                return null;
            }
        }

        /**
         * Receives editor values: Boolean from checkboxes, Integer from sliders, IDNamePair from
         * combo boxes and String from text fields and dialogs. Writes to column 0 are ignored.
         */
        @Override
        public void setValueAt(Object value, int row, int col)
        {
            // Only the value column maps to an option, so names cannot be changed through the
            // model.
            if (col != 1)
            {
                return;
            }

            //convert a selected enum to its string constant
            if (value instanceof IDNamePair)
            {
                // A combo box yields the chosen IDNamePair, and the option stores its ID, not the
                // display text that may carry "(N/A)" prefixes.
                value = new String(((IDNamePair)value).getID());
            }

            // The row must be within 0 to getRowCount()-1, since unlike getValueAt this lookup
            // does no bounds check.
            Option option = options.get(row);
            if (option instanceof StringListOption)
            {
                StringListOption stringListOption = (StringListOption)option;
                // The old values are dropped first, so the edited text replaces the list rather
                // than adding to it.
                stringListOption.resetValues(new ArrayList<String>());

                String val = (String) value; //a single string that may contain multiple values separated by semicolon
                // The value must be a String here; for example " a;b;;c " trims to "a;b;;c",
                // splits into "a", "b", "", "c", and the empty piece is skipped, so three values
                // are assigned.
                String[] values = val.trim().split(";");
                for (String v : values)
                {
                    if (v.length() > 0)
                    {
                        stringListOption.assign(v);
                    }
                }
            }
            else if (value instanceof Boolean)
            {
                // An editor value of any other type, including null, is not assigned, but the
                // change event below still fires.
                option.assign(((Boolean)value).booleanValue());
            }
            else if (value instanceof Integer)
            {
                option.assign(((Integer)value).intValue());
            }
            else if (value instanceof String)
            {
                option.assign((String)value);
            }

            // An option with modifiers can change other rows, so a structure change is fired and
            // the whole table is rebuilt; the selection is not restored on this path.
            if (option.hasModifiers()) {
                fireTableStructureChanged();
            } else {
                //wipe selected rows
                int[] selection = table.getSelectedRows();
                // A full data change clears the JTable selection, so the rows saved just before
                // are re-selected afterwards to keep the description pane in place.
                fireTableDataChanged();
                //restore selected rows
                for (int i=0; i<selection.length; ++i) {
                    table.getSelectionModel().addSelectionInterval(selection[i], selection[i]);
                }
            }
        }
        
        @Override
        public boolean isCellEditable(int row, int col)
        {
            // Editable only in column 1, for a mutable option supported in this version, and,
            // while the table is overriding, only if the option is overridable.
            Option option = options.get(row);
			//second criteria decides when you really can edit at all
			//e.g., if overriding and option is not overridable, then no
            return (col == 1) && option.isMutable() && option.isSupported(version) && 
			(!table.isOverriding() || (table.isOverriding() && option.isOverridable()));
        }
    }

	//a table bridges two models, its own and the option's; this listener
	//establishes bridging from the option model to the table model
    protected static class ModelListener implements TableModelListener
    {
        /**
         * The table whose editing row and validation label the listener uses.
         */
        protected OptionTable table;

        public ModelListener(OptionTable table)
        {
            this.table = table;
        }

        /**
         * Runs after each model change to re-validate the option that was just edited.
         */
        public void tableChanged(TableModelEvent e)
        {
            // Only UPDATE events are handled, which covers the data and structure change events
            // fired by setValueAt; inserts and deletes are ignored.
            if (e.getType() != TableModelEvent.UPDATE) return;

            // While editing, the editing row is the edited option; otherwise the event's first row
            // is used, which is 0 for a data change and -1 for a structure change, and -1 reads
            // back null and simply clears the label.
            int row = table.isEditing() ? table.getEditingRow() : e.getFirstRow(); // a data change event starts at row 0

            // Goes through the table's getValueAt, which maps the view row to the model row before
            // the lookup.
            Option option = (Option)table.getValueAt(row, 1);
            table.updateValidationFeedbackLabel(option);
        }
    }

    /**
     * Keeps the description pane, its font and the validation label in step with the selected row.
     */
    protected class SelectionListener implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent e)
        {
            // Skips intermediate events while a mouse drag is still adjusting, so the pane updates
            // once per final selection.
            if (e.getValueIsAdjusting())
            {
                return;
            }

            // A negative first index means the event carries no row range, so nothing is updated.
            if (e.getFirstIndex() < 0)
            {
                return;
            }

            // An out-of-range selection, such as -1 after clearing, shows the hint text instead of
            // a description.
            int row = getSelectedRow();
            if (row < 0 || row >= getRowCount())
            {
                descriptionPane.setText(descriptionHint);
            }
            else
            {
                Option option = (Option)getValueAt(row, 1);
                // A non-empty font face from the option replaces the pane's family but keeps its
                // current style and size.
                if (option.getFontFace() != null
                    && option.getFontFace().length() > 0
                    )
                {
                    descriptionPane.setFont(new Font(option.getFontFace(),
                            descriptionPane.getFont().getStyle(),
                            descriptionPane.getFont().getSize()
                            ));
                }
                else
                {
                    // Without this reset, a font face set for an earlier row would stay in use for
                    // later rows.
                    descriptionPane.setFont( defaultFont );
                }
                // setDescription reads the font name that was just set, so the font must be chosen
                // before the text is set.
                setDescription(option.getDesc());
                updateValidationFeedbackLabel(option);
            }
        }
    }

    // Renderer for boolean options
    protected class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer
    {
        /**
         * Paints a boolean option as a checkbox that is ticked from its current value and greyed
         * out wherever the cell cannot be edited.
         */
        @Override
		public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            if (isSelected)
            {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            }
            if (hasFocus)
            {
                Border border = null;
                if (isSelected)
                {
                    border = null;
                }
                if (border == null)
                {
                    border = new LineBorder(new Color(99, 130, 191));
                }
                setBorder(border);
            }

            // The value is the Option from column 1, since getCellRenderer gives this renderer
            // only to boolean options.
            BooleanOption booleanOption = (BooleanOption)value;
            setSelected(booleanOption.getValue());
			
			//table is enabled, and intersection of row and column is editable
            setEnabled(table.isEnabled() && table.getModel().isCellEditable(row, column));
            return this;
        }
    }; //CheckBoxCellRenderer

    /**
     * The value passed in must be a non-null Boolean, since the cast unboxes it directly.
     */
    protected class IsOverridingCellRenderer extends JCheckBox implements TableCellRenderer
    {
        @Override
		public Component getTableCellRendererComponent(JTable table,
                Object isOverriding, boolean isSelected, boolean hasFocus, int row, int column)
        {
            setSelected((Boolean)isOverriding);
			
            return this;
        }
    }; //IsOverridingCellRenderer

    //Renders an enum option as a combo box.  If the current value is not
    //among the visible selections, it is inserted first and marked with (!).
    protected class ComboBoxCellRenderer extends JComboBox implements TableCellRenderer
    {
        /**
         * Cached at construction so updateTooltip can find a selection's description by its name.
         */
        private List<EnumOption.Selection> visibleSelections;

        /**
         * The option must be an EnumOption; its font face, when non-empty, is used for the combo
         * box, and otherwise the font is reset to the look-and-feel default.
         */
        public ComboBoxCellRenderer(Option option)
        {
            EnumOption enumOption = (EnumOption)option;
            visibleSelections = enumOption.getVisibleSelections();
			
            if (option.getFontFace() != null
                    && option.getFontFace().length() > 0
                    )
            {
                setFont(new Font(option.getFontFace(),
                        getFont().getStyle(),
                        getFont().getSize()
                        ));
            }
            else
            {
                setFont(null); //default font
            }
        }

        //when the selection changes we need to update the tool tip because if
        //we don't the user sees the previously selected one's tool tip
        private void updateTooltip(Object selectedItem)
        {
            //search in available selections for the one which accompanies the
            //given ID (which is obtained by calling toString() on the ComboBox
            //selected item)
            for (EnumOption.Selection selection : visibleSelections)
            {
                // Matches on the selection's name, so it relies on the combo item's toString
                // giving that name.
                if (selection.getName().equals(selectedItem.toString()))
                {
                    //format and assign the tool tip to be the description of
                    //the selected item
                    if ( ! selection.getDesc().isEmpty()
                         && ! selection.getDesc().equals("n/a")
                        )
                    {
                        // Selections whose description is empty or exactly "n/a" get no tooltip,
                        // through the else branch below.
                        setToolTipText( ToolTipFormatter.format(selection.getDesc(), parentDialog) );
                    }
                    else
                    {
                        //no description, so no tool tip
                        setToolTipText(null);
                    }
                }
            }
        }

        /**
         * Fills the combo box with every visible selection, prefixing the display text of
         * unsupported ones with the version message and of suppressed ones with "(N/A)", then
         * selects the option's current value.
         */
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            //Keep the contents of the tool tip in step with the selected item
            addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    //we're only interested when the selection changes
                    if (!"comboBoxChanged".equals(e.getActionCommand())) return;

                    // The source is this combo box, so the tooltip follows whichever item is
                    // selected.
                    JComboBox combo = (JComboBox)e.getSource();
                    updateTooltip( combo.getSelectedItem() );
                }
            });

            if (hasFocus)
            {
                Border border = null;
                if (isSelected)
                {
                    border = null;
                }
                if (border == null)
                {
                    border = new LineBorder(new Color(99, 130, 191));
                }
                setBorder(border);
            }

			Version version = null;
			if (table.getModel() instanceof Model) {
				version = ((Model)table.getModel()).getVersion();
			}
			
            // Each item pairs the stored value (ID) with the display text, so setValueAt can store
            // the ID no matter what prefix the text carries.
            EnumOption enumOption = (EnumOption)value;

            for (EnumOption.Selection selection : enumOption.getVisibleSelections())
            {
                String text = selection.getName(); //required, will be displayed
                String id = selection.getText(); //the value stored when selected
                
				// Support is checked before suppression, so a selection that is both gets only the
				// version message.
				if (!selection.isSupported(version)) {
					Pair<Version,Version> unsupport = selection.getUnsupportedInterval(version);
					text = getUnsupportedMessage(unsupport.first, unsupport.second) + " - " + text;
				}
				else if (selection.isSuppressed()) {
					text = "(N/A) - " + text;
				}
				addItem( new IDNamePair(id, text) );
            }

            // A negative index means the current value is not among the visible selections, for
            // example a value that has become hidden or was never offered.
            int i = enumOption.getIndexOfVisibleSelection();
            if (i >= 0)
            {
                setSelectedIndex(i);
            }
            else //the selection is not in the list of candidates, warn the user
            {
                // The invalid value is put at index 0 and selected so the user sees exactly what
                // is stored, with a red background and the "(!)" prefix as the warning.
                setBackground(Color.RED);

                //not only add the missing selection, but add an indication
                //that it is not a valid selection
                String text = "(!) - " + enumOption.getValue();
                insertItemAt( new IDNamePair(enumOption.getValue(), text), 0 );
                setSelectedIndex(0);
            }

            setEnabled(table.isEnabled() && table.getModel().isCellEditable(row, column));
            return this;
        }
    } //ComboBoxCellRenderer

    // Slider panel
    private class SliderPanel extends JPanel implements ChangeListener
    {
        /**
         * Slider and label are built together, and stateChanged keeps the label showing the
         * slider's current value.
         */
        private JSlider slider;
        private JLabel label;

        /**
         * The range is min to max inclusive and value is the initial position; the range options
         * pass their "to" value minus one step as max.
         */
        public SliderPanel(int min, int max, int value)
        {
            super();

            slider = new JSlider(min, max, value);
            add(slider);

            label = new JLabel(String.format("%d", value), SwingConstants.CENTER);
            label.setFont(defaultFont);
            add(label);

            SpringLayout springLayout = new SpringLayout();
            setLayout(springLayout);

            // The label is pinned to a 24-pixel strip at the panel's east edge, spanning its full
            // height.
            springLayout.putConstraint(SpringLayout.EAST, label, 0, SpringLayout.EAST, this);
            springLayout.putConstraint(SpringLayout.SOUTH, label, 0, SpringLayout.SOUTH, this);
            springLayout.putConstraint(SpringLayout.WEST, label, -24, SpringLayout.EAST, this);
            springLayout.putConstraint(SpringLayout.NORTH, label, 0, SpringLayout.NORTH, this);

            // The slider fills the rest of the width and stops 4 pixels short of the label.
            springLayout.putConstraint(SpringLayout.EAST, slider, -4, SpringLayout.WEST, label);
            springLayout.putConstraint(SpringLayout.SOUTH, slider, 0, SpringLayout.SOUTH, this);
            springLayout.putConstraint(SpringLayout.WEST, slider, 0, SpringLayout.WEST, this);
            springLayout.putConstraint(SpringLayout.NORTH, slider, 0, SpringLayout.NORTH, this);

			slider.addChangeListener(this);
        }

        public JSlider getSlider() { return slider; }
        public JLabel getLabel() { return label; }

        /**
         * Formats the integer with no separators, so 1500 is shown as "1500".
         */
        public void stateChanged(ChangeEvent e)
        {
            label.setText(String.format("%d", slider.getValue()));
        }

    }

    // Renderer for numeric range options
    protected class SliderCellRenderer extends SliderPanel implements TableCellRenderer
    {
        /**
         * Takes its range and position from the option at construction; getCellRenderer builds a
         * new one for each paint, so it shows the current value.
         */
        public SliderCellRenderer(RangeOption option)
        {
            // The upper bound is the "to" value minus one step; for example from 0, to 10, step 1
            // gives a slider running from 0 to 9.
            super(option.getFromValue(),
                    option.getToValue()-option.getStepValue(),
                    option.getValue());
        }

        /**
         * Ignores the value and the selection state because the panel was already set from the
         * option in the constructor.
         */
        public Component getTableCellRendererComponent(JTable table, 
                Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {

    		return this;
        }
    } //SliderCellRenderer

    /**
     * Paints string and string-list options as a text field, prefixing invalid values with "(!)"
     * on a red background.
     */
    protected class TextFieldCellRenderer extends JTextField implements TableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            if (isSelected)
            {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            }
            if (hasFocus)
            {
                Border border = null;
                if (isSelected)
                {
                    border = null;
                }
                if (border == null)
                {
                    border = new LineBorder(new Color(99, 130, 191));
                }
                setBorder(border);
            }
			
			// List values are shown joined with ";", the same separator setValueAt splits on, so
			// the text can be edited and stored back unchanged.
			if (value instanceof StringListOption)
			{
                StringListOption stringListOption = (StringListOption)value;
                String v = StringJoiner.join(stringListOption.getValues(), ";");
                List<Boolean> validList = stringListOption.isValid();
                // A single invalid element is enough to mark the whole list cell as invalid.
                if (validList.contains(false))
                {
                    setBackground(Color.RED);
                    setText("(!) - " + v);
                }
                else
                {
                    setText( v );
                }
            }
			else
			{
				// Any value that is not a string list must be a StringOption here, since the cast
				// is unchecked.
				StringOption stringOption = (StringOption)value;
				if (!stringOption.isValid())
				{
					setBackground(Color.RED);
					setText("(!) - " + stringOption.getValue());
				}
				else
				{
					setText(stringOption.getValue());
				}
			}
            // Empty text sets no tooltip, so the field keeps any tooltip it already had.
            if (getText().length() > 0) {
                setToolTipText( ToolTipFormatter.format(getText(), parentDialog) );
            }
			
			setEnabled(table.isEnabled() && table.getModel().isCellEditable(row, column));
            return this;
        }
    }

    //A renderer companion to DialogBasedCellEditor: it shows the value in a
    //text field together with a "..." button, so the cell looks like its
    //dialog based editor.
    //
    protected class DialogCellRenderer extends JPanel implements TableCellRenderer
    {
        /**
         * Builds a text field and a "..." button on each call, with a "!!! " prefix and red
         * background for invalid values, matching the button layout that getCellEditor tests for.
         */
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            String text = "";
            boolean isValid = true; // assume valid

            if (value instanceof StringListOption)
            {
                StringListOption stringListOption = (StringListOption)value;
                text = StringJoiner.join(stringListOption.getValues(), ";");
                List<Boolean> validList = stringListOption.isValid();
                isValid = !validList.contains(false);
            }
            else if (value instanceof StringOption)
            {
                StringOption stringOption = (StringOption)value;
                text = stringOption.getValue();
                isValid = stringOption.isValid();
            }

            // A new text field is made per call; getCellRenderer also returns a new panel for each
            // cell, so its components are not added twice.
            JTextField textField = new JTextField(text);

            if (isSelected)
            {
                textField.setForeground(table.getSelectionForeground());
                textField.setBackground(table.getSelectionBackground());
            }

            // Applied after the selection colours, so red wins on a selected invalid cell.
            if (!isValid)
            {
                textField.setBackground(Color.RED);
                textField.setText("!!! " + text);
            }

            if (textField.getText().length() > 0) {
                setToolTipText( ToolTipFormatter.format(textField.getText(), parentDialog) );
            }

	    	textField.setEnabled(table.isEnabled() && table.getModel().isCellEditable(row, column));
			add(textField);

            // The button is painted only; clicks on it reach the table, where getCellEditor checks
            // the click position.
            JButton button = new JButton("...");
	    	button.setEnabled(table.isEnabled() && table.getModel().isCellEditable(row, column));
            add(button);

            SpringLayout layout = new SpringLayout();
            setLayout(layout);

            // The button occupies the east 20 pixels at full height, and the text field fills the
            // space west of it.
            layout.putConstraint(SpringLayout.EAST, button, 0, SpringLayout.EAST, this);
            layout.putConstraint(SpringLayout.SOUTH, button, 0, SpringLayout.SOUTH, this);
            layout.putConstraint(SpringLayout.WEST, button, -20, SpringLayout.EAST, this);
            layout.putConstraint(SpringLayout.NORTH, button, 0, SpringLayout.NORTH, this);

            layout.putConstraint(SpringLayout.EAST, textField, 0, SpringLayout.WEST, button);
            layout.putConstraint(SpringLayout.SOUTH, textField, 0, SpringLayout.SOUTH, this);
            layout.putConstraint(SpringLayout.WEST, textField, 0, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.NORTH, textField, 0, SpringLayout.NORTH, this);

            return this;
        }
    }

    /**
     * Shown for options that are suppressed whatever the version; the value is ignored and the
     * field is always disabled.
     */
    protected class SuppressedCellRenderer extends JTextField implements TableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            if (isSelected)
            {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            }
            if (hasFocus)
            {
                Border border = null;
                if (isSelected)
                {
                    border = null;
                }
                if (border == null)
                {
                    border = new LineBorder(new Color(99, 130, 191));
                }
                setBorder(border);
            }
			
			// The tooltip repeats the fixed text, so hovering shows "(N/A)" as well.
			setText("(N/A)");
            setToolTipText( ToolTipFormatter.format(getText(), parentDialog) );
			setEnabled(false);
            return this;
        }
    }
	
	/**
	 * Builds the marker text from an unsupported interval in which either end may be null; for
	 * example since "2.0" with no until gives "(N/A since v2.0)".
	 */
	private static String getUnsupportedMessage(Version sinceVersion, Version untilVersion)
	{
		if (sinceVersion != null
			&& untilVersion == null) {
			return String.format("(N/A since v%s)", sinceVersion);
		}
		else if (sinceVersion == null
			&& untilVersion != null) {
			return String.format("(N/A until v%s)", untilVersion);
		}
		else if (sinceVersion != null
			&& untilVersion != null) {
			return String.format("(N/A since v%s and until v%s)", sinceVersion, untilVersion);
		}
		// Reached only when both ends are null.
		return "(N/A in this version)";
	}
	
    /**
     * Shows the version message for the interval fixed at construction; getCellRenderer makes one
     * from the option's unsupported interval for each paint.
     */
    protected class UnsupportedCellRenderer extends JTextField implements TableCellRenderer
    {
		private Version sinceVersion, untilVersion;
		
		public UnsupportedCellRenderer(Version sinceVersion, Version untilVersion) {
			this.sinceVersion = sinceVersion;
			this.untilVersion = untilVersion;
		}
		
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
			// The message ignores the value and the selection, and the field is always disabled.
			setText(getUnsupportedMessage(sinceVersion, untilVersion));
            setToolTipText( ToolTipFormatter.format(getText(), parentDialog) );
			setEnabled(false);
			return this;
        }
    }
	
    /**
     * Used only while the table is overriding, for options that cannot be overridden; the field is
     * always disabled.
     */
    protected class NotOverridableCellRenderer extends JTextField implements TableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            if (isSelected)
            {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            }
            if (hasFocus)
            {
                Border border = null;
                if (isSelected)
                {
                    border = null;
                }
                if (border == null)
                {
                    border = new LineBorder(new Color(99, 130, 191));
                }
                setBorder(border);
            }
			
			// The fixed text replaces the option's value, so the value is not visible in this
			// mode.
			setText("(Option is not overridable)");
            setToolTipText( ToolTipFormatter.format(getText(), parentDialog) );
			setEnabled(false);
            return this;
        }
    }

    /**
     * Paints the name column as a label, in the option's font face when one is set.
     */
    protected class LabelCellRenderer extends JLabel implements TableCellRenderer
    {
        /**
         * Receives the option from column 1, even though the text painted comes from the column-0
         * value.
         */
        public LabelCellRenderer(Option option)
        {
            if (option.getFontFace() != null
                    && option.getFontFace().length() > 0
                    )
            {
                setFont(new Font(option.getFontFace(),
                        getFont().getStyle(),
                        getFont().getSize()
                        ));
            }
            else
            {
                setFont(null); //default font
            }
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            if (hasFocus)
            {
                Border border = null;
                if (isSelected)
                {
                    border = null;
                }
                if (border == null)
                {
                    border = new LineBorder(new Color(99, 130, 191));
                }
                setBorder(border);
            }

            // The value must be a String; in column 0 it is the option's name.
            setText( (String)value );
            setToolTipText( ToolTipFormatter.format(getText(), table) );
			// Names depend only on the table being enabled, not on whether the option can be
			// edited.
			setEnabled(table.isEnabled());
            return this;
        }
    } //LabelCellRenderer

    // Editor for boolean, enum and plain string options, built on the stock
    // Swing widgets
    protected class StockCellEditor extends DefaultCellEditor
    {
        public StockCellEditor(Option option, JCheckBox widget)
        {
            super(widget);
        }

        /**
         * Only the combo box constructor uses the option, applying its font face in the same way
         * as the combo renderer.
         */
        public StockCellEditor(Option option, JComboBox widget)
        {
            super(widget);

            if (option.getFontFace() != null
                    && option.getFontFace().length() > 0
                    )
            {
                widget.setFont(new Font(option.getFontFace(),
                        widget.getFont().getStyle(),
                        widget.getFont().getSize()
                        ));
            }
            else
            {
                widget.setFont(null); //default font
            }
        }

        public StockCellEditor(Option option, JTextField widget)
        {
            super(widget);
        }

        /**
         * Loads the widget from the option; DefaultCellEditor then returns the checkbox's Boolean,
         * the combo's selected item or the field's text, which setValueAt converts and assigns.
         */
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column)
        {
            // The component was chosen in getCellEditor to match the option type, so each cast
            // below fits its branch.
            if (value instanceof BooleanOption)
            {
                BooleanOption booleanOption = (BooleanOption)value;
                ((JCheckBox)getComponent()).setSelected(booleanOption.getValue());
            }
            else if (value instanceof EnumOption)
            {
				// Items get the same prefixes as in ComboBoxCellRenderer so that editing shows the
				// same entries as painting.
				Version version = null;
				if (table.getModel() instanceof Model) {
					version = ((Model)table.getModel()).getVersion();
				}
				
                EnumOption enumOption = (EnumOption)value;
                JComboBox comboBox = (JComboBox)getComponent();

				//mark unsupported and suppressed selections in their display text
                for (EnumOption.Selection selection : enumOption.getVisibleSelections())
                {
                	String text = selection.getName(); //required, will be displayed
                	String id = selection.getText(); //the value stored when selected
					
					if (!selection.isSupported(version)) {
						Pair<Version,Version> unsupport = selection.getUnsupportedInterval(version);
						text = getUnsupportedMessage(unsupport.first, unsupport.second) + " - " + text;
					}
					else if (selection.isSuppressed()) {
						text = "(N/A) - " + text;
					}
					
					comboBox.addItem( new IDNamePair(id, text) );
                }

                // The same index rule as the renderer: a value outside the visible selections is
                // inserted at the top with the "(!)" prefix and selected.
                int i = enumOption.getIndexOfVisibleSelection();
                if (i >= 0)
                {
                    comboBox.setSelectedIndex( enumOption.getIndexOfVisibleSelection() );
                }
                else //the selection is not in the list of candidates, warn the user
                {
                    //not only add the missing selection, but add an indication
                    //that it is not a valid selection
                    String text = "(!) - " + enumOption.getValue();
                    // If the user leaves this inserted item selected, setValueAt receives its ID,
                    // which is the current value, so the option is assigned the same value again.
                    comboBox.insertItemAt( new IDNamePair(enumOption.getValue(), text), 0 );
                    comboBox.setSelectedIndex(0);
                }
            }
            else if (value instanceof StringListOption)
            {
                // List options edited as text are joined with ";" to match how setValueAt splits
                // them.
                StringListOption listOption = (StringListOption)value;
                JTextField textField = (JTextField)getComponent();
                textField.setText( StringJoiner.join(listOption.getValues(), ";") );
            }
            else if (value instanceof StringOption)
            {
                StringOption stringOption = (StringOption)value;
                JTextField textField = (JTextField)getComponent();
                textField.setText(stringOption.getValue());
            }

            return getComponent();
        }
		
    } //StockCellEditor

    /**
     * Edits a range option with a slider; releasing the mouse ends editing, and the slider value
     * goes to setValueAt as an Integer.
     */
    protected class SliderCellEditor extends AbstractCellEditor implements TableCellEditor
    {
        RangeOption option;
        SliderPanel panel;

        public SliderCellEditor(RangeOption option)
        {
            this.option = option;
            // The same bounds as SliderCellRenderer, "to" minus one step, so editing does not move
            // the range the user saw.
            panel = new SliderPanel(option.getFromValue(),
                    option.getToValue()-option.getStepValue(),
                    option.getValue()
                    );
            panel.getSlider().addMouseListener(new SliderMouseListener());
        }

        public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int column)
        {
            return panel;
        }

        /**
         * An Integer is returned so setValueAt takes its integer assignment branch.
         */
        public Object getCellEditorValue()
        {
            return new Integer(panel.getSlider().getValue());
        }
		
        /**
         * Stops editing when the mouse is released on the slider, so the value is committed
         * without the user leaving the cell.
         */
        protected class SliderMouseListener extends MouseAdapter
        {
            @Override
			public void mouseReleased(MouseEvent e)
            {
                // Stopping makes the table read getCellEditorValue and write it through
                // setValueAt.
                fireEditingStopped();
            }
        }
    }

    //Dialog based cell editors are the same, the only real difference
    //between them is what kind of dialog they launch from the button
    //(i.e., the dialog assigned by the derived constructor).
    protected abstract class DialogBasedCellEditor extends AbstractCellEditor
		implements TableCellEditor, ActionListener
    {
        /**
         * The cell shows only this button while editing; pressing it opens the dialog.
         */
        protected JButton button;
        /**
         * Loaded from the option by each subclass's getTableCellEditorComponent and replaced only
         * when the dialog commits, so a cancelled dialog returns the value shown before.
         */
        protected String value;
        /**
         * Stays null when CustomDialogBasedCellEditor cannot build its factory; actionPerformed
         * checks for that.
         */
        protected DialogBasedOptionEditor dialog; //set by derived ctor

        /**
         * The unpainted border makes the button fill the cell without a visible outline.
         */
        public DialogBasedCellEditor()
		{
			button = new JButton();
	        // actionPerformed ignores any other command, so only this button starts the dialog.
	        button.setActionCommand("edit");
	        button.addActionListener(this);
	        button.setBorderPainted(false);
		}
        /**
         * Runs the whole edit on a button press: show the dialog, keep its value if it was
         * committed, then stop editing.
         */
        public void actionPerformed(ActionEvent e)
        {
			if (!e.getActionCommand().equals("edit")) { return; }
			// With no dialog, editing stops at once and the value that was loaded is written back
			// unchanged.
			if (dialog == null) { fireEditingStopped(); return; } // its factory failed (logged)
				
            // The result is read right after display returns, so this order assumes the user is
            // done with the dialog by then.
            dialog.display();
            if ( dialog.commitChanges() ) // one may cancel the dialog.
            {
                // Only a committed dialog replaces the value; otherwise the loaded value stays.
                value = dialog.getValue();
            }

            //this really needs to happen after the dialog is dismissed
            fireEditingStopped();
        }
        /**
         * For list editors this is a ";"-joined String, which setValueAt splits back into the list
         * values.
         */
        public Object getCellEditorValue() {
            return value;
        }
    }

	//Edits a string list option in a dialog
    protected class StringListCellEditor extends DialogBasedCellEditor
		implements  TableCellEditor, ActionListener
    {
        /**
         * Uses parentDialog when set and otherwise parentFrame, so one of them must be set before
         * editing; baseDir and initialBrowseDir are copied in at this point.
         */
        public StringListCellEditor(StringListOption presentableOption)
		{
			super();

            // The same dialog-or-frame choice is made by CustomDialogBasedCellEditor.
            if (parentDialog != null) {
                dialog = new StringListEditorDialog(parentDialog, presentableOption);
            }
            else {
                dialog = new StringListEditorDialog(parentFrame, presentableOption);
            }
			dialog.setBaseDir(baseDir);
            dialog.setInitialDir(initialBrowseDir);
		}

        public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int column)
        {
            StringListOption stringListOption = (StringListOption)value;
            // Joined with ";" so that returning it unchanged on cancel leaves the list as it was
            // after setValueAt splits it again.
            this.value = StringJoiner.join(stringListOption.getValues(), ";");
			return button;
        }
    }

	//Presents a file chooser dialog for a browsable string option
    protected class FileChooserCellEditor extends DialogBasedCellEditor
		implements  TableCellEditor, ActionListener
    {
        /**
         * Opens a file chooser for a browsable string; getCellEditor builds it only when the click
         * landed on the cell's "..." button.
         */
        public FileChooserCellEditor(StringOption presentableOption)
        {
			super();
			// The chooser is given the editor's button rather than parentDialog or parentFrame.
			dialog = new FileChooserDialog(button, presentableOption);
            dialog.setBaseDir(baseDir);
            dialog.setInitialDir(initialBrowseDir);
		}

        public Component getTableCellEditorComponent(JTable table, 
                    Object value, boolean isSelected, int row, int column)
        {
            StringOption stringOption = (StringOption)value;
            // Keeping the current path means a cancelled chooser writes back the same string.
            this.value = stringOption.getValue();
            return button;
        }
    };

	//Instantiates the option's DialogBasedOptionEditor.Factory class by
	//newInstance and uses the factory to create the dialog for displaying
	//the StringOption and letting the user reassign it.
    protected class CustomDialogBasedCellEditor extends DialogBasedCellEditor
		implements TableCellEditor, ActionListener
    {
        /**
         * Builds the dialog through the option's factory class, which needs a no-argument
         * constructor that can be reached by newInstance.
         */
        public CustomDialogBasedCellEditor(StringOption presentableOption)
        {
            super();
			
            // The class must implement DialogBasedOptionEditor.Factory for the cast below to
            // succeed.
            Class klass = presentableOption.getDialogBasedEditorFactoryClass();
            DialogBasedOptionEditor.Factory factory = null;
			// Either handled failure is logged and leaves dialog null, which makes actionPerformed
			// end the edit without a change.
			try {
				factory = (DialogBasedOptionEditor.Factory)
					klass.newInstance();
			}
			catch (InstantiationException x) {
				logger.severe("Failed to instantiate extension class '"
					+ klass.getName() + "'.  Reason: " + x + ".");
				// Returning here also skips setting baseDir and initialBrowseDir, which would
				// otherwise dereference the null dialog.
				return;
			}
			catch (IllegalAccessException x) {
				logger.severe("Failed to instantite extension class '"
					+ klass.getName() + "'.  Reason: " + x + ".");
				return;
			}
			// Prefers parentDialog and falls back to parentFrame, as StringListCellEditor does.
			if (parentDialog != null) {
                dialog = factory.create(parentDialog, presentableOption);
            }
            else {
                dialog = factory.create(parentFrame, presentableOption);
            }
			// The directories are copied in after the factory has built the dialog.
			dialog.setBaseDir(baseDir);
            dialog.setInitialDir(initialBrowseDir);
        }
		
        public Component getTableCellEditorComponent(JTable table, 
                    Object value, boolean isSelected, int row, int column)
        {
            StringOption stringOption = (StringOption)value;
            // The current value becomes the result unless the dialog commits a new one.
            this.value = stringOption.getValue();
            return button;
        }
    }
}
