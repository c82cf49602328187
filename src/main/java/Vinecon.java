import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;

/**
 * Class used to get a stream (for the moment only jpeg) and retrieve
 * it together with the connection status bits sent by an IGD server.
 */

class Vinecon {
	int	  imagePos=0;	 //Position in Image Buffer during image creation
	int	  lastByte=0;	 //Last byte read from the stream
	int	  spare=0; //may be we will need it
	long  m_lError=0;	 //Error number Station
	long  m_lStatus=0;	 //Status bits
	long  m_lCameraId=0; //One ID for each camera module
	long  m_lConId=0;	 //If no igd then 0
	//If igd then the connection id
	long  m_lTimeUTC=0;	 //Time in UTC of the image (if given)
								 //In Secs!
	long  m_lReserved=0; //Any error from IGD

	boolean     boConnection_ok;
	URL         myurl;
	Socket      sock;
	InputStream myinputstream; //Input stream (ip stream)
	OutputStream myoutputstream; //Output
	BufferedInputStream bufinstream;
	DataOutputStream doutstream;

	String      contype;	//Type of content (getContentType)
	String      strBoundary; //If mjpeg stream defined bonudary
	int         boundarylen;
	long        conId;
	boolean     bDebug;
	boolean     bRefreshCamName;
	boolean     bGet;

	int[]       camname;
	String      strCamName;

	//Infobuffer only for IGD tag infos
	int[]       info;
	int			info_pos;
	String		strVersion;

	/**
	 * Only the raw streams are closed; the socket, bufinstream and boConnection_ok are left
	 * unchanged. close() does the full teardown.
	 */
	public void stop() {

		if(myinputstream != null) {
			try {
				myinputstream.close();
				myinputstream = null;
			} catch (IOException e) {
			}
		}

		if(myoutputstream != null) {
			try {
				myoutputstream.close();
				myoutputstream = null;
			} catch (IOException e) {
			}
		}


		return;
	}
	/**
	* Returns the status long value.
	*
	* @return long m_lStatus - status flag
	*/
	public long GetStatus()
	{
		return(m_lStatus);
	}

	/**
	 * Closes the socket and resources to let this current
	 * camera free for usage.
	 */
	public void close()
	{
		LogDebug("vinecon.close() ...");
        // With a zero id, isConIdZero() returns true and GetCamStr() returns the caller's name
        // again.
        m_lConId = 0;
		boConnection_ok =false;
		try
		{
			try
			{
				if (bufinstream!= null)
					bufinstream.close();
			}
			catch (NullPointerException e){}
			try
			{
				// myinputstream is null after stop() or a failed Connect(); the resulting
				// NullPointerException is caught.
				myinputstream.close();
			}
			catch (NullPointerException e)
			{
			}
			try
			{
				if (sock!=null)	sock.close();
			}
			catch (NullPointerException e)
			{
			}
		}
		catch (SocketException e)
		{

		}
		catch (IOException e)
		{

		}
	}

	/**
	 * Returns the connection id.
	*/
	public long getConID()
	{
		return(m_lConId);
	}

	/**
	 * Sets whether requests are sent as http GET (true) or POST (false).
	 */
	public void SetGet(boolean bSwitch)
	{
		bGet = bSwitch;
		return;
	}

	public long GetUTC()
	{
		return(m_lTimeUTC);
	}

	/**
	Constructor. Supply it with an URL. Everything else will be done.
	*Careful with cycle times to find the ideal fps for your camera

	@param url URL address for the camera
	@param strCamName <br> camera name as supplied by caller of Adapter
	@param bRefreshCamName <br>true if refresh only
	@param bGetRequest <br>should default be http get or http post
	@param bDebug set true to see debug messages
	*/
	public Vinecon(String url, String strCamName, boolean bRefreshCamName, boolean bGetRequest, boolean bDebug)
	{
		// The loop runs at most 5 times (i = 4..0) and sleeps 2 s after each failure. An interrupt
		// sets i to 0, so the loop ends after the decrement.
		int i = 4;	//counter retries while i >= 0 and no connection

		this.bRefreshCamName = false;

		strVersion = "Vinecon V 1.00.013";
		//The Camera name
		this.strCamName = "";

		this.bDebug = bDebug; //set Debug setting imperatively
		this.bRefreshCamName = bRefreshCamName; //in order to only refresh the camname
												//use this option in order to set this flag
		this.strCamName = strCamName;

		SetGet(bGetRequest);

		LogDebug(strVersion);

		//let's create the stream and be prepared to make another try if fails
		boConnection_ok = false;
		LogDebug("Connecting ");

		init();

		//Make a number of retries before giving up
		do {
			LogDebug(".");
			boConnection_ok = Connect(url, strCamName);
			if (!boConnection_ok) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					i = 0; //Definitely no reconnection possible.
				}
			}
			i--;
		} while ((boConnection_ok==false) && (i>=0));

		doutstream = new DataOutputStream(myoutputstream);

		LogDebug("BufferedInputStream...");
		bufinstream = new BufferedInputStream(myinputstream);

		return;
	}

	/**
	 * If there is a connection to a valid camera then returns true,
	 * else false.
	 */

	public boolean isConnected()
	{
		return(boConnection_ok);
	}

	/**
	*Returns the error reported by the IGD.
	*@return long if 0 then no IGD error.
	*/

	public long GetErrorIgd()
	{
		return(m_lReserved);
	}

	/**
	* Return the error number read from the image info block. Getting an image
	* does !NOT! throw exceptions to the caller, therefore you have to check this.
	*/

	public long GetError()
	{
		return(m_lError);
	}

	/**
	Prints the message if debug messages are switched on.
	*/
	public void LogDebug(String msg)
	{
		if(bDebug == true) {
			System.out.println(msg);
		}

		return;
	}


	/**
	Had there been a "valid" connection id from IGD ?
  @return	true: If there is no igd connection id. false: else
	*/
	public boolean isConIdZero()
	{
		if (0 == m_lConId)
			return(true);
		else
			return(false);
	}

	/**
	Returns the Camera Id
	@return long m_lCameraId
	*/
	public long GetCameraId()
	{
		return(m_lCameraId);
	}


	/**
	The only "real" reason for this class. It opens a socket to
	the host of the url (port 80, with read time-out) and sends the request.
	*/
	public boolean Connect(String url, String strCamName)
	{
			boolean bret = false; //Return value

		contype = "";

		try
		{
            m_lCameraId = 0;

		    myurl = new URL(url);
		    LogDebug(myurl.getHost() + " " + myurl.getPort() + myurl.getFile());
		    // Always port 80; the port given in the URL is only logged.
		    sock = new Socket(myurl.getHost(), 80);
		    LogDebug("New Socket");
            // A read that waits longer than 20 s throws SocketTimeoutException, an IOException,
            // which getImage() turns into -1.
            sock.setSoTimeout(20000); //20 sec. timeout
		    myinputstream = sock.getInputStream();
		    myoutputstream = sock.getOutputStream();
			LogDebug("New sock : " + sock +
					 "instream : " + myinputstream +
				     "outstream : " + myoutputstream);

			DataOutputStream dataoutputstream =
				new DataOutputStream(myoutputstream);

			if(bGet) {
				// The HTTP/1.0 request line ends with a bare LF and has no Host header. The empty
				// line written next ends the request headers.
				dataoutputstream.writeBytes("GET " + myurl.getFile() + " HTTP/1.0\n");
				LogDebug("dataoutputstream.write GET " + myurl.getFile() + " HTTP/1.0\n");
			}
			else {
				dataoutputstream.writeBytes("POST " + myurl.getFile() + " HTTP/1.0\n");
				LogDebug("dataoutputstream.write POST " + myurl.getFile() + " HTTP/1.0\n");
			}
			dataoutputstream.writeBytes("\n");

			bret = true;
		} catch (MalformedURLException e) {
			LogDebug("MalformedURLException (CameraConnection)");
		} catch (IOException e) {
			LogDebug("IO Exeception (CameraConnection)");
		}

		return(bret);
	}

	//Turns out that Content-type and all the stuff is only
	//in the text-headers which have to be read out.

	String getContentType()
	{
		LogDebug("...");
		contype = "";
		try{
			boolean bfound = false; //Flag indicating content type found
			String strHeader, strUpper;

			// Reads the header lines byte by byte, so that the image bytes stay in bufinstream for
			// getImage().
			DataInputStream  instream  = new DataInputStream(bufinstream);


			do {
				strHeader = instream.readLine();
				if(strHeader == null) throw new EOFException(); //stream ended inside the headers
				LogDebug("Header : <" + strHeader + ">" + strHeader.length());
				strUpper = strHeader.trim().toLowerCase();
				//Strip out line by line and check if it
				//is the content type header

				if(strUpper.startsWith("content-type")) {
					LogDebug("ContentType found sw");
					bfound = true;
				}
				// A "wvimage" line stands for a fixed multipart content type with a boundary of
				// sixteen zeros.
				if(bfound == false) {
					// Special case: "wvimage" line instead of a content type header
					if(strUpper.compareTo("wvimage") == 0) {
						LogDebug("wvimage found");
						bfound = true;
						contype = "multipart/x-mixed-replace; boundary=0000000000000000";
					}
				} else
					LogDebug(strUpper);
			} while(strHeader.length() != 0 && bfound == false);
			// The loop stops at the blank line that ends the headers or at the first match.
			// Skipping the name plus 2 chars turns "content-type: image/jpeg" into "image/jpeg",
			// lowercased.
			if((bfound == true) &&
			   contype.length() == 0)
				contype = strUpper.substring("content-type".length()+2);
		}catch(IOException e) {
			contype = "content-error";
			LogDebug("IO Exeception (CameraConnection)");
		}

		return(contype);
	}

	/**
	*Retrieve picture from the camera as jpg file.
	*@param Buffer Imagebuffer
	*@return int -1 if stream pics not available anymore or on read errors
	*			 -2 connection error
	*			 >0 then it is the length of the complete jpeg!
	*/
	public int getImage (byte[] Buffer) //the byte array has to be allocated before
	{
		LogDebug("getImage ...");

		// Only error, IGD error and status are cleared per image. The connection id, camera id and
		// UTC time carry over from earlier images.
		info_pos = 0;
		//Reset status values before reading the next image
		m_lError = 0;
		m_lReserved = 0;
		m_lStatus = 0;


		imagePos = 0; //Setting the array position of the image byte buffer

		if(boConnection_ok == false) {
			LogDebug("getImage connection error.");
			return(-2);
		}
		try
		{
			//Skip everything up to the JPEG start of image marker
			while (true) {
				// Bytes are discarded until 0xFF 0xD8 or end of stream. The byte after a lone 0xFF
				// is consumed even when it is not 0xD8.
				lastByte = bufinstream.read();
				if (lastByte == 0xff || lastByte == -1)
				{
					lastByte = bufinstream.read();
					if (lastByte == 0xd8 || lastByte==-1) //SOI found
						break;
				}
			}
			if (lastByte == 0xd8)
			{
				LogDebug("SOI");
				// The scan consumed the SOI marker, so it is written back at the start of Buffer.
				Buffer[0] = (byte)0xff; Buffer[1] = (byte)0xd8;


				imagePos = 2;

				while(true)
				{
					lastByte = bufinstream.read();
					// Buffer must hold the whole image including the comment bytes. An overrun
					// ends in the ArrayIndexOutOfBoundsException handler and returns -1.
					Buffer[imagePos++] = (byte) lastByte;
					if (lastByte == 0xff || lastByte == -1)
					{
						lastByte = bufinstream.read();
						Buffer[imagePos++] = (byte) lastByte;
						if (lastByte == 0xfe) {
							//Comment segment carrying the camera status info
							// Only a segment whose length is 32 is parsed, and exactly 32 bytes are
							// then copied into info. Any other comment segment stays in the image.
							int j = bufinstream.read(); //the first length byte
							int i = bufinstream.read();
							if ((0 == j) && 32 == i)
							{
								if (imagePos > 2)
									imagePos = imagePos - 2; //not the marker bytes

								//Copy the info block into the info buffer
								info_pos = 0;
								// The block is read as little-endian 32-bit values counted back
								// from info_pos = 32: UTC at 4..7, error 12..15, status 16..19,
								// connection id 20..23, camera id 24..27, IGD error 28..31. For
								// example, bytes 01 02 00 00 give 513.
								int k;
								for(k = 0; k < i; k++) {
									lastByte = bufinstream.read();
									info[info_pos++] = lastByte;
								}

								//Error number
								long llog = (long)info[info_pos-20]+(info[info_pos-19]<<8)+(info[info_pos-18]<<16)+(info[info_pos-17]<<24);
								LogDebug("ERROR: "+llog);
								m_lError = llog;

								//Status (encoded bits)
								m_lStatus = (long)info[info_pos-16]+(info[info_pos-15]<<8)+(info[info_pos-14]<<16)+(info[info_pos-13]<<24);
								//Connection Id
								if(0 < (llog = ((long)info[info_pos-12]+(info[info_pos-11]<<8)+(info[info_pos-10]<<16)+(info[info_pos-9]<<24))))
								{
									// Conditional fields only change when the decoded value is
									// positive. A zero value, or a top byte of 0x80 or more (which
									// makes the sum negative), keeps the old value.
									m_lConId = llog;
								}
								//Camera Id
								if(0 < (llog = ((long)info[info_pos-8]+(info[info_pos-7]<<8)+(info[info_pos-6]<<16)+(info[info_pos-5]<<24))))
								{
									m_lCameraId =llog;
								}
								//Utc Time
								if(0 < (llog = ((long)info[info_pos-28]+(info[info_pos-27]<<8)+(info[info_pos-26]<<16)+(info[info_pos-25]<<24))))
								{
									m_lTimeUTC = llog;
									LogDebug("UTC time: " +m_lTimeUTC );
								}
								//The IGD errors
								if( 0 < (llog = ((long)info[info_pos-4]+(info[info_pos-3]<<8)+(info[info_pos-2]<<16)+(info[info_pos-1]<<24))))
								{
									m_lReserved = llog;
									LogDebug("igd Error: " + m_lReserved);
								}
							}
							else {
								Buffer[imagePos++] = (byte) j; Buffer[imagePos++] = (byte) i;
							}
						}
						// On EOI the returned length includes the 0xFF 0xD9 bytes.
						if (lastByte == 0xd9 || lastByte==-1)//EOI found
						{
							LogDebug("EOI");
							break;
						}
					}
				}
			}
			// End of stream at any point returns -1, even if part of an image was stored.
			if(lastByte == -1) {
				//Any -1 should leave the software a connection off to reconnect
				return(-1);
			}
			return(imagePos);
		}catch(SocketException e) {
			LogDebug("Error Socket Exception => camera switch");
		}catch(IOException e) {
			LogDebug("Error IO Exception");
		}catch(NullPointerException e) {
			LogDebug("Error NP Exception");
		}catch(ArrayIndexOutOfBoundsException e) {
			LogDebug("Error Out of bound exception");
		}
		return(-1);
	}

	//Returns the camera name
	public String GetCamStr()
	{
		// With a connection id set, all 16 camname entries are turned into chars, including any
		// zero entries.
		if(0 == m_lConId) {
			return(strCamName);
		}
		else {
			String strTmp = "";
			int i=0;
			do {
				strTmp += (char) camname[i];
			} while(++i < 16);
			return(strTmp);
		}
	}

	public void init() {
		LogDebug("init"); //let's debug
		contype = "";
		info = new int[64];
		camname = new int[16];
		info_pos = 0;
		return;
	}

	/**
	 * Does nothing.
	 */
	public void setCamNameRefresh(boolean bRefresh) {
	}

	/**
	 * Writes a string to the created socket (doesn't add any \r,\n
	 * has not appended any delimiters or the like!
	 * @param strCmd Command String
	 * @return int Length of bytes sent, -1 if the write failed.
	 */
	public int writeString(String strCmd) {
		try {
			doutstream.writeBytes(strCmd);
			doutstream.flush();
			LogDebug("Writing " + strCmd);
		} catch (IOException e) {
			LogDebug("IO execption in writeString class vinecon");
			return(-1);
		}
		// writeBytes sends one byte per char, so this equals the bytes sent.
		return(strCmd.length());
	}
}
