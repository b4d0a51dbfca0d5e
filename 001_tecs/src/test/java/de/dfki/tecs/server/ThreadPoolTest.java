/*
 * Exercises the ShutThread lifecycle and ThreadPool. A pool of two workers tied to a parent thread
 * runs queued jobs, and its workers stop once the parent is shut down. A thread with a dependency
 * is signalled to shut down, without failing itself, when that dependency's execute throws. Kill
 * ends a thread that never looks at shutdown or interrupts. Every wait is bounded by join or latch
 * timeouts and a 30-second test timeout, so a hang shows up as a failure.
 */
package de.dfki.tecs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dfki.tecs.shutthread.ShutThread;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest
{
    /**
     * Blocks in awaitShutdown until shut down, so its whole life is controlled from outside; it
     * serves as the pool's parent and as the dependent in the dependency test.
     */
    private static class Waiting extends ShutThread
    {
        Waiting(String name, ShutThread... dependencies)
        {
            super(name, dependencies);
        }

        @Override
        public void execute() throws InterruptedException
        {
            awaitShutdown();
        }
    }

    @Test(timeout = 30_000)
    public void poolRunsJobsAndItsWorkersStopWithTheParent() throws Exception
    {
        Waiting parent = new Waiting("parent");
        parent.secureStart();
        ThreadPool pool = new ThreadPool(2, parent);
        pool.secureStart();

        // Queued first; the assertions later expect all twelve following jobs to finish and the
        // pool not to be marked failed, so a throwing job must not stop a worker or the pool.
        pool.enqueue(() -> { throw new IllegalStateException("a failing job leaves its worker running"); });
        // both workers wait at the barrier, so each of them runs one of these jobs
        CyclicBarrier barrier = new CyclicBarrier(2);
        // Collects the distinct threads that ran jobs; the barrier needs two different threads,
        // and the size check of exactly 2 shows the pool used no more than its two workers.
        Set<Thread> workers = ConcurrentHashMap.newKeySet();
        CountDownLatch done = new CountDownLatch(12);
        for (int i = 0; i < 12; i++)
        {
            // Only jobs 0 and 1 meet at the barrier; if one worker took both, the second could
            // never start while the first waits, and done would time out.
            boolean meet = i < 2;
            pool.enqueue(() -> {
                workers.add(Thread.currentThread());
                if (meet)
                {
                    try
                    {
                        barrier.await();
                    }
                    catch (Exception e)
                    {
                        // A barrier failure leaves done short of zero for this job, so the
                        // ten-second await below fails instead of the test hanging.
                        throw new RuntimeException(e);
                    }
                }
                done.countDown();
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(2, workers.size());

        // Only the parent is shut down; the joins and isAlive checks confirm that the pool and
        // each worker stop on their own.
        parent.shutdown();
        pool.join(10_000);
        for (Thread worker : workers)
            worker.join(10_000);
        assertFalse(pool.isAlive());
        for (Thread worker : workers)
            assertFalse(worker.isAlive());
        assertFalse(pool.isFailed());
    }

    @Test(timeout = 30_000)
    public void dependentIsShutDownWhenItsDependencyFails() throws Exception
    {
        CountDownLatch fail = new CountDownLatch(1);
        ShutThread dependency = new ShutThread("dependency")
        {
            @Override
            public void execute() throws Exception
            {
                fail.await();
                throw new Exception("failed");
            }
        };
        dependency.secureStart();
        Waiting dependent = new Waiting("dependent", dependency);
        dependent.start();

        // Releases the dependency so it throws; the dependent is then expected to end as shut
        // down, not failed, and the dependency keeps the exception in getFailedBy.
        fail.countDown();
        dependency.join(10_000);
        dependent.join(10_000);
        assertTrue(dependency.isFailed());
        assertEquals("failed", dependency.getFailedBy().getMessage());
        assertFalse(dependent.isAlive());
        assertTrue(dependent.isShutdownSignaled());
        assertFalse(dependent.isFailed());
    }

    @Test(timeout = 30_000)
    public void killStopsAThreadThatIgnoresShutdown() throws Exception
    {
        ShutThread stubborn = new ShutThread("stubborn")
        {
            @Override
            public void execute()
            {
                // Clears every interrupt in a busy loop, so neither shutdown signals nor
                // interrupts end execute; the test relies on kill alone to stop it.
                while (true)
                    Thread.interrupted();
            }
        };
        stubborn.secureStart();
        stubborn.kill();
        stubborn.join(10_000);
        assertFalse(stubborn.isAlive());
    }
}
