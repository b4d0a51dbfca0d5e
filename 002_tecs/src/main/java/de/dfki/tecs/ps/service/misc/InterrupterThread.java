/*
 * Drives one ShutThread to stop: starts it if needed, then about once a second signals shutdown
 * and interrupts it while alive; after more than 20 rounds it logs its stack and force-stops it.
 */
package de.dfki.tecs.ps.service.misc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterrupterThread extends Thread {
	
	private static final Logger log = LoggerFactory.getLogger(InterrupterThread.class);
	private final ShutThread kill;

	public InterrupterThread(String name,ShutThread kill) {
		this.kill = kill;
		setName(name);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		try {
			// Starting an already started thread throws IllegalThreadStateException; ignoring it
			// lets this handle running threads too.
			kill.start();
		} catch (IllegalThreadStateException iex) {
		}
		int i = 0;
		while (kill.isAlive()) {
			i++;
			kill.shutdownInterrupt();
			try {
				Thread.sleep(1000);
				if (kill.isAlive()) {
					log.error(kill.getName()+" "+kill.getClass().getName() + " is still alive... try starting "
							+ i + "/20");

				}
			} catch (InterruptedException e) {
			}
			// i passes 20 on the 21st round, roughly 21 seconds after the first signal.
			if (i > 20) {
				StackTraceElement[] deadlock = Thread.getAllStackTraces().get(kill);
				log.error(kill.getName()+" seems to be kill resistent deadlocked on: ");
				if (deadlock != null) {
					for (int s = 0; s < deadlock.length; s++) {
						log.error("\tDeadlock StackEntry" + s + ": "
								+ deadlock[s].getClassName() + "."
								+ deadlock[s].getMethodName() + ":"
								+ deadlock[s].getLineNumber());
					}
				}
				kill.kill();
				log.error("A Thread could not have been killed "
						+ kill.getName());
				return;
			}
		}
	}
}
