/*
 * Shows one client connection in stacked labels: client id, language and OS, traffic totals, IP
 * and ping, and the subscriptions with per-event counts. setConnection chooses the Connection to
 * show. update copies its values into the labels, but only after its login data exists and at most
 * once per second. initComponents builds the labels and a GroupLayout that stacks them top to
 * bottom.
 */
package de.dfki.tecs.gui;

import de.dfki.tecs.basetypes.Login;
import de.dfki.tecs.server.Connection;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionPanel extends JPanel {

    
	private static final Logger log = LoggerFactory.getLogger(ConnectionPanel.class);
	private Connection c = null;

	public ConnectionPanel() {
		initComponents();
	}
	
	public void setConnection(Connection c) {
		this.c = c;
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
	}
    /**
     * Time of the last refresh from System.currentTimeMillis; starting at 0 lets the first update
     * through.
     */
    private long lastupdate = 0;
    
    
    /**
     * Suffixes for successive powers of 1000.
     */
    final String endings[] = { "", "k", "M", "G", "T" };

	/**
	 * Divides by 1000 while the value is over 1000 and a larger suffix remains. For example,
	 * 1,500,000 becomes 1500 and then 1.5, giving "1.5M". Exactly 1000 stays "1000.0", and values
	 * past T stay in T. The decimal separator follows the default locale.
	 */
	private String hr(double d) {
		int index = 0;
		while (d > 1000 && (index < endings.length - 1)) {
			d /= 1000.0;
			index++;
		}
		return String.format("%.1f" + endings[index], d);
	}
	
	public void update()
	{
		// Calls less than a second after the last refresh do nothing, so the figures can lag by up
		// to a second.
		if ((c != null) && ((System.currentTimeMillis() - lastupdate) > 1000)) {

			// Returns before lastupdate is set, so the next call tries again rather than waiting a
			// second.
			if (c.login == null) {
				log.warn("Login struct not loaded yet.");
				return;
			}
			lastupdate = System.currentTimeMillis();

			version.setText(c.login.language+"("+c.login.languageVersion+") on "+c.login.operatingSystem);
			clientId.setText(c.getClientId());

			IP.setText("IP: "+c.getIp()+" Ping: "+c.getPing()+"ms");


			events.setText("Sent "+hr(c.getEventsSent())+"e ("+hr(c.getBytesSent())+
					"b) Received: "+hr(c.getEventsReceived())+" ("+hr(c.getBytesRecveied())+
					"b)");

			Login l = c.getLogin();


			// A login with no subscription list shows the transmit-all message.
			if ((l != null) && l.isSetSubscribes()) { 

				// Copies and sorts the names so they show in a stable alphabetical order.
				ArrayList<String> subscription = new ArrayList<String>(l.subscribes);
				Collections.sort(subscription);
				StringBuilder sb = new  StringBuilder("<html>");

				for (Iterator<String> it = subscription.iterator(); it.hasNext();)  {
					String name = it.next();
					int counter = c.getTransmittedEvents(name);
					// Subscriptions that have not yet transmitted an event are drawn in red.
					if (counter == 0) sb.append("<font color=red>");
					// event names come from clients, so they are escaped before going into the HTML label
					sb.append(name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
					sb.append("(");
					sb.append(hr(counter));
					sb.append("e)");
						if (counter == 0)
							sb.append("</font>");
					if (it.hasNext())
						sb.append(", ");
				}
				sb.append("</html>");
				subscribe.setText(sb.toString());
			} else {
				subscribe.setText("<html>No Subscriptions. Transmitting all Events.</html>");
			}
	        
			
			// Label text lengths change, so the layout is redone.
			revalidate();
		}
	}


	
	private JLabel IP;
	private JLabel clientId;
	private JLabel events;
	private JLabel jLabel2;
	private JLabel subscribe;
	private JLabel version;


	private void initComponents() {

		jLabel2 = new JLabel();
		clientId = new JLabel();
		events = new JLabel();
		IP = new JLabel();
		subscribe = new JLabel();
		version = new JLabel();

		jLabel2.setText("jLabel2");

		// Style 1 is Font.BOLD.
		clientId.setFont(new Font("Cantarell", 1, 15)); // NOI18N
		clientId.setText("Client ");

		events.setText("events");

		IP.setText("IP");

		subscribe.setText("subscribe");
		// The subscribe label is capped in size; the vertical group below also fixes its height at
		// 23.
		subscribe.setMaximumSize(new Dimension(400, 100));

		version.setText("LANGUAGE (version) on OS");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(IP, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 461, Short.MAX_VALUE)
								.addComponent(events, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(clientId, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(subscribe, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup()
										.addComponent(version)
										.addGap(0, 0, Short.MAX_VALUE)))
										.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(clientId)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(version)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(events)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(IP)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(subscribe, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(13, Short.MAX_VALUE))
				);
	}

	
}
