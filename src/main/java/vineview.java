/*
 * Shows a camera video stream in a browser applet by reading frames from a CGI on the host the
 * applet came from. start() reads the page parameters and launches a thread whose run() loop is a
 * state machine: it connects, pulls frames into a shared byte buffer, decodes and draws them to an
 * off-screen image, and moves to error, login or disconnected states as the server reports. Other
 * threads (applet lifecycle calls, page scripts, sibling applets) steer that loop only by writing
 * next_state through SetState or ForceState, and by changing the fields GetNewURL reads. One login
 * dialog at a time is shared across all instances through the static active_dlg, and credentials
 * or a cancel are passed to sibling applets. Page JavaScript is notified through JSObject calls
 * whose function names are set by parameters or setters.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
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
import java.util.Date;
import java.util.Enumeration;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * The applet is also its own Runnable; the worker thread and the browser or script threads share
 * every field below, with only state changes and dialog ownership synchronized.
 */
public class vineview extends Applet implements Runnable {

    /**
     * Printed in init, returned by GetVersion and passed to the init callback.
     */
    String Version;
    /**
     * Names of page JavaScript functions; null means that notification is skipped.
     */
    private String theCallback = null;
    private String FrameTimeCB = null;
    private String ErrorCB = null;
    private String InitCB = null;

    /**
     * Receive buffer of 1 MiB allocated once in run; after each read only the first len bytes hold
     * the current frame.
     */
    byte buf[];
    int len;
    Image myimage;
    /**
     * Fixed 768x576 back buffer; every draw goes here first and paint copies it to the screen.
     */
    Image offImage;
    /**
     * Background picture for DisplayError, loaded and fully waited on at the start of run.
     */
    Image errImage;
    Graphics offG;
    /**
     * Clamped in init to the back buffer size, so frames scaled to width by height always fit
     * inside offImage.
     */
    int width, height; //screen...
    MediaTracker mediaTracker;

    /**
     * boRunThread asks the loop to keep going; boThreadStopped is set by run only after its
     * cleanup and is polled by stop().
     */
    Thread mythread;
    boolean boRunThread;
    boolean boThreadStopped;

    boolean bShowDialogs;

    String urlstr;
    /**
     * Connection id from the current connection; non-zero lets SetMode and SetStep reuse the
     * connection, zero forces a full reconnect.
     */
    long conid;
    /**
     * strAlias is cut to 16 characters for comparisons and callbacks, while strAliasCon keeps the
     * full parameter value for the URL.
     */
    String strAlias;
    String strAliasCon;
    /**
     * GetNewURL picks the first non-empty of strCameraId, strCameraCon and strCamera, so the
     * camera chosen at run time overrides the parameter.
     */
    String strCamera;
    String strCameraId;
    String strCameraCon;
    String strCGI;
    String strKBPS;
    String strCamQuery;
    String strUsr;
    String strPwd;
    Vinecon vinecon;

    /**
     * bCloseOnCamSel decides whether SetCameraName drops and reopens the connection; bShowErrors
     * gates the text in DisplayText only.
     */
    boolean bDebug;
    boolean bCloseOnCamSel;
    boolean bNewCamera;
    boolean bShowErrors;

    /**
     * run copies next_state into state at the top of each pass; outside threads write only
     * next_state, never state.
     */
    int state;
    int next_state;
    /**
     * True only when the credentials came from this applet's own dialog, so LOGIN broadcasts them;
     * credentials received from a sibling clear it to avoid re-broadcasting.
     */
    boolean PwdFromUser;
    final static int START = 1;
    final static int CONNECT = 2;
    final static int GETIMAGE = 3;
    final static int ERROR = 4;
    final static int ERROR2 = 5;
    final static int ACCESS_DENIED = 6;
    final static int LOGIN = 7;
    final static int ACCESS_DENIED2 = 8;
    final static int ACCESS_DENIED3 = 9;
    final static int DISCONNECTED = 10;

    final static int EXIT = 100;

    /**
     * Revision mode adds time window, mode and step to the query, reports frame times and routes
     * errors to the error callback instead of retrying.
     */
    boolean bRevision;
    /**
     * START only opens a connection while this is true; a good frame clears it, and refresh,
     * camera changes, logins and searches set it again.
     */
    boolean bNewQuery;
    int iStep;
    int iPlayMode;
    /**
     * Search window sent as time0 and time1; lFrameTime is the last frame time in seconds, as
     * UtcToString multiplies it by 1000.
     */
    long lTime0;
    long lTime1;
    long lFrameTime;
    /**
     * Consecutive failures; ERROR and the non-revision ERROR2 path only go back to START while
     * this is below 3, and a good frame or access denial resets it.
     */
    int tries = 0;


    /****************************************
    ***
    ***      Constructor/Destructor
    ***
    ****************************************/

    public vineview() {
        // These defaults are partly overridden: init clears boRunThread and sets boThreadStopped
        // until start() launches the thread.
        Version = "Vineview V 1.01.08";
        boRunThread = true;
        boThreadStopped = false;
        bCloseOnCamSel = false;
        bNewCamera = true;
        bShowErrors = true;
        bShowDialogs = true;
    }

    public void init() {

        System.out.println(Version);

        conid = 0;
        width = getSize().width;
        height = getSize().height;
        // Clamping keeps the scaled frame inside the fixed 768x576 back buffer created just below.
        if (width > 768) width = 768;   //max. screen size
        if (height > 576) height = 576;
        buf = null;

        setBackground(Color.white);
        offImage = createImage(768, 576);
        offG = offImage.getGraphics();
        mediaTracker = new MediaTracker(this);
        bDebug = false;
        boRunThread = false;
        boThreadStopped = true;
        bRevision = false;
        // The login dialog is created once per applet; its size is fixed here and InitDlg centres
        // it using that size.
        window = new NamePass("Login");

        try {
            window.setSize(288, 128);
            window.setResizable(false);
        }
        catch (NullPointerException err) {
        }
    }


    /****************************************
    ***
    ***      Thread handling
    ***
    ****************************************/

    public void start() {
        // Re-reads every parameter and resets camera, mode and credentials on each call, so a
        // restart after stop() begins from the page settings again.
        String
                param_string = "";
        bNewQuery = false;
        // Presence alone enables debug output; the parameter value is ignored.
        if ((param_string = getParameter("debug")) != null)
            bDebug = true;
        else
            bDebug = false;

        // Automatic login / dialog handling
        if ((param_string = getParameter("ShowDialogs")) != null) {
            // Only "0" or "false" turn dialogs off; any other value, or no parameter, keeps them
            // on.
            if (param_string.compareTo("0") == 0 || param_string.compareTo("false") == 0)
                bShowDialogs = false;
            else
                bShowDialogs = true;
        }
        else
            bShowDialogs = true;   //default is true!!

        // Without dialogs bNewQuery stays false, so START keeps showing a blank error screen until
        // a script calls refresh, SetCameraName, Search or SetMode.
        if (bShowDialogs)
            bNewQuery = true;

        // When present, only "1" enables reconnect on camera selection, so "yes" disables it; when
        // absent it defaults to enabled.
        if ((param_string = getParameter("ReconnectOnCamSel")) != null) {
            if (param_string.compareTo("1") == 0)
                bCloseOnCamSel = true;
            else
                bCloseOnCamSel = false;
        }
        else
            bCloseOnCamSel = true;

        // Any value other than "0" turns revision mode on.
        if ((param_string = getParameter("revision")) != null) {
            if (param_string.compareTo("0") == 0)
                bRevision = false;
            else
                bRevision = true;
        }
        else
            bRevision = false;

        // Callback
        if ((param_string = getParameter("init_callback")) != null) {
            InitCB = param_string;
        }
        else
            InitCB = null;

        // The CGI path comes from vinesp_cgi, else Source, else the built-in default.
        if ((strCGI = getParameter("vinesp_cgi")) == null) {
            if ((strCGI = getParameter("Source")) == null) {
                strCGI = "cgi-bin/vinesp.cgi";
            }
        }

        if ((strKBPS = getParameter("kbps")) == null)
            strKBPS = "0";

        if ((strAlias = getParameter("alias")) == null) {
            strAlias = "alias_none";
        }
        strAliasCon = strAlias;
        // A 20-character alias keeps its first 16 characters here, while strAliasCon still carries
        // all 20 to the server.
        if (strAlias.length() > 16) {
            LogDebug("Alias too long (max. 16 characters)!");
            strAlias = strAlias.substring(0, 16);
            LogDebug("New Alias = " + strAlias);
        }

        if ((strCamera = getParameter("camera")) == null) {
            strCamera = "System 1: Cam?01";
        }
        strCameraCon = strCamera;
        strCamQuery = "camera=";
        strCameraId = "";
        // Initial play mode and step sent in the revision query and by NewRequest.
        iPlayMode = 5;
        iStep = 1;
        strUsr = "";
        strPwd = "";

        // This first URL always carries kbps; run replaces it through GetNewURL before connecting,
        // which omits kbps when it is "0".
        urlstr = "http://" + getCodeBase().getHost() + "/" + strCGI;
        urlstr = urlstr + "?" + strCamQuery + encode(strCamera) + "&alias=" + encode(strAliasCon) + "&kbps=" + encode(strKBPS);
        if ((strUsr.length() > 0) && (strPwd.length() > 0)) {
            urlstr = urlstr + "&usr=";
            urlstr = urlstr + encode(strUsr);
            urlstr = urlstr + "&pwd=";
            urlstr = urlstr + encode(strPwd);
        }

        LogDebug("Start() called, Connect to : " + urlstr);
        // Flags are set before the thread starts so run's loop sees a live request from its first
        // pass.
        boRunThread = true;
        boThreadStopped = false;
        mythread = new Thread(this);
        mythread.start();
    }

    /**
     * Calling paint directly skips the default clear-then-paint of update, so each frame replaces
     * the last without a white flash.
     */
    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Shutdown order: request EXIT, close the connection, wait for run to finish its cleanup, then
     * stop the thread and free the dialog slot.
     */
    public void stop() {
        int iMax = 100;

        boRunThread = false;
        // ForceState is used because SetState would be ignored if another transition were already
        // pending.
        ForceState(EXIT);

        if (vinecon != null) try {
            vinecon.close();
        }
        catch (NullPointerException err) {
        }
        conid = 0;
        ForceState(EXIT);

        if (mythread != null) {
            // Waits at most 100 rounds of 100 ms, about ten seconds, for run to report it has
            // stopped; EXIT is forced again each round in case the loop overwrote it.
            while (!boThreadStopped && iMax > 0) {
                ForceState(EXIT);
                boRunThread = false;
                iMax--;
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException err) {
                }
            }
            try {
                mythread.stop();
            }
            catch (NullPointerException err) {
            }
            mythread = null;
        }
        // Frees the shared dialog slot only if this applet holds it, so a sibling can show the
        // login next.
        LeaveDialog();
    }

    // Thread body: state machine, runs until boRunThread is cleared.
    public void run() {

        LogDebug("run called, revision " + bRevision);
        // Gives this instance its number from the shared counter, used for dialog ownership and as
        // the log prefix.
        InitNr();

        LogDebug(GetVersion() + " " + nr + "/" + count);

        lFrameTime = 0;
        state = START;
        next_state = START;
        long error = 0;
        tries = 0;

        // The error picture is waited on here so that DisplayError never draws a half-loaded
        // image.
        errImage = getImage(getCodeBase(), "error.jpg");
        prepareImage(errImage, this);
        mediaTracker.addImage(errImage, 0);
        try {
            mediaTracker.waitForAll();
        }
        catch (InterruptedException e) {
        }
        mediaTracker.removeImage(errImage);

        // Kept across restarts; if the allocation fails buf stays null and is retried on the next
        // run.
        if (buf == null) {
            try {
                buf = new byte[1024 * 1024];
            }
            catch (OutOfMemoryError e) {
                buf = null;
            }
        }
        // Rebuilt through GetNewURL so kbps, credentials and the revision query follow the current
        // settings.
        urlstr = GetNewURL();   //construct url
        repaint();

        //Callback
        CBInit(InitCB);

        // Each pass handles one state; a case asks for its successor with SetState, which only
        // takes effect if nobody else changed next_state during that pass.
        while (true) {
            state = next_state;

            switch (state) {

                // Establish connection
                case START:
                    // In revision mode a fresh start clears the last frame time before any
                    // connection attempt.
                    if (bRevision) {
                        lFrameTime = 0;
                        if (bNewQuery) {
                            DisplayError("Query started ...");
                            if (Connect()) SetState(CONNECT);
                            else {
                                SleepState(20, 50, START);  //wait 1 sec
                                DisplayError(urlstr);
                                SleepState(20, 50, START);  //wait 1 sec
                                DisplayError("Establish connection ...");
                            }
                        }
                        else {
                            // No query pending: keep a blank error screen and poll about once a
                            // second until something sets bNewQuery.
                            DisplayError("");
                            SleepState(20, 50, START);  //wait 1 sec
                        }
                    }
                    else {
                        if (bNewQuery) {
                            if (strCameraCon.length() > 0) {
                                // Shows the selected camera if one has been chosen, otherwise the
                                // parameter camera, plus the failure count.
                                DisplayError("Connecting to " + strCameraCon + ". (" + tries + ")");
                            }
                            else {
                                DisplayError("Connecting to " + strCamera + ". (" + tries + ")");
                            }

                            if (Connect()) SetState(CONNECT);
                            else {
                                DisplayError("Connection failed.");
                                SleepState(20, 50, START);  //wait 1 sec
                                DisplayError(urlstr);
                                SleepState(20, 50, START);  //wait 1 sec
                            }
                        }
                        else {
                            DisplayError("");
                            SleepState(20, 50, START);  //wait 1 sec
                        }
                    }
                    break;

                // Entering CONNECT resets the login source and releases any dialog slot, then
                // prepares the dialog for a possible later access denial.
                case CONNECT:
                    PwdFromUser = false;
                    error = 0;
                    LeaveDialog();
                    InitDlg();
                    SetState(GETIMAGE);
                    break;

                case GETIMAGE:
                    // Blocks until a frame arrives; a positive len means that many bytes are now
                    // in buf.
                    len = vinecon.getImage(buf); // Here we Call/Wait for a receive of an frame
                    // If stop() ran while waiting, the result is dropped and the loop exits at its
                    // bottom check.
                    if (boRunThread) {
                        // The frame callback fires for every read, before the error code is
                        // examined, and carries that code to the page.
                        Callback();

                        if (len > 0) {
                            LogDebug("conid => " + vinecon.getConID());
                            conid = vinecon.getConID();

                            // Error 0 is a good frame, 4 is access denied, 100 defers to the
                            // connection's second code where 7 ends the stream, and any other
                            // value goes to ERROR2.
                            error = GetError();
                            if (0 == error) {
                                bNewQuery = false;
                                bNewCamera = false;
                                tries = 0;
                                // Decodes the bytes and waits for the image before Display scales
                                // it; the 20 ms pause follows every shown frame.
                                CreateImage();

                                Display();
                                Sleep(20);

                                if (bRevision) {
                                    lFrameTime = vinecon.GetUTC();
                                    if (FrameTimeCB != null)
                                        CBFrameTime(FrameTimeCB, lFrameTime);
                                }
                            }
                            else if (4 == error) { //access denied
                                tries = 0;
                                // The denied reply is decoded too, so DisplayText in ACCESS_DENIED
                                // draws over whatever image it holds.
                                CreateImage();
                                SetState(ACCESS_DENIED);
                                // Only the applet that wins the shared slot in EnterDialog shows
                                // the login window; the others just display the denial.
                                if (bShowDialogs)
                                    if (EnterDialog()) {
                                        if (boRunThread)
                                            window.show();
                                    }
                            }
                            else {
                                if (100 == error) {
                                    if (7 == vinecon.GetErrorIgd())//end of file
                                        SetState(DISCONNECTED);
                                    else {
                                        tries++;
                                        SetState(ERROR2);//Fehler: <Fehlercode>
                                    }
                                }
                                else {
                                    CreateImage();
                                    tries++;
                                    conid = 0;
                                    SetState(ERROR2);//Fehler: <Fehlercode>
                                }
                            }
                        }
                        else {
                            // No bytes read is treated as a closed connection; conid is dropped so
                            // later mode changes reconnect instead of reusing it.
                            tries++;
                            conid = 0;
                            SetState(ERROR);  //Connection closed.
                        }
                        // Any non-zero status from the connection is only logged by StatusChanged.
                        long status = vinecon.GetStatus();
                        if (0 != status) {
                            StatusChanged(status);
                        }
                    }
                    break;

                // Re-reads the error from the connection; 404 and 405 get their own texts,
                // everything else a generic closed message.
                case ERROR:
                    error = GetError();
                    LogDebug("State 4, error " + error);
                    if (!bRevision) {
                        switch ((int) error) {
                            case 404:
                                DisplayError("Videoserver not started!");
                                break;
                            case 405:
                                DisplayError("Too much clients!");
                                break;
                            default:
                                DisplayError("Connection closed. (" + error + ") !");
                                break;
                        }
                        // Flushing frees the pixel data of the back buffer and the last frame
                        // before the ten second wait.
                        offImage.flush();
                        if (myimage != null)
                            myimage.flush();
                        SleepState(100, 100, ERROR);

                        bNewQuery = true;
                        // With tries at 1 or 2 the loop reconnects; at 3 no new state is set, so
                        // ERROR repeats its message every ten seconds until refresh or another
                        // call moves it on.
                        if (tries < 3) SetState(START);
                    }
                    else {
                        // Revision mode does not retry; it parks in DISCONNECTED and reports the
                        // error with time 0.
                        SetState(DISCONNECTED);
                        if (ErrorCB != null) CBError(ErrorCB, error, 0);
                        SleepState(100, 50, ERROR);
                    }
                    break;

                // Uses the error value kept from GETIMAGE rather than reading the connection
                // again.
                case ERROR2:
                    if (!bRevision) {
                        switch ((int) error) {
                            case 2:
                                DisplayText("Camera not available!");
                                break;
                            case 3:
                                DisplayText("Camera was removed!");
                                break;
                            case 100:
                                DisplayText("iGuard Error " + vinecon.GetErrorIgd() + "!");
                                break;
                            default:
                                DisplayText("Error: " + error);
                                break;
                        }
                        // 200 naps of 50 ms, cut short if another state is requested meanwhile.
                        SleepState(200, 50, ERROR2);  //wait 10 sec
                        if (tries < 3) {
                            if (strCameraCon.length() > 0) {
                                DisplayError("Connecting to " + strCameraCon + ". (" + tries + ")");
                            }
                            else {
                                DisplayError("Connecting to " + strCamera + ". (" + tries + ")");
                            }
                            SleepState(20, 50, ERROR2);  //wait 1 sec
                            bNewQuery = true;
                            SetState(START);
                        }
                    }
                    else {
                        // Once a frame has been shown the text is drawn over it with DisplayText;
                        // during a new query there may be no frame, so the error picture is used.
                        if (!bNewQuery) {
                            switch ((int) error) {
                                case 2:
                                    DisplayText("The camera was not found!");
                                    break;
                                case 3:
                                    DisplayText("The camera was removed!");
                                    break;
                                case 100:
                                    if (vinecon.GetErrorIgd() == 2) {
                                        DisplayText("File not found (iGuard Error " + vinecon.GetErrorIgd() + ")!");
                                    }
                                    else
                                        DisplayText("iGuard Error " + vinecon.GetErrorIgd() + "!");
                                    break;
                                default:
                                    DisplayText("Error " + error);
                                    break;
                            }
                        }
                        else {
                            switch ((int) error) {
                                case 2:
                                    DisplayError("The camera was not found!");
                                    break;
                                case 3:
                                    DisplayError("The camera was removed!");
                                    break;
                                case 100:
                                    if (vinecon.GetErrorIgd() == 2) {
                                        DisplayError("File not found (iGuard Error " + vinecon.GetErrorIgd() + ")!");
                                    }
                                    else
                                        DisplayError("iGuard Error " + vinecon.GetErrorIgd() + "!");
                                    break;
                                default:
                                    DisplayError("Error " + error);
                                    break;
                            }
                        } //signal error (CB)
                        // State remains ERROR2 here, so the message and error callback repeat
                        // about every two seconds until a script or sibling changes state.
                        if (ErrorCB != null) CBError(ErrorCB, error, lFrameTime);
                        SleepState(40, 50, ERROR2);  //wait 2 sec
                    }
                    break;

                // The dialog holder polls its window every 5 x 40 ms; applets without the dialog
                // re-check every 25 x 40 ms to try to claim it.
                case ACCESS_DENIED:
                    if (bShowDialogs) {
                        if (HasDialog()) {
                            DisplayText(GetStation() + ": Access denied! Login ...");
                            SleepState(5, 40, ACCESS_DENIED);
                        }
                        else {
                            DisplayText(GetStation() + ": Access denied! ...");
                            SleepState(25, 40, ACCESS_DENIED);
                        }
                        // Only the dialog holder reacts to a cancel; it tells every applet on the
                        // page, itself included, so all applets for the same station end in
                        // ACCESS_DENIED3.
                        if (((NamePass) window).HasCancelled()) {
                            if (LeaveDialog()) {
                                DisplayText(GetStation() + ": Access denied! Cancel login...");
                                BroadcastCancelLogin(GetStation());
                                // SetState below succeeds only if no sibling forced a state during
                                // this pause.
                                Sleep(100);//allow other applets to set next_state
                                SetState(ACCESS_DENIED3);
                            }
                        }
                        else if (((NamePass) window).HasLoggedIn()) {
                            // PwdFromUser is set only when this applet held the dialog, so only it
                            // broadcasts the new credentials in LOGIN.
                            if (LeaveDialog()) {
                                PwdFromUser = true;
                            }
                            strUsr = ((NamePass) window).GetUserName();
                            // User name and password are each cut to 32 characters before going
                            // into the URL.
                            if (strUsr.length() > 32) {
                                strUsr = strUsr.substring(0, 32);
                            }
                            LogDebug("strUsr => " + strUsr);
                            strPwd = ((NamePass) window).GetPassword();
                            if (strPwd.length() > 32) {
                                strPwd = strPwd.substring(0, 32);
                            }
                            LogDebug("strPwd => ***");
                            urlstr = GetNewURL();
                            SetState(LOGIN);
                        }
                        else {
                            // Claims the dialog only when no other state is pending; if the thread
                            // is stopping the slot is released at once so a sibling can use it.
                            if (next_state == ACCESS_DENIED)
                                if (EnterDialog()) {
                                    if (boRunThread) {
                                        window.show();
                                        Sleep(50);
                                    }
                                    else {
                                        LeaveDialog();
                                        Sleep(50);
                                    }
                                }
                        }

                    }
                    else {
                        // Without dialogs the denial is final; ACCESS_DENIED2 waits there until
                        // credentials arrive from a sibling or a setter.
                        DisplayText(GetStation() + ": Access denied!");
                        SetState(ACCESS_DENIED2);
                    }
                    break;

                case LOGIN:
                    // Shares the credentials with sibling applets of other aliases, then
                    // reconnects this applet with its rebuilt URL.
                    if (PwdFromUser)
                        BroadcastLogin();
                    bNewQuery = true;
                    SetState(START);
                    break;

                case ACCESS_DENIED2:
                    // Releases and hides the dialog if still held, then idles about two seconds
                    // per pass; only OnNewUsrPwd or ForceState leaves this state.
                    if (LeaveDialog()) window.hide();
                    SleepState(50, 40, ACCESS_DENIED2);
                    break;

                case ACCESS_DENIED3:
                    DisplayText(GetStation() + ": Access denied! Login cancelled.");
                    SetState(ACCESS_DENIED2);
                    break;

                // A zero second code means the client side ended the stream; the connection and
                // conid are kept so SetMode can resume reading from it.
                case DISCONNECTED:
                    if (vinecon.GetErrorIgd() == 0) {//client error?
                        if (vinecon.GetError() == 0)
                            DisplayText("Disconnected. ");
                        else
                            DisplayText("Disconnected. (Code " + vinecon.GetError() + ")");
                    }
                    else {
                        switch ((int) vinecon.GetErrorIgd()) {
                            case 7:
                                DisplayText("End of file.");
                                break;
                            default:
                                DisplayText("iGuard Error: " + vinecon.GetErrorIgd());
                                break;
                        }
                        // A server-side code closes the connection and drops conid, so the next
                        // SetMode reconnects with a shifted time window.
                        vinecon.close();
                        conid = 0;
                    }
                    SleepState(50, 40, DISCONNECTED);
                    break;

                case EXIT:
                    LeaveDialog();
                    window.hide();
                    boRunThread = false;
                    break;

                default:
                    DisplayText("Invalid State !");
                    SetState(START);
                    break;

            } //switch

            // The loop ends only when boRunThread is cleared, by EXIT or by stop().
            if (!boRunThread)
                break;
        }
        // boThreadStopped is set last so stop() waits until the dialog is freed and the connection
        // stopped.
        LeaveDialog();
        if (vinecon != null)
            vinecon.stop();
        boThreadStopped = true;
    } //run


    /****************************************
    ***
    ***      Video stream
    ***
    ****************************************/

    private boolean Connect() {
        // When stopping, no connection is opened and START sees a failure.
        if (boRunThread) {
            if (vinecon != null) {
                vinecon.close();
                vinecon = null;
            }
            conid = 0;
            vinecon = new Vinecon(urlstr, strCamera, !bCloseOnCamSel, !bRevision, bDebug);

            conid = vinecon.getConID();
            LogDebug("ConId " + conid);
            return vinecon.isConnected();
        }
        return false;
    }

    /**
     * Both return 0 when there is no connection yet, which GETIMAGE treats as no error.
     */
    private long GetError() {
        if (vinecon != null) return vinecon.GetError();
        else return 0;
    }

    private long GetStatus() {
        if (vinecon != null) return vinecon.GetStatus();
        else return 0;
    }

    /**
     * Does nothing once stopping, so every wait in the loop collapses and shutdown is quick.
     */
    private void Sleep(long time) {
        if (boRunThread)
            try {
                Thread.sleep(time);
            }
            catch (InterruptedException err) {
            }
    }

    /**
     * Sleeps up to repeat naps of time ms, ending early when next_state no longer equals
     * currentstate or the thread is stopping. Example: SleepState(20, 50, START) waits at most
     * 1000 ms; if stop() forces EXIT after 300 ms it returns after the current nap, about 350 ms
     * in.
     */
    private void SleepState(int repeat, long time, int currentstate) {
        while (boRunThread) {
            if ((repeat--) > 0) {
                if (next_state == currentstate)
                    Sleep(time);
                else
                    break;
            }
            else
                break;
        }
    }


    /****************************************
    ***
    ***      Image handling
    ***
    ****************************************/

    public void paint(Graphics g) {
        // Draws only the back buffer; all scaling and text have already been applied there.
        g.drawImage(offImage, 0, 0, null);
    }

    /**
     * Scales the last decoded frame to the clamped width and height and paints at once from the
     * worker thread rather than queuing a repaint; a null image or graphics is silently skipped.
     */
    private void Display() {
        try {
            offG.drawImage(myimage, 0, 0, width, height, this);
            paint(getGraphics());
        }
        catch (NullPointerException err) {
        }
        catch (Exception e) {
            LogDebug("Display: Exception + " + e.toString());
        }
    }

    /**
     * Removing the old images first leaves only the back buffer and the new frame for waitForAll,
     * so the wait ends when this frame is decoded.
     */
    private void CreateImage() {
        try {
            if (offImage != null)
                mediaTracker.removeImage(offImage);
            if (myimage != null)
                mediaTracker.removeImage(myimage);
            // Decodes just the first len bytes of the shared buffer.
            myimage = getToolkit().createImage(buf, 0, len);
            mediaTracker.addImage(offImage, 0);
            mediaTracker.addImage(myimage, 0);
        }
        catch (NullPointerException err) {
        }

        try {
            mediaTracker.waitForAll();
        }
        catch (InterruptedException e) {
        }
        catch (Exception e) {
            LogDebug("CreateImage: Exception + " + e.toString());
        }
    }

    /**
     * Draws text over the last frame with a one pixel black shadow under white text, 10 percent
     * from the left and 65 percent down. Example: at 640x480 the white text starts at (64, 312)
     * and the shadow at (65, 313).
     */
    private void DisplayText(String text) {
        try {
            offG.drawImage(myimage, 0, 0, width, height, this);
            if (bShowErrors) {
                offG.setColor(Color.black);
                offG.drawString(text, width / 10 + 1, 65 * height / 100 + 1);
                offG.setColor(Color.white);
                offG.drawString(text, width / 10, 65 * height / 100);
            }
            paint(getGraphics());
        }
        catch (NullPointerException err) {
        }
    }

    /**
     * Same layout as DisplayText but over the error picture, and drawn even when bShowErrors is
     * off.
     */
    private void DisplayError(String text) {
        offG.drawImage(errImage, 0, 0, width, height, this);
        offG.setColor(Color.black);
        offG.drawString(text, width / 10 + 1, 65 * height / 100 + 1);
        offG.setColor(Color.white);
        offG.drawString(text, width / 10, 65 * height / 100);
        paint(getGraphics());
    }

    private void DisplayError() {
        offG.drawImage(errImage, 0, 0, width, height, this);
        paint(getGraphics());
    }


    /****************************************
    ***
    ***      Dialog handling
    ***
    ****************************************/

    private void InitDlg() {
        int screen_x_size = getToolkit().getScreenSize().width;
        int screen_y_size = getToolkit().getScreenSize().height;
        int xlogin_width = window.getSize().width;
        int xlogin_height = window.getSize().height;
        int xStart = (screen_x_size - xlogin_width) / 2;
        int yStart = (screen_y_size - xlogin_height) / 2;
        Point p = new Point(xStart, yStart);

        ((NamePass) window).setLocation(p);
        ((NamePass) window).Reset();
        ((NamePass) window).SetStation(GetStation());
        ((NamePass) window).SetUserName(strUsr);
    }

    /**
     * Claims the page-wide dialog slot for this applet if no applet holds it; 0 marks the slot
     * free, which works because numbers from InitNr start at 1.
     */
    private boolean EnterDialog() {
        synchronized (vineview.class) { // active_dlg is shared by all applets on the page
            if (active_dlg == 0) {
                LogDebug("Dialog entered => " + nr);
                active_dlg = nr;
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Releases the slot only if this applet holds it; the return value tells callers whether they
     * were the holder.
     */
    private boolean LeaveDialog() {
        synchronized (vineview.class) {
            if (active_dlg == nr) {
                LogDebug("Dialog left => " + nr);
                active_dlg = 0;
                return true;
            }
            return false;
        }
    }

    public boolean HasDialog() {
        synchronized (vineview.class) {
            return (active_dlg == nr);
        }
    }

    // Called by other applets when the login for a station was cancelled
    public void OnCancelLogin(String station) {
        LogDebug("OnCancelLogin");
        if (GetStation().compareTo(station) == 0
                && (ACCESS_DENIED == state || ACCESS_DENIED == next_state || LOGIN == next_state)) {
            ForceState(ACCESS_DENIED3);
        }
    }

    // Called by other applets after a user has logged in
    public void OnNewUsrPwd(String _usr, String _pwd) {
        PwdFromUser = false;
        strUsr = _usr;
        strPwd = _pwd;
        urlstr = GetNewURL();
        ((NamePass) window).SetUsrPwd(_usr, _pwd);
        window.hide();
        bNewQuery = true;
        // Restarts at once only from the settled denial states; otherwise bNewQuery makes the next
        // START use the new URL.
        if (state == ACCESS_DENIED2 || state == ACCESS_DENIED3 || next_state == ACCESS_DENIED3) {
            ForceState(START);
        }
    }

    // Pass the login to all other vineview applets on the page
    private void BroadcastLogin() {
        LogDebug("BroadcastLogin");
        Enumeration applets = getAppletContext().getApplets();
        boolean bStop = false;
        while (!bStop && applets.hasMoreElements()) {
            Applet applet = (Applet) applets.nextElement();
            if (applet instanceof vineview) {
                LogDebug("Applet.OnNewUsrPwd ...");
                try {
                    if (!((vineview) applet).CompareAlias(strAlias)) {
                        ((vineview) applet).OnNewUsrPwd(strUsr, strPwd);
                    }
                }
                catch (Exception e) {
                    LogDebug("Exception at BroadcastLogin!");
                    bStop = true;
                }
            }
        }
    }

    // Pass the cancelled login to all vineview applets on the page
    private void BroadcastCancelLogin(String station) {
        LogDebug("BroadcastLogin");
        Enumeration applets = getAppletContext().getApplets();
        boolean bStop = false;
        while (!bStop && applets.hasMoreElements()) {
            Applet applet = (Applet) applets.nextElement();
            if (applet instanceof vineview) {
                LogDebug("Applet.OnNewUsrPwd ...");
                try {
                    ((vineview) applet).OnCancelLogin(station);
                }
                catch (Exception e) {
                    LogDebug("Exception at BroadcastLogin!");
                    bStop = true;
                }
            }
        }
    }


    /****************************************
    ***
    ***      Get/Set methods
    ***
    ****************************************/

    public void SetUsrPwd(String _usr, String _pwd) {
        PwdFromUser = false;
        strUsr = _usr;
        strPwd = _pwd;
        urlstr = GetNewURL();
        ((NamePass) window).SetUsrPwd(_usr, _pwd);
        window.hide();
    }

    public void SetCallback(String call) {
        LogDebug("SetCallback " + call);
        theCallback = call;
    }

    public void SetFrameTimeCB(String call) {
        LogDebug("SetFrameTimeCB " + call);
        FrameTimeCB = call;
    }

    public void SetErrorCB(String call) {
        LogDebug("SetErrorCB " + call);
        ErrorCB = call;
    }

    public String GetCamName() {
        return strCameraCon;
    }

    /**
     * Returns the text before the first ':' of the selected camera, or of the parameter camera
     * when none is selected. Example: "System 1: Cam?01" gives "System 1"; a name without ':' or
     * starting with ':' is returned whole.
     */
    public String GetStation() {
        int i = 0;

        if (strCameraCon.length() > 0) {
            i = strCameraCon.indexOf(':');
            if (i > 0) {
                return strCameraCon.substring(0, i);
            }
            else {
                return strCameraCon;
            }
        }
        else {
            i = strCamera.indexOf(':');
            if (i > 0) {
                return strCamera.substring(0, i);
            }
            else {
                return strCamera;
            }
        }
    }

    /**
     * Records the new camera and rebuilds the URL; with reconnect on selection the connection is
     * closed and START is forced, otherwise the running stream keeps going until the next START.
     */
    public void SetCameraName(String strCamera) {
        LogDebug("Camera name set to: " + this.strCameraCon);
        bNewCamera = true;
        strCameraId = "";
        this.strCameraCon = strCamera;
        this.strCamQuery = "camera=";
        bNewQuery = true;
        if (bCloseOnCamSel) {
            try {
                vinecon.close();
            }
            catch (NullPointerException err) {
            }
            Sleep(100);
            LogDebug("State => Connect");
            urlstr = GetNewURL();
            this.tries = 0;
            ForceState(START);
            this.strCameraCon = strCamera;
        }
        else {
            this.tries = 0;
            urlstr = GetNewURL();
        }
        window.hide();
    }

    public boolean CompareAlias(String alias) {
        // Compares against the alias after its 16 character cut.
        int iCmp = strAlias.compareTo(alias);
        LogDebug("Compare alias " + alias + " == " + strAlias + " => " + iCmp);
        return iCmp == 0;
    }

    /**
     * Only states past GETIMAGE are restarted; SetState works here because a settled error or
     * denial state has next_state equal to state.
     */
    public void refresh() {
        bNewQuery = true;
        if (state > GETIMAGE) {
            tries = 0;
            SetState(START);
        }
    }

    public void EnableDebug(boolean mode) {
        bDebug = mode;
    }

    public void ShowErrors(boolean mode) {
        bShowErrors = mode;
    }

    public boolean isReconnecting() {
        return bCloseOnCamSel;
    }

    public int GetMode() {
        return iPlayMode;
    }

    // versionsstring
    public String GetVersion() {
        return Version;
    }

    /**
     * With a known connection the new mode is sent through NewRequest; without one lTime0 is
     * shifted by 360 times lTime1 from the last frame time and the stream reconnects.
     */
    public void SetMode(int mode) {
        iPlayMode = mode;
        LogDebug("Set Mode " + iPlayMode + ", id = " + conid + ", state = " + state + ", time2 =" + lFrameTime);
        // In DISCONNECTED, mode 0 leaves everything as is; any other mode resumes on the kept
        // connection or restarts forward.
        if (state == DISCONNECTED) {
            if (iPlayMode != 0) {
                if (conid != 0) {
                    SetState(GETIMAGE);
                }
                else {
                    // Example: lFrameTime 5000 and lTime1 10 give lTime0 = 5000 + 3600 = 8600;
                    // with no frame time the existing lTime0 is moved by the same amount.
                    if (lFrameTime > 0) lTime0 = lFrameTime + 360 * lTime1;
                    else lTime0 += 360 * lTime1;
                    bNewQuery = true;
                    tries = 0;
                    urlstr = GetNewURL();
                    SetState(START);
                }
            }
        }
        else {
            if (conid != 0) {
                NewRequest(conid, iStep, iPlayMode);
            }
            else {
                // Backward shift for the connected case without an id: 5000 and 10 give lTime0 =
                // 1400.
                if (lFrameTime > 0) lTime0 = lFrameTime - 360 * lTime1;
                else lTime0 -= 360 * lTime1;
                bNewQuery = true;
                tries = 0;
                urlstr = GetNewURL();
                SetState(START);
            }
        }
    }

    /**
     * Only sends the step when a connection id is known; otherwise it is used at the next URL
     * build.
     */
    public void SetStep(int mstep) {
        iStep = mstep;
        LogDebug("Set Step " + iStep + ", id = " + conid);
        if (conid != 0) {
            NewRequest(conid, iStep, iPlayMode);
        }
    }

    /**
     * Sets a new time window, stops the current connection and restarts with mode 0; conid is
     * cleared so later mode changes reconnect.
     */
    public void Search(String _strCameraCon, long _lTime0, long _lTime1) {
        LogDebug("Search " + _strCameraCon + " time: " + _lTime0 + ", Offset: " + _lTime1);
        strCameraCon = _strCameraCon;
        lTime0 = _lTime0;
        lTime1 = _lTime1;
        lFrameTime = 0;
        if (vinecon != null) {
            vinecon.stop();
        }
        conid = 0;
        bNewQuery = true;
        iPlayMode = 0;
        tries = 0;
        urlstr = GetNewURL();
        SetState(START);
    }

    /**
     * ForceState overrides any pending transition; START then only reconnects if bNewQuery is set.
     */
    public void StopRevision() {
        ForceState(START);
    }

    public boolean IsDebugEnabled() {
        return bDebug;
    }

    private String GetNewURL() {
        String NewUrl = "";

        try {
            // Camera
            if (strCameraId.length() > 0) {
                NewUrl = "http://" + getCodeBase().getHost() + "/" + strCGI + "?" + strCamQuery + encode(strCameraId.trim()) + "&alias=" + encode(strAliasCon.trim());
            }
            else {
                if (strCameraCon.length() > 0) {
                    NewUrl = "http://" + getCodeBase().getHost() + "/" + strCGI + "?" + strCamQuery + encode(strCameraCon.trim()) + "&alias=" + encode(strAliasCon.trim());
                }
                else {
                    NewUrl = "http://" + getCodeBase().getHost() + "/" + strCGI + "?" + strCamQuery + encode(strCamera.trim()) + "&alias=" + encode(strAliasCon.trim());
                }
            }
            // KBPS
            if (strKBPS.compareTo("0") != 0) {
                NewUrl = NewUrl + "&kbps=";
                NewUrl = NewUrl + encode(strKBPS);
            }
            // Usr
            if ((strUsr.length() > 0) && (strPwd.length() > 0)) {
                NewUrl = NewUrl + "&usr=";
                NewUrl = NewUrl + encode(strUsr);
                NewUrl = NewUrl + "&pwd=";
                NewUrl = NewUrl + encode(strPwd);
            }
            // Revision
            if (bRevision) NewUrl = NewUrl + GetRevisionQuery();
            LogDebug("New URL" + NewUrl);
        }
        catch (NullPointerException ex) {
            // A null field ends the build and the method returns null.
            NewUrl = null;
        }
        return NewUrl;
    }

    /**
     * Example: lTime0 100, lTime1 5, mode 0, step 1 give "&time0=100&time1=5&mode=0&step=1".
     */
    private String GetRevisionQuery() {
        String NewRevQuery = "";

        try {
            NewRevQuery += "&time0=";
            NewRevQuery += lTime0;
            NewRevQuery += "&time1=";
            NewRevQuery += lTime1;
            NewRevQuery += "&mode=";
            NewRevQuery += iPlayMode;
            NewRevQuery += "&step=";
            NewRevQuery += iStep;
            LogDebug("New RevisionQuery" + NewRevQuery);
        }
        catch (NullPointerException ex) {
            NewRevQuery = null;
        }
        return NewRevQuery;
    }

    /**
     * Appends the connection id as revid when it is non-zero.
     */
    private String GetNewURL(long revid) {
        String NewUrl = GetNewURL();
        if (revid != 0) {
            NewUrl = NewUrl + "&revid=" + revid;
        }
        return NewUrl;
    }

    public long GetConId() {
        return conid;
    }

    public long GetFrameTime() {
        return lFrameTime;
    }

    public int GetStep() {
        return iStep;
    }

    public String GetAlias() {
        return strAlias;
    }


    /****************************************
    ***
    ***      Callback methods
    ***
    ****************************************/

    private String UtcToString(long utc) {
        // UTC seconds become milliseconds for Date and are formatted in the local time zone.
        Date pDate = new Date(utc * 1000);
        return "Time " + pDate.toLocaleString();
    }

    /**
     * Calls the frame callback with this applet, the error code, the connection id and the frame
     * time; if no browser window is available it returns without calling.
     */
    private synchronized void Callback() {
        LogDebug("Callback() " + theCallback);
        if (theCallback != null) {
            JSObject mozilla = null;
            try {
                mozilla = JSObject.getWindow(this);
            }
            catch (JSException e) {
                LogDebug("JSException " + e.toString());
                return;
            }

            Object[] nArgs = new Object[4];
            nArgs[0] = this;
            nArgs[1] = new Long(vinecon.GetError());
            nArgs[2] = new Long(vinecon.getConID());
            nArgs[3] = new Long(vinecon.GetUTC());
            try {
                mozilla.call(theCallback, nArgs);
            }
            catch (Exception e) {
                LogDebug("Exception + " + e.toString());
            }
        }
    }

    /**
     * Passes the frame time as a formatted local date string.
     */
    private synchronized void CBFrameTime(String call, long utc) {

        LogDebug("NewFrameTimeCB() " + call + ", UTC: " + utc + ", Offset: " + lTime1);
        if (call != null) {
            JSObject mozilla = null;
            try {
                mozilla = JSObject.getWindow(this);
            }
            catch (JSException e) {
                LogDebug("JSException " + e.toString());
                return;
            }

            Object[] nArgs = new Object[1];
            nArgs[0] = UtcToString(utc);

            try {
                mozilla.call(call, nArgs);
            }
            catch (Exception e) {
                LogDebug("Exception + " + e.toString());
            }
        }
    }

    /**
     * Passes the error code and a time value, which is 0 from ERROR and the last frame time from
     * ERROR2.
     */
    private void CBError(String call, long error, long utc) {

        LogDebug("CBError() " + call + ", Error: " + error + ", Parameter 2: " + utc);
        if (call != null) {
            JSObject mozilla = null;
            try {
                mozilla = JSObject.getWindow(this);
            }
            catch (JSException e) {
                LogDebug("JSException " + e.toString());
                return;
            }

            Object[] nArgs = new Object[2];
            nArgs[0] = new Long(error);
            nArgs[1] = new Long(utc);

            try {
                mozilla.call(call, nArgs);
            }
            catch (Exception e) {
                LogDebug("Exception + " + e.toString());
            }
        }
    }

    /**
     * Sends one camera name per call, and "EOL" after the list.
     */
    private synchronized void CBNewCam(String call, String newcam) {
        LogDebug("CBCallback() " + call + ", " + newcam);
        if (call != null) {
            JSObject mozilla = null;
            try {
                mozilla = JSObject.getWindow(this);
            }
            catch (JSException e) {
                LogDebug("JSException " + e.toString());
                return;
            }

            Object[] nArgs = new Object[1];
            nArgs[0] = newcam;

            try {
                mozilla.call(call, nArgs);
            }
            catch (Exception e) {
                LogDebug("Exception + " + e.toString());
            }
        }
    }

    /**
     * Tells the page this applet is ready, passing its cut alias, version string and the applet
     * itself.
     */
    private synchronized void CBInit(String call) {

        LogDebug("CBInit() " + call);
        if (call != null) {
            JSObject mozilla = null;
            try {
                mozilla = JSObject.getWindow(this);
            }
            catch (JSException e) {
                LogDebug("JSException " + e.toString());
                return;
            }

            Object[] nArgs = new Object[3];
            nArgs[0] = strAlias;
            nArgs[1] = Version;
            nArgs[2] = this;

            try {
                mozilla.call(call, nArgs);
            }
            catch (Exception e) {
                LogDebug("Exception + " + e.toString());
            }
        }
    }


    /****************************************
    ***
    ***      State handling
    ***
    ****************************************/

    private synchronized void SetState(int st) {
        if (next_state == state) next_state = st;
    }

    private synchronized void ForceState(int st) {
        next_state = st;
    }

    private void StatusChanged(long status) {
        switch ((int) status) {
            case 1:
                LogDebug("StatusChanged: New Cameralist " + status);
                break;
            default:
                LogDebug("StatusChanged " + status);
                break;
        }
    }

    /**
     * Opens a second connection on the current URL plus revid set to the given id, which carries
     * the mode and step in revision mode; it is closed and stopped at once, so no frames are read
     * from it here.
     */
    private void NewRequest(long conid, int step, int mode) {
        Vinecon vineconNew = null;

        String NewUrl = GetNewURL(conid);
        LogDebug("New Request: " + NewUrl);
        vineconNew = new Vinecon(NewUrl, strCamera, !bCloseOnCamSel, false, bDebug);

        try {
            vineconNew.close();
        }
        catch (NullPointerException ex) {
        }
        try {
            vineconNew.stop();
        }
        catch (NullPointerException ex) {
        }
    }


    /****************************************
    ***
    ***      Cameralist retrieval
    ***
    ****************************************/

    public boolean GetCameraList(String callback) {
        String
                line;
        DataOutputStream dataoutputstream;
        boolean
                bRet;
        boolean
                bReq;
        boolean
                bReqEnd;
        int iPos;

        bRet = false;
        URL url;
        String server_ip;
        try {
            url = new URL("http://" + getCodeBase().getHost() + "/cgi-bin/vinelist.cgi?cmd=list_complete");
            server_ip = url.getHost() + " " + url.getPort() + url.getFile();
            LogDebug("Connecting to " + server_ip);
            // Always connects on port 80 of the code base host; reads time out after 20 seconds.
            Socket sock = new Socket(url.getHost(), 80);
            sock.setSoTimeout(20000);
            InputStream instream = sock.getInputStream();
            OutputStream outstream = sock.getOutputStream();
            LogDebug("New sock : "
                    + sock
                    + "instream : "
                    + instream
                    + "outstream : "
                    + outstream);
            dataoutputstream = new DataOutputStream(outstream);
            String headbuf = "GET "
                    + url.getFile()
                    + " HTTP/1.0\n";
            // Request line and blank line end with a bare newline.
            dataoutputstream.writeBytes(headbuf);
            LogDebug("dataoutputstream.write "
                    + headbuf);
            headbuf = "\n";
            dataoutputstream.writeBytes(headbuf);
            //RECEIVE Server answer(s)
            bReq = false;
            bReqEnd = false;
            LogDebug("Waiting for response ..");
            try {
                //READ Header Line
                BufferedReader charstream = new BufferedReader(new InputStreamReader(instream));
                LogDebug("Reading ..");
                line = charstream.readLine(); //get http header
                line.toUpperCase();
                LogDebug("Reading ...");
                LogDebug("Line : <" + line + ">" + line.length());
                // Looks for "200" from index 4 up to three characters before the end. Example:
                // "HTTP/1.0 200 OK" has length 15, so positions 4 to 12 are checked and the match
                // is at 9.
                if (line.startsWith("HTTP")) {
                    bReq = false;
                    int iLen = line.length() - 2;
                    for (iPos = 4; iPos < iLen; iPos++) {
                        if (!bReq) {
                            bReq = line.regionMatches(true, iPos, "200", 0, 3);
                        }
                    } //for
                    if (bReq) { //found 200 OK ...
                        LogDebug("Web Server response ok.");
                        // Skips the remaining headers up to the blank line; the first body line
                        // must start with "ok".
                        do {
                            line = charstream.readLine(); //get http header
                            if (line != null) {
                                LogDebug("Line : <" + line + ">" + line.length());
                            }
                        } while (line != null && line.length() != 0);
                        //end of http header, read video server answer
                        line = charstream.readLine();
                        if (line != null && line.trim().toLowerCase().startsWith("ok")) { //get video server answer
                            // OK
                            LogDebug("Video Server response ok.");
                            LogDebug("Reading camera list ...");
                            line = charstream.readLine();
                            bReqEnd = false;
                            while (line != null && bReqEnd == false) {
                                LogDebug("Camera CC : <" + line + ">" + line.length());
                                if (line.length() > 0) {
                                    LogDebug("len " + line.length());
                                    LogDebug(line);
                                    if (line.trim().toLowerCase().compareTo("eof") == 0) {
                                        LogDebug("EOF");
                                        bReqEnd = true;
                                        bRet = true;
                                    }
                                    else {
                                        // Drops the last nine characters before trimming; a 20
                                        // character line keeps its first 11.
                                        line = line.substring(0, line.length() - 9); //ignore rest (status)
                                        CBNewCam(callback, line.trim());
                                    }
                                }
                                else {
                                    LogDebug("len 0");
                                }
                                line = charstream.readLine();
                            } //while line != null
                        }
                        else {
                            line = charstream.readLine();    //internal error
                        }   //error on vine video server request
                        // "EOL" is sent whenever the web server answered 200, even if the body was
                        // not "ok" or had no "eof".
                        CBNewCam(callback, "EOL"); //End of list
                    }
                    else {  //no 200 response
                        LogDebug("Error: " + line);
                    }
                }
                else {
                    LogDebug("Error 0: Invalid Web Server response!");
                }
            } //try
            catch (IOException ioexception) {
                LogDebug("IO Exeception (CameraConnection)");
                line = "Error 1: Invalid Web Server response!";
                LogDebug(line);
            } //catch
            sock.close();
        } //try URL
        catch (MalformedURLException malformedurlexception) {
            LogDebug("MalformedURLException (CameraConnection)");
            line = "Error 2: Malformed URL!";
            LogDebug(line);
        }
        catch (IOException ioexception) {
            LogDebug("IO Exeception (CameraConnection)");
            line = "Error 3: Invalid Web Server response!";
            LogDebug(line);
        }
        return bRet;
    }


    /****************************************
    ***
    ***      Help methods
    ***
    ****************************************/

    private String encode(String instr) {
        // The single-argument encoder uses the platform default charset and turns spaces into '+'.
        return URLEncoder.encode(instr);
    }

    /**
     * The instance number prefix separates output from several applets on one page.
     */
    private void LogDebug(String s) {
        if (bDebug)
            System.out.println(nr + " > " + s);
    }

    /**** debugging ***/
    private void InitNr() {
        // Pre-increment makes the first instance 1, keeping 0 free as the no-holder mark in
        // active_dlg.
        nr = ++count;
    }

    /**
     * Shared by all instances loaded by the same class loader.
     */
    static int count = 0;
    /**
     * Number of the applet holding the login dialog, 0 when free; read and written only inside
     * vineview.class locks.
     */
    static int active_dlg = 0;

    int nr;


    /**
     * Always a NamePass created in init; code casts it wherever the login methods are needed.
     */
    Frame window;
}
