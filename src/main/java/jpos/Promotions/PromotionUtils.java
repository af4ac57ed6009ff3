package jpos.Promotions;

import java.util.Map;
import java.util.Vector;

import jpos.StyleTable;

import org.jdom.Element;

/**
 * The promotion (discount) engine of the sale lines.
 */
public class PromotionUtils {
    /**
     * Promotions read by processTransaction; null means read them again on the next run.
     */
    private static Vector<Element> promotions = null;

    /**
     * Runs once when StyleTable loads. Drops any promotions cached earlier, so the first
     * transaction reads the current ones.
     */
    public static void preInitialiseDiscountEngine() {
        promotions = null;
    }

    /**
     * Applies the promotions to the lines of the table.
     */
    public static void processTransaction(StyleTable table, String peridx, boolean promotionsEnabled,
            Map<String, String> extraProps) {
        throw new UnsupportedOperationException("not yet");
    }
}
