/*
 * Presents a two-item menu and, when the Select command is issued, hands the display to a new
 * Server or Client that runs the echo exchange; Exit ends the MIDlet.
 */
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public final class BluetoothDemo extends MIDlet implements CommandListener {
		
	/**
	 * Short 16-bit UUID shared by both sides: the client searches for it and the server puts it in
	 * its btspp URL, so both must use the same value.
	 */
	public static final UUID RFCOMM_UUID   = new UUID(0x0003);
	
	private static final String SELECT = "Select";
	private static final String EXIT   = "Exit";	
	
	private final Command CMD_EXIT    = new Command( EXIT,  Command.EXIT,    1 );
	private final Command CMD_SELECT  = new Command( SELECT, Command.SCREEN,  2 );
	
	/**
	 * Order matters: index 0 starts the server and index 1 the client in commandAction.
	 */
	private static final String [] MENU_LABELS = { "Server" , "Client" };
	
	private final List menu = new List( "Bluetooth Echo Demo", List.IMPLICIT , MENU_LABELS, null );
	
	private Display display = null;
	
	public BluetoothDemo() {
		super();
		menu.addCommand( CMD_EXIT );
		menu.addCommand( CMD_SELECT );
		menu.setCommandListener( this );
	}
	
	public void startApp() {
		 display = Display.getDisplay(this);
		 display.setCurrent( menu);
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	public void commandAction(Command cmd, Displayable d) {
		if( cmd == CMD_EXIT) {
			destroyApp(true);
			notifyDestroyed();
		}else if( cmd == CMD_SELECT ){
		    switch ( menu.getSelectedIndex() ){
			case 0: // Server
				new Server(display);
				break;
			case 1: // Client
				new Client(display);
				break;
			}
		}
		
	}

}
