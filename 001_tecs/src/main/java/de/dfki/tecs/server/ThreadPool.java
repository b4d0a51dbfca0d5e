/*
 * Runs submitted Runnables on a fixed number of worker threads that all take from one shared
 * unbounded blocking queue. Callers pass work to enqueue. Once the backlog reaches the warning
 * threshold, enqueue also logs each worker's state. The workers are created and started only when
 * the pool thread itself runs execute, which then blocks until shutdown. Each worker is built with
 * the pool as its dependency, so the workers are shut down when the pool thread ends.
 */
package de.dfki.tecs.server;

import de.dfki.tecs.shutthread.ShutThread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPool extends ShutThread
{
    private static final Logger log = LoggerFactory.getLogger(ThreadPool.class);
    
    /**
     * Backlog size at or above which enqueue logs the overload; with 49 jobs already queued, the
     * next add makes the size 50 and triggers it.
     */
    private static int THREADPOOL_OVERLOAD_WARNING = 50;
    
    private class ThreadPoolThread extends ShutThread
    {
        private boolean running = false;
        private long startjob = 0;
        private double avgruntime = 0;
        
        public ThreadPoolThread()
        {
            super("ThreadPoolThread", ThreadPool.this);
        }

        @Override
        public void execute() throws InterruptedException, Exception
        {
            while (!isShutdown())
            {
                // take blocks while the queue is empty; an interrupt from shutdown ends the wait
                // with InterruptedException, which leaves execute and ends the worker.
                Runnable r = jobs.take();
                try
                {
                    startjob = System.currentTimeMillis();
                    running = true;
                    r.run();
                    running = false;
                    // Averaging with weight one half: an old average of 40 ms and a job of 100 ms
                    // give 70 ms.
                    avgruntime = 0.5*avgruntime + 0.5*(System.currentTimeMillis() - startjob);
                }
                catch(Exception e)
                {
                    // A failing job only resets the flag and is logged, so the worker keeps
                    // serving the queue; the average is not updated for it.
                    running = false;
                    log.warn("ThreadPoolJob "+r.getClass()+" canceled due to exception "+e.getMessage(),e);
                }
            }
        }

        public boolean isRunning()
        {
            return running;
        }

        public long getStartjob()
        {
            return startjob;
        }

        public double getAvgruntime()
        {
            return avgruntime;
        }
    }
    
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<Runnable>();
    private final ThreadPoolThread[] threads;
    
    public ThreadPool(int threads, ShutThread parent)
    {
        super("ThreadPool for "+parent,parent);
        // Slots stay null until execute fills them, which is how enqueue detects a pool that has
        // not started.
        this.threads = new ThreadPoolThread[threads];
    }

    public void enqueue(Runnable r)
    {
        jobs.add(r);
        
        int size = jobs.size();
        if(size >= THREADPOOL_OVERLOAD_WARNING )
        {
            log.warn("ThreadPool is overloaded with work "+size);
            for(int i=0;i<threads.length;i++)
            {
                if(threads[i] == null)
                {
                    log.warn("The ThreadPool is not started yet!");
                    return;
                }
                
                if(threads[i].isRunning())
                {
                    long runtime = System.currentTimeMillis() - threads[i].getStartjob();
                    log.debug("Thread "+i+" is "+threads[i].getState()+", Running: "+runtime+"ms, Avg: "+threads[i].getAvgruntime()+"ms");
                }
                else
                {
                    log.debug("Thread "+i+" is waiting for a job");
                }
            }
        }
    }
    
    @Override
    public void execute() throws InterruptedException, Exception
    {
        for(int i=0;i<threads.length;i++)
        {
            // Workers are built here, on the pool's own running thread, because their constructor
            // registers the pool as a dependency, which must already be alive.
            threads[i] = new ThreadPoolThread();
            threads[i].start();
        }
        
        awaitShutdown();
    }
}
