import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.List;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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
import java.util.Enumeration;

/*
The vinecam applet loads a list of available video cameras from the
host and lets the user select one of them.
*/

public class vinecam extends Applet  implements Runnable, ItemListener
{
  String  strCGI;

  String  strCgiCfg;
  String  strAlias;
  String  strConfig;
  String  strCamList;
  String  strCamera;
  boolean bConfig;

  Applet  vineviewapplet;
  long    conid;

  List     CamIdList;
  Choice   CamChooser;  // The camera choice
  Button   btnStart;    // The start button. Hit on it reloads the camera list manually.
  Button   btnConfig;   // The config button. Hit on it opens the setting dialog
  BorderLayout layout;

  Thread is_running = null;

  Frame window;         // The camera/station settings window
  Frame window_quality; // The quality settings window

  long    tSleep;
  boolean bAutoReload;
  boolean bAppletFound;
  boolean bDebug;
  boolean bLongNames;
  boolean bDontReload;
  boolean bTTReload;
  boolean bSelecting;
  boolean bCamListValid;

  String  strCurrentCamera;

  int     iCfgMode;    // 1 : All, 2: Quality

  public void stop()
  {
    if(is_running!=null)
    {
      is_running.stop();
      // Cleared so that a later start() creates a new thread. It also ends the auto-reload loop.
      is_running = null;
    }
  }


  public boolean GetCamList()
  {
    int i=30; // Max timeout for waiting for selection. On error we go anyway.
              // Shouldn't be too long. Cause we could reload in the meanwhile.
    bCamListValid = false;

    // Set the chooser insensitive
    CamChooser.enable(false);

    // Now wait up to i* 30ms. (selection should be finished after that)
    while(bSelecting && i>0)
    {
      try
      {
        Thread.sleep(30);
      }
      catch(InterruptedException e)
      {
      }
      i--;
    }

    boolean bOK = false;
    String  str;

    // Always disable config button while list being reloaded. Has to be set to true
    // in case of succesfull reload.
    btnConfig.disable();

    // Cleared before the applet lookup so that any error message ShowError adds stands alone in
    // the chooser.
    CamChooser.removeAll();  // This causes the list to loose all entries!
    CamIdList.removeAll();

    if( findvineviewapplet() )
    {
      conid = ((vineview)vineviewapplet).GetConId();
      strCamera = ((vineview)vineviewapplet).GetCamName();
      LogDebug("picchoice: conid: "+conid);
    } else
    {
      // Searches a second time before giving up.
      if( !findvineviewapplet() )
      {
        ShowError("Couldn't find video applet!");
        return(false);
      }

      conid = ((vineview)vineviewapplet).GetConId();
      LogDebug("picchoice: conid: "+conid);
    }

    try
    {
      ShowError("Reloading camera list ..");

      str = "http://"+getCodeBase().getHost()+"/"+
            strCGI+
            "?cmd="+strCamList+
            "&conid="+conid;

      URL url = new URL(str);

      str = url.getHost()+" "+url.getPort()+url.getFile();
      ShowError("Connecting to "+str);

      Socket sock = new Socket(url.getHost(),80);
      // A read timeout of 20 s surfaces as an IOException in the inner catch.
      sock.setSoTimeout(20000);

      InputStream  instream  = sock.getInputStream();
      OutputStream outstream = sock.getOutputStream();

      LogDebug("New sock : "+sock+"instream : "+instream+"outstream : "+outstream);

      DataOutputStream dataoutputstream = new DataOutputStream(outstream);

      // Send a http request
      dataoutputstream.writeBytes("GET "+url.getFile()+
                                  " "+"HTTP/1.0\n");

      LogDebug("dataoutputstream.write GET "+url.getFile()+" HTTP/1.0\n");

      // An empty line ends the HTTP/1.0 request header.
      dataoutputstream.writeBytes("\n"); // Send an additional "return" to finish the request header
      ShowError("Waiting for response ..");

      try
      {
        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(instream));

        String Line;

        ShowError("Reading ..");

        Line = bufferedreader.readLine(); // Read the first line
        Line.toUpperCase();

        ShowError("Reading ...");
        LogDebug("Line : <"+Line+">"+Line.length());

        if( !Line.startsWith("HTTP") )
        {
          ShowError("Error 0: Invalid Web Server response!");
        } else
        {
          boolean bHttpOK = false;

          // Search for _code 200_ in the first line
          for(i=4;bHttpOK==false && i<(Line.length()-2);i++)
          {
            if(!bHttpOK) bHttpOK = Line.regionMatches(true,
                                                      i,
                                                      "200",
                                                      0,
                                                      3);
          }

          if(!bHttpOK)
          {
            ShowError("Error: "+Line);
          } else
          {
            // If we got an 200, we know we can go with the data. We have
            // to wait now for a 'HTTP-EOH'
            ShowError("Web Server response ok.");

            // Read header
            do
            {
              Line = bufferedreader.readLine();
              if(Line!=null)
              { LogDebug("Line : <"+Line+">"+Line.length()); };
            }while(Line!=null && Line.length()!=0);

            Line = bufferedreader.readLine();
            if(Line==null) Line = ""; // no body
            Line = Line.trim();
            Line = Line.toLowerCase();

            // The body must start with "ok". After that come one ignored line, the conid line, the
            // selected-camera line, and then the camera entries.
            if(Line.startsWith("ok"))
            {
              ShowError("Video Server response ok.");

              // The next line is skipped.
              Line = bufferedreader.readLine();

              // The next line should be the conid:
              Line = bufferedreader.readLine();

              LogDebug("Line conid:  <"+Line+">"+Line.length());

              // The next line should be "Selected Camera: <Name of camera>"
              Line = bufferedreader.readLine();

              LogDebug("Line Sel. Camera : <"+Line+">"+Line.length());

              // Drops the last 9 characters of the line and trims the rest. A 25-character line
              // keeps characters 0 to 15. The line must be at least 9 characters long, or
              // substring throws.
              String strSelCamera = Line.substring(0,Line.length()-9).trim();

              if(strSelCamera.regionMatches(0,"not available",0,13)) strSelCamera = "";

              LogDebug("Camera : <"+strSelCamera+">"+strSelCamera.length());

              // The camera name to select in the choice.
              String strPos = strCamera;

              LogDebug("Camera : <"+strPos+">"+strPos.length());


              ShowError("Reading camera list ...");

              // Clear the entire Chooser.
              CamChooser.removeAll();
              Line = bufferedreader.readLine();

              // An "eof" on the first line is an empty list.
              boolean bEOF = bOK = Line!=null && Line.trim().toLowerCase().compareTo("eof")==0;

              // Reading stops at end of stream or at a line equal to "eof" (case and surrounding
              // blanks ignored). bOK becomes true only when that marker is seen. A list without it
              // still fills the chooser but returns false.
              while( (Line!=null) &&
                     (bEOF==false) )
              {
                LogDebug("Camera : <"+Line+">"+Line.length());
                if(Line.length()>0) AddCamera(Line);

                // Don't run into a EOF, if the EOF is absent
                Line = bufferedreader.readLine();

                if(Line!=null && Line.length()>0)
                {
                  LogDebug("len "+Line.length());
                  LogDebug(Line);
                  if(Line.trim().toLowerCase().compareTo("eof")==0)
                  {
                    LogDebug("EOF");
                    bEOF=true;
                    bOK = true;
                  }
                } else
                {
                  LogDebug("len 0");
                }
              }

              if(CamChooser.getItemCount()>0)
              {
                // check if the selected camera name is a valid name.
                CamChooser.select(strPos);
                CamChooser.enable();

                // Enable configuration button
                btnConfig.enable();

                // Camlist is valid. Set flag.
                bCamListValid = true;
              } else
              {
                ShowError("No cameras available!");
              }
            } else
            {
              Line = bufferedreader.readLine();
              if(Line!=null)
              {
                ShowError("Error: Couldn't get camera list! "+Line);
              } else
              {
                ShowError("Error: Couldn't get camera list!");
              }
            }
          }
        }
      } catch (IOException ioexcept)
      {
        LogDebug("IO Exeception (CameraConnection)");
        ShowError("Error 1: Invalid Web Server response!");
      }

      sock.close();
    } catch (MalformedURLException murlexcept)
    {
      LogDebug("MalformedURLException (CameraConnection)");
      ShowError("Error 2: Malformed URL!");
    } catch (IOException ioexcept)
    {
      LogDebug("IO Exeception (CameraConnection)");
      ShowError("Error 3: Invalid Web Server response!");
    }

    // Enable the start button again.
    btnStart.enable();

    return bOK;
  }


  private String encodeSpace(String instr)
  {
    return(URLEncoder.encode(instr));
  }

  void Config()
  {
    // Bit 1 is the camera/station window and bit 2 the quality window. Each click toggles
    // visibility. Values are loaded only when a window opens.
    if( (iCfgMode & 1)>0 )
    {
      if(window.isShowing())
      {
        window.show(false);
      } else
      {
        ((vinecfg)window).SetValues(CamChooser.getSelectedItem());
        window.show();
      }
    }

    if( (iCfgMode & 2)>0 )
    {
      if(window_quality.isShowing())
      {
        window_quality.show(false);
      } else
      {
        ((vinecfg0)window_quality).SetValues(CamChooser.getSelectedItem());
        window_quality.show();
      }
    }
  }

  public void itemStateChanged(ItemEvent event)
  {
    if(vineviewapplet==null) findvineviewapplet();
    if(vineviewapplet==null) return;

    conid = ((vineview)vineviewapplet).GetConId();
    strCamera = ((vineview)vineviewapplet).GetCamName();
    LogDebug("picchoice: conid: "+conid);
  }


  private void ShowError(String errorstr)
  {
    LogDebug(errorstr);

    // Show the Error in the media choice and select that error message.
    CamChooser.add(errorstr);
    CamChooser.select(errorstr);
    CamChooser.disable();

    // Wait for 200 ms.
    if(bDebug)
    {
      try
      {
        Thread.sleep(200);
      } catch(InterruptedException e)
      {
      }
    }
  }


  public boolean findvineviewapplet()
  {
    //Check if the vineviewapplet is instantiated.
    Enumeration enumapps = getAppletContext().getApplets();
    boolean     bfound   = false;

    while(!bfound && enumapps.hasMoreElements())
    {
      Applet applet;
      applet=(Applet)enumapps.nextElement();

      if (applet instanceof vineview)
      {
        LogDebug("Applet found, comparing alias ...");

        try
        {
          // The applet must be a vineview and accept strAlias. The first match ends the search. An
          // exception clears bAppletFound.
          if(((vineview)applet).CompareAlias(strAlias)==true)
          {
            vineviewapplet = applet;
            bfound = true;
            bAppletFound = true;
          }

        }catch(Exception e)
        {
          LogDebug("Exception at CompareAlias!");
          bfound       = false;
          bAppletFound = false;
        }
      }
    }
    return(bfound);
  }


  // We connect to the 'vinecam' CGI to select the camera.
  public boolean SelectCamera(String CameraName)
  {
    // Be warn. Don't reload anything!
    bSelecting   = true;
    strCamera    = CameraName;

    if( findvineviewapplet() )
    {
      conid = ((vineview)vineviewapplet).GetConId();
      LogDebug("picchoice: conid: "+conid);

      // Set camera name in vineview
      ((vineview)vineviewapplet).SetCameraName(CameraName);
      // While the video applet is reconnecting, bSelecting goes false and no request is sent.
      bSelecting = !((vineview)vineviewapplet).isReconnecting();
    }

    // Do the standard 'one Socket - one request' stuff.
    if(bSelecting)
    {
      try
      {
        String  str;
        String  setcam;

        setcam = "http://"+getCodeBase().getHost()+"/"+strCGI;
        // Uses the same long or short naming that ReadParameter chose for the list command, so the
        // name sent matches one from the list.
        if(bLongNames) setcam += "?cmd=setlargecam"+"&camera=";
        else           setcam += "?cmd=setcam"+"&camera=";

        // The name is URL-encoded, so spaces become '+'.
        str = setcam+encodeSpace(CameraName)+
                         "&conid="+conid;

        URL url = new URL(str);

        str = url.getHost()+" "+url.getPort()+url.getFile();
        LogDebug(str);

        Socket sock = new Socket(url.getHost(),80);
        sock.setTcpNoDelay(true);
        sock.setSoTimeout(10000);

        InputStream  instream  = sock.getInputStream();
        OutputStream outstream = sock.getOutputStream();

        LogDebug("New sock : "+sock+"instream : "+instream+"outstream : "+outstream);

        DataOutputStream dataoutputstream = new DataOutputStream(outstream);

        // Send a http request
        dataoutputstream.writeBytes("GET "+url.getFile()+
                                    " "+"HTTP/1.0\n");
        LogDebug("dataoutputstream.write GET "+url.getFile()+" HTTP/1.0\n");

        dataoutputstream.writeBytes("\n"); // Send an additional "return" to finish the request header

        try
        {
          BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(instream));
          // The reply is read to end of stream and only logged. The method returns true
          // regardless.
          do
          {
            str = bufferedreader.readLine();
            if(str!=null) { LogDebug("Line : <"+str+">"+str.length()); }
          }while(str!=null);
        } catch(IOException ioexcept)
        {
          LogDebug("IO Exeception (CameraConnection)");
        }

        sock.close();
      } catch (MalformedURLException murlexcept)
      {
        LogDebug("MalformedURLException (CameraConnection)");
      } catch (IOException ioexcept)
      {
        LogDebug("IO Exeception (CameraConnection)");
      }
    }

    // bSelecting is always cleared here, whether or not a request was sent.
    bSelecting = false;
    return(true);
  }


  private void Insert(String strLook,String strValue)
  {
    LogDebug("Line Camera : "+strLook+" ID: "+strValue);

    int     items;
    int     i;
    boolean bFound;

    i=0;
    bFound=false;
    items = CamChooser.getItemCount();

    if(items>0)
    {
      while(i<items&&bFound==false)
      {
        // Keeps CamChooser sorted by String.compareTo, which is case-sensitive, so upper case
        // sorts before lower case. A new name goes before the first larger entry, so equal names
        // land after the existing ones. CamIdList gets the id at the same index, and both lists
        // must stay in step.
        if(CamChooser.getItem(i).compareTo(strLook)>0)
        {
          CamChooser.insert(strLook,i);
          CamIdList.add(strValue,i);
          bFound=true;
        }
        i++;
      }
      // Name not found, put name at end of list.
      if(bFound==false)
      {
        CamChooser.add(strLook);
        CamIdList.add(strValue);
      }
    } else
    {
      CamChooser.add(strLook);
      CamIdList.add(strValue);
    }
  }


  void btnAction(Button btn)
  {
    if(btn==btnConfig) Config();
    else
    if(btn==btnStart)
    {
      // This should remove the selected entry.
      CamChooser.removeAll();

      // Reload all cameras.
      GetCamList();
    }
  }


  public void AddCamera(String line)
  {
    // A line shorter than the 8-character id holds no camera.
    if( line.trim().length()>=8 )
    {
      line = line.trim();

      // The last 8 characters are the camera id.
      int idpos = line.length()-8;

      LogDebug("Line Camera : <"+line+">"+line.length()+"  "+idpos);

      Insert( line.substring(0,idpos).trim(),
              line.substring(idpos,idpos+8) );
    }
  }

  public void LogDebug(String debugstr)
  {
    if(bDebug) System.out.println(debugstr);
  }


  public void start()
  {
    // Calls from init and from the applet context share one thread.
    if(is_running == null)
    {
      is_running = new Thread(this);
      is_running.start();
    }
  }


  public boolean action(Event evt, Object whatAction)
  {
    // bSelecting stays true while the event is handled, so reloads started from run() wait for it.
    bSelecting=true;

    // The user just pushed one of the buttons ...
    if(evt.target instanceof Button)
    {
      btnAction((Button)evt.target);
      bSelecting=false;
      return(true);
    }

    if(evt.target instanceof Choice)
    {
      HandleChoice();
      bSelecting=false;
      return(true);
    }

    bSelecting = false;
    return(false);
  }


  public void ReadParameter()
  {
    String param;

    strCGI =  getParameter("vinecam_cgi");
    if(strCGI==null) strCGI = "cgi-bin/vinecam.cgi";

    strCamList = getParameter("camera_name");
    if(strCamList==null)
    {
      bLongNames = true;
      strCamList = "getlargecamlist";
    } else
    if( strCamList.compareTo("long")==0 )
    {
      bLongNames = true;
      strCamList = "getlargecamlist";
    } else
    if( strCamList.compareTo("short")==0 )
    {
      bLongNames = false;
      strCamList = "getcamlist";
    } else
    {
      bLongNames = true;
      strCamList = "getlargecamlist";
    }

    // Giving vinecfg_cgi enables the Cfg button. "settings=all" selects mode 1, and any other
    // value selects mode 2.
    strCgiCfg = getParameter("vinecfg_cgi");

    if(strCgiCfg==null)
    {
      iCfgMode = 0;
      bConfig   = false;
      strCgiCfg = "cgi-bin/vinecfg.cgi";
    }
    else
    {
      iCfgMode = 2;   // The quality config window is default.
      bConfig  = true;
    }

    if( bConfig==true )
    {
      if( (param=getParameter("settings"))!=null )
      {
        param = param.toLowerCase();
        if(param.compareTo("quality")==0)
        {
          iCfgMode=2;
        } else
        if(param.compareTo("all")==0)
        {
          iCfgMode=1;
        }
        else
        {
          iCfgMode=2;
        }
      }
      else { iCfgMode=2; } // default to quality settings if nothing was given
    }

    strAlias =  getParameter("alias");
    if(strAlias==null) strAlias = "alias_none";

    param=getParameter("refresh");
    if(param!=null)
    {
      // refresh is in seconds, capped at 600. One second is taken off because run() already sleeps
      // 1000 ms before each reload. refresh=10 gives 9000 ms, so one cycle takes 10 s. A value
      // below 1 turns auto reload off, and a non-numeric value makes parseLong throw out of init.
      tSleep = Long.parseLong(param);

      if(tSleep<1)
      {
        tSleep         = 1000;
        bAutoReload = false;
      } else
      {
        bAutoReload = true;
        if(tSleep>600) tSleep=600;
        tSleep--;
        tSleep=tSleep*1000;
      }
    } else
    {
      tSleep         = 1000;
      bAutoReload = false;
    }


    param=getParameter("debug");
    // Any value turns debugging on, even "false".
    if(param!=null) bDebug=true;
    else bDebug=false;

    LogDebug("cgi : "+strCGI+", alias: "+strAlias);
  }

  public void run()
  {


    // Without auto reload, the list is loaded once at startup and retried once after 1 s.
    if(!bAutoReload)
    {
      try
      {
        // Wait quite a short period for speed. This is called at startup
        // only anyways.
        Thread.sleep(1000);

        // Make sure nothing is being selected
        int i=50;

        // Waits at most 50 × 20 ms = 1 s for a selection to finish.
        while(bSelecting && i>0)
        {
          Thread.sleep(20);
          i--;
        }

        if(!GetCamList())
        {
          Thread.sleep(1000);
          GetCamList();
        }

      }catch(Exception e){ System.err.println(e); };
    } else
    {
      do
      {
        try
        {
          // Be sure not to reload directly after a selection.
          Thread.sleep(1000);

          // While bDontReload is set, the periodic reload is skipped and bTTReload records that
          // one is owed. HandleChoice then reloads after the user's choice, and the next tick here
          // only clears the flag.
          if(bDontReload)
          {
            // Prefetch
            bTTReload=true;
          } else
          if(bTTReload)
          {
            // Do nothing cause already reloaded.
            bTTReload=false;
          }
          else
          {
            GetCamList();
          }

          Thread.sleep(tSleep);
        }catch(Exception e){ System.err.println(e); };
      }while(is_running!=null);
    }
  }

  public void init()
  {
    bDebug        = false;
    bDontReload   = false;
    bTTReload     = false;
    bLongNames    = false;
    bSelecting    = false;
    bCamListValid = false;

    strCamera = "";

    iCfgMode  = 0;

    layout=new BorderLayout();

    setLayout(layout);

    CamIdList  = new List();
    CamChooser = new Choice();
    btnStart   = new Button("L");
    btnConfig  = new Button("Cfg...");

    // Until the video applet is found and the list is reloaded, disable the config button.
    btnConfig.disable();

    // Fill the  media Chooser position.
    add(CamChooser,"Center");

    tSleep      = 0;
    conid       = 0;
    bAutoReload = false;

    ReadParameter();

    // If there's automatic reload active, the user doesn't get a button to
    // reload the camera list manually anymore.
    if(!bAutoReload)  add(btnStart,"West");
    if(bConfig)       add(btnConfig,"East");

    // Now we try to find and register the vine view applet.
    bAppletFound = false;

    if(findvineviewapplet()==true)
    {
      conid = ((vineview)vineviewapplet).GetConId();
      LogDebug("picchoice: conid: "+conid);
    };

    // Set the standard background color
    setBackground(Color.white);

    window = new vinecfg("Camera/Station Configuration",
                         "http://"+getCodeBase().getHost()+"/"+strCgiCfg);

    window.setSize(394,320);

    try
    {
      window.setResizable(false);
    } catch(Exception e) // Ignore failures of setResizable.
    {
    }

    window_quality = new vinecfg0("Quality Settings",
                                  "http://"+getCodeBase().getHost()+"/"+strCgiCfg);

    window_quality.setSize(394,96);

    try
    {
      window_quality.setResizable(false);
    } catch(Exception e) // Ignore failures of setResizable.
    {
    }

    start();
  }


  public void HandleChoice()
  {
    bSelecting = true;

    // Only select the camera if the list holds valid camera entries.
    if(bCamListValid) SelectCamera(CamChooser.getSelectedItem());

    // Open configuration windows are refreshed with the new selection.
    if(window.isShowing()) ((vinecfg)window).SetValues(CamChooser.getSelectedItem());
    if(window_quality.isShowing()) ((vinecfg0)window_quality).SetValues(CamChooser.getSelectedItem());
    if(bTTReload) GetCamList();

    bDontReload = false;
    repaint();
  }
}
