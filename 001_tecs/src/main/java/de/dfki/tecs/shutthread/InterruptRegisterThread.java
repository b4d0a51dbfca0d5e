/*
 * Registers, from its own thread, that the interrupt thread is to be shut down when the dependency
 * thread finishes; if it has already finished, addInterrupt shuts it down at once.
 */
package de.dfki.tecs.shutthread;

public class InterruptRegisterThread extends ShutThread
{
    private final ShutThread interrupt;
    private final ShutThread dependency;

    protected InterruptRegisterThread(ShutThread interrupt,
            ShutThread dependency)
    {
        super("InterruptThread for "+interrupt.getName());
        this.interrupt = interrupt;
        this.dependency = dependency;
    }

    @Override
    public void execute() throws InterruptedException, Exception
    {
        dependency.addInterrupt(interrupt);
    }
}
