package jpos.associations;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jpos.FrSales;
import jpos.PosComboBox;
import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.XMLUtils;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;

import org.jdom.Element;

/**
 * Modal dialog with one row per grand parent association: a label, a combo box and a search
 * button. On OK, each row's choice is written back to the FrSales frame by row position.
 */
public class AssociationSelectionScreen extends PosDialog implements AutoCloseable {
	PosFrame parentFrame; 
	private static final int WIDTH = 800;
	/**
	 * grandAssoc, cmbList, labels and addedItems are parallel lists. Index i refers to the same
	 * grand parent in all four, so they are only ever appended to together.
	 */
	private Vector<grandParentAssoc>grandAssoc = new Vector<grandParentAssoc>();   //Main vector containing Grand parent ass and their associations
	private Vector<PosComboBox<Association>> cmbList  = new Vector<PosComboBox<Association>>();
	private Vector<LabelNormal> labels = new Vector<LabelNormal>();
	/**
	 * Per row, this holds the combo index of the one item added from outside the fetched list (an
	 * existing value or a search result), or -1 when there is none.
	 */
	private Vector<Integer> addedItems = new Vector<Integer>();// what positions have we added items to.
	
	private DialogButton okButton = new DialogButton("");
	private DialogButton cancelButton = new DialogButton("");
	private ImageIcon imgSearch = new ImageIcon(SP.sParams.imagepath + "search.png");
	
	/**
	 * Grand parents must be loaded first, because the associations, the existing values and init()
	 * all index the row lists by grand parent position.
	 */
	public AssociationSelectionScreen(PosFrame frame, Vector<Association> currentAssocs) {
		 
		super(frame,  SP.getRS("Assoc_Button"), true);
		this.parentFrame = frame;//gets a reference of calling frame
		this.populateGrandParents(); 
		this.populateAssociations();
		
		// currentAssocs is read by the same positions as the rows, so it must not have more
		// entries than there are rows.
		if (currentAssocs!=null){ this.populateExistingValues(currentAssocs);}
		
		init();
		pack();
		// This runs after pack() and overrides the sizes set in init(). For example, an 1000x800
		// parent gives a 350x224 dialog at offset (325, 288), centred on the parent.
		this.resizeDialog(parentFrame, 0.35f, 0.28f);
	}
	
	//sets selected items on the combo
	private void populateExistingValues(Vector<Association> currentAssocs){
		// This is reset after every row, so a match in one row never carries over to the next.
		boolean hasSelection = false;
		for (int associationType = 0; associationType < currentAssocs.size(); associationType++) {
			//If the current association is in list then select that item 
			for (int i = 0; i < cmbList.get(associationType).getItemCount(); i++) {
				// Item 0 is the blank Association built from a null element, so both sides are
				// null-checked before the IDs are compared.
				if (cmbList.get(associationType).getItemAt(i) != null)
					if (currentAssocs.get(associationType) != null)
						if (cmbList.get(associationType).getItemAt(i).getAscID() == currentAssocs.get(associationType).getAscID()) {
							cmbList.get(associationType).setSelectedIndex(i);
							hasSelection = true;
							break;
						}
			}
			
			//If we haven't selected or found the current association, select it
			if (currentAssocs.get(associationType) != null && !hasSelection) {  
				// The outside item is appended only once per row. Its index is remembered so that
				// a later search can replace it instead of adding another one.
				if (addedItems.get(associationType) == -1) {
					cmbList.get(associationType).addItem (currentAssocs.get(associationType));
				}
				cmbList.get(associationType).setSelectedItem (currentAssocs.get(associationType));
				addedItems.set(associationType, cmbList.get(associationType).getSelectedIndex());
			}
			hasSelection = false;
		}
	}

	public void close() {
		dispose();		
	}
	
	private void init() {  
		okButton.setText(StoreParams.res.getString("OK"));
		okButton.addActionListener (new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okDialog();
			}
		});

		cancelButton.setText(StoreParams.res.getString("Cancel"));
		cancelButton.addActionListener (new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelDialog();
			}
		});

		// Create control Panel
		JPanel controlPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
			
		gbc.insets = new Insets(5, 5, 5, 5);    
		gbc.anchor = GridBagConstraints.CENTER;
		controlPanel.add(okButton, gbc);    
			
		gbc.gridx = 1;
		controlPanel.add(cancelButton, gbc);
		
		// Create main panel for all associations with GridBagLayout
		JPanel allAssocs = new JPanel(new GridBagLayout()) {   
			// After GridBag has placed the components, each search button is resized to the height
			// of the combo box directly to its left. The combo is found by probing one pixel left
			// of the combo's 5 pixel right inset.
			@Override
			public void doLayout(){
				super.doLayout(); 
				
				//ensures search button is the same height as the combo box to its left
				for (Component comp : this.getComponents()) {
					if (comp instanceof JButton) {
						JButton btn = (JButton) comp;
						Component prev = this.getComponentAt(btn.getX() - 6, btn.getY()); 
						if (prev instanceof PosComboBox) {
							btn.setSize(new Dimension(btn.getWidth(),prev.getHeight()));
							btn.setPreferredSize(new Dimension(btn.getWidth(),prev.getHeight()));
						}
					}
				}
			}
		};
		
		GridBagConstraints gbcPanel = new GridBagConstraints();
		gbcPanel.insets = new Insets(5, 5, 5, 5);
		gbcPanel.fill = GridBagConstraints.HORIZONTAL;
		
		
		for (int i = 0; i < grandAssoc.size(); i ++) {
			gbcPanel.gridy = i;
			gbcPanel.gridx = 0;           //each label + combo box + search button takes up a whole row in the grid
			gbcPanel.weightx= 0.2;
			gbcPanel.anchor = GridBagConstraints.WEST; 


			allAssocs.add(labels.get(i), gbcPanel);
			
			//strecthout the combo box horizontally to take up available spaces(in a row)
			gbcPanel.gridx = 1;
			gbcPanel.weightx= 0.6;
			PosComboBox<Association> comboBox = cmbList.get(i);
			// This overrides the 200x100 preferred size set when the combo was created.
			comboBox.setPreferredSize(new Dimension(200, 30));
			allAssocs.add(comboBox, gbcPanel);
			
			gbcPanel.gridx = 2;
			//make search button not stretch horizontally
			gbcPanel.weightx= 0;	
			gbcPanel.anchor = GridBagConstraints.WEST;
			
			//make the image button have the same padding
			gbcPanel.insets = new Insets(0, 0, 0, 5);
			JButton search = createSearchButton(i, grandAssoc.get(i).getRcidx(), grandAssoc.get(i).getName());
			//copy the comboBox height
			search.setPreferredSize(new Dimension(comboBox.getPreferredSize().height,comboBox.getPreferredSize().height));
			allAssocs.add(search, gbcPanel);
			gbcPanel.insets = new Insets(5, 5, 5, 5);		
		}
		
		//Creat Scroll Pane for List
        JScrollPane scrollPane = new JScrollPane(allAssocs);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);  
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());  
    
        // Add scrollPane and controlPanel to a main panel
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        mainPanel.add(controlPanel, BorderLayout.SOUTH);
    
        // Add the main panel to the dialog
        setContentPane(mainPanel);
        setFocusCycleRoot(true);
        
        pack();
        // The dialog size is fixed after pack(), but the constructor's resizeDialog call replaces
        // it again.
        setSize(new Dimension(600, 400)); 
	}

	/**
	 * The row index and grand parent values are captured by the listener, so each button always
	 * acts on its own row.
	 */
	private JButton createSearchButton(int index, long rpcidx, String screenName) {

		JButton search = new JButton();
		search.setIcon(this.imgSearch);
		search.setPreferredSize(new Dimension(50, 50)); 
		search.setMinimumSize(new Dimension(40, 40)); 
		search.setMaximumSize(new Dimension(50, 50));
		search.addActionListener (new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				bSearch_actionPerformed(e, index, rpcidx, screenName);
			}
		});		

		return search;
	}

	//loads the grand parent associations and builds a label and combo box for each
	private void populateGrandParents() {
		
		// Each child of the reply becomes one row, in reply order. That order is also the position
		// used when writing back to FrSales.
		Element result = SP.sParams.OnlineQueryProvider.getOnlineQuery("getGrandParents", "").getXML();
		
		if (result != null) {
			List<?> gpentElements = result.getChildren();		
			for (Object gpent : gpentElements) {
				Element tempEle = (Element) gpent;
				
				//don't add empty ones
				if (tempEle != null){
 					if(XMLUtils.getLongValue(tempEle, "rcidx") != 0 || (XMLUtils.getValue(tempEle, "name") != null && !XMLUtils.getValue(tempEle, "name").equals(""))){
						// Each accepted element adds one entry to all four parallel lists, keeping
						// them aligned.
						grandAssoc.add (new grandParentAssoc(XMLUtils.getLongValue(tempEle, "rcidx"),XMLUtils.getValue(tempEle, "name")));
						 
						PosComboBox<Association> cmbAssociation = new PosComboBox<Association>();
						// A blank first item lets a row be left without an association.
						cmbAssociation.addItem (new Association((Element)null));
						cmbAssociation.setPreferredSize (new Dimension(200, 100));
						cmbAssociation.setFieldWidth(200);
						cmbList.add(cmbAssociation);
						
						LabelNormal tempLabel = new LabelNormal();
						tempLabel.setText( XMLUtils.getValue(tempEle, "name") );
						labels.add(tempLabel); 
						addedItems.add(-1);
					}
				}
			}
			
			//we haven't fetched anything, no GP setup, no assocs
			if (grandAssoc.size() == 0) {		
				// With no rows there is nothing to choose, so the dialog is disposed. Only when
				// rows exist is FrSales told how many positions to hold.
				PosUtils.logError("No Grand Parent Associations setup - please contact HO.");
				dispose();
			} else {
				((FrSales) this.parentFrame).addToAscVector(grandAssoc.size());	
			}
				
		} else {
			PosUtils.logError("No Grand Parent Associations setup - please contact HO.");
			dispose();
		}
	}
	
	private void populateAssociations() {
		
		// Associations are only fetched for a person with a peridx. Otherwise every combo holds
		// only its blank item.
		if (((FrSales) this.parentFrame).getPerson().getAttribute("peridx")!=null){
			String peridx = XMLUtils.getValue (((FrSales)this.parentFrame).getPerson(), "peridx");  //gets existing person's id - to find associations if they already exist
		
			Element result = SP.sParams.OnlineQueryProvider.getOnlineQuery("getAssocsPer", peridx).getXML();
			
			if (result != null) {
				List<?> assocElements = result.getChildren();		
				for (Object assoc : assocElements) {
					Element tempEle = (Element) assoc;
					
					//add associations to the appropriate "grand parent section"
					for (int i =0; i < grandAssoc.size(); i++) {
						// An association joins a row only when both its label matches the row name
						// and its rpcidx matches the row rcidx.
						if ((grandAssoc.get(i).getName().equals(XMLUtils.getValue(tempEle, "label")))){
							if (XMLUtils.getLongValue(tempEle, "rpcidx")==grandAssoc.get(i).getRcidx()){
								  
								Association tempAsc = new Association(tempEle);
								grandAssoc.get(i).addAssociation(tempAsc);
								cmbList.get(i).addItem(tempAsc);
								
							}
						}
					
					}
				}
			} else {
				PosUtils.logError("No Associations setup - please contact HO.");
				dispose();
			}
		}
	}

	
	/**
	 * Cancel leaves the FrSales positions untouched.
	 */
	public void cancelDialog() { //housekeeping variables
		
		grandAssoc = null;
		cmbList = null;
		 
		dispose();
	}
	
	/**
	 * A row left on its blank item still writes that blank Association to its position.
	 */
	public void okDialog() {
		//update the calling for array with the selected associations to be attached for each grand parent association
		for (int i = 0; i < grandAssoc.size(); i++) {
			((FrSales) this.parentFrame).setAscAtPosition(i, (Association) cmbList.get(i).getSelectedItem());
		}
		
		dispose();
		 
	}
	
	/**
	 * The result is read right after setVisible returns. A getSelection() of -1 leaves the row as
	 * it was.
	 */
	void bSearch_actionPerformed(ActionEvent e, int associationType, long rpcidx, String screenName) {   //handle each search button passing its own rpcidx
		
		AssociationSearchScreen assocScreen;
		// The screen name is passed only when it is non-empty.
		if (screenName != null && !screenName.equals(""))
			assocScreen = new AssociationSearchScreen(parentFrame, associationType, rpcidx, screenName);
		else
			assocScreen = new AssociationSearchScreen(parentFrame, associationType, rpcidx);

		assocScreen.setVisible(true);
		
		if (assocScreen.getSelection() == -1) {
			assocScreen.dispose();
			return;
		}
        
        boolean hasSelection = false;
        for (int i = 0; i < cmbList.get(associationType).getItemCount(); i++) {
        	// Items are compared by ascID rather than by reference, because the search returns its
        	// own Association object.
        	if (cmbList.get(associationType).getItemAt(i).getAscID() == assocScreen.getSelectedAssociation().getAscID()) {
        		cmbList.get(associationType).setSelectedIndex(i);
        		hasSelection = true;
        		break;
        	}
        }
        
        if (!hasSelection) {
        	if (addedItems.get(associationType) == -1) {
        		cmbList.get(associationType).addItem(assocScreen.getSelectedAssociation());
        	} else {
	            // A row keeps at most one outside item. A different search result replaces it;
	            // removeItemAt followed by addItem moves it to the end, so its index is read again
	            // below.
	            if (cmbList.get(associationType).getItemAt(addedItems.get(associationType)).getAscID() != assocScreen.getSelectedAssociation().getAscID()) {
	            	cmbList.get(associationType).removeItemAt(addedItems.get(associationType));
	            	cmbList.get(associationType).addItem(assocScreen.getSelectedAssociation());
	            }
        	}
            cmbList.get(associationType).setSelectedItem (assocScreen.getSelectedAssociation());
            addedItems.set(associationType, cmbList.get(associationType).getSelectedIndex());
        }
        
        assocScreen.dispose();
	}

	protected boolean myKeyPressed(KeyEvent e) {
		return false;
	}

	/**
	 * The width and height are scaled from the parent's bounds, and the dialog is centred on it.
	 * Casting to int truncates, for example 0.28 * 801 = 224.28 becomes 224.
	 */
	private void resizeDialog(Window frParent, float scaleWidth, float scaleHeight) {
        Rectangle parentRect = frParent.getBounds();
        
        int width = (int)(parentRect.width * scaleWidth);
        int height = (int)(parentRect.height * scaleHeight);
        
        int x = parentRect.x + (parentRect.width - width) / 2;
        int y = parentRect.y + (parentRect.height - height) / 2;
        
        this.setBounds(x, y, width, height);
    }
	
	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
	}
	
}
