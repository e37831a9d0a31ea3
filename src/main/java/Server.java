/*
 * Advertises an RFCOMM serial-port service on a background thread, waits for one client, sends a
 * length-prefixed greeting and then reads the client's reply into the form. The constructor only
 * shows the form and starts the thread; run opens the notifier once, guarded by isInit, then
 * serves a single connection and closes the notifier.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

class Server implements Runnable{
	
	private StreamConnectionNotifier notifier;
	private StreamConnection conn ;
	private LocalDevice localDevice;
	private boolean isInit  ;

	/**
	 * Server side of the shared UUID; the client finds this service by searching for the same
	 * UUID.
	 */
	private static final String SERVERURL = "btspp://localhost:" + BluetoothDemo.RFCOMM_UUID + ";name=rfcommtest;authorize=false";
    private Display display = null;

	private final Form form = new Form( "Server..." );
	private static final String SERVERMSG = "\nHello Form Server...";

	public Server ( Display dis )
	{
	    this.display = dis;
	    display.setCurrent( form );
		isInit = false;
		Thread thread = new Thread(this);
        thread.start();
	}

	public void run(){
		if(!isInit)
		{
			try
			{
				conn = null;
				form.append("Searching for Client...");
				localDevice = LocalDevice.getLocalDevice(); 
	            // General discoverability lets a client's GIAC inquiry find this device.
	            localDevice.setDiscoverable(DiscoveryAgent.GIAC); 
	            notifier = (StreamConnectionNotifier)Connector.open(SERVERURL);
			}
			catch(BluetoothStateException e)
			{
				form.append("BluetoothStateException: "+e.getMessage());
			}
			catch(IOException e)
			{
				form.append("IOException: "+e.getMessage());
			}
			isInit = true;
		}

		
		try {
        
                // Blocks until a client connects, which is why this work runs on its own thread
                // instead of inside the menu's command callback.
                conn = notifier.acceptAndOpen();
				OutputStream output = conn.openOutputStream();
				// Writes first, then reads: the client reads before it writes, so reversing the
				// order here would leave both sides waiting. The length byte sent for this message
				// is 21.
				output.write(SERVERMSG.length());
				output.write(SERVERMSG.getBytes());
				output.close();
                InputStream inputStream = conn.openInputStream();
                // first byte is the length of the message that follows
                int length = inputStream.read();

				byte[] data = new byte[length];
		        int ch ;
		        for(int j = 0; j != data.length;)
		        {
		            ch = inputStream.read(data, j, data.length - j);
		            if(ch == -1)
		 			   throw new IOException("Can't read data");
		            j += ch;
		        }

		        String msg = new String( data );
				form.append(msg);
                inputStream.close();
                conn.close();                
			notifier.close();
			
		} catch (Exception ex) {
		      form.append( "Bluetooth Server Running Error: " + ex );
	    }

	}

}
