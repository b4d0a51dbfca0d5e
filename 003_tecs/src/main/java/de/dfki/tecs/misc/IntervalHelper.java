/*
 * Rate-limits an action by wall-clock time. shouldExecute returns true, and records the time, only
 * when more than executeInterval milliseconds have passed since the last true. For example, with
 * an interval of 1000 and the last true at 5000, it returns true again at 6001. Because lastTime
 * starts at 0, the first call returns true. A negative interval disables it, and reset postpones
 * the next true by a full interval.
 */
package de.dfki.tecs.misc;

public class IntervalHelper {

    private volatile long executeInterval;
    private long lastTime;

    public IntervalHelper(long executeInterval) {
        this.executeInterval = executeInterval;
        lastTime = 0;
    }

    public boolean shouldExecute() {
        if (executeInterval < 0) {
            return false;
        }

        long now = System.currentTimeMillis();

        if (now - lastTime > executeInterval) {
            lastTime = now;
            return true;
        }
        return false;
    }

    public void setExecuteInterval(long executeInterval) {
        this.executeInterval = executeInterval;
    }

    public long getExecuteInterval() {
        return this.executeInterval;
    }

    public void reset() {
        lastTime = System.currentTimeMillis();
    }
}
