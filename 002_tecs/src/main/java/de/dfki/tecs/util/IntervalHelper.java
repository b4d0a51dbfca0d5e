package de.dfki.tecs.util;

public class IntervalHelper {
    private volatile long interval;
    private long lastInterval;

    public IntervalHelper(long interval) {
        this.interval = interval;
        this.lastInterval = 0;
    }

    /**
     * Resets the internal clock when the interval is due.
     * @return true when within the next interval and if the internal was restarted.
     */
    public boolean shouldExecute() {
        // A negative interval disables execution completely.
        if(this.interval < 0)
            return false;
        long now = System.currentTimeMillis();
        // The comparison is strict: with interval 1000 and the last run at t, the next true comes
        // at t+1001 at the earliest. lastInterval starts at 0, so the first call returns true.
        if (now - lastInterval > interval) {
            lastInterval = now;
            return true;
        }
        return false;
    }

    public void ifExecute(Runnable run) {
        if (shouldExecute())
            run.run();
    }

    public void setExecuteInterval(long interval) {
        this.interval = interval;
    }

    public long getExecuteInterval() {
        return interval;
    }

    /**
     * Restarts the internal clock without checking the interval.
     */
    public void reset() {
        this.lastInterval = System.currentTimeMillis();
    }

    /**
     * Returns the number of milliseconds until the interval is over
     * @return 0 or interval which is remaining
     */
    public long getRemaining() {
        long now = System.currentTimeMillis();
        long diff = now - lastInterval;
        // Example: interval 1000 with 300 ms elapsed gives 700. A negative interval always gives
        // 0.
        if (diff >= interval)
            return 0;
        return interval - diff;
    }

    @Override
    public String toString() {
        return "IntervalHelper{" +
                "executeInterval=" + interval +
                '}';
    }
}
