/*
 * Modal picker that shows associations in a table and narrows them as the user types in a filter
 * field. The constructors store the parent frame, line position and rpcidx, then build the
 * controls, load the table and size the dialog. A selection listener keeps the chosen row index in
 * selection, and arrow keys in the filter field move that row. OK, a double-click or Cancel closes
 * the dialog; the caller then reads getSelection or getSelectedAssociation, or passes an
 * association back to the parent's line through setAssociationToLines.
 */
package jpos.associations;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jpos.FrSales;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelStrong;
import jpos.ui.TouchTextField;

public class AssociationSearchScreen extends PosDialog
        implements AutoCloseable
{
    /**
     * Preferred width shared by the filter field, the table's scroll pane and the button row, so
     * the three line up.
     */
    private static final int WIDTH = 800;
    /**
     * Wraps a message in a bold span that does not wrap onto a second line.
     */
    private static final String loadedFormat = "<html><nobr><span style=\"font-weight:bold\">%s</span></nobr></html>";
    private AssociationTable associationList;
    private TouchTextField searchField = new TouchTextField();
    private DialogButton okButton = new DialogButton("");
    private DialogButton cancelButton = new DialogButton("");
    
    private LabelNormal loadAllLabel = new LabelNormal();
    private LabelStrong loadedLabel = new LabelStrong();
    PosFrame parentFrame;
    /**
     * Row index of the current choice, or -1 for none. The table listener sets it, and
     * cancelDialog resets it.
     */
    private int selection = -1;
    private int position;
    private long rpcidx;
    /**
     * Default title. The four-argument constructor replaces it, and init builds the filter hint
     * from it.
     */
    private String screenName = SP.getRS("Assoc_Button");

    public AssociationSearchScreen(PosFrame frame, int position, long rpcidx, String screenName)
    {
        super(frame, screenName, true);
        this.screenName = screenName;
        prepForScreen(frame, position, rpcidx);
    }

    public AssociationSearchScreen(PosFrame frame, int position, long rpcidx)
    {
        super(frame, SP.getRS("Assoc_Button"), true);
        prepForScreen(frame,position, rpcidx);
    }

    /**
     * rpcidx must be stored before populate uses it. resizeDialog runs after pack, so the final
     * size comes from the parent's bounds, not the packed size.
     */
    private void prepForScreen(PosFrame frame, int position, long rpcidx)
    {
        this.parentFrame = frame;
        this.position = position;
        this.rpcidx = rpcidx;
        init();
        populate(true);
        pack();
        resizeDialog(parentFrame, 0.4f, 0.4f);
    }

    public int getSelection()
    {
        return selection;
    }

    private void init()
    {
        associationList = new AssociationTable(this);
        associationList.addSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Only the final event of a drag is handled. When several rows in the changed
                // range are selected, the last one wins; with none selected (a search that finds
                // nothing) there is no selection.
                if (!e.getValueIsAdjusting() && e.getSource() instanceof ListSelectionModel)
                {
                    boolean selectionExists = false;
                    ListSelectionModel listModel = (ListSelectionModel) e.getSource();
                    for (int i = e.getFirstIndex(); i <= e.getLastIndex(); i++)
                    {
                        if (listModel.isSelectedIndex(i))
                        {
                            selectionExists = true;
                            selection = i;
                        }
                    }
                    if (!selectionExists)
                        selection = -1;
                }
            }
        });
        associationList.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double-click on a selected row acts like pressing OK.
                if (e.getClickCount() == 2 && associationList.getSelectedRow() > -1)
                {
                    okDialog();
                }
            }
        });
        searchField.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                Component focusComp = getFocusOwner();

                //Ignore events on the table, as this listens on the table as well
                if (!(focusComp == null || (focusComp != associationList
                        && focusComp.getParent() != associationList)))
                {
                    return;
                }

                // Up does nothing on the first row, and Down does nothing on the last row. Either
                // key otherwise moves the selection by exactly one row and keeps the current
                // column.
                if (e.getKeyCode() == KeyEvent.VK_UP)
                {
                    if (associationList.getSelectedRow() > 0)
                    {
                        associationList.changeSelection(associationList.getSelectedRow() - 1,
                                associationList.getSelectedColumn(), false, false);
                    }
                }
                else if (e.getKeyCode() == KeyEvent.VK_DOWN)
                {
                    if (associationList.getSelectedRow() < associationList.getRowCount() - 1)
                    {
                        associationList.changeSelection(associationList.getSelectedRow() + 1,
                                associationList.getSelectedColumn(), false, false);
                    }
                }
            }
        });

        okButton.setText(StoreParams.res.getString("OK"));
        okButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                okDialog();
            }
        });

        cancelButton.setText(StoreParams.res.getString("Cancel"));
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                cancelDialog();
            }
        });

        searchField.setHint("Filter " + screenName);
        searchField.setFieldWidth(WIDTH);
        // Every insert, removal or attribute change re-filters the table with the field's whole
        // current text. This includes the clearing done in populate when the field held text.
        searchField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                associationList.filter(searchField.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                associationList.filter(searchField.getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                associationList.filter(searchField.getText());
            }
        });

        associationList.getScrollPane().setPreferredSize(new Dimension(WIDTH, 400));
        JPanel controlPanel = new JPanel(new GridBagLayout());
        controlPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        controlPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        // Fixes the button row at WIDTH while keeping its packed height.
        controlPanel.setPreferredSize(new Dimension(WIDTH, controlPanel.getPreferredSize().height));

        JPanel panelMain = new JPanel(new GridBagLayout());
        panelMain.add(searchField, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        // The only cell with a vertical weight, so the table takes all extra height when the
        // dialog grows.
        panelMain.add(associationList.getScrollPane(), new GridBagConstraints(0, 1, 1, 1, 0.6, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
        panelMain.add(controlPanel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));

        this.getContentPane().add(panelMain);

        // Tab cycles only through the filter field, the table and OK, and does not leave the
        // dialog.
        setFocusCycleRoot(true);
        Vector<Component> v = new Vector<>();
        v.add(searchField);
        v.add(associationList);
        v.add(okButton);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        pack();
        this.setFocusTraversalPolicy(ftp);
    }

    /**
     * Centres the dialog over the window at the given fraction of its size. For example, a
     * 1000x800 parent at (0,0) with 0.4 gives a 400x320 dialog at (300,240).
     */
    private void resizeDialog(Window frParent, float scaleWidth, float scaleHeight)
    {
        Rectangle parentRect = frParent.getBounds();
        int width = (int) (parentRect.width * scaleWidth);
        int height = (int) (parentRect.height * scaleHeight);
        int x = parentRect.x + (parentRect.width - width) / 2;
        int y = parentRect.y + (parentRect.height - height) / 2;
        this.setBounds(x, y, width, height);
    }

    /**
     * Clears the filter, reloads rows for rpcidx (limited or not), and selects the first row.
     * Below the display limit, the label shows the row count over the limit with the count in
     * normal weight. Otherwise it shows the count with the singular or plural message.
     */
    private void populate(boolean limited)
    {
        searchField.setText("");
        associationList.populateAssociations(limited, rpcidx);
        associationList.selectFirstRow();

        if (associationList.getRowCount() < AssociationTable.MAX_ASSOCIATIONS_DISPLAYED)
        {
            loadAllLabel.setVisible(true);
            loadedLabel.setText(String.format(loadedFormat,
                    MessageFormat.format(SP.getRS("Associations_Loaded"),
                            MessageFormat.format("<span style=\"font-weight:normal\">{0}/</span>{1}",
                            associationList.getRowCount(),
                            AssociationTable.MAX_ASSOCIATIONS_DISPLAYED))));
        }
        else
        {
            loadAllLabel.setVisible(false);
            loadedLabel.setText(MessageFormat.format(
                    associationList.getRowCount() == 1
                            ? SP.getRS("Association_Loaded")
                            : SP.getRS("Associations_Loaded"),
                    associationList.getRowCount()));
        }
    }

    @Override
    public void cancelDialog()
    {
        selection = -1;
        dispose();
    }

    public Association getSelectedAssociation()
    {
        return associationList.getSelectedAssociation();
    }

    @Override
    public void okDialog()
    {
        if(associationList.getSelectedAssociation() != null)
        {
            Association association = associationList.getSelectedAssociation();
            long ascIdx = association.getAscID();
            String ascName = association.getName();
            if (association != null)
            {
                if(ascIdx > 0 && ascName != null && !ascName.isEmpty())
                {
                    dispose();
                }
                else
                    PosUtils.logError("Failed to get association - attempt to restart POS and if persists contact support.");
            }
        }
        dispose();
    }

    /**
     * Hands the association to the parent's sales line at the stored position. The parent must be
     * an FrSales, or the cast throws ClassCastException.
     */
    public void setAssociationToLines(Association assoc)
    {
        ((FrSales)parentFrame).setAscAtPosition(position, assoc);
    }

    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
    }

    @Override
    protected boolean myKeyPressed(KeyEvent ev)
    {
        return false;
    }

    /**
     * Lets try-with-resources dispose the dialog when the block ends.
     */
    @Override
    public void close()
    {
        dispose();
    }
}
