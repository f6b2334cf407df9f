package app.core.shared.data.model.sim;

/**
 * A SIM card's data usage: used and limit in megabytes, with their texts, and the period's
 * length and elapsed part in days.
 */
public class SimDataUsage {

    private String usedText;
    private String limitText;
    private int periodLength;
    private int periodElapsed;
    private int used;
    private int limit;

    public String getUsedText() {
        return usedText;
    }

    public String getLimitText() {
        return limitText;
    }

    public int getPeriodLength() {
        return periodLength;
    }

    public int getPeriodElapsed() {
        return periodElapsed;
    }

    public int getUsed() {
        return used;
    }

    public int getLimit() {
        return limit;
    }
}
