/*
 * Drives ServerStatusGui against a real PSServiceBus. The first two tests need a display: they
 * post OnConnect events on the bus and poll the connections table until the rows appear, then read
 * the detail label or trigger the disconnect menu item on the Swing event thread. The third test
 * checks that ServiceDiscovererCallback changes its table model only on the event dispatch thread,
 * and that getArguments copes with no selected row. The two window tests dispose the frame and
 * destroy the bus in finally, so a failed assertion leaves no window or bus behind.
 */
package de.dfki.tecs.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.dfki.tecs.basetypes.AdvertiseEvent;
import de.dfki.tecs.basetypes.ServiceDescriptor;
import de.dfki.tecs.ps.service.ConnectionInfo;
import de.dfki.tecs.ps.service.OnConnect;
import de.dfki.tecs.ps.service.PSServiceBus;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.Assume;
import org.junit.Test;

public class ServerStatusGuiTest {

	/**
	 * Walks the component tree depth-first and collects each component of the given type into
	 * found; results follow container order, so index 0 is the first match met, which the tests
	 * use to pick the connections table.
	 */
	private static <T> List<T> find(Container container, Class<T> type, List<T> found) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				find((Container) c, type, found);
			}
		}
		return found;
	}

	@Test
	public void listsConnectionAndItsSubscriptions() throws Exception {
		// Skips instead of failing when no display exists, since the window cannot be shown there.
		Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
		PSServiceBus bus = new PSServiceBus();
		ServerStatusGui gui = new ServerStatusGui(bus, "test-" + UUID.randomUUID());
		try {
			// Checked before showing the window, so a missing icon fails with its own message.
			assertNotNull("icon not readable", gui.getIconImage());
			gui.setVisible(true);
			ConnectionInfo info = new ConnectionInfo("TCP", new Object());
			info.clientName = "gui-client";
			info.connectionInfo = "/127.0.0.1:4711";
			info.subscriptions.add("SheepEvent");
			// Records three incoming PingEvent events; the label is then expected to show 3 on the
			// PingEvent row, and zero counts on the subscribed but unused SheepEvent row.
			info.in.count("PingEvent", 3);
			bus.send(new OnConnect(info));

			JTable connections = find(gui.getContentPane(), JTable.class, new ArrayList<>()).get(0);
			// The GUI receives bus events asynchronously, so this polls up to 100 times 50 ms,
			// five seconds, for the row to appear.
			for (int i = 0; i < 100 && connections.getRowCount() == 0; i++) {
				Thread.sleep(50);
			}
			assertEquals(1, connections.getRowCount());
			assertEquals("gui-client", connections.getValueAt(0, 0));

			SwingUtilities.invokeAndWait(() -> connections.setRowSelectionInterval(0, 0));
			String[] text = new String[1];
			// Runs in a second invokeAndWait queued after the selection change has finished, so
			// the labels are read after the selection has been handled; the array carries the
			// result out of the lambda.
			SwingUtilities.invokeAndWait(() -> find(gui.getContentPane(), JLabel.class, new ArrayList<>()).stream()
					.map(JLabel::getText).filter(t -> t != null && t.contains("Topic")).findAny()
					.ifPresent(t -> text[0] = t));
			assertNotNull(text[0]);
			// Matches the HTML table rendered into the label: the SheepEvent row with zero in and
			// out counts followed by a cell starting with x.
			assertTrue(text[0], text[0].contains("<td>SheepEvent</td><td>0</td><td>0</td><td>x"));
			assertTrue(text[0], text[0].contains("<td>PingEvent</td><td>3</td>"));
		} finally {
			gui.dispose();
			bus.destroy();
		}
	}

	@Test
	public void disconnectKicksTheRightClickedRowAndNothingWithoutSelection() throws Exception {
		Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
		PSServiceBus bus = new PSServiceBus();
		ServerStatusGui gui = new ServerStatusGui(bus, "test-" + UUID.randomUUID());
		try {
			gui.setVisible(true);
			for (String name : new String[] {"first", "second"}) {
				ConnectionInfo info = new ConnectionInfo("TCP", new Object());
				info.clientName = name;
				info.connectionInfo = "/127.0.0.1:" + name;
				bus.send(new OnConnect(info));
			}
			JTable connections = find(gui.getContentPane(), JTable.class, new ArrayList<>()).get(0);
			for (int i = 0; i < 100 && connections.getRowCount() < 2; i++) {
				Thread.sleep(50);
			}
			// killConnection is private, so reflection fetches the menu item in order to click it
			// directly without opening the popup.
			Field field = ServerStatusGui.class.getDeclaredField("killConnection");
			field.setAccessible(true);
			JMenuItem disconnect = (JMenuItem) field.get(gui);
			SwingUtilities.invokeAndWait(() -> {
				// Row 0 is selected, but the right-button release lands on row 1; the test expects
				// the row under the click, not the selected one, to be disconnected.
				connections.setRowSelectionInterval(0, 0);
				Rectangle second = connections.getCellRect(1, 0, true);
				connections.dispatchEvent(new MouseEvent(connections, MouseEvent.MOUSE_RELEASED, 0, 0,
						second.x + 5, second.y + 5, 1, true, MouseEvent.BUTTON3));
				disconnect.doClick();
			});
			for (int i = 0; i < 100 && connections.getRowCount() > 1; i++) {
				Thread.sleep(50);
			}
			assertEquals(1, connections.getRowCount());
			assertEquals("first", connections.getValueAt(0, 0));

			SwingUtilities.invokeAndWait(() -> {
				connections.clearSelection();
				disconnect.doClick();	// throws without a selected row if unguarded
			});
			// A fixed pause, since there is no change to poll for; the row count must still be 1
			// afterwards.
			Thread.sleep(200);
			assertEquals(1, connections.getRowCount());
		} finally {
			gui.dispose();
			bus.destroy();
		}
	}

	@Test
	public void discoveredServicesChangeTheTableOnTheEventThread() throws Exception {
		// A bare table with the five columns the callback fills; no window is shown, so this test
		// also runs headless.
		JTable table = new JTable(new DefaultTableModel(new Object[0][], new String[] {"uuid", "type", "version", "uri", "last received"}));
		List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
		// Records for each model change whether it ran on the event thread; the callback is called
		// from the test thread, so true shows that it handed the change over.
		table.getModel().addTableModelListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
		ServiceDiscovererCallback callback = new ServiceDiscovererCallback(table);
		callback.onDiscovered(new AdvertiseEvent(Arrays.asList(new ServiceDescriptor(UUID.randomUUID().toString(), "http://localhost:1"))));
		for (int i = 0; i < 60 && onEventThread.size() < 2; i++) {	// the row, then its first "last received"
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList(true, true), onEventThread.subList(0, 2));
		assertEquals("", callback.getArguments(-1));	// no row selected
	}
}
