/*
 * An AWT window for reading and changing a camera's brightness, contrast, saturation and name, and
 * a station's quality, frame rate and name, through a CGI reached by plain HTTP GET requests.
 * SetValues calls GetCameraValues, which sends a getparam query, parses the reply into the station
 * and camera ids, fills the scrollbars, labels and text fields, and stores the ids in strStatId
 * and strCamId. A button click goes through action to HandleButton, which builds a setparam query
 * in strCmd and passes it to SetCamValue to send. The set commands reuse the stored ids, so
 * GetCameraValues should succeed first; until then the ids are still empty when commands go out.
 */
import java.awt.Button;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Each scrollbar reports to adjustmentValueChanged, which only refreshes its label; nothing
 * reaches the CGI until the matching Set button is pressed.
 */
class vinecfg extends Frame implements AdjustmentListener {

    String message = " Brightness";
    
    Label lblBri;
    Label lblCon;
    Label lblSat;
    Label lblCamName;

    /**
     * d1 to d4 are empty labels that the constructor adds as full-width spacer rows.
     */
    Label d1;
    Label d2;
    Label d3;
    Label d4;    
    Label d5;

    Label lblQual;
    Label lblFps;
    Label lblStatName;

    Label lblScratch;    // scratchpad
    
    TextField tfCamName;
    TextField tfStatName;

    Scrollbar barBri;
    Scrollbar barCon;
    Scrollbar barSat;

    Scrollbar barQual;
    Scrollbar barFps;
    
    Button btnBri;
    Button btnCon;
    Button btnSat;

    Button btnCamName;
    Button btnDefault;
    Button btnQual;
    Button btnFps;
    Button btnStatName;
    Button btnClose;

    /**
     * strCGI is the base URL that query strings are appended to; strCmd holds the query string
     * that SetCamValue actually sends.
     */
    String  strCGI;
    String strCmd;
    String strCamName;
    String strCamId;
    String strStatId;


    /**
     * These hold the last values parsed from a getparam reply; muxfreq is the frame rate shown on
     * barFps.
     */
    int bri;
    int con;
    int sat;
    int qual;
    int muxfreq;

    
    
    GridLayout gl;
    GridLayout gl2;

    /**
     * URLEncoder.encode uses the platform default charset and turns spaces into '+', so "Front
     * Door" becomes "Front+Door".
     */
    public String encodeSpace(String str)
    {
	return URLEncoder.encode(str);
    }
    
    
    /**
     * Buttons are matched by identity, since Button does not override equals. Each branch writes
     * strCmd before calling SetCamValue, because SetCamValue sends strCmd and not its argument.
     */
    public void HandleButton(Button button)
    {
	if(button.equals(btnClose)) {// Close button
	    hide();
	    return;
	}
    
	if(button.equals(btnBri)) {	// set brightness button
	    strCmd = "?cmd=setparam&camera=" + encodeSpace(strCamId) + "&bri=" + barBri.getValue();
	    SetCamValue(strCmd);
	    return;
	}

	if(button.equals(btnCon)) {	// set contrast button
	    strCmd = "?cmd=setparam&camera=" + encodeSpace(strCamId) + "&con=" + barCon.getValue();
	    SetCamValue(strCmd);
	    return;
	}
	
	if(button.equals(btnSat)) {	// set saturation button
	    strCmd = "?cmd=setparam&camera=" + encodeSpace(strCamId) + "&sat=" + barSat.getValue();
	    SetCamValue(strCmd);
	    return;
	}

	if(button.equals(btnCamName)) { // set camera name button
	    int off;
	    String s;


	    // The camera name may use 14 characters minus the station name length, with the station
	    // part counted as at most 8. A 6-character station name leaves 8; a 10-character one
	    // counts as 8 and leaves 6. The length comes from the field's current text, not from the
	    // saved station name.
	    off = tfStatName.getText().length();
	    if(off > 8)
		off = 8;
	    off = 14 - off;
	    
	    s = tfCamName.getText();
	    if(s.length() > off) {
		s = s.substring(0, off);
		// The truncated text goes back into the field, so the user sees exactly what was sent.
		tfCamName.setText(s);
	    }
	    
	    strCmd = "?cmd=setparam&camera=" + encodeSpace(strCamId) + "&name=" + encodeSpace(s);
	    SetCamValue(strCmd);
	    return;
	}
	// defaults button
	if(button.equals(btnDefault)) {
	    // All three defaults go out in one request. The bars and labels are then set by hand,
	    // because Scrollbar.setValue fires no AdjustmentEvent and adjustmentValueChanged would
	    // never run.
	    strCmd = "?cmd=setparam&camera=" + encodeSpace(strCamId) + "&sat=" + 50;
	    strCmd = strCmd + "&con=" + 45;
	    strCmd = strCmd + "&bri=" + 50;
	    SetCamValue(strCmd);
	    barBri.setValue(50);
	    barCon.setValue(45);
	    barSat.setValue(50);
	    lblBri.setText("Brightness (" + 50 + ")");
	    lblCon.setText("Contrast (" + 45 + ")");
	    lblSat.setText("Saturation (" + 50 + ")");

	    return;
	}

	if(button.equals(btnQual)) { // station qual button
	    // Station commands use the station= key with strStatId, while camera commands use camera=
	    // with strCamId.
	    strCmd = "?cmd=setparam&station=" + encodeSpace(strStatId) + "&qual=" + barQual.getValue();
	    SetCamValue(strCmd);
	    
	    return;
	}

	if(button.equals(btnFps)) {  // station fps button
	    strCmd = "?cmd=setparam&station=" + encodeSpace(strStatId) + "&fps=" + barFps.getValue();
	    SetCamValue(strCmd);
	    return;
	}

	if(button.equals(btnStatName)) { // station name button
	    String s;
	    s = tfStatName.getText();
	    // Station names are capped at 8 characters, the same cap the camera-name branch assumes.
	    if(s.length() > 8) {
		s = s.substring(0, 8);
		tfStatName.setText(s);
	    }
	
	    strCmd = "?cmd=setparam&station=" + encodeSpace(strStatId) + "&name=" + encodeSpace(s);
	    SetCamValue(strCmd);
	    return;
	}
    }
    
    public void adjustmentValueChanged(AdjustmentEvent e) {
	if (e.getSource() == barBri) 
	    lblBri.setText("Brightness (" + barBri.getValue() + ")");
	else if (e.getSource() == barCon)
	    lblCon.setText("Contrast (" + barCon.getValue() + ")");
	else if(e.getSource() == barSat)
	    lblSat.setText("Saturation (" + barSat.getValue() + ")");
	else if(e.getSource() == barQual)
	    lblQual.setText("Station: Quality (" + barQual.getValue() + ")");
	else if(e.getSource() == barFps)
	    lblFps.setText("Station: FPS (" + barFps.getValue() + ")");
    }
    
    /**
     * The url is used as a prefix, and query strings starting with '?' are appended to it
     * directly.
     */
    vinecfg(String title, String url) {
	super(title);

	strCGI = url;

	strStatId = "";
	strCamId = "";
	strCmd = "";

	bri = 0;
	con = 0;
	sat = 0;
	qual = 0;
	muxfreq = 0;

	GridBagLayout gridbag = new GridBagLayout();
	GridBagConstraints c = new GridBagConstraints();
	setLayout(gridbag);

	// AWT raises a zero visible amount to one, so a maximum of 101 makes 0 to 100 reachable.
	// Quality runs from 5 to 50 starting at 16, and frame rate from 1 to 50 starting at 25.
	barBri = new Scrollbar(Scrollbar.HORIZONTAL, 50, 0, 0, 101);

	barCon = new Scrollbar(Scrollbar.HORIZONTAL, 50, 0, 0, 101);
	
	barSat = new Scrollbar(Scrollbar.HORIZONTAL, 50, 0, 0, 101);

	barQual = new Scrollbar(Scrollbar.HORIZONTAL, 16, 0, 5, 51);

	barFps = new Scrollbar(Scrollbar.HORIZONTAL, 25, 0, 1, 51);


	barBri.addAdjustmentListener(this);
	barCon.addAdjustmentListener(this);
	barSat.addAdjustmentListener(this);
	barQual.addAdjustmentListener(this);
	barFps.addAdjustmentListener(this);
	
	lblBri = new Label("Brightness", Label.RIGHT);
	
	lblCon = new Label("Contrast", Label.RIGHT);
	
	lblSat = new Label("Saturation", Label.RIGHT);

	lblCamName = new Label("Camera Name", Label.RIGHT);

	d1 = new Label("", Label.LEFT);
	d2 = new Label("", Label.LEFT);
	d3 = new Label("", Label.LEFT);
	d4 = new Label("", Label.LEFT);
	d5 = new Label("", Label.LEFT);

	lblQual = new Label("Station: Quality", Label.RIGHT);
	lblFps = new Label("Station: FPS", Label.RIGHT);
	lblStatName = new Label("Station: Name", Label.RIGHT);
	
	lblScratch = new Label("", Label.LEFT);

	btnBri = new Button("Set");
	btnCon = new Button("Set");
	btnSat = new Button("Set");
	btnCamName = new Button("Set");
	btnDefault = new Button("Default");
	btnQual = new Button("Set");
	btnFps = new Button("Set");
	btnStatName = new Button("Set");
	btnClose = new Button("Close");
	
	tfCamName = new TextField(16);
	tfStatName = new TextField(16);

	c.fill = GridBagConstraints.BOTH;
	c.insets = new Insets(1,2,1,2);
	
	// buildConstraints resets only position, span and weights, so fill and insets carry over from
	// the previous component. That is why fill is set again after each call. Row 0 is a spacer
	// spanning all three columns.
	buildConstraints(c, 0, 0, 3, 1, 100, 40);
	gridbag.setConstraints(d1, c);
	add(d1);

	
	buildConstraints(c, 0, 1, 1, 1, 5, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(lblBri, c);
	add(lblBri);
	
	buildConstraints(c, 1, 1, 1, 1, 70, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(barBri, c);
	add(barBri);

	buildConstraints(c, 2, 1, 1, 1, 10, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(btnBri, c);
	add(btnBri);

	c.fill = GridBagConstraints.BOTH;
	
	buildConstraints(c, 0, 2, 1, 1, 5, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(lblCon, c);
	add(lblCon);
	
	buildConstraints(c, 1, 2, 1, 1, 70, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(barCon, c);
	add(barCon);

	buildConstraints(c, 2, 2, 1, 1, 10, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(btnCon, c);
	add(btnCon);

	c.fill = GridBagConstraints.BOTH;

	buildConstraints(c, 0, 3, 1, 1, 5, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(lblSat, c);
	add(lblSat);
	
	buildConstraints(c, 1, 3, 1, 1, 70, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(barSat, c);
	add(barSat);

	buildConstraints(c, 2, 3, 1, 1, 10, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(btnSat, c);
	add(btnSat);

	c.fill = GridBagConstraints.BOTH;

	// The Default button sits alone in the middle column of row 4, under the bars.
	buildConstraints(c, 1, 4, 1, 1, 100, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(btnDefault, c);
	add(btnDefault);

	buildConstraints(c, 0, 5, 1, 1, 5, 40);
	// NONE keeps the label at its preferred size inside its cell.
	c.fill = GridBagConstraints.NONE;
	gridbag.setConstraints(lblCamName, c);
	add(lblCamName);

	buildConstraints(c, 1, 5, 1, 1, 70, 40);
	c.fill = GridBagConstraints.BOTH;
	gridbag.setConstraints(tfCamName, c);
	add(tfCamName);

	// btnCamName keeps fill BOTH from the text field before it.
	buildConstraints(c, 2, 5, 1, 1, 10, 40);
	gridbag.setConstraints(btnCamName, c);
	add(btnCamName);

	/// station config line
	buildConstraints(c, 0, 6, 3, 1, 100, 40);
	gridbag.setConstraints(d2, c);
	add(d2);

	buildConstraints(c, 0, 7, 1, 1, 5, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(lblQual, c);
	add(lblQual);
	
	buildConstraints(c, 1, 7, 1, 1, 70, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(barQual, c);
	add(barQual);

	buildConstraints(c, 2, 7, 1, 1, 10, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(btnQual, c);
	add(btnQual);

	buildConstraints(c, 0, 8, 1, 1, 5, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(lblFps, c);
	add(lblFps);
	
	buildConstraints(c, 1, 8, 1, 1, 70, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(barFps, c);
	add(barFps);

	buildConstraints(c, 2, 8, 1, 1, 10, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(btnFps, c);
	add(btnFps);


	// lblStatName, tfStatName and btnStatName take fill HORIZONTAL from btnFps.
	buildConstraints(c, 0, 9, 1, 1, 5, 40);
	gridbag.setConstraints(lblStatName, c);
	add(lblStatName);

	buildConstraints(c, 1, 9, 1, 1, 70, 40);
	gridbag.setConstraints(tfStatName, c);
	add(tfStatName);

	buildConstraints(c, 2, 9, 1, 1, 10, 40);
	gridbag.setConstraints(btnStatName, c);
	add(btnStatName);


	// Rows 10 to 12 are a spacer, a full-width Close button and a final spacer.
	buildConstraints(c, 0, 10, 3, 1, 100, 40);
	gridbag.setConstraints(d3, c);
	add(d3);

	buildConstraints(c, 0, 11, 3, 1, 100, 40);
	gridbag.setConstraints(btnClose, c);
	add(btnClose);

	buildConstraints(c, 0, 12, 3, 1, 100, 40);
	gridbag.setConstraints(d4, c);
	add(d4);
    };


    /**
     * Returns the text before the first ':', or the first 8 characters if there is no colon. For
     * example, "Garage: Door" gives "Garage".
     */
    public String GetStationName(String strStr)
    {
	String strRet;
	int i;
	
	strRet = "";

	i = strStr.indexOf(':');
	if(-1 < i)
	  strRet = strStr.substring(0, i);
	else 
	  strRet = strStr.substring(0, Math.min(8, strStr.length()));
	  
	return strRet;
    }
    
    /**
     * Skips the colon and the one character after it, so "Garage: Door" gives "Door". Math.min
     * turns a string ending in ':' into "". Without a colon, the first 6 characters are returned,
     * so "Frontdoor" gives "Frontd".
     */
    public String GetCamName(String strStr)
    {
	String strRet;
	int i;
	
	strRet = "";

	i = strStr.indexOf(':');
	if(-1 < i)
	  strRet = strStr.substring(Math.min(i + 2, strStr.length()), strStr.length());
	else
	  strRet = strStr.substring(0, Math.min(6, strStr.length()));

	return strRet;
    }

    /**
     * Fills both name fields from the one combined name line of a getparam reply, and always
     * returns true.
     */
    public boolean SetStatCamName(String strStat)
    {
	boolean bRet = true;
	
	tfCamName.setText(GetCamName(strStat));
	tfStatName.setText(GetStationName(strStat));

	return bRet;
    }

    
    // Sends the command held in the strCmd field to the CGI
    public boolean SetCamValue(String strArg) 
    {
	// The method returns false only when building the URL, connecting or writing throws.
	boolean bRet = true;
	URL url;

	try { 
	    String strUrlString = strCGI + strCmd;
	    LogDebug("SetCamValue url: " + strUrlString);

	    url = new URL(strUrlString);
	    LogDebug(url.getHost() + " " + url.getPort() + url.getFile());
	    
	    // The host comes from the URL, but the connection always uses port 80; the URL's port is
	    // only logged.
	    Socket ms_sock = new Socket(url.getHost(), 80);
	    String str;

	    ms_sock.setTcpNoDelay(true);
	    // A read that waits past 10 seconds throws an IOException inside the inner try, so it is
	    // logged and the method still returns true.
	    ms_sock.setSoTimeout(10000);
	    InputStream rawis = ms_sock.getInputStream();
	    OutputStream rawos = ms_sock.getOutputStream();
	    LogDebug("New sock : " + ms_sock + "instream : "  + rawis + "outstream : " + rawos);
	    DataOutputStream dataoutputstream = new DataOutputStream(rawos);
	    // This is an HTTP/1.0 request with '\n' line endings, and the empty line sent next ends
	    // it. Under HTTP/1.0 the server closes the connection after replying, which ends the read
	    // loop with null.
	    dataoutputstream.writeBytes("GET " + url.getFile() + " HTTP/1.0\n");
	    
	    LogDebug("dataoutputstream.write GET " + url.getFile() + " HTTP/1.0\n");
	    dataoutputstream.writeBytes("\n");
	    
		try {
		    BufferedReader dis = new BufferedReader(new InputStreamReader(rawis));
		    
		    // The reply is only logged. Only a failed connection or request makes this method
		    // return false.
		    for(;;) {
			str = dis.readLine();
			if(str == null)
			    break;
			if(str != null)
			    LogDebug("Line : <" + str + ">" + str.length()); 
		    }

		}
		catch(IOException e) {
		    LogDebug("IO Exeception (CameraConnection)");
		}
		ms_sock.close();
	    
	} catch (MalformedURLException urle) {
	    bRet = false;
	    LogDebug("MalformedURLException (CameraConnection)");
	} catch (IOException e) {
	    bRet = false;
	    LogDebug("IO Exeception (CameraConnection)");
	}
	return bRet;
    }


    // Log a string to System.out
    public void LogDebug(String logString)
    {
	System.out.println(logString);
    }

    /**
     * Keeps the combined station and camera name in strCamName, then loads that entry's settings
     * into the window.
     */
    public void SetValues(String strArg)
    {

	strCamName = strArg;
	GetCameraValues(strCamName);
    }

    /**
     * This is the AWT 1.0 event hook; returning true marks a button event as handled, and anything
     * else is passed on.
     */
    public boolean action(Event e, Object o) {
	    
	if (e.target instanceof Button)  
	    {
		HandleButton((Button)(e.target));
		return true;
	    }

	return false;
    }
    

    void buildConstraints(GridBagConstraints gbc, int gx, int gy,
			  int gw, int gh, int wx, int wy) {
	gbc.gridx = gx;
	gbc.gridy = gy;
	gbc.gridwidth = gw;
	gbc.gridheight = gh;
	gbc.weightx = wx;
	gbc.weighty = wy;
    }
    

    public boolean GetCameraValues(String strArg) 
    {
	boolean bRet = true;

	URL url;
	try { 
	    // The combined name is sent encoded as statcam, in the same form SetValues received it.
	    url = new URL(strCGI + "?cmd=getparam&statcam=" + encodeSpace(strArg));
	    LogDebug(url.getHost() + " " + url.getPort() + url.getFile());
	    
	    Socket ms_sock = new Socket(url.getHost(), 80);
	    String str;
	    
	    // A 60-second read timeout applies here, longer than the 10 seconds used by SetCamValue.
	    ms_sock.setSoTimeout(60000);
	    InputStream rawis = ms_sock.getInputStream();
	    OutputStream rawos = ms_sock.getOutputStream();
	    LogDebug("New sock : " + ms_sock + "instream : "  + rawis + "outstream : " + rawos);
	    DataOutputStream dataoutputstream = new DataOutputStream(rawos);
	    dataoutputstream.writeBytes("GET " + url.getFile() + " HTTP/1.0\n");
	    
	    LogDebug("dataoutputstream.write GET " + url.getFile() + " HTTP/1.0\n");
	    dataoutputstream.writeBytes("\n");
	    
	    try {
		BufferedReader dis = new BufferedReader(new InputStreamReader(rawis));
		// skip the HTTP headers up to the blank line
		for(;;) {		   
		    str = dis.readLine();
		    if(str != null)
			LogDebug("Line : <" + str + ">" + str.length()); 
		    // The loop stops at the blank line that separates headers from body, or at end of
		    // stream.
		    if (str == null || str.length() == 0)
			break;
		}
		// The first body line must start with "OK" or "ok". Otherwise nothing is updated and the
		// method still returns true.
		str = dis.readLine();

		if(str != null && (str.startsWith("OK") || str.startsWith("ok"))) {
		    {	
			// The body after the status line is read in a fixed order: combined name, station id,
			// camera id, quality, fps, brightness, contrast and saturation, one per line.
			str = dis.readLine(); 
			LogDebug("Line name:  <" + str + ">" + str.length()); 
			SetStatCamName(str);
			
			str = dis.readLine(); 
			LogDebug("Line sid : <" + str + ">" + str.length()); 
			strStatId = str.trim();

			str = dis.readLine(); 
			LogDebug("Line cid : <" + str + ">" + str.length());
			strCamId = str.trim();

			str = dis.readLine(); 
			LogDebug("Line qual : <" + str + ">" + str.length()); 
			// A value that is not a number makes parseInt throw NumberFormatException, which is
			// not caught here.
			qual = Integer.parseInt(str.trim());
			
			str = dis.readLine(); 
			LogDebug("Line fps: <" + str + ">" + str.length()); 
			muxfreq =  Integer.parseInt(str.trim());

			str = dis.readLine(); 
			LogDebug("Line bri: <" + str + ">" + str.length()); 
			bri =  Integer.parseInt(str.trim());

			str = dis.readLine(); 
			LogDebug("Line con : <" + str + ">" + str.length());
 
			con =  Integer.parseInt(str.trim());

			str = dis.readLine(); 
			LogDebug("Line  sat: <" + str + ">" + str.length()); 
			sat =  Integer.parseInt(str.trim());

			// setValue clamps out-of-range values, so a quality of 60 shows as 50. The labels read
			// back getValue, so they show the clamped value, not the received one.
			barBri.setValue(bri);
			barCon.setValue(con);
			barSat.setValue(sat);
			barQual.setValue(qual);
			barFps.setValue(muxfreq);

			lblBri.setText("Brightness (" + barBri.getValue() + ")");
			lblCon.setText("Contrast (" + barCon.getValue() + ")");
			lblSat.setText("Saturation (" + barSat.getValue() + ")");
			lblQual.setText("Station: Quality (" + barQual.getValue() + ")");
			lblFps.setText("Station: FPS (" + barFps.getValue() + ")");
		    }
		}
		
	    }catch(IOException e) {
		LogDebug("IO Exeception (CameraConnection)");
		// Here a read failure sets false, whereas SetCamValue only logs it.
		bRet = false;
	    }
	
	    ms_sock.close();
	    
	} catch (MalformedURLException urle) {
	    bRet = false;
	    LogDebug("MalformedURLException (CameraConnection)");
	} catch (IOException e) {
	    bRet = false;
	    LogDebug("IO Exeception (CameraConnection)");
	}
	
	return bRet;	
    }
    

    /**
     * Overrides the legacy insets() hook to keep 20 pixels above the content and 8 on the other
     * sides.
     */
    public Insets insets() {
	return new Insets(20, 8, 8, 8);
    }

}
