package jpos.cachesearches;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;

import org.jdom.Element;

/**
 * Result of a cached search. The search type is "searchIdx|colIds|where": the SEARCH_DEFS row, the
 * SEARCH_COLS ids to show (comma list; empty = the search's own columns) and an extra condition
 * appended to the definition's BASE_SQL as given (an "AND" is put before it when it has none).
 */
public class CacheSearch {
    private Connection conn;
    private String criteria;
    private String searchType;

    public CacheSearch(Connection conn, String criteria, String searchType) {
        this.conn = conn;
        this.criteria = criteria;
        this.searchType = searchType;
    }

    /**
     * The "searchResult" element: data "OK", and in result one "rows" element (attribute title;
     * "heading" children, then a "row" per match with attributes idx, code, desc and a "col" child
     * per column). Null when nothing was found or the search failed.
     */
    public Element getXML() {
        String[] type = searchType.split("\\|", 3);
        try (SqlQuery def = new SqlQuery(conn, "SELECT TITLE, BASE_SQL, ID_EXPR, CODE_EXPR, DESC_EXPR, ORDER_BY FROM SEARCH_DEFS"
                + " WHERE SEARCHIDX = ?", Integer.valueOf(type[0]))) {
            if (!def.next()) {
                PosUtils.logError("No search definition " + type[0]);
                return null;
            }
            String base = def.getString(2);
            Element rows = new Element("rows").setAttribute("title", SP.getRS(def.getString(1)));
            StringBuilder sql = new StringBuilder("SELECT ").append(def.getString(3)).append(", ").append(def.getString(4))
                .append(", ").append(def.getString(5));
            List<String[]> cols = columns(type[0], type.length > 1 ? type[1] : "");
            for (String[] col : cols) {
                rows.addContent(new Element("heading").setText(SP.getRS(col[0])));
                sql.append(", ").append(col[1]);
            }
            sql.append(' ').append(base);
            String where = type.length > 2 ? type[2].trim() : "";
            if (where.length() > 0)
                sql.append(where.toUpperCase().startsWith("AND ") ? " " : " AND ").append(where);
            if (!StringUtils.isNullOrEmpty(def.getString(6)))
                sql.append(" ORDER BY ").append(def.getString(6));
            // every ? of the definition takes the search text
            Object[] params = new Object[base.length() - base.replace("?", "").length()];
            Arrays.fill(params, criteria);
            try (SqlQuery q = new SqlQuery(conn, sql.toString(), params)) {
                while (q.next()) {
                    Element row = new Element("row").setAttribute("idx", q.getString(1))
                        .setAttribute("code", StringUtils.nullToEmpty(q.getString(2)))
                        .setAttribute("desc", StringUtils.nullToEmpty(q.getString(3)));
                    for (int i = 0; i < cols.size(); i++)
                        row.addContent(new Element("col").setText(StringUtils.nullToEmpty(q.getString(4 + i))));
                    rows.addContent(row);
                }
            }
            if (rows.getChildren("row").isEmpty())
                return null;
            Element root = new Element("searchResult");
            root.addContent(new Element("data").setText("OK"));
            root.addContent(new Element("result").addContent(rows));
            return root;
        } catch (Exception e) {
            PosUtils.logError(e);
            return null;
        }
    }

    /**
     * Heading key and expression of each column: the given ids in their order, or the search's own
     * columns when none are given.
     */
    private List<String[]> columns(String searchIdx, String colIds) throws Exception {
        List<String[]> cols = new ArrayList<String[]>();
        if (colIds.trim().length() == 0) {
            try (SqlQuery q = new SqlQuery(conn, "SELECT HEADING, EXPR FROM SEARCH_COLS WHERE SEARCHIDX = ? ORDER BY COLIDX",
                    Integer.valueOf(searchIdx))) {
                while (q.next())
                    cols.add(new String[] { q.getString(1), q.getString(2) });
            }
        } else {
            for (String id : colIds.split(",")) {
                try (SqlQuery q = new SqlQuery(conn, "SELECT HEADING, EXPR FROM SEARCH_COLS WHERE COLIDX = ?",
                        Integer.valueOf(id.trim()))) {
                    if (!q.next())
                        throw new Exception("No search column " + id);
                    cols.add(new String[] { q.getString(1), q.getString(2) });
                }
            }
        }
        return cols;
    }
}
