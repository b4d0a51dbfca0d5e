package de.dfki.tecs.gui;

import de.dfki.tecs.basetypes.AdvertiseEvent;
import de.dfki.tecs.basetypes.ServiceDescriptor;
import de.dfki.tecs.basetypes.Version;
import de.dfki.tecs.discovery.ServiceDiscoverer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Callback for service discovery in an GUI tabel.
 * 
 * Adds and updates entries in the table.
 */
public class ServiceDiscovererCallback implements ServiceDiscoverer.Callback {
    
    /** Table service entries are listed on.*/
    private JTable table;
    
    /** Table model of given JTable. */
    private DefaultTableModel tableModel;
    
    /** Column number containing unique uuid of service. */
    private int identifiercolumn = 0;
    
    /** ServiceDescriptor containing all available information 
     * of services mapped to their uuid. */
    private Map<String, ServiceDescriptor> descriptorMap;

    
    /** Timer to check for outdated entries. */
    private final Timer timer = new Timer();
    
    /** Lock for discoverycallback. */
    private static final Lock lock = new ReentrantLock();
    
    /** Mapping of services uuid to their row index in table. */
    private Map<String, Integer> uuidToRow;
    
    /** Mapping of services uuid to time last appearance. */
    private Map<String, Long> uuidToTime; 
    
    /** Time a non resending entries will be kept.*/
    private int lastreceived = 11;

    /**
     * Constructor of service discovery callback.
     * 
     * Initializes the callback containing a table for data to be listed and
     * maps for fast access to entries.
     * 
     * @param table the JTable data is listed on
     */
    public ServiceDiscovererCallback(JTable table){
        
        uuidToRow = new HashMap<>();
        uuidToTime = new HashMap<>();
        descriptorMap = new HashMap<>();
        
        this.table = table;
        tableModel = (DefaultTableModel) table.getModel();
        
        this.table.getColumnModel().getColumn(2).setMaxWidth(75); // Version 
        this.table.getColumnModel().getColumn(4).setMinWidth(100); // Last Received 
        this.table.getColumnModel().getColumn(4).setMaxWidth(100); 

        // The table is changed on the Swing event thread only, like the additions below.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(() -> checkOutdatedEntries());
            }
        }, 1000, 1000);
    }

    /**
     * Called by discoverer, if service appeared or updated.
     * 
     * Adds the event containing its services to the table.
     * 
     * @param advertiseEvent event holding the discovered services
     * 
     */
    @Override
    public void onDiscovered(final AdvertiseEvent advertiseEvent) {
        for(ServiceDescriptor sd : advertiseEvent.getServices()) 
        {
            lock.lock();
            try
            {
                SwingUtilities.invokeLater(() -> addToTable(sd));
            }
            finally
            {
                lock.unlock();
            } 
        }
    }
    
    /**
     * Adds a ServiceDescriptor as a new entry or update an existing
     * in the table.
     * 
     * @param sd containing all available information
     * for a given entry
     */
    private void addToTable(ServiceDescriptor sd)
    {
        if (!uuidToRow.containsKey(sd.getUuid()))
        {
            Version version = sd.getVersion();
            String versionString = null;
            if (version != null)
                versionString = assembleVersion(version);
            
            tableModel.addRow(new Object[]{sd.getUuid(), sd.getType(),
                        versionString, sd.getUri(), sd.arguments, 0});
            uuidToRow.put(sd.getUuid(), tableModel.getRowCount() - 1);
            descriptorMap.put(sd.getUuid(), sd);
        }
        uuidToTime.put(sd.getUuid(), System.currentTimeMillis());     
        
    }
    
    /**
     * Collects versions parts to one string.
     * 
     * @param version containing up to three parts
     * @return parts of a version in one string separated by dots 
     */
    private String assembleVersion(Version version)
    {
        String versionString = null;
        if (version.isSetMajor()) {
            versionString = Integer.toString(version.getMajor());
        } else versionString = "0";
        if (version.isSetMinor())
            versionString += "." + version.getMinor();
        else versionString += ".0";
        if (version.isSetPatch()) 
            versionString += "." + version.getPatch();
        else versionString += ".0";
        
        return versionString;
    }
    
    /**
     * Check last time appearance of all entries and delete if an interval
     * of 'lastreceived' has passed.
     */
    private void checkOutdatedEntries()
    {
        
        lock.lock();
        try
        {
            long currentTime = System.currentTimeMillis();
            ArrayList<String> uuids = new ArrayList<>();
            for (Map.Entry<String,Long> entry : uuidToTime.entrySet()){
                if(currentTime - entry.getValue() > lastreceived*1000)
                    uuids.add(entry.getKey());
                else updateLastReceived(entry.getKey(), Math.round((currentTime - entry.getValue()) / 1000));
            }

            for(String uuid : uuids)
                removeFromTable(uuid);
            
        }
        finally
        {
            lock.unlock();
        }
    }
    
    /**
     * Remove entry belonging to a uuid from table and its mapping.
     * 
     * @param uuid unique key of service
     */
    private void removeFromTable(String uuid)
    {
         for(int i= tableModel.getRowCount() -1; i>=0; i--) {
            String currentUuid = (String) tableModel.getValueAt(i, identifiercolumn);
             if (currentUuid.equals(uuid)) {
                 tableModel.removeRow(i);
                 removeFromMaps(uuid);
                 descriptorMap.remove(uuid);
             }
        }
    }
    
    /**
     * Removes mapping of a uuid and updates row index mapping.
     * 
     * @param uuid unique key for a service entry
     */
    private void removeFromMaps(String uuid)
    {
        uuidToTime.remove(uuid);
        int row = uuidToRow.get(uuid);
        uuidToRow.remove(uuid);
        for (Map.Entry<String,Integer> entry : uuidToRow.entrySet()){
            if (entry.getValue() >= row) uuidToRow.put(entry.getKey(), entry.getValue()-1);
        }
    }
    
    /**
     * Updates time last appearance of service given by uuid.
     * 
     * @param uuid unique key of service
     * @param seconds passed between current time and last time on table
     */
    private void updateLastReceived(String uuid, int seconds)
    {
        for(int i= tableModel.getRowCount() -1; i>=0; i--) {
            String currentUuid = (String) tableModel.getValueAt(i, identifiercolumn);
            if (currentUuid.equals(uuid)) {
                tableModel.setValueAt(seconds + "s", i, 4);
            }
        }
    }
    
    /**
     * Get arguments for a given service by its entry index in table.
     * 
     * @param selectedRow represents one service entry in table
     * @return complete argument set of chosen service
     */
    public String getArguments(int selectedRow)
    {
        if (selectedRow < 0) // no row selected, e.g. the selected entry was removed
            return "";
        StringBuilder arguments = new StringBuilder();
        ServiceDescriptor sd = descriptorMap.get(tableModel.getValueAt(selectedRow, identifiercolumn));
        if (sd.getArguments() != null && !sd.getArguments().isEmpty()) {
            arguments.append("<html>");
            arguments.append("<table>");
            arguments.append("<tr><th>Name</th><th>Value</th></tr>");
            for (Map.Entry<String, String> entry : sd.getArguments().entrySet()) {
                arguments.append("<tr>");
                arguments.append("<td>");
                arguments.append(entry.getKey());
                arguments.append("</td>");
                arguments.append("<td>");
                arguments.append(entry.getValue());
                arguments.append("</td>");
                arguments.append("</tr>");
            }
            arguments.append("</table></html>");
        } else 
            arguments.append("no arguments available");
       
        return arguments.toString();
    }

}
