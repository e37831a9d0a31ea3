/*
 * Drives the BluetoothDemo MIDlet in a headless emulator against an in-process emulated Bluetooth
 * server, checking its menu, a greeting exchange between server and client, and a search that
 * finds no service. Before each test the server and phone are started and the test waits until the
 * first screen shows. Menu entries are then chosen through the Select command. Each choice runs on
 * a fresh emulated Bluetooth stack, and waitForText polls the resulting form's text for up to 30
 * seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

public class BluetoothDemoTest {

	/**
	 * Caps each test at 60 seconds, so a wait loop that never ends fails the test instead of
	 * hanging it.
	 */
	@Rule
	public final Timeout timeout = Timeout.seconds(60);

	private DisplayAccess display;
	private List menu;
	private Command select;

	@Before
	public void startPhone() throws InterruptedException {
		EmulatorTestsHelper.startInProcessServer();
		Headless.main(new String[] { "BluetoothDemo" });
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Both may still be null right after Headless.main returns, so this polls until the MIDlet
		// has shown its first screen.
		while (display.getCurrentUI() == null || display.getCurrent() == null) {
			Thread.sleep(50);
		}
		menu = (List) display.getCurrent();
		// Looked up once from the menu's commands so select can reuse it.
		select = command("Select");
	}

	@After
	public void stopAir() {
		EmulatorTestsHelper.stopInProcessServer();
	}

	@Test
	public void menuListsServerAndClientAndExitEndsTheMidlet() {
		assertEquals("Bluetooth Echo Demo", menu.getTitle());
		assertEquals(2, menu.size());
		assertEquals("Server", menu.getString(0));
		assertEquals("Client", menu.getString(1));
		assertEquals("BluetoothDemo", MIDletBridge.getCurrentMIDlet().getClass().getName());
		display.commandAction(command("Exit"), menu);
		assertFalse("BluetoothDemo".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
	}

	@Test
	public void serverAndClientSwapGreetings() throws Exception {
		// The server is chosen first with lendDevice, so its stack becomes the default before the
		// client is chosen on another stack.
		Form server = select(0, true);
		Form client = select(1, false);
		String serverText = waitForText(server, "Hello From Client..");
		assertTrue(serverText, serverText.endsWith("\nHello From Client.."));
		String clientText = waitForText(client, "Hello Form Server...");
		assertTrue(clientText, clientText.contains("\nSERVICE_SEARCH_COMPLETED\n"));
		assertTrue(clientText, clientText.contains("\nService URL: btspp://"));
		assertTrue(clientText, clientText.contains("\nHello Form Server..."));
	}

	@Test
	public void deviceWithoutEchoServiceGivesNoRecords() throws Exception {
		// An extra emulated stack that runs nothing is started and joined, and no server entry is
		// selected, so the client's search should end without records.
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
			}
		}).join();
		Form client = select(1, false);
		String clientText = waitForText(client, "SERVICE_SEARCH_NO_RECORDS");
		assertTrue(clientText, clientText.contains("\nSERVICE_SEARCH_NO_RECORDS\n"));
		assertFalse(clientText, clientText.contains("Service URL"));
	}

	private Command command(String label) {
		for (Object ui : display.getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label)) {
				return command;
			}
		}
		// Fails the test when the current screen has no command with that label.
		throw new AssertionError("no command " + label);
	}

	private Form select(final int index, final boolean lendDevice) throws Exception {
		Displayable shown = display.getCurrent();
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				if (lendDevice) {
					// The new stack becomes the default for threads without their own, so threads
					// the MIDlet starts for this choice keep using it after run returns.
					BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getCurrentThreadBluetoothStackID());
				}
				menu.setSelectedIndex(index, true);
				display.commandAction(select, menu);
			}
		}).join();
		// Compares by identity until the MIDlet replaces the shown screen; the new screen is then
		// cast to Form.
		while (display.getCurrent() == shown) {
			Thread.sleep(50);
		}
		return (Form) display.getCurrent();
	}

	private static String waitForText(Form form, String expected) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		// Gives up at the deadline and returns whatever text is there, so the caller's assertion
		// message shows what appeared.
		while (!text(form).contains(expected) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		return text(form);
	}

	private static String text(Form form) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			// Every item is cast to StringItem, and texts are joined with no separator, so any
			// line breaks come from the items themselves.
			text.append(((StringItem) form.get(i)).getText());
		}
		return text.toString();
	}
}
