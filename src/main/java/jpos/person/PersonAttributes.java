package jpos.person;

/**
 * The attribute definitions a person record can carry.
 */
public class PersonAttributes {

    public PersonAttributes() {
        throw new UnsupportedOperationException("not yet");
    }
}
