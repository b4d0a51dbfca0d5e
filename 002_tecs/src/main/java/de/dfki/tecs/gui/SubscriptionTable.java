package de.dfki.tecs.gui;

import de.dfki.tecs.ps.service.ConnectionInfo;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wrapper for a table to show events of connections.
 * This class holds connection informations for easier access
 * and access in eventhandler.
 */
public class SubscriptionTable {
    /** Mapping of producer uuid and forwarder specific information */
    private HashMap<String, ConnectionInfo> connectionInfo;
    
    /** Timer for eventhandler. */
    private final Timer subscriptionTimer; 
    
    
    /** Task for eventhandler. */
    private TimerTask subscriptionInfoTask;
    
    /**
     * Constructor of wrapperclass.
     */
    public SubscriptionTable(){
        connectionInfo = new HashMap<>();
        subscriptionTimer =new Timer();
    }
    
    /**
     * Provides all information about a connection given by identifier.
     * @param identifier connection dependent identifier
     * @return ConnectionInfo object containing the information
     */
    public ConnectionInfo getInfo(Object identifier){
        return connectionInfo.get(identifier);
    }
    
    /**
     * Provides all information about a connection given by identifier.
     * @param identifier connection dependent identifier
     * @return ConnectionInfo object containing the information
     */
    public ConnectionInfo getByIdentifier(Object identifier){
        ConnectionInfo info = null;
        for (ConnectionInfo buff: connectionInfo.values()) {
            if(buff.identifier.equals(identifier))
                info= buff;
            
        }
        return info;
    }
    
    
    /**
     * Adds a ConnectionInfo object to wrapper class.
     * @param identifier unique key for information
     * @param info object containing connection specific information
     */
    public void put(String identifier, ConnectionInfo info){
        connectionInfo.put(identifier, info);
    }
    
    /**
     * Removes a ConnectionInfo object from wrapper class.
     * @param info object containing connection specific information
     */
    public void remove(ConnectionInfo info){
        connectionInfo.values().remove(info);
    }
    
    /**
     * Provides the number of connections.
     * @return int representing stored connections
     */
    public int size(){
        return connectionInfo.size();
    }
}
