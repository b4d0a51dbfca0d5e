package de.dfki.tecs.misc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IUDThread {

    private static final Logger log = LoggerFactory.getLogger(IUDThread.class);

    private enum State {INACTIVE, ACTIVE, SHUTDOWN}
    ;

    private State state = State.INACTIVE;
    private Thread thread;
    private boolean daemon = true;

    /**
     * Is called when the thread starts running.
     * This is the place to set up and initialize resources
     */
    public abstract void initialize();

    /**
     * Is called until shutdown() is called
     * This method should return regularly to allow proper shutdown,
     * In addition the interrupted flag should be checked regularly.
     */
    public abstract void update();

    /**
     * Signals that the thread is about to finish. This is the place to clean up
     * connections and close them.
     */
    public abstract void deinitialize();

    protected void run() {
        initialize();

        while (isRunning()) {
            update();
        }

        deinitialize();

        synchronized (this) {
            state = State.INACTIVE;
        }
    }

    public void shutdown() {

        if (!isRunning()) {
            log.warn("Can't shutdown: Not running");
            return;
        }

        synchronized (this) {
            this.state = State.SHUTDOWN;
        }
        this.thread.interrupt();

    }

    public synchronized boolean isReady() {
        return this.state == State.INACTIVE;
    }

    public synchronized boolean isRunning() {
        return this.state == State.ACTIVE;
    }

    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }

    public synchronized IUDThread start() {

        if (!isReady()) {
            throw new IllegalStateException("Can't start thread: Not ready");
        }

        this.thread = new Thread() {
            @Override
            public void run() {
                IUDThread.this.run();
            }

        };

        this.state = State.ACTIVE;
        this.thread.setDaemon(daemon);
        this.thread.start();
        return this;
    }

    public void restart() throws InterruptedException {

        while (!isReady()) {
            shutdown();
            join();
        }

        start();
    }

    public void join() throws InterruptedException {
        synchronized (this) {
            if (thread == null) {
                return;
            }
        }

        thread.join();
    }

    public void join(long ms) throws InterruptedException {
        synchronized (this) {
            if (thread == null) {
                return;
            }
        }
        thread.join(ms);
    }

    public static void sleep(long timeMS) {

        if (timeMS <= 0) {
            return;
        }

        try {
            Thread.sleep(timeMS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized boolean isShuttingDown() {
        return this.state == State.SHUTDOWN;
    }
}
