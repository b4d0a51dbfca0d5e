/*
 * Counts how many reconnects are still allowed. A negative attempt count means unlimited, and then
 * shouldReconnect always answers true. Otherwise each true answer uses up one of
 * remainingAttempts, and reset refills the count from reconnectAttempts. The interval is only
 * stored and returned here. Every member is synchronized, so one instance can be shared between
 * threads.
 */
package de.dfki.tecs.misc;

public class ReconnectSettings {

    /**
     * Milliseconds used by the constructors that take no interval; the no-argument constructor
     * also passes -1 attempts, which means unlimited reconnects.
     */
    private static final long DEFAULT_TIME_BETWEEN_CONNECT_ATTEMPTS = 1500;
    private int reconnectAttempts;
    private int remainingAttempts;
    private long reconnectInterval;

    public ReconnectSettings() {
        this(-1, DEFAULT_TIME_BETWEEN_CONNECT_ATTEMPTS);
    }

    public ReconnectSettings(int numOfReconnects) {
        this(numOfReconnects, DEFAULT_TIME_BETWEEN_CONNECT_ATTEMPTS);
    }

    public ReconnectSettings(int numOfReconnects, long reconnectInterval) {
        this.reconnectAttempts = numOfReconnects;
        this.reconnectInterval = reconnectInterval;
        reset();
    }

    /**
     * With 2 attempts the answers are true, true, then false until reset is called.
     */
    public synchronized boolean shouldReconnect() {

        if (reconnectAttempts < 0) {
            return true;
        }

        if (remainingAttempts > 0) {
            remainingAttempts--;
            return true;
        } else {
            return false;
        }

    }

    public synchronized void reset() {
        remainingAttempts = reconnectAttempts;
    }

    @Override
    public synchronized String toString() {
        if (reconnectAttempts < 0) {
            return "Remaining reconnect attempts: infinite";
        } else {
            return "Remaining reconnect attempts: " + this.remainingAttempts;
        }
    }

    public synchronized int getReconnectAttempts() {
        return reconnectAttempts;
    }

    public synchronized int getRemainingAttempts() {
        return remainingAttempts;
    }

    public synchronized void setRemainingAttempts(int remainingAttempts) {
        this.remainingAttempts = remainingAttempts;
    }

    public synchronized long getReconnectInterval() {
        return reconnectInterval;
    }

    /**
     * Changes only the limit; remainingAttempts keeps its value until reset copies the new limit
     * into it.
     */
    public synchronized void setReconnectAttempts(int reconnectAttempts) {
        this.reconnectAttempts = reconnectAttempts;
    }

    public synchronized void setReconnectInterval(long reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

}
