/*
 * Lets callers mark every row as changed so the list repaints all of them.
 */
package de.dfki.tecs.gui;

import de.dfki.tecs.server.Connection;

import javax.swing.DefaultListModel;

public class ConnectionListModel extends DefaultListModel<Connection> {

	public void changeAll() {
		super.fireContentsChanged(this, 0, this.getSize() - 1);
        
	}
}
