package de.dfki.tecs.ps.service.misc;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread with Shutdown functionality
 * 
 */
public abstract class ShutThread extends Thread {

	private static final Logger log = LoggerFactory.getLogger(ShutThread.class);

	private boolean started = false;
	private volatile boolean shutdown = false;
	private volatile boolean waitingShutdown = false;
	private final ArrayList<ShutThread> interrupts = new ArrayList<>();
	/**
	 * Once true, addInterrupt shuts a new thread down at once instead of queuing it, so late
	 * registrations are not lost.
	 */
	private boolean finishedInterrupts = false;

	private Exception failedBy;

	/**
	 * Every dependency must already be alive, otherwise this throws.
	 */
	protected ShutThread(String name, ShutThread... dependencies) {
		this(name);
		for(ShutThread t:dependencies){
			shutsdownWith(t);
		}
	}
	
	protected final void addInterrupt(ShutThread st) {
		synchronized (interrupts) {
			if (finishedInterrupts) {
				st.shutdown();
			} else {
				interrupts.add(st);
			}
		}
	}

	/**
	 * creates a ShutThread with the given thread name
	 * 
	 * @param name
	 */
	protected ShutThread(String name) {
		super(name);
	}

	/**
	 * if the shutdown signal is invoked, then the dependency will be shut
	 * down...
	 * the dependency thread must be started!
	 * 
	 * @param t
	 */
	public final void shutsdownWith(ShutThread t) {
		// Registration happens on a helper thread and may finish after this returns.
		if(t.isAlive()){
			new InterruptRegisterThread(this, t).start();
		}else{
			throw new RuntimeException("Expecting Thread "+t.getName()+" to be running...");
		}
		
	}

	/**
	 * called when the shutdown signal is received, from the thread that
	 * delivers the signal.
	 * 
	 * Between this Method and onShutdown, the running Thread of this ShutThread
	 * may be running until shutdown Signal is recognized.
	 * 
	 */
	public void onShutdownSignal() {
	}

	/**
	 * invoke the Interrupt on the Thread and try to gracefully shut down.
	 * Afterwards, force to kill if nec
	 */
	public final void shutdown() {
		// Returns at once; the helper starts this thread if needed, signals every second and
		// finally kills it.
		final Thread thread = new InterrupterThread("KILL FROM "+Thread.currentThread().getName(),this);
		thread.start();
	}

	/**
	 * sets the shutdown flag and interrupts this thread
	 */
	@SuppressWarnings("deprecation")
	protected final void shutdownInterrupt() {
			// onShutdownSignal runs on the signalling thread before the flag is set.
			onShutdownSignal();
			shutdown = true;
			interrupt();
	}

	/**
	 * Check this Flag in your Code to recognize an shutdown signal
	 * 
	 * @return boolean - is a shutdown signal received
	 */
	public final boolean isShutdown() throws InterruptedException {
		// Meant for this thread only; other callers are logged, not refused.
		if (Thread.currentThread() != this) {
			log.error("Other Thread is accessing shutdown!"
					+ new RuntimeException());
		}
		// Never returns true: an interrupt or the flag throws InterruptedException so execute()
		// unwinds at once.
		if (isInterrupted()) {
			throw new InterruptedException();
		}
		if (shutdown) {
			throw new InterruptedException();
		}
		return shutdown;
	}

	/**
	 * Check this Flag in your Code to recognize an shutdown signal
	 * 
	 * @return boolean - is a shutdown signal received
	 */
	public final boolean isShutdownSignaled() {
		return shutdown;
	}

	/**
	 * method {@link #run()} method executed in seperate thread.
	 * 
	 * Has to terminate immediatly, if the Thread gets interrupted. (""
	 * {@link Thread#isInterrupted()} ==true) returns.
	 * 
	 * But should also check {@link #isShutdown()} and leave the loop.
	 * 
	 * Every {@link InterruptedException} should be propagated straight to
	 * terminate the thread safely.
	 * 
	 * @throws InterruptedException
	 * @throws Exception
	 *             any other exception to notify, that the {@link #execute()}
	 *             method failed!
	 */
	public abstract void execute() throws InterruptedException, Exception;

	public void onShutdown() {
	}

	/**
	 * @return if this Thread is waiting for Shutdown
	 */
	public final boolean isWaitingShutdown() {
		return waitingShutdown;
	}

	/**
	 * sets the Waiting for shutdown flag and blocks until this thread is
	 * interrupted or shut down
	 */
	public final void awaitShutdown() throws InterruptedException {
		// Nobody notifies this private monitor; only the interrupt from shutdownInterrupt ends the
		// wait by making wait throw.
		final Object ntlt = new Object();
		waitingShutdown = true;
		synchronized (ntlt) {
			while(!isShutdown()){
				ntlt.wait();
			}
		}
	}

	public void setWaitingShutdownFlag(){
		waitingShutdown=true;
	}
	
	/**
	 * Blocks until run() has set started, so the thread is really running on return.
	 */
	public void secureStart() throws InterruptedException{
		start();
		synchronized (this) {
			while(!started){
				wait();
			}
		}
	}
	/**
	 * this Thread runs the {@link #execute()} method
	 */
	@Override
	public final void run() {
		if (Thread.currentThread() != this) {
			throw new RuntimeException("ShutThread can only run itself!");
		}
		synchronized (this) {
			started = true;
			this.notifyAll();
		}
		try {
			execute();
		} catch (InterruptedException ie) {
			if (!shutdown) {
				throw new RuntimeException(
						"Thread has not been shut down using 'shutdown'", ie);
			}
		} catch (Exception e) {
			// Kept for isFailed and getFailedBy, not rethrown.
			failedBy = e;
		} finally {
			// Runs however execute() ended: closes registration, starts a killer for each
			// registered thread, and calls onShutdown last even if that fails.
			try {
				synchronized (interrupts) {
					finishedInterrupts = true;
					if (failedBy != null && !interrupts.isEmpty()) {
						log.error(getName()
								+ " failed with unexpected exception"
								+ failedBy, failedBy);
					}
					for (ShutThread st : interrupts) {
						log.debug(getName() + " kills dependency " + st);
						new InterrupterThread("Dependency KILL FROM "+getName(), st).start();						
					}
					interrupts.clear();
				}
			} finally {
				onShutdown();
			}
		}
	}

	/**
	 * allows to check if this thread failed with an exception (true), which
	 * {@link #getFailedBy()} returns
	 * 
	 * @see #getFailedBy()
	 * @return true if an exception occured
	 */
	public final boolean isFailed() {
		return failedBy != null;
	}

	/**
	 * allows to check, if this thread executed with an error. The exception
	 * will be the one, that should be thrown by run
	 * 
	 * @see #isFailed()
	 * @return the exception thrown by run, if an Exception occured or null
	 */
	public final Exception getFailedBy() {
		return failedBy;
	}

	@SuppressWarnings( { "deprecation", "unused" })
	public void kill() {
		// Deprecated Thread.stop; the last resort InterrupterThread uses after more than 20
		// signals.
		stop();
	}
	
	@Override
	public String toString() {
		return getName();
	}

}
