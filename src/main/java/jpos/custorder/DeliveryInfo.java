package jpos.custorder;

import java.sql.SQLException;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;

import org.jdom.Element;

/**
 * Delivery choice, method and address of a customer order.
 */
public class DeliveryInfo {

    public enum DeliveryOptions {
        DELIVERY,
        SPLIT,
        CUSTOMER_PICKUP
    }

    /**
     * null until an option is chosen.
     */
    private DeliveryOptions deliveryOption;
    private boolean userEdited = false;
    private DeliveryMethod deliveryMethod;
    String name = "";
    String phone = "";
    String address1 = "";
    String address2 = "";
    String city = "";
    /** Region (state) of the delivery address. */
    private String state = "";
    String postcode = "";

    public DeliveryOptions getDeliveryOption() {
        return deliveryOption;
    }

    public void setDeliveryOption(DeliveryOptions deliveryOption) {
        this.deliveryOption = deliveryOption;
    }

    /**
     * true once the user has changed the address.
     */
    public boolean isUserEdited() {
        return userEdited;
    }

    void setUserEdited() {
        userEdited = true;
    }

    /**
     * Takes the name, phone and address of the person (its PERSON row) as the delivery address.
     */
    public void populateFromPerson(Element person) {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT FIRSTNAME, SURNAME, PHONE, ADDRESS1, ADDRESS2, CITY, STATE, "
                + "POSTCODE FROM PERSON WHERE PERIDX = ?", PosUtils.longVal(person.getAttributeValue("peridx", "0")))) {
            if (sql.next()) {
                name = (StringUtils.nullToEmpty(sql.getString(1)) + " " + StringUtils.nullToEmpty(sql.getString(2))).trim();
                phone = StringUtils.nullToEmpty(sql.getString(3));
                address1 = StringUtils.nullToEmpty(sql.getString(4));
                address2 = StringUtils.nullToEmpty(sql.getString(5));
                city = StringUtils.nullToEmpty(sql.getString(6));
                state = StringUtils.nullToEmpty(sql.getString(7));
                postcode = StringUtils.nullToEmpty(sql.getString(8));
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
    }

    public DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }

    void setDeliveryMethod(DeliveryMethod deliveryMethod) {
        this.deliveryMethod = deliveryMethod;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /** The address as printed on a label, one line each part. */
    public String getAddressText() {
        StringBuilder text = new StringBuilder(name);
        for (String part : new String[] { address1, address2, (city + " " + state + " " + postcode).trim(), phone }) {
            if (!part.isEmpty()) {
                text.append('\n').append(part);
            }
        }
        return text.toString();
    }
}
