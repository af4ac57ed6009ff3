package jpos.person;

/**
 * A country, by its code; the email and phone rules of a person depend on it.
 */
public class Country {
    private String code;

    public Country(String code) {
        this.code = code;
    }
}
