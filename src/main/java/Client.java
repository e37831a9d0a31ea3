/*
 * Finds nearby devices, searches each one for a service with the shared UUID, then connects to the
 * found URL and exchanges one message. Control is driven by DiscoveryListener callbacks: the
 * constructor starts a general inquiry, deviceDiscovered starts a service search for each device,
 * servicesDiscovered records the URL, and serviceSearchCompleted opens the connection. The client
 * reads the server's length-prefixed message first and only then sends its own, mirroring the
 * server's write-then-read order.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

class Client implements DiscoveryListener{
	
	private DiscoveryAgent discoveryAgent ;
	private UUID [] uuidSet;
	/**
	 * Set by servicesDiscovered; when several records arrive the last one's URL is kept, and it is
	 * null until any record arrives.
	 */
	private String serviceUrl;
    private Display display  = null;
    private StreamConnection conn = null;
    
    private final Form form = new Form( "Client..." );
	private static final String CLIENTMSG = "\nHello From Client..";
	
	
	public Client ( Display dis ){
		this.display = dis;
		display.setCurrent( form );
		try{
			LocalDevice localDevice = LocalDevice.getLocalDevice();
			discoveryAgent = localDevice.getDiscoveryAgent();
			// The inquiry runs asynchronously; its results arrive through this object's listener
			// callbacks.
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
			form.append("\nstart Inquiry...");
			form.append("\nSearching for device...");
		}catch(Exception e){
			System.out.println( e );
			
		}
	}
	

	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod)
	{
		try{
			form.append("\nDevice Discovered");
			form.append("\nMajor Device Class: "+cod.getMajorDeviceClass()
					+" Minor Device Class: "+cod.getMinorDeviceClass()
					);
			form.append("\nBluetooth Address: "+btDevice.getBluetoothAddress());
			form.append("\nBluetooth Friendly Name: "+btDevice.getFriendlyName(true));
			
			uuidSet = new UUID[1];
			uuidSet[0]= BluetoothDemo.RFCOMM_UUID;
			
			// A service search is started for every discovered device, so serviceSearchCompleted
			// may run once per device.
			discoveryAgent.searchServices(null,uuidSet,btDevice,this);

		}catch(Exception e){
			form.append("\nDevice Discovered Error: " + e );
		}
			
	}

	public void inquiryCompleted(int discType)
	{
		form.append("\nInquiryCompleted");	

	}


	public void servicesDiscovered(int transID,ServiceRecord[] servRecord)
	{
		form.append("\nServicesDiscovered");
		for (int i = 0; i < servRecord.length; i++) { 
			// Neither authentication nor encryption is requested, and false means this side need
			// not be the master of the link.
			serviceUrl = servRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,false);
		}

	}


	public void serviceSearchCompleted(int transID, int responseCode)
	{
		if(responseCode==SERVICE_SEARCH_ERROR){
			form.append("\nSERVICE_SEARCH_ERROR\n");
		}

		if(responseCode==SERVICE_SEARCH_COMPLETED){
			form.append("\nSERVICE_SEARCH_COMPLETED\n");
			form.append("\nService URL: "+serviceUrl);
			try{
			    Alert alert = new Alert("Info...","Server Responding..." , null , AlertType.INFO );
				alert.setTimeout( 1200 );
				// A connection is made only for a search that reports SERVICE_SEARCH_COMPLETED,
				// using whatever URL servicesDiscovered last stored.
				conn = (StreamConnection)Connector.open(serviceUrl);
				OutputStream output = conn.openOutputStream();
			    InputStream inputStream = conn.openInputStream();
			    
		        // first byte is the length of the message that follows
		        int length = inputStream.read();
		        
		        byte[] data = new byte[length];
		        int ch ;
		        // One read may return fewer bytes than asked, so reading repeats at offset j until
		        // the buffer is full; -1 means the stream ended before the announced length.
		        for(int j = 0; j != data.length;)
		        {
		            ch = inputStream.read(data, j, data.length - j);
		            if(ch == -1)
		 			   throw new IOException("Can't read data");
		            j += ch;
		        }
		        String msg = new String( data );
			    form.append( msg );
			    display.setCurrent( form );
			    // The length prefix is one byte: write(int) keeps only the low 8 bits, so this
			    // 20-character message sends 20, and messages must stay under 256 bytes.
			    output.write(CLIENTMSG.length());
			    output.write(CLIENTMSG.getBytes());
			    output.close();	    
	    		}catch(Exception e){
	    			System.out.println(e);
	    		}
	    		finally{	
	    			try{
	    				if(conn != null)
	    					conn.close();
	    			}catch(IOException err)
	    			{
	    				form.append("Error Closing connection "+err);
	    			}
	    		}
		}

		if(responseCode==SERVICE_SEARCH_TERMINATED){
			form.append("\nSERVICE_SEARCH_TERMINATED\n");
		}

		if(responseCode==SERVICE_SEARCH_NO_RECORDS){
			form.append("\nSERVICE_SEARCH_NO_RECORDS\n");
		}

		if(responseCode==SERVICE_SEARCH_DEVICE_NOT_REACHABLE){
			form.append("\nSERVICE_SEARCH_DEVICE_NOT_REACHABLE\n");
		}

	}


}
