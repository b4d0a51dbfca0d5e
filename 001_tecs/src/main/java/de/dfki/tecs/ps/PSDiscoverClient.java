/*
 * Extends the polling client so that the server address comes from discovery rather than being
 * fixed. Until a TECS-SERVER URI with scheme tecs-ps is known, the host stays auto and initsocket
 * declines to connect. Meanwhile onLoop runs a Discoverer that feeds the DiscoveryTree whenever
 * the state is CONNECT, and on later pumps copies the tree's best URI into host and port.
 * Discovery is stopped as soon as the client is connected or offline.
 */
package de.dfki.tecs.ps;

import de.dfki.tecs.basetypes.Service;
import de.dfki.tecs.discovery.Discoverer;
import de.dfki.tecs.discovery.DiscoveryTree;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PSDiscoverClient extends PSClient {
	private final static Logger log = LoggerFactory.getLogger(PSDiscoverClient.class);
	
	private DiscoveryTree tree = new DiscoveryTree(10_000L);
	private Discoverer discoverer;
	private DiscoveryTree.URIFilterStrategy strategy;
	
	public PSDiscoverClient(String id, DiscoveryTree.URIFilterStrategy strategy) {
		// Starts with host auto and port -1, meaning the server is not yet known.
		super(id, "auto", -1);
		this.strategy = strategy;
	}
	
	public PSDiscoverClient(String id) {
		this(id, DiscoveryTree.REACHABLE(1000));
	}

	
	@Override
	public void connect() {
		URI uri = tree.getBest("TECS-SERVER", "tecs-ps", strategy);
		if (uri == null) {
			setHost("auto");
			setPort(-1);
		} else {
			setHost(uri.getHost());
			setPort(uri.getPort());
		}
		super.connect();
	}
	
	
	/**
	 * disconnect throws while offline, so this works only on a client that has connected; connect
	 * then consults the tree again.
	 */
	public void rediscover() {
		disconnect();
		connect();
	}

	
    private void startDiscovery() {
    	if (discoverer == null) {
    		discoverer = new Discoverer(1000L, new String[]{"TECS-SERVER"});
    		discoverer.setCallback(tree);
    		discoverer.start();
    		log.info("Started Discovering TECS-SERVER");
    	} else {
			URI uri = tree.getBest("TECS-SERVER", "tecs-ps", strategy);
			if (uri == null) {
				setHost("auto");
				setPort(-1);
			} else {
				setHost(uri.getHost());
				setPort(uri.getPort());
			}
    	}
	}
    
    private void stopDiscovery() {
		if (discoverer != null) {
			discoverer.shutdown();
			discoverer = null;
    		log.info("Stopped Discovering TECS-SERVER");
		}
	}
	
	public boolean acceptDiscovery(Service service) {
		return true;
	}
	
	@Override
	protected void onLoop(State state) {
		switch (state) {
		case CONNECT:
			startDiscovery();
			break;
		case OFFLINE:
		case READFRAMESIZE:
		case READFRAME:
			stopDiscovery();
			break;
		default:
			break;
		
		}
	}
	
	@Override
	public void disconnect() {
		super.disconnect();
		stopDiscovery();
	}
}
