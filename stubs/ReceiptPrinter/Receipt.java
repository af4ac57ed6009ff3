/*
 * Stand-in for the Receipt class of the outside receipt printer library (package
 * ReceiptPrinter). Instead of a printer it writes each docket as text to the receipt folder of
 * pos.properties.
 */
package ReceiptPrinter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import jpos.PosFrame;

import org.jdom.Element;

/**
 * One print job on the receipt printer.
 */
public class Receipt {
    private PosFrame frame;
    private String title;
    private boolean pOpt1;
    private DocketConnection conn;
    private long vhidx;
    private boolean pOpt2;
    private StringBuilder text = new StringBuilder();

    /**
     * vhidx is the sale the docket is for, 0 for a pick list.
     */
    public Receipt(PosFrame frame, String title, boolean pOpt1, DocketConnection conn, long vhidx, boolean pOpt2) {
        this.frame = frame;
        this.title = title;
        this.pOpt1 = pOpt1;
        this.conn = conn;
        this.vhidx = vhidx;
        this.pOpt2 = pOpt2;
    }

    /**
     * Prints the pick list of the customer order in transRoot: the items still to be handed over,
     * with their quantity.
     */
    public void printCustOrderPicklist(Element transRoot) {
        // the quantity ordered and taken of each line, later lines adding to the line they adjust
        Map<String, double[]> qtys = new LinkedHashMap<String, double[]>();
        Map<String, Element> firsts = new LinkedHashMap<String, Element>();
        for (Object styles : transRoot.getChildren("styles")) {
            for (Object o : ((Element) styles).getChildren("style")) {
                Element style = (Element) o;
                String key = style.getAttributeValue("orig_vshidx", style.getAttributeValue("vshidx"));
                firsts.putIfAbsent(key, style);
                double[] q = qtys.computeIfAbsent(key, k -> new double[2]);
                q[0] += jpos.PosUtils.doubleValInternal(style.getText());
                q[1] += jpos.PosUtils.doubleValInternal(style.getAttributeValue("taken", "0"));
            }
        }
        print(title);
        print("Pick list  order " + transRoot.getAttributeValue("trans_number") + "  docket "
            + transRoot.getAttributeValue("docket_number"));
        print("----------------------------------------");
        for (Map.Entry<String, double[]> line : qtys.entrySet()) {
            double outstanding = line.getValue()[0] - line.getValue()[1];
            if (outstanding > 0) {
                Element style = firsts.get(line.getKey());
                print(String.format("%6s  %s %s", jpos.StoreParams.qtyFormat.format(outstanding),
                    style.getAttributeValue("descrip1", ""), style.getAttributeValue("descrip2", "")).trim());
            }
        }
    }

    /**
     * Prints the text (lines separated by newlines).
     */
    public void print(String pText) {
        text.append(pText).append('\n');
    }

    /**
     * Ends the print job: the printed text becomes a docket-*.txt file in the receipt folder.
     */
    public void close() {
        try {
            conn.getFolder().mkdirs();
            Files.write(Files.createTempFile(conn.getFolder().toPath(), "docket-", ".txt"),
                text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            jpos.PosUtils.logError(e);
        }
    }
}
