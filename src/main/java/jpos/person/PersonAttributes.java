package jpos.person;

/**
 * The attribute definitions a person record can carry.
 */
public class PersonAttributes {
}
