/*
 * Stand-in for the rewards service behind jpos.rewards.RewardsApiManager. Its members' accounts
 * are the rows of REWARDS_ACCOUNTS (program, lifetime points, rewards balance in money) and their
 * gifts the rows of REWARDS_GIFTS. The tier follows the points: Gold from 1000 points, else Member,
 * whose points accrue on full-price lines only. Redeeming takes from the balance and marks the
 * gifts taken; it is refused when the balance is short or a gift is not the member's to take.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import jpos.SP;
import jpos.SqlQuery;
import jpos.rewards.Gift;
import jpos.rewards.RewardsAccount;
import jpos.rewards.RewardsProgram;
import jpos.rewards.RewardsTier;

public class RewardsService {
    private static final int GOLD_POINTS = 1000;

    /** The member's account; null when the person has none. */
    public static RewardsAccount getAccount(long peridx) throws SQLException {
        Connection conn = SP.sParams.conn;
        String program;
        int points;
        double balance;
        try (SqlQuery sql = new SqlQuery(conn, "SELECT PROGRAM, POINTS, BALANCE FROM REWARDS_ACCOUNTS WHERE PERIDX = ?", peridx)) {
            if (!sql.next())
                return null;
            program = sql.getString("PROGRAM");
            points = sql.getInt("POINTS");
            balance = sql.getDouble("BALANCE");
        }
        Vector<Gift> gifts = new Vector<Gift>();
        try (SqlQuery sql = new SqlQuery(conn, "SELECT GIFTIDX, NAME, SKUIDX FROM REWARDS_GIFTS WHERE PERIDX = ? AND REDEEMED = 0 "
                + "ORDER BY GIFTIDX", peridx)) {
            while (sql.next())
                gifts.add(new Gift(sql.getLong(1), sql.getString(2), sql.getLong(3)));
        }
        RewardsTier tier = points >= GOLD_POINTS ? new RewardsTier("Gold", false) : new RewardsTier("Member", true);
        return new RewardsAccount(tier, program == null ? null : new RewardsProgram(program), gifts, balance);
    }

    /** Takes the amount from the balance and the gifts; null when done, else why not. */
    public static synchronized String redeem(long peridx, double amount, List<Long> giftIds) throws SQLException {
        RewardsAccount account = getAccount(peridx);
        if (account == null)
            return "No rewards account for person " + peridx + ".";
        if (Math.round(amount * 100) > Math.round(account.getBalance() * 100))
            return "The balance is " + String.format("%.2f", account.getBalance()) + ".";
        for (long id : giftIds) {
            boolean available = false;
            for (Gift gift : account.getAvailableGifts())
                available |= gift.getGiftId() == id;
            if (!available)
                return "Gift " + id + " is not available.";
        }
        Connection conn = SP.sParams.conn;
        try (PreparedStatement ps = conn.prepareStatement("UPDATE REWARDS_ACCOUNTS SET BALANCE = BALANCE - ? WHERE PERIDX = ?")) {
            ps.setDouble(1, amount);
            ps.setLong(2, peridx);
            ps.executeUpdate();
        }
        for (long id : giftIds)
            try (PreparedStatement ps = conn.prepareStatement("UPDATE REWARDS_GIFTS SET REDEEMED = 1 WHERE GIFTIDX = ?")) {
                ps.setLong(1, id);
                ps.executeUpdate();
            }
        return null;
    }
}
