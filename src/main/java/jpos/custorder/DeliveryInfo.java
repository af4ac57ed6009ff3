package jpos.custorder;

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
    /** Region (state) of the delivery address. */
    private String state = "";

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

    /**
     * Takes the default address from the person.
     */
    public void populateFromPerson(Element person) {
        throw new UnsupportedOperationException("not yet");
    }

    public DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
