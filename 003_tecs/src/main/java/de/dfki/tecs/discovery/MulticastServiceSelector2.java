/*
 * Finds one advertised service. selectAsync starts a ServiceDiscoverer thread on the default group
 * and port with the configured type regex and no context filter. It completes the returned future
 * with the first descriptor the acceptor takes, or with an empty Optional after DEFAULT_TIMEOUT
 * ms. The builder defaults to accepting every service of any type.
 */
package de.dfki.tecs.discovery;

import de.dfki.tecs.basetypes.ServiceDescriptor;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Selects the first service advertised on the default group and port whose type matches and
 * that the acceptor accepts.
 */
public class MulticastServiceSelector2 {

    public static final long DEFAULT_TIMEOUT = 3000;
    private final Acceptor acceptor;
    private final String typeRegex;

    public static class Builder {
        private Acceptor acceptor = Acceptor.ALL_ACCEPTOR;
        private String typeRegex = ".*";

        public Builder setAcceptor(Acceptor acceptor) {
            this.acceptor = acceptor;
            return this;
        }

        public Builder setTypeRegex(String typeRegex) {
            this.typeRegex = typeRegex;
            return this;
        }

        public MulticastServiceSelector2 build() {
            return new MulticastServiceSelector2(acceptor, typeRegex);
        }
    }

    private MulticastServiceSelector2(Acceptor acceptor, String typeRegex) {
        this.acceptor = acceptor;
        this.typeRegex = typeRegex;
    }

    public static Builder create() {
        return new Builder();
    }

    /**
     * @return completes with the first accepted service, or empty after DEFAULT_TIMEOUT ms
     */
    public CompletableFuture<Optional<ServiceDescriptor>> selectAsync() {
        CompletableFuture<Optional<ServiceDescriptor>> future = new CompletableFuture<>();
        ServiceDiscoverer discoverer = new ServiceDiscoverer(DiscoverySettings.DEFAULT_MULTICAST_ADDRESS,
                DiscoverySettings.DEFAULT_MULTICAST_PORT, typeRegex, null, event -> {
                    for (ServiceDescriptor sd : event.getServices()) {
                        // The isDone check keeps later advertisements from reaching the acceptor
                        // once a service has been chosen or the timeout has fired.
                        if (!future.isDone() && acceptor.accept(sd)) {
                            future.complete(Optional.of(sd));
                            return;
                        }
                    }
                });
        Thread thread = discoverer.createThread();
        // Registered before the thread starts, this interrupts the listener however the future
        // completes: by a match, by the timeout or by a caller's cancel.
        future.whenComplete((sd, ex) -> thread.interrupt());
        thread.start();
        // completeOnTimeout returns this same future, so the timeout also triggers the interrupt
        // above.
        return future.completeOnTimeout(Optional.empty(), DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
    }
}
