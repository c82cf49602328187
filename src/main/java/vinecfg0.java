/*
 * Shows an AWT window that reads one camera's quality setting from a CGI URL and lets the user
 * change it with a scrollbar. GetCameraValues sends a getparam request over a raw socket. It skips
 * the HTTP header and parses a status line and fixed-order body lines, then sorts the quality into
 * a step from 1 to 5 and shows it on the bar, label and button. Pressing Set goes through action
 * and HandleButton, which turn the step back into a quality and send a setparam request through
 * SetCamValue. The station id stored by GetCameraValues is put into that setparam query, so a read
 * has to come before a set.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Scrollbar;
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
 * The frame listens to its own scrollbar so the Set button's label can follow the chosen step.
 */
class vinecfg0 extends Frame implements AdjustmentListener{

    public void LogDebug( String s) { System.out.println(s); }

    /**
     * Base URL; each request adds a query starting with "?" to it.
     */
    String strCGI;
    /**
     * Holds the last setparam query built; SetCamValue ignores its parameter and joins this field
     * to strCGI.
     */
    String strCmd;

    String strCamName;
    String strStatName;
    String strCamId;
    /**
     * Stays empty until a getparam reply has been parsed; it then holds the trimmed third body
     * line.
     */
    String strStatId;

    Scrollbar bar;
    Button btnSet;
    Button b_close;
    Label l;
    Label lblStation,l2;
 
   /**
    * Holds the raw quality while a reply is parsed, then its step from 1 to 5, and after a
    * successful set the bar value.
    */
   int qual;
  BorderLayout layout=new BorderLayout(4,1);
  /**
   * Gives the border layout a 20-pixel top margin and 8 pixels on the other sides.
   */
  public Insets insets(){return new Insets(20,8,8,8);}

 public String encodeSpace ( String string)
  {
     // Encoding turns spaces into "+" and escapes reserved characters, so names with spaces fit in
     // the query string.
     return URLEncoder.encode(string);
  }


    public void HandleButton( Button button){
    
     int  iqual;

     if (button.equals(b_close))
     {

        hide();
     }
     else if (button.equals(btnSet)) // set qual
     {
        // Moves a step to the middle of its bucket: step 3 gives 25, which GetCameraValues would
        // sort back to 3 because 25 falls in 20..29.
        iqual = bar.getValue()*10-5;
       //
       // Setparam
       //
       strCmd = "?cmd=setparam&station=" + encodeSpace(strStatId) +
                 "&qual=" + iqual;
       LogDebug("### cmd " + strCmd );
       SetCamValue(strCmd);
     }
    }

  /**
   * Only the button label changes here; nothing is sent until Set is pressed.
   */
  public void adjustmentValueChanged(AdjustmentEvent event) {
    System.out.println("adjustmentValueChanged");
       if (event.getSource()==bar) {
            btnSet.setLabel("Set ("+bar.getValue()+")");

       }
   }


    vinecfg0( String title, String strCGI){

	super(title);
        setLayout(layout);        
       

        this.strCGI = strCGI;
        strStatId = "";
        strCamId = "";
        strCmd = "";
        qual = 0;   
	strStatName = "";

       	// Starts at 3 with minimum 1 and maximum 6; GetCameraValues only ever sets it from 1 to 5.
       	bar = new Scrollbar(Scrollbar.HORIZONTAL,3,0,1,6);
       	btnSet = new Button();
        b_close = new Button("Close");
	btnSet.setLabel("Set (x)");

        lblStation = new Label("Picservname",Label.CENTER);
	l2 = new Label("");
      	bar.addAdjustmentListener(this);

       add("North",lblStation);      
       add("West",b_close);
       add("Center",bar);
       add("East",btnSet);
       add("South",l2);
       
    }

   public String GetStationName( String s)
   {
     String s1="";
     int pos = s.indexOf(':');
     if (-1 < pos)
     {
       // This takes the text before the first colon, at most 8 characters, so "Garden:Cam 1" gives
       // "Garden". Without a colon the first 8 characters, or a shorter name whole, are used.
       if (pos > 8) pos = 8;
       s1  = s.substring(0,pos);
     }
     else
       s1  = s.substring(0,Math.min(8,s.length()));
     return s1;
   }

   public String GetCamName( String s)
   {
     String s1="";
     int pos = s.indexOf(':');
     if (-1 < pos)
     {
       // Skips the colon and the one character after it, so "Garden: Cam 1" gives "Cam 1". Without
       // a colon it takes the first six characters.
       s1  = s.substring(pos+2,s.length());
     }
     else
       s1  = s.substring(0,6);
     return s1;
   }


   public boolean SetStatCamName( String s)
   {
      // Only the station part of the name line is shown; the camera part is not stored.
      strStatName = GetStationName(s);
      lblStation.setText(strStatName);
      return true;

   }

   public boolean SetCamValue( String s)
   {

     boolean rc = true;

     // The wait cursor is reset at the end whether or not the request fails, because both catch
     // blocks fall through to that line.
     setCursor(new Cursor(Cursor.WAIT_CURSOR)); 
     
     try{
        String Ref = strCGI + strCmd;

        LogDebug("SetCamValue url: "+Ref);

        URL urlCV = new URL(Ref);

        LogDebug(urlCV.getHost()+" "+urlCV.getPort()+ urlCV.getFile());

        // Connects to port 80 even if the URL names another port; the port is only logged.
        Socket sock=new Socket(urlCV.getHost(),80);
        sock.setTcpNoDelay(true);
        // A read that stalls for 10 seconds throws an IOException, which the inner catch handles,
        // so the socket is still closed.
        sock.setSoTimeout(10000);

	InputStream instream= sock.getInputStream();
        OutputStream outstream=sock.getOutputStream();

	LogDebug("New sock : "+sock+"instream : "+instream+"outstream : "+outstream);

        DataOutputStream dataoutputstream =new DataOutputStream(outstream);

	// An HTTP/1.0 request line and then an empty line end the request; no other headers are sent.
	dataoutputstream.writeBytes("GET "+urlCV.getFile()+" HTTP/1.0\n");
        LogDebug("dataoutputstream.write GET "+urlCV.getFile()+" HTTP/1.0\n");
        dataoutputstream.writeBytes("\n");
        
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(instream));
            String line;
        
            // Reads until the server closes the stream. Each line, header lines included, is
            // lowercased and trimmed, and any that starts with "ok" marks success.
            do {
              line=br.readLine();
       
              if( line!= null)
              {
                 line = line.toLowerCase().trim();
                 if (line.startsWith("ok"))
                 {

   LogDebug("OK => qual = "+qual); 
                   qual = bar.getValue();
   
                 lblStation.setText(strStatName+": Quality "+qual);
                 }
                 LogDebug("Line : <"+line+">"+line.length());
              }
            }
            while ( line!= null);
         }
         catch (IOException ex) 
         { LogDebug("IO Exeception (CameraConnection)");  }
	// A read error swallowed by the inner catch still leaves rc true.
	sock.close();

      }
      catch(java.net.MalformedURLException me)
     {
	rc = false;
	LogDebug("MalformedURLException (CameraConnection)");
     }
     catch(IOException e)
     {
	rc = false;
	LogDebug("IO Exeception (CameraConnection)");
     }
     setCursor(Cursor.getDefaultCursor());    
     return rc;

   }

    public void SetValues( String s){
      strCamName = s;

      GetCameraValues(strCamName);
    }

   public boolean action(Event evt, Object arg) {

        boolean processed = false;
       
        if (evt.target instanceof Button) {
            HandleButton(((Button)evt.target));
            processed = true;
        }
        return processed;
       }    
       public boolean GetCameraValues(String strCamName)
       {
     	boolean rc = true;
     
        lblStation.setText("");
        
       try{
      
        lblStation.setText("Connecting ..");
      
        URL url = new URL(strCGI+"?cmd=getparam&statcam="+ encodeSpace(strCamName));
        
        LogDebug(url.getHost()+" "+url.getPort()+ url.getFile());

        Socket sock=new Socket(url.getHost(),80);
        // Same port-80 connection as SetCamValue, but with a 60-second read timeout.
        sock.setSoTimeout(60000); // 60 Seconds
        InputStream instream= sock.getInputStream();
        OutputStream outstream=sock.getOutputStream();

	LogDebug("New sock : "+sock+"instream : "+instream+"outstream : "+outstream);

        DataOutputStream dataoutputstream =new DataOutputStream(outstream);

	dataoutputstream.writeBytes("GET "+url.getFile()+" HTTP/1.0\n");
        LogDebug("dataoutputstream.write GET "+url.getFile()+" HTTP/1.0\n");
        lblStation.setText("Reading ..");    
        dataoutputstream.writeBytes("\n");

        
        try {
	            
            
            String line, statName, sid, cid;

            BufferedReader br = new BufferedReader(new InputStreamReader(instream));

	     // Skip the HTTP header up to the blank line

            do {
              // The loop stops at the blank line that ends the header, or when the stream ends.
              line=br.readLine();
              if( line!= null)
              {
                 LogDebug("Line : <"+line+">"+line.length());
              }
    	      }
            while (line != null && line.length() != 0);

	    // If the first body line does not start with OK or ok, nothing is parsed, rc stays true
	    // and the label keeps showing "Reading ..".
	    line=br.readLine(); // status line
	    if (line != null && (line.startsWith("OK") || line.startsWith("ok")))
	    {

	      // Body lines come in a fixed order: name, station id, camera id, quality, and then four
	      // more.
	      statName=br.readLine();  LogDebug("Line name:  <"+statName+">"+statName.length());      
	      // Set Name to label
	      SetStatCamName(statName);

	      sid=br.readLine();  LogDebug("Line sid : <"+sid+">"+sid.length());
	      strStatId =sid.trim();

	      cid=br.readLine();  LogDebug("Line cid : <"+cid+">"+cid.length());
	      strCamId =  cid.trim();
              line=br.readLine(); LogDebug("Line qual : <"+line+">"+line.length());
              qual = Integer.parseInt(line.trim());
              // The last four lines are read only to be logged and are then discarded.
              line=br.readLine();  LogDebug("Line fps: <"+line+">"+line.length());
              line=br.readLine();  LogDebug("Line bri: <"+line+">"+line.length());
              line=br.readLine();  LogDebug("Line con : <"+line+">"+line.length());
              line=br.readLine();  LogDebug("Line  sat: <"+line+">"+line.length());	      
 
	    // Map the quality value to the scrollbar range 1..5
	    if (qual <10)
	       qual = 1;
	    else if (qual <20)
	       qual = 2;
	    else if (qual <30)
	       qual = 3;
	    else if (qual <40)
	       qual = 4;
	    else
	       qual = 5;

	      LogDebug("### QUALITY "+qual);
 	      // The bar, the label and the button all show the new step.
 	      bar.setValue(qual);
              lblStation.setText(strStatName+": Quality "+qual);
	      btnSet.setLabel("Set ("+bar.getValue()+")");
	    }
         }
         catch (IOException ex) 
         {
		LogDebug("IO Exeception (CameraConnection)");  
		rc = false;
        }
	sock.close();
        
        }
        catch(java.net.MalformedURLException me)
        {
            rc = false;
	    LogDebug("MalformedURLException (CameraConnection)");
        }
        catch(IOException e)
        {
            rc = false;
	    LogDebug("IO Exeception (CameraConnection)");
        }
  
	 return rc;

      
    } // End Get

            
}
