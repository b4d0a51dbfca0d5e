package de.dfki.tecs.shutthread;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Thread which can be shutdown, by interrupting it without having to worry
 * about ThreadDeath. It is of thumb to implement the method 'execute' as follows:
 * <ul>
 * <li>Do NOT catch InterruptedException</li>
 * <li>and/or Do NOT call interrupt()</li>
 * <li>Do not use synchronized with THIS monitor in case</li>
 * <li>During Socket communications etc. use a keep alive thread to interrupt it<br>which calls shutdown from outside.</li>
 * </ul> 
 *
 */
public abstract class ShutThread extends Thread
{
    private static final Logger log = LoggerFactory.getLogger(ShutThread.class);
    private boolean started = false;
    private volatile boolean shutdown = false;
    private volatile boolean waitingShutdown = false;
    /**
     * Threads to shut down when this one ends. They are guarded by the list's own monitor, not by
     * this thread's.
     */
    private final ArrayList<ShutThread> interrupts = new ArrayList<ShutThread>();
    private boolean finishedInterrupts = false;
    private Exception failedBy;
    
    protected final void addInterrupt(ShutThread st)
    {
        synchronized(interrupts)
        {
            // Once run has handled the list, late registrations are shut down at once instead of
            // being kept.
            if(finishedInterrupts)
            {
                st.shutdown();
            }
            else
            {
                interrupts.add(st);
            }
        }
    }
    
    /**
     * This thread will be interrupted to shutdown if the given dependency threads dies.
     * Dependency threads must have been started already.
     * 
     * @param name
     * @param dependencies
     */
    protected ShutThread(String name, ShutThread ... dependencies)
    {
        this(name);
        for(ShutThread t : dependencies)
        {
            // Each dependency must be alive right now, or shutsdownWith throws a RuntimeException.
            shutsdownWith(t);
        }
    }
    
    protected ShutThread(String name)
    {
        super(name);
    }
    
    public final void shutsdownWith(ShutThread t)
    {
        if(t.isAlive())
        {
            // Registration happens on a helper thread, so it may finish after the constructor
            // returns. If t ends first, addInterrupt still shuts this thread down.
            new InterruptRegisterThread(this,t).start();
        }
        else
        {
            throw new RuntimeException("Expecting Thread "+t.getName()+" to be running...");
        }
    }
    
    public void onShutdownSignal()
    {
        // called if shutdown will be called
    }

    /**
     * To shutdown a thread call this method from another thread.
     * The thread will be started if possible and interrupted.
     * <p>
     * Do not call this from the thread which should be shutdown!!!
     */
    public final void shutdown()
    {
        // The name records which thread asked for the shutdown. The interrupter does the waiting,
        // so the caller returns at once.
        Thread t = new InterrupterThread("KILL FROM " + currentThread().getName(),this);
        t.start();
    }
    
    protected final void shutdownInterrupt()
    {
        // This runs on the interrupter thread, once per retry, before the flag is set.
        onShutdownSignal();
        // The flag is set before the interrupt, so run treats the resulting InterruptedException
        // as a requested shutdown.
        shutdown = true;
        interrupt();
    }
    /**
     * Returns true if a shutdown request has been signaled.
     * Do not use this to kill the thread, but instead use @see {@link #isShutdown()}
     * @return has a shutdown request been signaled ?
     */
    public final boolean isShutdownSignaled()
    {
        return shutdown;
    }
    
    /**
     * Only call this from thread execute itself!!!!
     * <p>
     * This method should be used as follows:
     * <pre>
     * try
     * {
     *  //do work incl. InterruptedExceptions
     *  while ( !isShutdown() )
     *  {
     *      //work and work
     *  }
     * }
     * catch (InterruptedException e)
     * {
     *      //let the thread die ...
     * }
     * </pre>
     * @return false; a shutdown signal is reported by throwing instead.
     * @throws InterruptedException if the thread has been interrupted or the shutdown signal was given.
     */
    public final boolean isShutdown() throws InterruptedException
    {
        if(currentThread() != this)
        {
            // Another caller is only logged; the checks below still read this thread's interrupt
            // status and flag.
            log.error("Other Thread is accessing shutdown!"+new RuntimeException());
        }
        if(isInterrupted())
        {
            throw new InterruptedException();
        }
        if(shutdown)
        {
            throw new InterruptedException();
        }
        // This can only return false, because a set flag has already thrown.
        return shutdown;
    }
    
    public abstract void execute() throws InterruptedException, Exception;
    
    public void onShutdown()
    {
        /*
         * Called from within the thread to signal
         * that the shutdown work is required.
         * It is called after the interrupts have been notified
         */
    }
    
    /**
     * Only call this from the thread which should shutdown which
     * wants to wait for another thread to shutdown
     * 
     * @return if someone is waiting for the shutdown of this thread.
     */
    public final boolean isWaitingShutdown()
    {
        return waitingShutdown;
    }
    
    /**
     * Only call this from the thread which should be able to shutdown with 'shutdown'
     * @throws InterruptedException
     */
    public final void awaitShutdown() throws InterruptedException
    {
        // The monitor is local and nobody can notify it. The wait ends only through an interrupt,
        // which throws from wait.
        Object monitor = new Object();
        waitingShutdown = true;
        synchronized(monitor)
        {
            while(!isShutdown())
            {
                monitor.wait();
            }
        }
    }
    
    /**
     * Only to be called if you wait for the shutdown yourself instead of using awaitShutdown!
     */
    public void setWaitingShutdownFlag()
    {
        //make sure WaitingShutdown is true in any case
        waitingShutdown = true;
    }
    
    /**
     * Starts this thread and waits for it to run.
     * Hints: you might have synchronization when starting
     * @throws InterruptedException 
     */
    public void secureStart() throws InterruptedException
    {
        start();
        synchronized(this)
        {
            // The loop guards against spurious wakeups. started is set in run under the same
            // monitor.
            while(!started)
            {
                wait();
            }
        }
    }
    
    @Override
    public final void run()
    {
        if(currentThread() != this)
        {
            // Calling run directly would execute on the caller's thread, so it is refused.
            throw new RuntimeException("ShutThread can only run itself!");
        }
        synchronized(this)
        {
            started = true;
            notifyAll();
        }
        try
        {
            execute();
        }
        catch (InterruptedException e)
        {
            //true by contract
            if(!shutdown)
            {
                // An interrupt without a shutdown request becomes a RuntimeException. The finally
                // block still shuts down dependents.
                throw new RuntimeException("Thread has not been shut down using 'shutdown'",e);
            }
        }
        catch(Exception e)
        {
            // Failures are recorded, not rethrown, and dependents are shut down as usual.
            failedBy = e;
        }
        finally
        {
            try
            {
                synchronized(interrupts)
                {
                    finishedInterrupts = true;
                    if(failedBy != null)
                    {
                        if(!interrupts.isEmpty())
                        {
                            // Logged only when dependents are shut down because of the failure.
                            log.error(getName()+" failed with unexpected exception"+failedBy,failedBy);
                        }
                    }

                    for(ShutThread st : interrupts)
                    {
                        log.debug(getName()+" kills dependency "+st);
                        // Each dependent gets its own interrupter, so an unresponsive one does not
                        // delay the others.
                        new InterrupterThread("Dependency KILL FROM "+getName(), st).start();
                    }
                    interrupts.clear();
                }
            }
            finally
            {
                // Runs even if shutting down dependents throws.
                onShutdown();
            }
        }
    }

    /**
     * @return true if execute has thrown an unexpected exception
     */
    public final boolean isFailed()
    {
        return failedBy != null;
    }

    public final Exception getFailedBy()
    {
        return failedBy;
    }
    
    @SuppressWarnings("deprecation")
    public void kill()
    {
        // last resort: forcibly stops the thread
        stop();
    }
    
    @Override
    public String toString()
    {
        return getName();
    }
}
