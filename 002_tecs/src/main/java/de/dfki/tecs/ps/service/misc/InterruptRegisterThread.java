/*
 * Short-lived thread that registers one ShutThread as an interrupt target of another, so the first
 * is shut down once the second's run ends.
 */
package de.dfki.tecs.ps.service.misc;

/**
 * automatically registers the kill interrupt for dependency
 */
public class InterruptRegisterThread extends ShutThread {

	private final ShutThread interrupt;
	private final ShutThread dependency;

	protected InterruptRegisterThread(ShutThread interrupt,ShutThread dependency) {
		super("InterruptThread for "+interrupt.getName());
		this.interrupt=interrupt;
		this.dependency=dependency;
	}

	@Override
	public void execute() throws InterruptedException, Exception {
		dependency.addInterrupt(interrupt);
	}

	

}
