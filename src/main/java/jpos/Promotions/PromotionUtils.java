package jpos.Promotions;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jpos.DiscLine;
import jpos.MultiLineDisc;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.StyleLine;
import jpos.StyleTable;

import org.jdom.Element;

/**
 * The promotion (discount) engine of the sale lines: the active promotions of the store database,
 * each a percentage off the lines of its styles.
 */
public class PromotionUtils {
    /**
     * Promotions read by processTransaction, each {@code <promotion promoidx name disc_per>} with
     * {@code <style styleidx>} children; null means read them again on the next run.
     */
    private static Vector<Element> promotions = null;
    /** The discount reason of promotion discounts (DISCOUNT_REASONS). */
    private static final long PROMOTION_REASON = 848;

    /**
     * Runs when StyleTable loads and when a new sale starts. Drops any promotions cached earlier,
     * so the next transaction reads the current ones.
     */
    public static void preInitialiseDiscountEngine() {
        promotions = null;
    }

    /**
     * Applies the promotions to the new, sold, discountable lines of their styles; a promotion
     * matching no line leaves the lines alone. Nothing runs when promotions are not enabled.
     */
    public static void processTransaction(StyleTable table, String peridx, boolean promotionsEnabled,
            Map<String, String> extraProps) {
        if (!promotionsEnabled) {
            return;
        }
        for (Element promotion : getPromotions()) {
            Vector<StyleLine> lines = new Vector<StyleLine>();
            for (StyleLine line : table.getStyleLines()) {
                if (line.isNew() && line.getQty() > 0 && !line.getSkuPrice().stopDiscountsClr()
                        && hasStyle(promotion, line.getStyleidx())) {
                    lines.add(line);
                }
            }
            if (lines.size() > 0) {
                applyPromotion(table, promotion, lines);
            }
        }
    }

    private static boolean hasStyle(Element promotion, long styleidx) {
        for (Object style : promotion.getChildren("style")) {
            if (((Element) style).getAttributeValue("styleidx").equals(String.valueOf(styleidx))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The active promotions with their styles; read once until preInitialiseDiscountEngine. A
     * database error is logged and gives none for this run.
     */
    private static List<Element> getPromotions() {
        if (promotions == null) {
            Vector<Element> read = new Vector<Element>();
            try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT P.PROMOIDX, P.NAME, P.DISC_PER, S.STYLEIDX "
                    + "FROM PROMOTIONS P, PROMOTION_STYLES S WHERE S.PROMOIDX = P.PROMOIDX AND P.\"ACTIVE\" = 1 "
                    + "ORDER BY P.PROMOIDX")) {
                Element promotion = null;
                while (sql.next()) {
                    String promoidx = String.valueOf(sql.getLong(1));
                    if (promotion == null || !promotion.getAttributeValue("promoidx").equals(promoidx)) {
                        promotion = new Element("promotion");
                        promotion.setAttribute("promoidx", promoidx);
                        promotion.setAttribute("name", StringUtils.nullToEmpty(sql.getString(2)));
                        promotion.setAttribute("disc_per", String.valueOf(sql.getDouble(3)));
                        read.add(promotion);
                    }
                    promotion.addContent(new Element("style").setAttribute("styleidx", String.valueOf(sql.getLong(4))));
                }
            } catch (SQLException e) {
                PosUtils.logError(e);
                return read;
            }
            promotions = read;
        }
        return promotions;
    }

    /**
     * Puts the promotion's discount on the lines as promotion discount lines (one MultiLineDisc a
     * line, as StyleTable.setDisc gives promotions).
     */
    private static void applyPromotion(StyleTable table, Element promotion, Vector<StyleLine> lines) {
        long promoidx = Long.parseLong(promotion.getAttributeValue("promoidx"));
        double discPer = Double.parseDouble(promotion.getAttributeValue("disc_per"));
        for (StyleLine line : lines) {
            // a line keeps the promotion it has; one with a discount that allows no more takes none,
            // unless it had this promotion when it was held
            if (hasPromotion(line, promoidx) || !line.allowsFurtherDiscounts() && line.getAttachedPromoIdx() != promoidx) {
                continue;
            }
            for (int row = 0; row < table.getRowCount(); row++) {
                if (table.getItemAt(row) == line) {
                    line.setAttachedPromoIdx(promoidx);
                    table.setDisc(PROMOTION_REASON, discPer, row, true, false, -1, promoidx, MultiLineDisc.MessageCode.NORMAL, 0,
                            false, promotion.getAttributeValue("name"));
                    break;
                }
            }
        }
    }

    private static boolean hasPromotion(StyleLine line, long promoidx) {
        for (DiscLine disc : line.getDiscLines()) {
            if (disc.isPromotion() && disc.getDiscParent().getPromotionIdx() == promoidx) {
                return true;
            }
        }
        return false;
    }
}
