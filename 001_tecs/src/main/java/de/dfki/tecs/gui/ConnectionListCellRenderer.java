/*
 * Renders each list row with a ConnectionPanel cached by row index, so a row reuses its panel
 * across repaints. Before it is returned, the panel is pointed at the row's Connection and
 * refreshed.
 */
package de.dfki.tecs.gui;

import de.dfki.tecs.server.Connection;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionListCellRenderer implements ListCellRenderer<Connection> {

	
	private static final Logger log = LoggerFactory.getLogger(ConnectionListCellRenderer.class);


	private ConnectionPanel[] panels = new ConnectionPanel[0];	
	
	@Override
	public synchronized Component getListCellRendererComponent(
			JList<? extends Connection> list, Connection value, int index,
			boolean isSelected, boolean cellHasFocus) {
		
		// For example, a first request for index 3 grows the cache from 0 to 4 slots. Slots 0 to 2
		// stay null until those rows are asked for.
		if (index >= panels.length) {
			panels = Arrays.copyOf(panels, index + 1);
			log.debug("Panels Growing to "+(index+1));
		}
		
		if (panels[index] == null) {

		 
			panels[index] = new  ConnectionPanel();
		} 
		
		ConnectionPanel cp = panels[index]; 
		
		log.debug("Updating Panel");
		cp.setConnection(value);
		cp.update();

		log.debug("Finsihed");
		return cp;
	}

}
