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

class vinecfg extends Frame implements AdjustmentListener {

    String message = " Brightness";
    
    Label l;
    Label l2;
    Label l3;
    Label l4;

    Label d1;
    Label d2;
    Label d3;
    Label d4;    
    Label d5;

    Label l5;
    Label l6;
    Label l7;

    Label l8;    // scratchpad
    
    TextField tfname;
    TextField tfname2;

    Scrollbar bar;
    Scrollbar bar2;
    Scrollbar bar3;

    Scrollbar bar4;
    Scrollbar bar5;
    
    Button b;
    Button b2;
    Button b3;

    Button b4;
    Button b5;
    Button b6;
    Button b7;
    Button b8;
    Button b9;

    String  strCGI;
    String strCmd;
    String strCamName;
    String strCamId;
    String strStatId;


    int bri;
    int con;
    int sat;
    int qual;
    int muxfreq;

    
    
    GridLayout gl;
    GridLayout gl2;

    public String encodeSpace(String str)
    {
	// Spaces become '+', and other reserved characters become %XX in the platform default charset.
	return URLEncoder.encode(str);
    }
    
    
    public void HandleButton(Button strButton)
    {
	if(strButton.equals(b9)) {// Close button
	    // Hides without disposing, so the frame can be shown again with its values kept.
	    hide();
	    return;
	}
    
	if(strButton.equals(b)) {	// set brightness button
	    // strCmd must be assigned before SetCamValue is called, because that method reads the
	    // field. strCamId stays empty until GetCameraValues succeeds.
	    strCmd = "?cmd=setparam&camera=" + encodeSpace(strCamId) + "&bri=" + bar.getValue();
	    SetCamValue(strCmd);
	    return;
	}

	if(strButton.equals(b2)) {	// set contrast button
	    strCmd = "?cmd=setparam&camera=" + encodeSpace(strCamId) + "&con=" + bar2.getValue();
	    SetCamValue(strCmd);
	    return;
	}
	
	if(strButton.equals(b3)) {	// set saturation button
	    strCmd = "?cmd=setparam&camera=" + encodeSpace(strCamId) + "&sat=" + bar3.getValue();
	    SetCamValue(strCmd);
	    return;
	}

	if(strButton.equals(b4)) { // set camera name button
	    int off;
	    String s1, s;


	    off = tfname2.getText().length();
	    if(off > 8)
		off = 8;
	    // Camera and station names share 14 characters, with the station name counted as at most
	    // 8. A 4-character station name leaves 10 for the camera, a 12-character one leaves 6, and
	    // an empty one leaves 14.
	    off = 14 - off;
	    
	    s = tfname.getText();
	    if(s.length() > off) {
		s1 = s.substring(0, off);
		s = s1;
		// Puts the shortened name back in the field so the user sees exactly what is sent.
		tfname.setText(s);
	    }
	    
	    strCmd = "?cmd=setparam&camera=" + encodeSpace(strCamId) + "&name=" + encodeSpace(s);
	    SetCamValue(strCmd);
	    return;
	}
	// defaults button
	if(strButton.equals(b5)) {
	    strCmd = "?cmd=setparam&camera=" + encodeSpace(strCamId) + "&sat=" + 50;
	    strCmd = strCmd + "&con=" + 45;
	    strCmd = strCmd + "&bri=" + 50;
	    SetCamValue(strCmd);
	    // Brightness, contrast and saturation go out in one request, then the bars and labels are
	    // set locally because setValue does not reach adjustmentValueChanged.
	    bar.setValue(50);
	    bar2.setValue(45);
	    bar3.setValue(50);
	    l.setText("Brightness (" + 50 + ")");
	    l2.setText("Contrast (" + 45 + ")");
	    l3.setText("Saturation (" + 50 + ")");

	    return;
	}

	if(strButton.equals(b6)) { // station qual button
	    int i;
	    
	    i = bar4.getValue();
	    strCmd = "?cmd=setparam&station=" + encodeSpace(strStatId) + "&qual=" + i;
	    SetCamValue(strCmd);
	    
	    return;
	}

	if(strButton.equals(b7)) {  // station fps button
	    strCmd = "?cmd=setparam&station=" + encodeSpace(strStatId) + "&fps=" + bar5.getValue();
	    SetCamValue(strCmd);
	    return;
	}

	if(strButton.equals(b8)) { // station name button
	    String s, s1;
	    s = tfname2.getText();
	    if(s.length() > 8) {
		s1 = s.substring(0, 8);
		s = s1;
		tfname2.setText(s);
	    }
	
	    strCmd = "?cmd=setparam&station=" + encodeSpace(strStatId) + "&name=" + encodeSpace(s);
	    SetCamValue(strCmd);
	    return;
	}
    }
    
    /**
     * This only updates the labels. Nothing is sent until the matching Set button is pressed.
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
	if (e.getSource() == bar) 
	    l.setText("Brightness (" + bar.getValue() + ")");
	else if (e.getSource() == bar2)
	    l2.setText("Contrast (" + bar2.getValue() + ")");
	else if(e.getSource() == bar3)
	    l3.setText("Saturation (" + bar3.getValue() + ")");
	else if(e.getSource() == bar4)
	    l5.setText("Station: Quality (" + bar4.getValue() + ")");
	else if(e.getSource() == bar5)
	    l6.setText("Station: FPS (" + bar5.getValue() + ")");
    }
    
    vinecfg(String title, String url) {
	super(title);

	strCGI = url;

	strStatId = "";
	strCamId = "";
	strCmd = "";

	// These stay 0 until GetCameraValues fills them from the reply.
	bri = 0;
	con = 0;
	sat = 0;
	qual = 0;
	muxfreq = 0;

	GridBagLayout gridbag = new GridBagLayout();
	GridBagConstraints c = new GridBagConstraints();
	setLayout(gridbag);

	// AWT raises a visible amount of 0 to 1 and caps the value at maximum minus visible, so this
	// bar runs 0 to 100. The station bars below run 5 to 50 for quality and 1 to 50 for fps.
	bar = new Scrollbar(Scrollbar.HORIZONTAL, 50, 0, 0, 101);

	bar2 = new Scrollbar(Scrollbar.HORIZONTAL, 50, 0, 0, 101);
	
	bar3 = new Scrollbar(Scrollbar.HORIZONTAL, 50, 0, 0, 101);

	bar4 = new Scrollbar(Scrollbar.HORIZONTAL, 16, 0, 5, 51);

	bar5 = new Scrollbar(Scrollbar.HORIZONTAL, 25, 0, 1, 51);


	bar.addAdjustmentListener(this);
	bar2.addAdjustmentListener(this);
	bar3.addAdjustmentListener(this);
	bar4.addAdjustmentListener(this);
	bar5.addAdjustmentListener(this);
	
	l = new Label("Brightness", Label.RIGHT);
	
	l2 = new Label("Contrast", Label.RIGHT);
	
	l3 = new Label("Saturation", Label.RIGHT);

	l4 = new Label("Camera Name", Label.RIGHT);

	d1 = new Label("", Label.LEFT);
	d2 = new Label("", Label.LEFT);
	d3 = new Label("", Label.LEFT);
	d4 = new Label("", Label.LEFT);
	d5 = new Label("", Label.LEFT);

	l5 = new Label("Station: Quality", Label.RIGHT);
	l6 = new Label("Station: FPS", Label.RIGHT);
	l7 = new Label("Station: Name", Label.RIGHT);
	
	l8 = new Label("", Label.LEFT);

	b = new Button("Set");
	b2 = new Button("Set");
	b3 = new Button("Set");
	b4 = new Button("Set");
	b5 = new Button("Default");
	b6 = new Button("Set");
	b7 = new Button("Set");
	b8 = new Button("Set");
	b9 = new Button("Close");
	
	tfname = new TextField(16);
	tfname2 = new TextField(16);

	c.fill = GridBagConstraints.BOTH;
	c.insets = new Insets(1,2,1,2);
	
	buildConstraints(c, 0, 0, 3, 1, 100, 40);
	gridbag.setConstraints(d1, c);
	add(d1);

	
	buildConstraints(c, 0, 1, 1, 1, 5, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(l, c);
	add(l);
	
	buildConstraints(c, 1, 1, 1, 1, 70, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(bar, c);
	add(bar);

	buildConstraints(c, 2, 1, 1, 1, 10, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(b, c);
	add(b);

	c.fill = GridBagConstraints.BOTH;
	
	buildConstraints(c, 0, 2, 1, 1, 5, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(l2, c);
	add(l2);
	
	buildConstraints(c, 1, 2, 1, 1, 70, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(bar2, c);
	add(bar2);

	buildConstraints(c, 2, 2, 1, 1, 10, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(b2, c);
	add(b2);

	c.fill = GridBagConstraints.BOTH;

	buildConstraints(c, 0, 3, 1, 1, 5, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(l3, c);
	add(l3);
	
	buildConstraints(c, 1, 3, 1, 1, 70, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(bar3, c);
	add(bar3);

	buildConstraints(c, 2, 3, 1, 1, 10, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(b3, c);
	add(b3);

	c.fill = GridBagConstraints.BOTH;

	buildConstraints(c, 1, 4, 1, 1, 100, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(b5, c);
	add(b5);

	buildConstraints(c, 0, 5, 1, 1, 5, 40);
	c.fill = GridBagConstraints.NONE;
	gridbag.setConstraints(l4, c);
	add(l4);

	buildConstraints(c, 1, 5, 1, 1, 70, 40);
	c.fill = GridBagConstraints.BOTH;
	gridbag.setConstraints(tfname, c);
	add(tfname);

	buildConstraints(c, 2, 5, 1, 1, 10, 40);
	// Takes fill BOTH from the text field above.
	gridbag.setConstraints(b4, c);
	add(b4);

	/// station config line
	buildConstraints(c, 0, 6, 3, 1, 100, 40);
	gridbag.setConstraints(d2, c);
	add(d2);

	buildConstraints(c, 0, 7, 1, 1, 5, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(l5, c);
	add(l5);
	
	buildConstraints(c, 1, 7, 1, 1, 70, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(bar4, c);
	add(bar4);

	buildConstraints(c, 2, 7, 1, 1, 10, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(b6, c);
	add(b6);

	buildConstraints(c, 0, 8, 1, 1, 5, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(l6, c);
	add(l6);
	
	buildConstraints(c, 1, 8, 1, 1, 70, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(bar5, c);
	add(bar5);

	buildConstraints(c, 2, 8, 1, 1, 10, 40);
	c.fill = GridBagConstraints.HORIZONTAL;
	gridbag.setConstraints(b7, c);
	add(b7);


	// l7, tfname2 and b8 take fill HORIZONTAL from b7.
	buildConstraints(c, 0, 9, 1, 1, 5, 40);
	gridbag.setConstraints(l7, c);
	add(l7);

	buildConstraints(c, 1, 9, 1, 1, 70, 40);
	gridbag.setConstraints(tfname2, c);
	add(tfname2);

	buildConstraints(c, 2, 9, 1, 1, 10, 40);
	gridbag.setConstraints(b8, c);
	add(b8);


	buildConstraints(c, 0, 10, 3, 1, 100, 40);
	gridbag.setConstraints(d3, c);
	add(d3);

	buildConstraints(c, 0, 11, 3, 1, 100, 40);
	gridbag.setConstraints(b9, c);
	add(b9);

	buildConstraints(c, 0, 12, 3, 1, 100, 40);
	gridbag.setConstraints(d4, c);
	add(d4);
    };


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

    public boolean SetStatCamName(String strStat)
    {
	boolean bRet = true;
	
	tfname.setText(GetCamName(strStat));
	tfname2.setText(GetStationName(strStat));

	return bRet;
    }

    
    // Sends the command held in the strCmd field to the CGI
    public boolean SetCamValue(String strArg) 
    {
	boolean bRet = true;
	URL url;

	try { 
	    String strUrlString = strCGI + strCmd;
	    LogDebug("SetCamValue url: " + strUrlString);

	    url = new URL(strUrlString);
	    LogDebug(url.getHost() + " " + url.getPort() + url.getFile());
	    
	    // Always connects to port 80 on the URL's host, whatever port strCGI names.
	    Socket ms_sock = new Socket(url.getHost(), 80);
	    String str;

	    ms_sock.setTcpNoDelay(true);
	    // A stalled reply throws SocketTimeoutException after 10 seconds. The inner handler
	    // catches it, and the socket is still closed.
	    ms_sock.setSoTimeout(10000);
	    InputStream rawis = ms_sock.getInputStream();
	    OutputStream rawos = ms_sock.getOutputStream();
	    LogDebug("New sock : " + ms_sock + "instream : "  + rawis + "outstream : " + rawos);
	    DataOutputStream dataoutputstream = new DataOutputStream(rawos);
	    // An HTTP/1.0 request ends with the blank line written below. The server then closes the
	    // connection, which makes readLine return null.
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
     * The name is stored, but whether the fetch succeeded is not acted on.
     */
    public void SetValues(String strArg)
    {

	strCamName = strArg;
	GetCameraValues(strCamName);
    }

    /**
     * AWT 1.0 event hook. Returning true marks the button event as handled.
     */
    public boolean action(Event e, Object o) {
	    
	if (e.target instanceof Button)  
	    {
		HandleButton((Button)(e.target));
		return true;
	    }

	return false;
    }
    

    /**
     * Leaves fill and insets alone, so a fill set after one call carries over to every later
     * component until it is set again.
     */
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
	    url = new URL(strCGI + "?cmd=getparam&statcam=" + encodeSpace(strArg));
	    LogDebug(url.getHost() + " " + url.getPort() + url.getFile());
	    
	    Socket ms_sock = new Socket(url.getHost(), 80);
	    String str;
	    
	    // A read waits up to 60 seconds here, longer than the 10 used for set commands.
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
		    if (str == null || str.length() == 0)
			break;
		}
		str = dis.readLine();

		// After the headers the body must start with OK or ok, then one value per line in this
		// fixed order: name, station id, camera id, quality, fps, brightness, contrast,
		// saturation.
		if(str != null && (str.startsWith("OK") || str.startsWith("ok"))) {
		    {	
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

			// Scrollbar clamps out-of-range values, e.g. a quality of 60 shows as 50. The labels
			// below read the bars back, so they show the clamped value.
			bar.setValue(bri);
			bar2.setValue(con);
			bar3.setValue(sat);
			bar4.setValue(qual);
			bar5.setValue(muxfreq);

			// Setting a Scrollbar value in code fires no AdjustmentEvent, so the labels are
			// refreshed by hand.
			l.setText("Brightness (" + bar.getValue() + ")");
			l2.setText("Contrast (" + bar2.getValue() + ")");
			l3.setText("Saturation (" + bar3.getValue() + ")");
			l5.setText("Station: Quality (" + bar4.getValue() + ")");
			l6.setText("Station: FPS (" + bar5.getValue() + ")");
		    }
		}
		
	    }catch(IOException e) {
		LogDebug("IO Exeception (CameraConnection)");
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
     * Older AWT hook giving the frame's border, with 20 pixels on top and 8 on the other sides.
     */
    public Insets insets() {
	return new Insets(20, 8, 8, 8);
    }

}
