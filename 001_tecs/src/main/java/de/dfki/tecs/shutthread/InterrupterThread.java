/*
 * Repeatedly signals one ShutThread to shut down until that thread dies, starting it first if
 * needed. Each round interrupts the thread and waits one second. After more than 20 rounds it logs
 * the target's stack and stops it forcibly.
 */
package de.dfki.tecs.shutthread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterrupterThread extends Thread
{
    private static final Logger log = LoggerFactory.getLogger(InterrupterThread.class);
    
    private final ShutThread kill;

    public InterrupterThread(String name, ShutThread kill)
    {
        this.kill = kill;
        setName(name);
    }

    @Override
    public void run()
    {
        //ensure it is started
        try
        {
            // An unstarted thread is not alive, so the loop would never run; starting it lets its
            // run and the finally that notifies its dependents take place.
            kill.start();
        }
        catch (@SuppressWarnings("unused") IllegalThreadStateException e)
        {
            //thrown if the thread was already started
        }

        int i = 0;
        while (kill.isAlive())
        {
            i++;
            kill.shutdownInterrupt();
            try
            {
                Thread.sleep(1000);
                if (kill.isAlive())
                {
                    log.error(kill.getName()+" "+kill.getClass().getName()+" is still alive... try starting "+i+"/20");
                }
            }
            catch (@SuppressWarnings("unused") InterruptedException e)
            {
            }
            // i counts rounds, so the forced stop comes in the 21st round, about 21 seconds after
            // the first interrupt.
            if (i > 20)
            {
                // The stack can be null if the thread ended in the meantime.
                StackTraceElement[] deadlock = Thread.getAllStackTraces().get(kill);
                log.error(kill.getName()+" seems to be kill resistent deadlocked on: ");
                if(deadlock != null)
                {
                    for(int s =0;s<deadlock.length;s++)
                    {
                        log.error("\tDeadlock StackEntry"+s+": "+deadlock[s].getClassName()+"."+deadlock[s].getMethodName()+":"+deadlock[s].getLineNumber());
                    }
                }
                kill.kill();
                log.error("A Thread could not have been killed "+kill.getName());
                return;
            }
        }
    }
}
