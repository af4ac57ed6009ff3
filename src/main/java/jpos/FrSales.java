package jpos;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import jpos.Promotions.PromotionUtils;
import jpos.associations.Association;
import jpos.associations.AssociationSelectionScreen;
import jpos.basscom.swing.BJTextField;
import jpos.coupons.Coupon;
import jpos.custorder.CurrentOrder;
import jpos.custorder.DeliveryInfo;
import jpos.custorder.DespatchInfo;
import jpos.person.PersonDlgProxy;
import jpos.pointspartner.PointsPartners;
import jpos.rewards.DlgRewardsAmount;
import jpos.rewards.Gift;
import jpos.rewards.RewardsAccount;
import jpos.rewards.RewardsApiManager;
import jpos.searchfields.TransactionSearchField;
import jpos.voucher.VoucherUtils;

import org.jdom.Element;

/**
 * The sales screen: sales (frame type 1), debtor sales (10) and customer orders (12).
 */
public class FrSales extends PosFrame
{
	public JPanel paFoot;
	public Element person = new Element("person");
	public Element transRoot;
	public SalesRep salesRep = new SalesRep();
	public boolean lbsoComplete, lbsoCancel;
	public double totPaidOrder;
	public Vector<Association> associations = new Vector<Association>();
	public Vector<Discount> discTypes = Discount.readManualDiscounts();
	public java.util.Date dueDate, nextPayDate;
	public DateCalc dateCalc = new DateCalc();
	public long selfFit = 1; // on until a fit session is applied or it is toggled (the footer starts with its tick)
	public String ownerCurrency;
	public DeliveryInfo deliveryInfo = new DeliveryInfo();
	public DespatchInfo despatchInfo;
	public PointsPartners pointsPartners = new PointsPartners();
	public RewardsApiManager rewardsApiManager = new RewardsApiManager();
	public AttachedLoyaltyCards attachedLoyaltyCards = new AttachedLoyaltyCards();
	public Vector<NoteType> custNoteTypes = readCustNoteTypes();
	private boolean returningSale;
	private boolean recallSale;
	private boolean webOrderUpdate;
	private boolean custOrderOnHold;
	private boolean refundFloorToDoorOrder;
	private Coupon coupon;
	private CurrentOrder currentOrder = new CurrentOrder();
	private long fromWidx;
	private long ownerWidx;
	/**
	 * The fit session of this sale ("" for none); saved with the sale.
	 */
	String myFitSessionId = "";

	/**
	 * The note types of customers' notes (reference group 316).
	 */
	private Vector<NoteType> readCustNoteTypes()
	{
		Vector<NoteType> types = new Vector<NoteType>();
		NoteType.readNoteTypes(types, 316, 0, sParams);
		return types;
	}

	public String getMyFitSessionId()
	{
		return myFitSessionId;
	}

	public FrSales(int frameType)
	{
		this.frameType = frameType;
		transType = frameType == 10 ? 556 : frameType == 12 ? 714 : 239;
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}
	}

	private void jbInit() throws Exception
	{
		setTitle(SP.getRS(frameType == 10 ? "Debtor_Sales_Screen" : frameType == 12 ? "Customer_Orders_Screen" : "Sales_Screen"));
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		paHead = new PaHeader(this, getTitle());
		paBody = new PaSales(this);
		paFoot = new PaSalesFoot(this);
		getContentPane().setLayout(new GridBagLayout());
		getContentPane().add(paHead, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane().add(paBody, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane().add(paFoot, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		PaSalesFoot foot = (PaSalesFoot) paFoot;
		foot.setButtons(transType);
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), foot.bDelete);
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), foot.bReset);
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), foot.bDisc);
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), foot.bSpecialOrder, foot.bAccountSearch, foot.bCustOrder);
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), foot.bLayBy, foot.bCancelLayBy, foot.bRefresh, foot.bCancelCustOrder);
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), foot.bReturn, foot.bPrintPickList);
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), foot.bHistory);
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), foot.bPayment);
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_DOWN_MASK), foot.bPerson);
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_DOWN_MASK), foot.bChangeSalesRep);
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.ALT_DOWN_MASK), foot.bReserve);
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.ALT_DOWN_MASK), foot.bKit);
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.ALT_DOWN_MASK), foot.bReassignOrder);
		// Alt+N: the notes of the selected line (StyleTable.setNotes has no button of its own).
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.ALT_DOWN_MASK), "notes");
		getRootPane().getActionMap().put("notes", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (isLoggedIn(true))
					((PaSales) paBody).tblStyles.setNotes();
				setFocus();
			}
		});
		setBounds(java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
	}

	/**
	 * The key presses the first of the buttons that is on screen and enabled, also while the grid has
	 * the focus (the grid's own binding of the key is turned off).
	 */
	private void bindKey(KeyStroke key, final JButton... buttons)
	{
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, key.toString());
		((PaSales) paBody).tblStyles.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "none");
		getRootPane().getActionMap().put(key.toString(), new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				for (JButton b : buttons)
					if (b.isShowing() && b.isEnabled())
					{
						b.doClick();
						return;
					}
			}
		});
	}

	public void setFocus()
	{
		((PaSales) paBody).tfBarcode.requestFocusInWindow();
	}

	public void setStatusMsg(String msg)
	{
		((PaSalesFoot) paFoot).statusBar.setMessage(msg);
	}

	public void setTransType(int transType)
	{
		this.transType = transType;
		((PaSalesFoot) paFoot).setButtons(transType);
	}

	/**
	 * Clears the whole transaction: lines, person and sales rep.
	 */
	public void voidTrans(boolean prompt)
	{
		voidTrans(prompt, true, true);
	}

	/**
	 * Clears the lines and the transaction state, back to a new sale of the screen's mode; with
	 * clearPerson also the person with their cards, with clearSalesRep the sale's sales rep. With
	 * prompt, asks first when there are lines and does nothing unless the answer is Yes.
	 */
	public void voidTrans(boolean prompt, boolean clearPerson, boolean clearSalesRep)
	{
		PaSales body = (PaSales) paBody;
		if (prompt && body.tblStyles.getRowCount() > 0
				&& DlgMessage.showMessage(this, SP.getRS("Clear_the_current"), SP.getRS("Warning"), JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
			return;
		totPaidOrder = 0;
		// out of returns mode and editable before the table is cleared, so the returned-quantity columns
		// hide and Payment comes back on
		returningSale = false;
		setEditable(true);
		body.tblStyles.clear();
		body.tfOSBalance.setText(0.0);
		body.tblStyles.setPopulatingRecall(false);
		vhidx = -1;
		transnum = null;
		docknum = null;
		transRoot = null;
		lbsoComplete = false;
		lbsoCancel = false;
		dueDate = null;
		nextPayDate = null;
		ownerCurrency = null;
		deliveryInfo = new DeliveryInfo();
		despatchInfo = null;
		associations = new Vector<Association>();
		myFitSessionId = "";
		((PaSalesFoot) paFoot).setSelfFit(1);
		recallSale = false;
		webOrderUpdate = false;
		custOrderOnHold = false;
		refundFloorToDoorOrder = false;
		currentOrder = new CurrentOrder();
		ownerWidx = 0;
		showCustOrderState();
		coupon = null;
		((PaSalesFoot) paFoot).lCoupon.setText("");
		body.oldLBSOCancFee = null;
		body.cancLayby = false;
		body.cancSpecialOrder = false;
		body.crDolChecked = false;
		body.tfCustOrderNum.setText("");
		// the debtor screen takes lines once its customer is chosen
		body.tblStyles.setEditable(frameType != 10);
		setTaxLookupDisabledForTransaction(false);
		if (clearPerson)
		{
			person = new Element("person");
			attachedLoyaltyCards = new AttachedLoyaltyCards();
			pointsPartners = new PointsPartners();
			rewardsApiManager = new RewardsApiManager();
			body.lPerson.setText("");
			body.lRewards.setVisible(false);
			body.lGift.setVisible(false);
			body.lCoupons.setVisible(false);
			body.tfCust.clear();
			body.tfCust.setEnabled(true);
			body.lCustDets.setText("");
			((PaSalesFoot) paFoot).changeAttachPersonButton(false);
		}
		if (clearSalesRep)
			salesRep = new SalesRep();
		manageSalesRepLabel();
		setTransType(frameType == 10 ? 556 : frameType == 12 ? 714 : 239);
		setReturnEnabled();
		// the next sale reads the promotions as they are then
		PromotionUtils.preInitialiseDiscountEngine();
		ChangeImage("", "");
		paHead.lMessage.setText("");
		body.tfBarcode.clear();
		setFocus();
	}

	/**
	 * The sale can be edited or not, and so can its lines.
	 */
	public void setEditable(boolean editable)
	{
		super.setEditable(editable);
		((PaSales) paBody).tblStyles.setEditable(editable);
	}

	public void delLines()
	{
		((PaSales) paBody).delLines();
	}

	// Person, loyalty and coupons

	/**
	 * The attached person; an empty person element when none is attached.
	 */
	public Element getPerson()
	{
		return person;
	}

	/**
	 * Attaches the person (an element without peridx or null detaches) and shows it.
	 */
	public void setPerson(Element person)
	{
		this.person = person == null ? new Element("person") : person;
		updatePersonDisplayText();
		((PaSalesFoot) paFoot).changeAttachPersonButton(this.person.getAttribute("peridx") != null);
	}

	/**
	 * The holder of the loyalty card with this code, from head office when it is reached, else from
	 * the store database; an empty person element for an unknown card.
	 */
	public Element getPersonByLoyalty(String cardCode)
	{
		Element holder = null;
		try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT PERIDX FROM PERSON_LOYALTY WHERE UPPER(CODE) = UPPER(?)", cardCode.trim()))
		{
			if (sql.next())
				holder = sParams.checkIConn()
						? sParams.OnlineQueryProvider.getOnlineQuery("person", sql.getLong(1) + "," + sParams.getStoreIdx(), false).getXML()
						: XMLLocal.getElement(sParams.conn, "person", sql.getString(1));
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
		}
		return holder == null ? new Element("person") : holder;
	}

	/**
	 * Takes the loyalty cards off the sale, with their discounts and the rewards gifts taken.
	 */
	public void clearAttachedLoyaltyCards()
	{
		StyleTable table = ((PaSales) paBody).tblStyles;
		attachedLoyaltyCards = new AttachedLoyaltyCards();
		for (StyleLine line : table.getGiftLines())
			table.deleteLine(line);
		removeDiscLines(table, DiscLine::isLoyalty);
		table.removeAllLoyaltyDiscounts();
	}

	/**
	 * Attaches the holder of the card (unless attached already) and puts the card's program on the
	 * sale, unless it is there already or cannot be combined with a program on the sale. The lines
	 * take its discount when they are next updated.
	 */
	public void addLoyalty(String code, Element person)
	{
		if (person.getAttribute("peridx") == null)
			return;
		if (!person.getAttributeValue("peridx").equals(this.person.getAttributeValue("peridx")))
		{
			setPerson(person);
			loadRewards();
		}
		Reference card = Reference.forCard(code);
		if (card != null && !attachedLoyaltyCards.hasCard(card.getIdx()) && ((PaSales) paBody).tblStyles.canAddLoyaltyDisc(card))
			attachedLoyaltyCards.addCard(card, this);
	}

	/**
	 * Attaches every loyalty card the attached person holds.
	 */
	public void addAllLoyaltyCards(boolean b)
	{
		try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT CODE FROM PERSON_LOYALTY WHERE PERIDX = ? ORDER BY CODE",
				XMLUtils.getLongValue(person, "peridx")))
		{
			while (sql.next())
				addLoyalty(sql.getString(1), person);
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
		}
	}

	/**
	 * Asks for the person of the sale (found by name, or added); the title names what the person is
	 * for ("" attaches a customer). With required the dialog says the sale needs one. A person picked
	 * replaces the attached one with their loyalty cards and rewards account.
	 */
	public void attachPerson(String title, boolean required)
	{
		Element chosen = (Element) person.clone();
		try (PersonDlgProxy dlg = new PersonDlgProxy(this, title.isEmpty() ? SP.getRS("attach_person") : title, chosen,
				getSecurity(11106L), new boolean[] { false, false, false, false }, 0, required))
		{
			dlg.setVisible(true);
		}
		if (chosen.getAttribute("peridx") == null)
			return;
		if (chosen.getAttributeValue("peridx").equals(person.getAttributeValue("peridx")))
		{
			setPerson(chosen); // the same person, perhaps edited: cards and rewards stay
			return;
		}
		StyleTable table = ((PaSales) paBody).tblStyles;
		clearAttachedLoyaltyCards();
		setPerson(chosen);
		loadRewards();
		addAllLoyaltyCards(true);
		table.beginUpdate();
		table.endUpdate();
	}

	/**
	 * Alt+C on a loaded transaction: the person picked is put on the saved transaction too.
	 */
	public void changePersonOnExistingTransaction()
	{
		String before = person.getAttributeValue("peridx");
		attachPerson("", false);
		String after = person.getAttributeValue("peridx");
		if (after == null || after.equals(before))
			return;
		try (PreparedStatement ps = sParams.conn.prepareStatement("UPDATE RET_TRANH SET PERIDX = ?, CUSTIDX = ? WHERE VHIDX = ?"))
		{
			ps.setLong(1, PosUtils.longVal(after));
			if (isAccountCustomer())
				ps.setLong(2, PosUtils.longVal(person.getAttributeValue("custidx")));
			else
				ps.setNull(2, java.sql.Types.BIGINT);
			ps.setLong(3, PosUtils.longVal(transRoot.getAttributeValue("vhidx")));
			ps.executeUpdate();
			transRoot.setAttribute("peridx", after);
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
		}
	}

	/**
	 * True when the attached person is an active person of the store database (a recalled sale may
	 * name one no longer there).
	 */
	public boolean isPersonValid()
	{
		if (person.getAttribute("peridx") == null)
			return false;
		try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT 1 FROM PERSON WHERE PERIDX = ? AND \"ACTIVE\" = 1",
				PosUtils.longVal(person.getAttributeValue("peridx"))))
		{
			return sql.next();
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
			return false;
		}
	}

	public void updatePersonDisplayText()
	{
		((PaSales) paBody).lPerson.setText(person.getAttribute("peridx") == null ? ""
				: (XMLUtils.getValue(person, "firstname") + " " + XMLUtils.getValue(person, "surname")).trim());
	}

	/**
	 * True when the attached person has a customer account (a custidx above 0).
	 */
	public boolean isAccountCustomer()
	{
		return PosUtils.longVal(getPerson().getAttributeValue("custidx", "0")) > 0;
	}

	/**
	 * Asks how much of the rewards balance to spend on the sale (the rewards icon, or at payment when
	 * nothing is spent yet); the lines take it as the rewards program's loyalty discount. When asked
	 * and nothing can be spent, says so.
	 */
	public void promptForLoyaltyAmounts(boolean asked, boolean atPayment)
	{
		RewardsAccount account = rewardsApiManager.getAccount();
		double current = attachedLoyaltyCards.getRewardsAmount();
		if (account == null || (atPayment && current > 0))
			return;
		StyleTable table = ((PaSales) paBody).tblStyles;
		double max = sParams.rnd(Math.min(account.getBalance(), table.getDueAvailableForManualLoyalty() + current));
		String program = account.getRewardsProgram() == null ? Reference.read(Reference.REWARDS).getName()
				: account.getRewardsProgram().getName();
		if (max <= 0)
		{
			if (asked)
				DlgMessage.showMessage(this, SP.getRS("No_Rewards_To_Spend"), program, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		DlgRewardsAmount dlg = new DlgRewardsAmount(this, program, account.getBalance(), max, current);
		dlg.setVisible(true);
		if (dlg.getAmount() < 0 || dlg.getAmount() == current)
			return;
		attachedLoyaltyCards.setRewardsAmount(program, dlg.getAmount());
		table.beginUpdate();
		table.endUpdate();
	}

	/**
	 * Offers the gifts of the rewards account not yet on the sale; the one picked is added as a line
	 * with the rewards discount of its whole price. With tellWhenNone, says when there is none.
	 */
	public void promptForRewardsGift(boolean tellWhenNone)
	{
		Vector<Gift> gifts = giftsToOffer();
		if (gifts.isEmpty())
		{
			if (tellWhenNone)
				DlgMessage.showMessage(this, SP.getRS("No_Gifts_Available"), SP.getRS("Gift_Available_Title"),
						JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		Gift gift = (Gift) DlgList.showDialog(this, SP.getRS("sel_gift"), SP.getRS("Gift_Available_Title"), gifts.toArray(),
				gifts.firstElement());
		if (gift == null)
			return;
		StyleTable table = ((PaSales) paBody).tblStyles;
		table.beginUpdate();
		try
		{
			int row = table.addSku(gift.getSkuidx(), 1, false, false);
			if (row > -1)
			{
				((StyleLine) table.getItemAt(row)).setGift(gift);
				table.setDisc(MultiLineDisc.REWARDS_REASON, 100, row, true, false, -1, 0, MultiLineDisc.MessageCode.NORMAL, 0, false, gift.getName());
			}
		}
		finally
		{
			table.endUpdate();
		}
		showRewardsIcons();
	}

	/**
	 * The gifts of the rewards account that are not on the sale yet.
	 */
	private Vector<Gift> giftsToOffer()
	{
		Vector<Gift> gifts = new Vector<Gift>();
		if (rewardsApiManager.getAccount() != null)
			for (Gift gift : rewardsApiManager.getAccount().getAvailableGifts())
				if (((PaSales) paBody).tblStyles.getGifts().stream().noneMatch(g -> g.getGiftId() == gift.getGiftId()))
					gifts.add(gift);
		return gifts;
	}

	/**
	 * Reads the rewards account of the attached person and shows the rewards and gift icons.
	 */
	public void loadRewards()
	{
		rewardsApiManager.loadAccount(XMLUtils.getLongValue(person, "peridx"));
		showRewardsIcons();
	}

	private void showRewardsIcons()
	{
		((PaSales) paBody).lRewards.setVisible(rewardsApiManager.getAccount() != null);
		((PaSales) paBody).lGift.setVisible(!giftsToOffer().isEmpty());
	}

	/**
	 * Rewards are given back when lines of a sale are returned while a rewards account is attached.
	 */
	public boolean shouldReturnRewards()
	{
		return returningSale && rewardsApiManager.getAccount() != null;
	}

	/**
	 * The coupon applied to the sale; null when none.
	 */
	public Coupon getCoupon()
	{
		return coupon;
	}

	/**
	 * The code of the coupon applied; "" when none.
	 */
	public String getCouponCode()
	{
		return coupon == null ? "" : coupon.getCode();
	}

	/**
	 * Puts the active coupon of the code on the sale in place of the coupon before; "" or an unknown
	 * code leaves the sale without coupon.
	 */
	public void setCouponCode(String code)
	{
		StyleTable table = ((PaSales) paBody).tblStyles;
		table.beginUpdate();
		try
		{
			removeDiscLines(table, DiscLine::isCoupon);
			coupon = code == null || code.trim().isEmpty() ? null : Coupon.find(code);
			applyCoupon();
		}
		finally
		{
			table.endUpdate();
		}
		((PaSalesFoot) paFoot).lCoupon.setText(getCouponCode());
		((PaSales) paBody).lCoupons.setVisible(coupon != null);
	}

	/**
	 * Gives the sale's coupon, as a coupon discount (reason 849), to the lines that take customer
	 * discounts (of its style, when it has one) and have none yet; runs again whenever the lines
	 * change (AttachedLoyaltyCards.fixUpAmounts), so lines added later take it too.
	 */
	void applyCoupon()
	{
		StyleTable table = ((PaSales) paBody).tblStyles;
		for (int row = 0; coupon != null && row < table.getRowCount(); row++)
		{
			Object line = table.getItemAt(row);
			if (line instanceof StyleLine && takesCustomerDiscount((StyleLine) line) && coupon.appliesTo(((StyleLine) line).getStyleidx())
					&& ((StyleLine) line).getDiscLines().stream().noneMatch(d -> d.isCoupon() && d.isNew()))
				table.setDisc(MultiLineDisc.COUPON_REASON, coupon.getDiscPer(), row, true, false, -1, 0, MultiLineDisc.MessageCode.NORMAL, 0,
						false, coupon.getName());
		}
	}

	/**
	 * A line takes loyalty and coupon discounts when it is new, valid and sold, no gift voucher or
	 * reward gift, of a colour that allows discounts, and has no discount that allows no further.
	 */
	static boolean takesCustomerDiscount(StyleLine line)
	{
		return line.isNew() && line.isValid() && line.getQty() > 0 && line.getGift() == null && !line.getSkuPrice().stopDiscountsClr()
				&& !VoucherUtils.isVoucher(line.getSkuidx()) && line.allowsFurtherDiscounts();
	}

	/**
	 * Takes the new discount rows that pass the test off the lines. Their deals stay in the table's
	 * list, as those of deleted lines do.
	 */
	static void removeDiscLines(StyleTable table, Predicate<DiscLine> which)
	{
		Vector<Object> data = table.model.getData();
		boolean removed = false;
		for (int i = data.size() - 1; i >= 0; i--)
			if (data.elementAt(i) instanceof DiscLine && ((DiscLine) data.elementAt(i)).isNew() && which.test((DiscLine) data.elementAt(i)))
			{
				DiscLine line = (DiscLine) data.remove(i);
				line.getStyleParent().removeDisc(line);
				line.getDiscParent().getDiscLines().remove(line);
				removed = true;
			}
		if (removed)
			table.model.fireTableDataChanged();
	}

	/**
	 * What the promotion engine is told of the sale besides its lines and person: the transaction
	 * type and the store.
	 */
	public Map<String, String> generatePromoEngineExtraProperties()
	{
		Map<String, String> props = new HashMap<String, String>();
		props.put("transType", String.valueOf(transType));
		props.put("storeIdx", String.valueOf(sParams.getStoreIdx()));
		return props;
	}

	// Sales reps, fit sessions and associations

	public void setSalesRepViaData(long peridx)
	{
		salesRep = new SalesRep(peridx, sParams);
	}

	/**
	 * Shows the sale's sales rep under the lines; blank when there is none.
	 */
	public void manageSalesRepLabel()
	{
		((PaSales) paBody).lSalesRep.setText(salesRep.getPeridx() == 0 ? "" : SP.getRS("SalesRep") + ": " + salesRep.getName());
	}

	public void setMyFitSessionId(String id)
	{
		myFitSessionId = id;
	}

	/**
	 * One empty slot per association group; a new vector, as lines keep the one last chosen.
	 */
	public void addToAscVector(int count)
	{
		associations = new Vector<Association>();
		associations.setSize(count);
	}

	public void setAscAtPosition(int pos, Association association)
	{
		if (pos >= associations.size())
			associations.setSize(pos + 1);
		associations.set(pos, association);
	}

	/**
	 * The associations chosen, one a group, for the lines of the type ("selected" or "all"),
	 * starting from those of the first of these lines; null when cancelled or when there is
	 * nothing to choose from (no groups, head office not reached).
	 */
	public Vector<Association> changeAssociationByLine(StyleTable table, StringBuffer type)
	{
		Vector<Association> current = null;
		int[] rows = table.getSelectedRows();
		if (type.toString().equals("all") || rows.length == 0)
			rows = IntStream.range(0, table.getRowCount()).toArray();
		for (int row : rows)
			if (table.getItemAt(row) instanceof StyleLine)
			{
				current = ((StyleLine) table.getItemAt(row)).getAssociations();
				break;
			}
		// the screen reads the current associations by group position: no more of them than the groups it
		// shows (a group with neither id nor name is left out)
		Element groups = SP.sParams.OnlineQueryProvider.getOnlineQuery("getGrandParents", "").getXML();
		int count = 0;
		for (Object group : groups == null ? List.of() : groups.getChildren())
			if (XMLUtils.getLongValue((Element) group, "rcidx") != 0 || !XMLUtils.getValue((Element) group, "name").isEmpty())
				count++;
		if (count == 0)
			return null;
		if (current != null && current.size() > count)
			current = new Vector<Association>(current.subList(0, count));
		associations = new Vector<Association>();
		new AssociationSelectionScreen(this, current).setVisible(true);
		// OK fills every slot (a row left blank with a blank association), cancel none
		return associations.isEmpty() || associations.contains(null) ? null : associations;
	}

	/**
	 * Asks for one of the store's sales reps (active people marked as sales reps of this store);
	 * null when cancelled or the store has none. For the whole sale the rep becomes the sale's rep.
	 */
	public SalesRep changeSalesRepByLine(boolean wholeSale)
	{
		Vector<SalesRep> reps = new Vector<SalesRep>();
		SalesRep current = null;
		try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT PERIDX FROM PERSON WHERE IS_SALES_REP = 1 AND \"ACTIVE\" = 1 "
				+ "AND WIDX = ? ORDER BY FIRSTNAME, SURNAME", sParams.getStoreIdx()))
		{
			while (sql.next())
			{
				reps.add(new SalesRep(sql.getLong(1), sParams));
				if (reps.lastElement().getPeridx() == salesRep.getPeridx())
					current = reps.lastElement();
			}
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
		}
		if (reps.isEmpty())
		{
			DlgMessage.showMessage(this, SP.getRS("no_sales_reps"), SP.getRS("Change_Sales_Rep"), JOptionPane.WARNING_MESSAGE);
			return null;
		}
		SalesRep rep = (SalesRep) DlgList.showDialog(this, SP.getRS("sel_srep"), SP.getRS("Change_Sales_Rep"), reps.toArray(),
				current);
		if (rep != null && wholeSale)
		{
			salesRep = rep;
			manageSalesRepLabel();
		}
		return rep;
	}

	/**
	 * Asks for the sales rep of the whole sale (Alt+S when reps are not kept by line); every line
	 * takes it.
	 */
	public void changeSalesRep()
	{
		SalesRep rep = changeSalesRepByLine(true);
		if (rep == null)
			return;
		StyleTable table = ((PaSales) paBody).tblStyles;
		for (int i = 0; i < table.getRowCount(); i++)
		{
			if (table.getItemAt(i) instanceof StyleLine)
			{
				table.model.setSalesRep(i, rep.getPeridx(), rep.getName());
				table.model.fireTableCellUpdated(i, StyleTableModel.SALES_SALESREP);
			}
		}
	}

	// Transaction state and actions

	/**
	 * Loads the earlier transaction with this docket number (the code of a "D" scan); with byId
	 * the code is its id (VHIDX, the code of an "I" scan).
	 */
	public boolean populate(String code, boolean byId)
	{
		return populate(code, byId, false);
	}

	/**
	 * Loads an earlier transaction by its docket number, or by its id when byId, from the store
	 * database or else the head office. A held sale (heldSale) comes back as the sale to go on
	 * with; any other must be complete and shows read-only as that transaction (transRoot,
	 * transnum, docknum, vhidx), its lines to be returned. False when there is no such
	 * transaction, it does not load, or the current lines are kept.
	 */
	public boolean populate(String code, boolean byId, boolean heldSale)
	{
		PaSales body = (PaSales) paBody;
		if (body.tblStyles.getRowCount() > 0)
		{
			voidTrans(true);
			if (body.tblStyles.getRowCount() > 0)
				return false;
		}
		String type = byId ? "trans" : "docket";
		Element trans = XMLLocal.getElement(sParams.conn, type, code.trim());
		if (trans == null && sParams.checkIConn())
			trans = XMLLocal.getElement(sParams.iconn, type, code.trim());
		if (trans == null || XMLUtils.getLongValue(trans, "complete") != (heldSale ? 0 : 1))
			return false;
		voidTrans(false);
		recallSale = heldSale;
		transRoot = trans;
		vhidx = XMLUtils.getLongValue(trans, "vhidx");
		if (!heldSale)
		{
			transnum = XMLUtils.getValue(trans, "trans_number");
			docknum = XMLUtils.getValue(trans, "docket_number");
		}
		setTransType((int) XMLUtils.getLongValue(trans, "tr_type"));
		if (heldSale)
			// the held lines' notes are saved again with the sale they become
			for (Object style : trans.getChild("styles").getChildren("style"))
				for (Object note : ((Element) style).getChildren("note"))
					((Element) note).removeAttribute("logidx");
		body.tblStyles.setPopulatingRecall(heldSale);
		if (!body.tblStyles.populate(trans))
		{
			voidTrans(false);
			return false;
		}
		if (XMLUtils.hasValue(trans, "peridx"))
		{
			setPerson(XMLLocal.getElement(sParams.conn, "person", XMLUtils.getValue(trans, "peridx")));
			// with their rewards account, which returned lines give back to; on a sale to go on with also its icons
			// and their loyalty cards, whose discounts, not held, are worked out again
			if (heldSale)
			{
				loadRewards();
				addAllLoyaltyCards(true);
				body.tblStyles.beginUpdate();
				body.tblStyles.endUpdate();
			}
			else
				rewardsApiManager.loadAccount(XMLUtils.getLongValue(person, "peridx"));
		}
		if (heldSale)
		{
			salesRep = new SalesRep(XMLUtils.getLongValue(trans, "srepidx"), sParams);
			manageSalesRepLabel();
			// the fit session the sale was held with
			myFitSessionId = XMLUtils.getValue(trans, "myfit_session_id");
			((PaSalesFoot) paFoot).setSelfFit(XMLUtils.getLongValue(trans, "self_fit"));
			// the coupon, kept as the code of its discount rows
			for (Object disc : trans.getChild("styles").getChildren("discount"))
				if (XMLUtils.getLongValue((Element) disc, "reasonidx") == MultiLineDisc.COUPON_REASON)
				{
					setCouponCode(XMLUtils.getValue((Element) disc, "descrip2"));
					break;
				}
		}
		else
		{
			// nothing is sold again: the lines can only be returned
			setEditable(false);
			((PaSalesFoot) paFoot).bPayment.setEnabled(false);
		}
		return true;
	}

	/**
	 * True when the sale was recalled from hold.
	 */
	public boolean isRecallSale()
	{
		return recallSale;
	}

	public boolean isReturningSale()
	{
		return returningSale;
	}

	/**
	 * True when the lines mix sales and returns.
	 */
	public boolean isExchange()
	{
		return ((PaSales) paBody).tblStyles.isExchange();
	}

	/**
	 * True while a floor-to-door order is being refunded (no items may be added).
	 */
	public boolean isRefundFloorToDoorOrder()
	{
		return refundFloorToDoorOrder;
	}

	/**
	 * True while an existing web order is edited (no items may be added).
	 */
	public boolean isWebOrderUpdate()
	{
		return webOrderUpdate;
	}

	/**
	 * True when the loaded customer order is on hold.
	 */
	public boolean isCustOrderOnHold()
	{
		return custOrderOnHold;
	}

	/**
	 * True while a modal dialog of this screen is showing.
	 */
	public boolean isModalChildVisible()
	{
		for (Window w : getOwnedWindows())
			if (w instanceof Dialog && ((Dialog) w).isModal() && w.isVisible())
				return true;
		return false;
	}

	/**
	 * F7 Return is enabled when there are lines to return: in a sale or debtor sale, and in a layby
	 * once it is complete.
	 */
	public void setReturnEnabled()
	{
		boolean hasLines = ((PaSales) paBody).tblStyles.getRowCount() > 0;
		((PaSalesFoot) paFoot).bReturn.setEnabled(hasLines
				&& (transType == 239 || transType == 556 || (TransTypes.isLayby(transType) && lbsoComplete)));
	}

	/**
	 * The store that raised the loaded order (layby, special order, customer order); only it may
	 * change or cancel the order.
	 */
	public void setFromWidx(long widx)
	{
		fromWidx = widx;
	}

	public long getFromWidx()
	{
		return fromWidx;
	}

	/**
	 * The store that owns the loaded customer order; 0 when none is loaded.
	 */
	public long getOwnerWidx()
	{
		return ownerWidx;
	}

	/**
	 * The next layby payment falls LB_PAY_DAYS (STOREPARAMS) from today, not after the due date;
	 * none when the store sets no interval.
	 */
	public void setPaymentDate()
	{
		int days = (int) sParams.storeParam("LB_PAY_DAYS");
		nextPayDate = days > 0 ? dateCalc.daysFromToday(days) : null;
		if (nextPayDate != null && dueDate != null && nextPayDate.after(dueDate))
			nextPayDate = dueDate;
	}

	/**
	 * Finds a transaction of the type with the secondary search and loads the one picked; the
	 * list shows even for a single match.
	 */
	public void secSearch(int trType, String criteria)
	{
		secSearch(trType, criteria, true);
	}

	/**
	 * As secSearch(trType, criteria); showForOne false takes a single match without the list.
	 * Laybys (240) and special orders (243) are searched over search 240; other types use the
	 * search PaSales set on the field. Customer orders (714) are found over search 240 too, or
	 * picked from the held ones (nothing paid yet, the held-sales search PaSales set).
	 */
	public void secSearch(int trType, String criteria, boolean showForOne)
	{
		TransactionSearchField field = ((PaSales) paBody).tfSecSearch;
		if (TransTypes.isLayby(trType) || TransTypes.isSpecialOrder(trType))
		{
			field.setCache(sParams.cacher, 240, "", "", "H.TR_TYPE = " + trType);
			field.setTitleExt("- " + SP.getRS(TransTypes.isLayby(trType) ? "Layby" : "SpecialOrder"));
		}
		else if (TransTypes.isCustOrder(trType))
		{
			Object choice = DlgList.showDialog(this, SP.getRS("Find_Order_Message"), SP.getRS("Customer_Order"),
					new Object[] { SP.getRS("Find_Order"), SP.getRS("Held_Orders") }, null);
			if (choice == null)
				return;
			if (choice.equals(SP.getRS("Held_Orders")))
			{
				BJTextField held = ((PaSales) paBody).tfHeldSales;
				held.clear();
				held.setShowSearchForOneResult(true);
				held.actionSearch();
				if (held.getidx() > 0)
					loadOrder(held.getidx());
				return;
			}
			field.setCache(sParams.cacher, 240, "2412,2403,2404,2405,2406", "", "H.TR_TYPE = 714");
			field.setTitleExt("- " + SP.getRS("Customer_Order"));
		}
		field.clear();
		field.setText(criteria);
		field.setShowSearchForOneResult(showForOne);
		field.actionSearch();
		if (field.getidx() >= 0)
		{
			loadOrder(field.getidx());
			if (trType == 556 && transRoot != null)
			{
				// the account customer of the debtor sale, kept while it is on screen
				((PaSales) paBody).lCustDets.setText(field.getDesc());
				((PaSales) paBody).tfCust.setEnabled(false);
				((PaSales) paBody).tfCustOrderNum.setText(transRoot.getAttributeValue("cust_order_num", ""));
			}
		}
	}

	/**
	 * Loads the transaction with the later ones of its order (same TRANS_NUMBER at its store, or
	 * a payment or pickup at another, oldest first) as one element: the lines of each (later ones adjust the first's lines), their
	 * payments, and a subtrans per transaction, marked layby_cancel on a cancellation. A layby
	 * comes back as 242, a special order as 245; a complete or cancelled one is read-only.
	 */
	private void loadOrder(long orderVhidx)
	{
		PaSales body = (PaSales) paBody;
		voidTrans(false);
		Element root = null;
		int type = 0;
		boolean complete = false, cancelled = false;
		try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT X.VHIDX, X.TR_TYPE, X.COMPLETE, X.LBSO_CANCEL, X.WIDX, "
				+ "X.TRANS_NUMBER, X.DOCKET_NUMBER, X.PERIDX, X.DUE_DATE, X.NEXT_PAY_DATE FROM RET_TRANH H, RET_TRANH X "
				+ "WHERE H.VHIDX = ? AND X.TRANS_NUMBER = H.TRANS_NUMBER AND (X.WIDX = H.WIDX OR X.TR_TYPE IN (241, 242, 244, 245, 715)) "
				+ "AND X.VHIDX >= H.VHIDX "
				+ "ORDER BY X.VHIDX", orderVhidx))
		{
			while (sql.next())
			{
				Element trans = XMLLocal.getElement(sParams.conn, "trans", sql.getString(1));
				if (root == null)
				{
					// an open order is not complete, but its lines are not new
					root = trans.setAttribute("docket_number", sql.getString(7));
					type = sql.getInt(2);
					complete = sql.getInt(3) == 1;
					fromWidx = sql.getLong(5);
					transnum = sql.getString(6);
					docknum = sql.getString(7);
					if (sql.getLong(8) > 0)
						setPerson(XMLLocal.getElement(sParams.conn, "person", sql.getString(8)));
					dueDate = sql.getTimestamp(9);
				}
				else
					for (String name : new String[] { "styles", "payments" })
						for (Object child : trans.getChildren(name).toArray())
							root.addContent(((Element) child).detach());
				Element sub = new Element("subtrans").setAttribute("vhidx", sql.getString(1));
				if (sql.getInt(4) == 1)
				{
					sub.setAttribute("layby_cancel", "1");
					cancelled = true;
				}
				root.addContent(sub);
				// a next payment date still to come is kept; a passed one is set again at payment
				java.util.Date next = sql.getTimestamp(10);
				nextPayDate = next != null && next.after(new java.util.Date()) ? next : null;
			}
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
			root = null;
		}
		lbsoCancel = cancelled;
		lbsoComplete = complete && !cancelled;
		totPaidOrder = root == null ? 0 : body.getLBSOPaid(root.getChildren("payments"));
		if (frameType == 10 && root != null)
			debtorPrices(root);
		// the lines go in also on the debtor screen, whose lines wait for a customer
		body.tblStyles.setEditable(true);
		vhidx = orderVhidx;
		if (root == null || !body.tblStyles.populate(root) || (TransTypes.isCustOrder(type) && !loadCustOrder()))
		{
			voidTrans(false);
			DlgMessage.showMessage(this, SP.getRS("unexpected_error"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		transRoot = root;
		// set after the lines are in: update() turns 242/245 into 241/244 when the total moves; a
		// customer order goes on as 715
		setTransType(TransTypes.isLayby(type) ? 242 : TransTypes.isSpecialOrder(type) ? 245
				: TransTypes.isCustOrder(type) ? 715 : type);
		boolean open = !lbsoComplete && !lbsoCancel;
		setEditable(open);
		((PaSalesFoot) paFoot).bPayment.setEnabled(open);
		body.update();
		setReturnEnabled();
	}

	/**
	 * The debtor screen reads the prices of loaded lines without tax, as the head office prices
	 * them: the saved prices, with tax, are turned back (no extended tax).
	 */
	private static void debtorPrices(Element trans)
	{
		for (Object styles : trans.getChildren("styles"))
			for (Object line : ((Element) styles).getChildren("style"))
			{
				Element style = (Element) line;
				double tax = PosUtils.doubleValInternal(style.getAttributeValue("taxper", "0"));
				for (String price : new String[] { "price", "orig_price" })
					style.setAttribute(price,
							String.valueOf(PosUtils.doubleValInternal(style.getAttributeValue(price, "0")) / (1 + tax / 100)));
				style.setAttribute("taxper", String.valueOf(tax));
				style.setAttribute("ext_taxrate", "0");
			}
	}

	/**
	 * While a layby is being cancelled the screen says so.
	 */
	public void setLaybyCancelling(boolean cancelling)
	{
		((PaSales) paBody).lFeedBack.setText(cancelling ? SP.getRS("Cancel_Layby") : "");
	}

	/**
	 * Refund of a floor-to-door order shipped from elsewhere: once no stocked item is left to
	 * deliver, the order is taken off its despatch location; otherwise the user confirms that the
	 * rest is still delivered from there. true to go on with the refund.
	 */
	public boolean reassignItemsForRefund()
	{
		if (((PaSales) paBody).tblStyles.getStockedOutstandingQty() == 0)
		{
			despatchInfo.setDespatchWidx(0, sParams.getStoreIdx());
			return true;
		}
		return DlgMessage.showMessage(this, SP.getRS("Refund_Rest_Delivered"), SP.getRS("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
	}

	/**
	 * The loaded customer order (a blank one for a new order); never null. Its Timestamp is the
	 * change stamp it was loaded with; when it has been changed elsewhere since, its despatch is
	 * marked ORDER_MODIFIED.
	 */
	public CurrentOrder GetCurrentOrder()
	{
		try
		{
			if (despatchInfo != null && !currentOrder.isUnchanged(false))
				despatchInfo.setTransactionModifiedStatus(DespatchInfo.OrderModifiedStatus.ORDER_MODIFIED);
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
		}
		return currentOrder;
	}

	/**
	 * Locks the record of the loaded customer order for the save under way (until its database
	 * transaction ends); false when the order was changed elsewhere since it was loaded.
	 */
	public boolean GetLock()
	{
		try
		{
			return currentOrder.isUnchanged(true);
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
			return false;
		}
	}

	/**
	 * Takes the record of the loaded customer order (vhidx): its delivery, despatch, owner, hold
	 * and web flags and reference. An open delivery that another store or warehouse (or nobody
	 * yet) ships is refunded here. false when it has no record.
	 */
	private boolean loadCustOrder()
	{
		try
		{
			CurrentOrder order = CurrentOrder.load(vhidx);
			if (order == null)
				return false;
			currentOrder = order;
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
			return false;
		}
		ownerWidx = currentOrder.getOwnerWidx();
		custOrderOnHold = currentOrder.isOnHold();
		webOrderUpdate = currentOrder.isWebOrder();
		deliveryInfo = currentOrder.getDeliveryInfo();
		despatchInfo = currentOrder.getDespatchInfo();
		refundFloorToDoorOrder = !lbsoComplete && despatchInfo.getDespatchType() == null;
		((PaSales) paBody).tfCustOrderNum.setText(currentOrder.getCustomerReference());
		showCustOrderState();
		return true;
	}

	/**
	 * Writes the record of the customer order saved with this header (a new order's own, else the
	 * loaded order's): delivery, despatch and reference; a new order is despatched from this store
	 * when delivered and the store ships from itself. The order's 714 header becomes complete when
	 * complete.
	 */
	public void saveCustOrder(long newVhidx, boolean complete) throws SQLException
	{
		boolean newOrder = vhidx <= 0;
		long orderVhidx = newOrder ? newVhidx : vhidx;
		DeliveryInfo.DeliveryOptions option = deliveryInfo.getDeliveryOption();
		long despatchWidx = despatchInfo != null ? despatchInfo.getDespatchWidx()
				: option != null && option != DeliveryInfo.DeliveryOptions.CUSTOMER_PICKUP && sParams.bShipFromCurrentStore
						? sParams.getStoreIdx() : 0;
		CurrentOrder.save(sParams.conn, orderVhidx, newOrder, deliveryInfo, despatchWidx,
				despatchInfo == null ? null : despatchInfo.getConsignmentNo(), ((PaSales) paBody).tfCustOrderNum.getText().trim());
		try (PreparedStatement ps = sParams.conn.prepareStatement("UPDATE RET_TRANH SET COMPLETE = ? WHERE VHIDX = ?"))
		{
			ps.setInt(1, complete ? 1 : 0);
			ps.setLong(2, orderVhidx);
			ps.executeUpdate();
		}
	}

	/**
	 * Shows the state of the loaded customer order on the footer: on hold, labels to reprint, a
	 * delivery to give to another store.
	 */
	private void showCustOrderState()
	{
		PaSalesFoot foot = (PaSalesFoot) paFoot;
		foot.lOnHold.setVisible(custOrderOnHold);
		foot.bReprintLabels.setEnabled(despatchInfo != null && despatchInfo.getConsignmentNo() != null);
		foot.bReassignOrder.setEnabled(despatchInfo != null && despatchInfo.getDespatchType() != DespatchInfo.DespatchType.CUSTOMER_PICKUP
				&& !lbsoComplete);
	}

	/**
	 * True when a gift voucher is among the rows: vouchers are not returned.
	 */
	public boolean checkGiftVoucherLines(int[] rows)
	{
		return ((PaSales) paBody).tblStyles.checkTableForGiftVouchers(rows);
	}

	/**
	 * True when a return line is among the rows: returns are not returned again.
	 */
	public boolean checkReturnLines(int[] rows)
	{
		return ((PaSales) paBody).tblStyles.checkTableForReturns(rows);
	}

	/**
	 * Turns the lines of the rows into returns, each with its reason, until a reason is not given.
	 * On a loaded earlier transaction the lines not returned then leave the screen and the new
	 * transaction can be edited: it holds the returns and what is sold in exchange, linked to the
	 * earlier one (transnum, docknum, vhidx, transRoot), whose earlier returns limit what may be
	 * returned at payment.
	 */
	public void returnGoods(int[] rows)
	{
		StyleTable table = ((PaSales) paBody).tblStyles;
		// a return from a completed layby or special order is a refund sale, not a change of the order
		int orderType = transType;
		if (lbsoComplete)
			setTransType(239);
		int returned = 0;
		for (int row : rows)
		{
			if (!table.refund(row, this, salesRep.getPeridx() == 0 ? null : salesRep))
				break;
			returned++;
		}
		if (returned == 0)
		{
			setTransType(orderType);
			return;
		}
		if (docknum != null && !editable)
		{
			table.setEditable(true);
			Vector<Integer> sold = new Vector<Integer>();
			for (int i = 0; i < table.getRowCount(); i++)
				if (table.getItemAt(i) instanceof StyleLine && !((StyleLine) table.getItemAt(i)).isNew()
						&& ((StyleLine) table.getItemAt(i)).getQty() > 0)
					sold.add(i);
			table.delLines(sold, false, false);
			setEditable(true);
		}
		returningSale = true;
		// the rewards the returned lines give back
		table.beginUpdate();
		table.endUpdate();
		table.showOrHideRefundQtyColumns();
		setReturnEnabled();
	}

	/**
	 * With lines, holds the sale (saved without tenders, to be recalled later) and clears the
	 * screen; without, the held sale picked in the held-sales search is recalled.
	 */
	public void HoldRecall()
	{
		PaSales body = (PaSales) paBody;
		if (body.tblStyles.getRowCount() > 0)
		{
			if (docknum != null)
			{
				DlgMessage.showMessage(this, SP.getRS("cannot_hold_loaded"), SP.getRS("Stop"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (body.tblStyles.isEditing())
				body.tblStyles.getCellEditor().stopCellEditing();
			try
			{
				body.doPayments.hold(transType);
			}
			catch (SQLException e)
			{
				PosUtils.logError(e);
				DlgMessage.showMessage(this, SP.getRS("hold_not_saved"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			voidTrans(false);
			return;
		}
		body.tfHeldSales.clear();
		body.tfHeldSales.setShowSearchForOneResult(true);
		body.tfHeldSales.actionSearch();
		if (body.tfHeldSales.getidx() > 0 && !populate(body.tfHeldSales.getidxStr(), true, true))
			DlgMessage.showMessage(this, SP.getRS("recall_failed"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Reserves the stocked lines of the sale for the attached person at this store, when the stock
	 * available (StyleTable.setStkAvailability) covers what all lines of each sku want; otherwise reports the
	 * quantities that are not available and reserves nothing. A reserved sale is cleared.
	 */
	public void reserveStk()
	{
		StyleTable table = ((PaSales) paBody).tblStyles;
		Vector<StyleLine> lines = new Vector<StyleLine>();
		for (StyleLine line : table.getStyleLines())
			if (line.getStkFlag() == 1 && line.getQty() > 0)
				lines.add(line);
		if (lines.isEmpty())
			return;
		if (getPerson().getAttribute("peridx") == null)
		{
			DlgMessage.showMessage(this, SP.getRS("reserve_needs_person"), SP.getRS("Reserve_Stock"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (!table.setStkAvailability())
			return;
		// what is wanted of each sku, over all its lines, against what is available of it
		Map<Long, StyleLine> skuLines = new LinkedHashMap<Long, StyleLine>();
		Map<Long, Double> wanted = new HashMap<Long, Double>(), available = new HashMap<Long, Double>();
		for (StyleLine line : lines)
		{
			skuLines.putIfAbsent(line.getSkuidx(), line);
			wanted.merge(line.getSkuidx(), line.getQty(), Double::sum);
			// offline each line's quantity is confirmed on its own
			available.merge(line.getSkuidx(), line.getQty(StyleLine.QTY_AVAIL), Double::sum);
		}
		// online the stock of a sku is put only on its first line, capped by that line's quantity
		if (sParams.root != null)
			for (Object sku : sParams.root.getChildren("sku"))
				available.put(Long.valueOf(((Element) sku).getAttributeValue("skuidx")), PosUtils.doubleValInternal(((Element) sku).getText()));
		StringBuilder unavailable = new StringBuilder();
		for (StyleLine line : skuLines.values())
			if (available.get(line.getSkuidx()) < wanted.get(line.getSkuidx()))
				unavailable.append('\n').append(SP.getRS("reserve_short", line.stylecode, line.clrcode, line.size,
						StoreParams.qtyFormat.format(wanted.get(line.getSkuidx())),
						StoreParams.qtyFormat.format(Math.max(available.get(line.getSkuidx()), 0))));
		if (unavailable.length() > 0)
		{
			DlgMessage.showMessage(this, SP.getRS("reserve_unavailable", unavailable.toString()), SP.getRS("Reserve_Stock"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		try
		{
			saveReservation(lines);
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
			DlgMessage.showMessage(this, SP.getRS("reserve_not_saved"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		DlgMessage.showMessage(this, SP.getRS("reserve_done"), SP.getRS("Reserve_Stock"), JOptionPane.INFORMATION_MESSAGE);
		voidTrans(false);
	}

	/**
	 * Records the lines as stock reserved for the attached person, in one database transaction.
	 */
	private void saveReservation(Vector<StyleLine> lines) throws SQLException
	{
		sParams.conn.setAutoCommit(false);
		try
		{
			for (StyleLine line : lines)
				try (PreparedStatement ps = sParams.conn.prepareStatement("INSERT INTO STOCK_RESERVE (RESIDX, WIDX, SKUIDX, PERIDX, QTY, "
						+ "MEMIDX, RESERVE_DATE) VALUES (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)"))
				{
					ps.setLong(1, sParams.nextVal("XSTOCK_RESERVE"));
					ps.setLong(2, sParams.getStoreIdx());
					ps.setLong(3, line.getSkuidx());
					ps.setLong(4, XMLUtils.getLongValue(getPerson(), "peridx"));
					ps.setDouble(5, line.getQty());
					ps.setLong(6, getUser().getMemidx());
					ps.executeUpdate();
				}
			sParams.conn.commit();
		}
		catch (SQLException e)
		{
			sParams.conn.rollback();
			throw e;
		}
		finally
		{
			sParams.conn.setAutoCommit(true);
		}
	}

	/**
	 * Adds a kit's products to the debtor sale, unpriced until the head office prices them.
	 */
	public void kitEntryDebtor()
	{
		addKit();
	}

	public void kitEntryCustOrder()
	{
		// an order that takes no scanned items takes no kit either
		String refusal = isRefundFloorToDoorOrder() ? "cannot_insert_item_on_refund_order" : isWebOrderUpdate()
				? "cannot_insert_item_on_existing_web_order" : isCustOrderOnHold() ? "Cannot_insert_item_on_hold_order" : null;
		if (refusal != null)
			DlgMessage.showMessage(this, SP.getRS(refusal, "\n"), SP.getRS("Stop"), JOptionPane.ERROR_MESSAGE);
		else if (((PaSales) paBody).checkChangeOrder(transType))
			addKit();
	}

	/**
	 * Kit entry of debtor sales and customer orders: the user picks a kit of the KITS table and
	 * each of its products is added to the lines with its quantity, as if scanned.
	 */
	private void addKit()
	{
		StyleTable table = ((PaSales) paBody).tblStyles;
		try
		{
			Vector<String> kits = new Vector<String>();
			try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT DISTINCT KIT_CODE FROM KITS ORDER BY KIT_CODE"))
			{
				while (sql.next())
					kits.add(sql.getString(1));
			}
			Object kit = DlgList.showDialog(this, SP.getRS("Select_Kit"), SP.getRS("Kit_entry"), kits.toArray(), null);
			if (kit == null)
				return;
			try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT (SELECT MIN(B.CODE) FROM DEFAULT_BARCODE B WHERE B.SKUIDX = "
					+ "K.SKUIDX), K.QTY FROM KITS K WHERE K.KIT_CODE = ? ORDER BY K.SKUIDX", kit))
			{
				while (sql.next())
					table.addEAN(sql.getString(1) + "," + StoreParams.qtyFormat.format(sql.getDouble(2)), true, frameType != 10);
			}
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
		}
	}

	/**
	 * Alt+R: gives the loaded open delivery to another store or warehouse to ship, or takes it for
	 * this store; saved at once.
	 */
	public void reassignDespatchLocation()
	{
		if (despatchInfo == null || despatchInfo.getDespatchType() == DespatchInfo.DespatchType.CUSTOMER_PICKUP || lbsoComplete)
			return;
		Vector<String> names = new Vector<String>();
		Vector<Long> widxs = new Vector<Long>();
		try
		{
			try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT WIDX, CODE, NAME FROM WHSE WHERE WIDX <> ? ORDER BY CODE",
					despatchInfo.getDespatchWidx()))
			{
				while (sql.next())
				{
					widxs.add(sql.getLong(1));
					names.add(sql.getString(2) + "  " + sql.getString(3));
				}
			}
			Object choice = DlgList.showDialog(this, SP.getRS("Reassign_Order_To"), SP.getRS("Alt_R_Reassign_Order"), names.toArray(),
					null);
			if (choice == null)
				return;
			currentOrder.reassign(widxs.get(names.indexOf(choice)));
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
			DlgMessage.showMessage(this, SP.getRS("unexpected_error"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
		}
		refundFloorToDoorOrder = despatchInfo.getDespatchType() == null;
		showCustOrderState();
	}
}
