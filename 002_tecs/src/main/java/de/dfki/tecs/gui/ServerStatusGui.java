/*
 * Shows a Swing window that monitors a publish-subscribe server bus and the services found on the
 * network. The frame registers itself with the bus as a listener. Each OnConnect adds a row to the
 * connections table and stores the connection in a lookup keyed by its address, and each
 * OnDisconnect removes both. One timer refreshes global traffic totals and rates every second.
 * Selecting a row starts a second timer that redraws that connection's per-topic counters. A
 * discovery thread fills the second tab, and every table or label change is posted to the Swing
 * event thread.
 */
package de.dfki.tecs.gui;

import de.dfki.tecs.basetypes.TECSConstants;
import de.dfki.tecs.discovery.ServiceDiscoverer;
import de.dfki.tecs.ps.service.ConnectionInfo;
import de.dfki.tecs.ps.service.GlobalStatistics;
import de.dfki.tecs.ps.service.OnConnect;
import de.dfki.tecs.ps.service.OnDisconnect;
import de.dfki.tecs.ps.service.PSServiceBus;
import de.dfki.tecs.ps.service.misc.BusListener;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple server status gui
 */
public class ServerStatusGui extends javax.swing.JFrame implements BusListener {

    private static final Logger log = LoggerFactory.getLogger(ServerStatusGui.class);

    /**
     * Drives the once-per-second statistics refresh. Its task runs on the timer's own thread, so
     * the work is handed to the event thread with invokeLater.
     */
    private final Timer timer = new Timer();
    /**
     * A separate timer for the subscription panel, so cancelling and purging its tasks never
     * touches the statistics task on the other timer.
     */
    private final Timer subscriptionTimer = new Timer();
    /**
     * The refresh task for the currently selected row. A new task is made on each selection
     * because a cancelled TimerTask cannot be scheduled again.
     */
    private TimerTask subscriptionInfoTask;
    private final PSServiceBus bus;

    /**
     * Latest snapshot of the global counters, taken in updateStatistic.
     */
    private long bytesIn;
    private long bytesOut;
    private long eventsIn;
    private long eventsOut;
    /**
     * The connections table model, kept so bus events can add and remove rows directly.
     */
    private final DefaultTableModel model;
    /**
     * Column index of Address, which holds info.connectionInfo. That value is the key used for
     * every lookup in table.
     */
    private final int identifierColumn = 2;
    /**
     * Maps a connection's address to its ConnectionInfo. Rows in model and entries here are added
     * and removed together on the event thread.
     */
    private SubscriptionTable table;
    private ServiceDiscovererCallback serviceDiscovererCallback;
    /**
     * Unit suffixes for hr. Each index step stands for one more factor of 1000.
     */
    private final String[] endings = new String[]{"", "k", "M", "G", "T"};

    /**
     * Previous counter snapshot and its time, used by updateStatistic to turn totals into
     * per-second rates. lastTime starts at construction, so the first rate is measured from then.
     */
    private long lastBytesIn = 0;
    private long lastBytesOut = 0;
    private long lastEventsIn = 0;
    private long lastEventsOut = 0;
    private long lastTime = System.currentTimeMillis();

    /**
     * Create a new status gui
     *
     * @param bus The service bus to listen for connection events.
     */
    public ServerStatusGui(PSServiceBus bus, String context) throws IOException, InterruptedException {
        super("TECS Server " + TECSConstants.TECS_VERSION);
        // A null context becomes empty, so the discovery URI then ends with the bare slash.
        if(context == null)
            context = "";
        this.bus = bus;
        this.bus.connect(this);
        // An IOException from reading the icon propagates out of the constructor.
        setIconImage(ImageIO.read(ServerStatusGui.class.getResource("/icon/application.ico")));
        // Creates every component. The fields declared at the end of the class stay null until
        // this runs, so later steps must come after it.
        initComponents();
        setExtendedState(MAXIMIZED_BOTH);

        // The cast holds because initComponents installs an anonymous DefaultTableModel subclass.
        model = (DefaultTableModel) connectionsTable.getModel();
        // Keeps the Protocol column narrow, at most 75 pixels.
        connectionsTable.getColumnModel().getColumn(1).setMaxWidth(75);
        table = new SubscriptionTable();

        // The first run is after 1000 ms, then every 1000 ms. The labels therefore show their
        // initial text for about the first second.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateStatistic();
                        ServerStatusGui.this.invalidate();
                        ServerStatusGui.this.repaint();
                    }
                });
            }
        }, 1000, 1000);

        // The callback receives the service descriptor table to fill. Later it is asked for the
        // arguments of a row by index.
        serviceDiscovererCallback = new ServiceDiscovererCallback(serviceDescriptorTable);

        ServiceDiscoverer serviceDiscoverer = new ServiceDiscoverer(
                "tecs-udp://tecs-server@224.0.0.1:9000/"+context, ".*",
                serviceDiscovererCallback
        );

        // Discovery runs on its own thread. No reference to the thread is kept after it starts.
        Thread serviceDiscovererThread = serviceDiscoverer.createThread();
        serviceDiscovererThread.start();


        // Each selection change restarts the subscription refresh for the new row. The index is -1
        // when the selection is cleared, for example after the selected row is removed.
        connectionsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent lse) {
                showSubscriptionInfo(connectionsTable.getSelectedRow());
            }
        });

        serviceDescriptorTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                // Fills the arguments panel from the callback using the selected row index, which
                // is -1 when nothing is selected.
                labelArguments.setText(serviceDiscovererCallback.getArguments(serviceDescriptorTable.getSelectedRow()));
            }
        });
    }

    private void showSubscriptionInfo(int selectedRow) {
        // no row selected (e.g. selection cleared after a row was removed): the panel stops
        // refreshing and is emptied
        if (selectedRow < 0) {
            clearSubscriptionTask();
            labelSubscriptionInfo.setText("");
            return;
        }
        // The selected row's Address value is the key under which onBusEvent stored the
        // ConnectionInfo.
        Object identifier = connectionsTable.getValueAt(selectedRow, identifierColumn);
        // May be null if the lookup has no entry. In that case updateSubscriptionInfo shows
        // "loading" until a refresh finds it.
        final ConnectionInfo info = table.getInfo(identifier);

        // Cancels the previous row's task first, so only one refresh task is ever scheduled at a
        // time.
        clearSubscriptionTask();

        subscriptionInfoTask = new TimerTask() {
            @Override
            public void run() {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateSubscriptionInfo(info);
                    }
                });
            }
        };

        // Refreshes every second from the same captured info object, re-reading its counters each
        // time. The direct call below fills the panel at once instead of after the first second.
        subscriptionTimer.schedule(subscriptionInfoTask, 1000, 1000);
        updateSubscriptionInfo(info);

    }

    private void killConnectionActionPerformed(java.awt.event.ActionEvent evt) {
        // The row is removed in onBusEvent when an OnDisconnect is handled, not here. With no row
        // selected (a right click below the rows) nothing is kicked.
        if (connectionsTable.getSelectedRow() < 0) {
            return;
        }
        // Resolves the selected address to its ConnectionInfo, because OnDisconnect needs the
        // connection identifier rather than the address.
        ConnectionInfo info = table.getInfo(connectionsTable.getValueAt(connectionsTable.getSelectedRow(), identifierColumn));
        // Announces the disconnect on the bus, with an exception whose message gives the reason.
        bus.send(new OnDisconnect(info.identifier, new Exception("Kicked by UI")));
    }

    private void connectionsTableMouseReleased(java.awt.event.MouseEvent evt) {
        // Only a right click opens the context menu, placed at the cursor within the table. It
        // selects the row under the cursor first, so Disconnect kicks the row that was clicked.
        if (SwingUtilities.isRightMouseButton(evt)) {
            int row = connectionsTable.rowAtPoint(evt.getPoint());
            if (row >= 0) {
                connectionsTable.setRowSelectionInterval(row, row);
            }
            // The menu appears even when the click missed every row. In that case the selection
            // stays as it was.
            connetionContext.show(connectionsTable, evt.getX(), evt.getY());
        }
    }

    /**
     * Scales a value into a short string with one decimal. It divides by 1000 while the value
     * exceeds 1000 and a larger suffix exists. For example, 1234567 becomes 1234.567 and then
     * 1.234567, giving "1.2M". Exactly 1000 stays "1000.0", and values past T keep the T suffix.
     * The decimal separator follows the default locale.
     */
    private String hr(double data) {
        int index = 0;
        while (data > 1000 && index < endings.length - 1) {
            index++;
            data /= 1000.0;
        }
        return String.format("%.1f" + endings[index], data);
    }

    private void updateStatistic() {
        // Seconds since the last refresh, never less than 1. This prevents division by zero and
        // caps each rate at the raw delta. For example, 5000 new bytes over 1.02 s gives about
        // 4902, shown as "4.9kb/s".
        double span = Math.max(1, (System.currentTimeMillis() - lastTime) / 1000.0);

        bytesIn = GlobalStatistics.BYTES_IN.get();
        bytesOut = GlobalStatistics.BYTES_OUT.get();
        eventsIn = GlobalStatistics.EVENTS_IN.get();
        eventsOut = GlobalStatistics.EVENTS_OUT.get();
        
        // Rates are the counter increase since the previous snapshot divided by the span.
        double bytesInSpeed = (bytesIn - lastBytesIn) / span;
        double bytesOutSpeed = (bytesOut - lastBytesOut) / span;
        double eventsInSpeed = (eventsIn - lastEventsIn) / span;
        double eventsOutSpeed = (eventsOut - lastEventsOut) / span;

        labelBytesIn.setText("Bytes In: " + hr(bytesIn) + "b " + hr(bytesInSpeed) + "b/s");
        labelBytesOut.setText("Bytes Out: " + hr(bytesOut) + "b " + hr(bytesOutSpeed) + "b/s");
        labelEventsIn.setText("Events In: " + hr(eventsIn) + "e " + hr(eventsInSpeed) + "e/s");
        labelEventsOut.setText("Events Out: " + hr(eventsOut) + "e " + hr(eventsOutSpeed) + "e/s");

        // Stores this snapshot so the next tick measures only the increase after it.
        lastBytesIn = bytesIn;
        lastBytesOut = bytesOut;
        lastEventsIn = eventsIn;
        lastEventsOut = eventsOut;
        
        // The time is taken after the labels are updated, so the update time counts toward the
        // next span.
        lastTime = System.currentTimeMillis();
    }

    @Override
    public int getPriority(int port) {
        // Returns the same maximum value for every port.
        return Integer.MAX_VALUE;
    }

    /**
     * May be called off the event thread, so each change is posted with invokeLater. This keeps
     * model and table touched only by the Swing thread.
     */
    @Override
    public boolean onBusEvent(int port, Object data) {
        if (data instanceof OnConnect) {
            final OnConnect connect = (OnConnect) data;

            final ConnectionInfo info = connect.getInfo();

            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The model has three columns, and DefaultTableModel trims added rows to the
                    // column count. Only client name, type and address are kept; the two event
                    // counters are dropped.
                    model.addRow(new Object[]{
                        info.clientName,
                        info.type,
                        info.connectionInfo,
                        info.eventsOut,
                        info.eventsIn
                    });
                    // Keyed by the same value placed in the Address column, so a selected row can
                    // be resolved back to its info.
                    table.put(info.connectionInfo, info);
                    log.debug("Connection added");

                    invalidate();
                }
            });

        }
        if (data instanceof OnDisconnect) {
            final OnDisconnect connect = (OnDisconnect) data;

            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Disconnects arrive with an identifier rather than an address, so the info is
                    // looked up by identifier and its address is used to find the row.
                    final ConnectionInfo info = table.getByIdentifier(connect.getIdentifier());
                    // Reader and writer both report a closed connection; the second finds no row.
                    if (info == null) {
                        return;
                    }
                    // Removes rows whose Address equals this connection's address. Removing the
                    // selected row clears the selection, which in turn empties the subscription
                    // panel.
                    for (int i = 0; i < model.getRowCount(); i++) {
                        if (model.getValueAt(i, identifierColumn).equals(info.connectionInfo)) {
                            model.removeRow(i);
                        }
                    }
                    table.remove(info);
                    log.debug("Connection removed");
                    System.out.println("Removed Connection ");
                    // Prints how many connections remain tracked, to standard output.
                    System.out.println("Size: " + table.size());
                    invalidate();
                }
            });
        }

        // Returns true for every event, whatever its type.
        return true;
    }

    /**
     * Does nothing on shutdown, so the window stays as it is.
     */
    @Override
    public void onBusShutdown(int port) {
    }

    /**
     * Rebuilds the per-topic panel as an HTML table, which a JLabel renders because the text
     * starts with <html>. The first data row gives the connection's total in and out events.
     */
    private void updateSubscriptionInfo(ConnectionInfo info) {
        if (info != null) {
            // A list copy of the subscriptions, used both as topics and for the subscribed mark.
            ArrayList<String> subscription = new ArrayList<String>(info.subscriptions);

            // Topics are the union of incoming, outgoing and subscribed names. Going through a
            // HashSet removes duplicates, and sorting orders them by name. For example, in {a,b},
            // out {b} and subscribed {c} give a, b, c.
            ArrayList<String> topics = Collections.list(info.in.getTopics());
            topics.addAll(Collections.list(info.out.getTopics()));
            topics.addAll(subscription);

            topics = new ArrayList<String>(new HashSet(topics));
            Collections.sort(topics);

            StringBuilder sb = new StringBuilder();
            sb.append("<html>");
            Iterator<String> it = topics.iterator();

            sb.append("<table>");
            sb.append("<tr><th>Topic</th><th>In</th><th>Out</th><th>Subscribed</th></tr>");
            sb.append("<tr><td>").append("total").append("</td><td>").append(info.eventsIn).append("</td><td>").append(info.eventsOut);
            sb.append("</tr>");
            while (it.hasNext()) {
                String name = it.next();
                sb.append("<tr><td>");
                sb.append(name);
                sb.append("</td><td>");
                // The per-topic incoming and outgoing counts, looked up by topic name.
                sb.append(info.in.value(name));
                sb.append("</td><td>");
                sb.append(info.out.value(name));
                sb.append("</td><td>");
                // Marks topics that this connection subscribes to with "x".
                if (subscription.contains(name)) {
                    sb.append("x");
                    sb.append("</tr>");
                }
            }
            sb.append("</ul>");
            sb.append("</html>");
            labelSubscriptionInfo.setText(sb.toString());
        } else {
            // Shown when the info could not be resolved for the selected row.
            this.labelSubscriptionInfo.setText("loading");
        }
    }

    /**
     * Cancelling stops future runs of the current task. Purging then drops cancelled tasks from
     * the timer's queue.
     */
    private void clearSubscriptionTask() {
        if (subscriptionInfoTask != null) {
            subscriptionInfoTask.cancel();
        }
        if (subscriptionTimer != null) {
            subscriptionTimer.purge();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        connetionContext = new javax.swing.JPopupMenu();
        killConnection = new javax.swing.JMenuItem();
        tabs = new javax.swing.JTabbedPane();
        serverPanel = new javax.swing.JPanel();
        statisticsPanel = new javax.swing.JPanel();
        labelEventsIn = new javax.swing.JLabel();
        labelEventsOut = new javax.swing.JLabel();
        labelBytesIn = new javax.swing.JLabel();
        labelBytesOut = new javax.swing.JLabel();
        labelSubscriptionInfo = new javax.swing.JLabel();
        connectionsScrollPane = new javax.swing.JScrollPane();
        connectionsTable = new javax.swing.JTable();
        labelSubscriptionInfoTitle = new javax.swing.JLabel();
        discoveryPanel = new javax.swing.JPanel();
        serviceDescriptorScrollPane = new javax.swing.JScrollPane();
        serviceDescriptorTable = new javax.swing.JTable();
        labelArguments = new javax.swing.JLabel();
        labelArgumentsTitle = new javax.swing.JLabel();

        killConnection.setText("Disconnect");
        // The context menu's only item, which kicks the selected connection.
        killConnection.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                killConnectionActionPerformed(evt);
            }
        });
        connetionContext.add(killConnection);

        // Closing the window exits the JVM. This also ends the timers' threads and the discovery
        // thread.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setSize(new java.awt.Dimension(0, 0));

        // Placeholder texts until the first statistics refresh replaces them.
        labelEventsIn.setText("Events In: 0");

        labelEventsOut.setText("Events Out: 0");

        labelBytesIn.setText("Bytes In: 0");

        labelBytesOut.setText("Bytes Out: 0");

        GroupLayout statisticsPanelLayout = new GroupLayout(statisticsPanel);
        statisticsPanel.setLayout(statisticsPanelLayout);
        statisticsPanelLayout.setHorizontalGroup(
            statisticsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(statisticsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(statisticsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(labelEventsIn)
                    .addComponent(labelEventsOut)
                    .addComponent(labelBytesIn)
                    .addComponent(labelBytesOut))
                .addContainerGap(602, Short.MAX_VALUE))
        );
        statisticsPanelLayout.setVerticalGroup(
            statisticsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(statisticsPanelLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(labelEventsIn)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(labelEventsOut)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(labelBytesIn)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(labelBytesOut))
        );

        labelSubscriptionInfo.setBackground(new java.awt.Color(47, 75, 207));
        labelSubscriptionInfo.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        labelSubscriptionInfo.setVerticalTextPosition(javax.swing.SwingConstants.TOP);

        connectionsScrollPane.setBackground(new java.awt.Color(210, 37, 42));

        // Three read-only String columns. The third, Address, is the one identifierColumn points
        // to.
        connectionsTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "ID", "Protocol", "Address"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        connectionsTable.setRowHeight(25);
        connectionsTable.getTableHeader().setReorderingAllowed(false);

        // Mouse releases are forwarded so a right click can open the Disconnect menu.
        connectionsTable.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                connectionsTableMouseReleased(evt);
            }
        });
        connectionsScrollPane.setViewportView(connectionsTable);
        // Fixes the widths of the connections columns against user resizing.
        if (connectionsTable.getColumnModel().getColumnCount() > 0) {
            connectionsTable.getColumnModel().getColumn(0).setResizable(false);
            connectionsTable.getColumnModel().getColumn(1).setResizable(false);
            connectionsTable.getColumnModel().getColumn(2).setResizable(false);
        }

        labelSubscriptionInfoTitle.setText("Subscription Information");

        // Puts the statistics and connections table on the left and the subscription panel on the
        // right.
        GroupLayout serverPanelLayout = new GroupLayout(serverPanel);
        serverPanel.setLayout(serverPanelLayout);
        serverPanelLayout.setHorizontalGroup(
            serverPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(serverPanelLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(serverPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(serverPanelLayout.createSequentialGroup()
                        .addComponent(statisticsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 52, Short.MAX_VALUE))
                    .addComponent(connectionsScrollPane))
                .addGap(18, 18, 18)
                .addGroup(serverPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(labelSubscriptionInfo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(labelSubscriptionInfoTitle, GroupLayout.DEFAULT_SIZE, 388, Short.MAX_VALUE)))
        );
        serverPanelLayout.setVerticalGroup(
            serverPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addGroup(serverPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(serverPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(serverPanelLayout.createSequentialGroup()
                        .addComponent(statisticsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(connectionsScrollPane, GroupLayout.DEFAULT_SIZE, 628, Short.MAX_VALUE))
                    .addGroup(serverPanelLayout.createSequentialGroup()
                        .addComponent(labelSubscriptionInfoTitle, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                        .addGap(42, 42, 42)
                        .addComponent(labelSubscriptionInfo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
        );

        tabs.addTab("Publish-Subscribe Server", serverPanel);

        // Five columns for discovered services. The discovery callback fills them at runtime.
        serviceDescriptorTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "uuid", "type", "version", "uri", "last received"
            }
        ));
        serviceDescriptorTable.getTableHeader().setReorderingAllowed(false);
        serviceDescriptorScrollPane.setViewportView(serviceDescriptorTable);
        if (serviceDescriptorTable.getColumnModel().getColumnCount() > 0) {
            serviceDescriptorTable.getColumnModel().getColumn(0).setResizable(false);
            serviceDescriptorTable.getColumnModel().getColumn(1).setResizable(false);
            serviceDescriptorTable.getColumnModel().getColumn(2).setResizable(false);
            serviceDescriptorTable.getColumnModel().getColumn(3).setResizable(false);
            serviceDescriptorTable.getColumnModel().getColumn(4).setResizable(false);
        }

        // Aligns the arguments text to the top, so long argument lists start under the title.
        labelArguments.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        labelArguments.setVerticalTextPosition(javax.swing.SwingConstants.TOP);

        labelArgumentsTitle.setText("Arguments:");
        labelArgumentsTitle.setVerticalTextPosition(javax.swing.SwingConstants.TOP);

        // Places the services table on the left, with the arguments title and text on the right.
        GroupLayout discoveryPanelLayout = new GroupLayout(discoveryPanel);
        discoveryPanel.setLayout(discoveryPanelLayout);
        discoveryPanelLayout.setHorizontalGroup(
            discoveryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(discoveryPanelLayout.createSequentialGroup()
                .addComponent(serviceDescriptorScrollPane, GroupLayout.DEFAULT_SIZE, 813, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(discoveryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(labelArgumentsTitle, GroupLayout.DEFAULT_SIZE, 339, Short.MAX_VALUE)
                    .addComponent(labelArguments, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
        );
        discoveryPanelLayout.setVerticalGroup(
            discoveryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(discoveryPanelLayout.createSequentialGroup()
                .addComponent(labelArgumentsTitle, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(labelArguments, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(serviceDescriptorScrollPane, GroupLayout.DEFAULT_SIZE, 748, Short.MAX_VALUE)
        );

        tabs.addTab("Service Discovery", discoveryPanel);

        // The content pane holds only the two-tab pane, with container gaps around it.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tabs)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tabs)
                .addContainerGap())
        );

        // Sizes the frame to its preferred layout. The constructor then maximizes it.
        pack();
    }// </editor-fold>//GEN-END:initComponents


    /**
     * Components created in initComponents and null before it runs.
     */
    private javax.swing.JTable connectionsTable;
    private javax.swing.JPopupMenu connetionContext;
    private javax.swing.JLabel labelSubscriptionInfo;
    private javax.swing.JLabel labelSubscriptionInfoTitle;
    private javax.swing.JLabel labelArguments;
    private javax.swing.JLabel labelArgumentsTitle;
    private javax.swing.JPanel statisticsPanel;
    private javax.swing.JPanel serverPanel;
    private javax.swing.JPanel discoveryPanel;
    private javax.swing.JScrollPane connectionsScrollPane;
    private javax.swing.JScrollPane serviceDescriptorScrollPane;
    private javax.swing.JTabbedPane tabs;
    private javax.swing.JMenuItem killConnection;
    private javax.swing.JLabel labelBytesIn;
    private javax.swing.JLabel labelBytesOut;
    private javax.swing.JLabel labelEventsIn;
    private javax.swing.JLabel labelEventsOut;
    private javax.swing.JTable serviceDescriptorTable;
// End of variables declaration//GEN-END:variables

}
