package jpos.rewards;

/**
 * A rewards program.
 */
public class RewardsProgram {
    private String name;

    public String getName() {
        return name;
    }
}
