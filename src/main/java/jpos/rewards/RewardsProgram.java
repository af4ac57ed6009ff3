/*
 * Holds a rewards program's name, set once and then only read.
 */
package jpos.rewards;

/**
 * A rewards program.
 */
public class RewardsProgram {
    private String name;

    public RewardsProgram(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
