import java.awt.Button;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.TextField;

/**
 * Simple Dialog for Loggin in a (Remote) Netcam for
 * example.
 */
public class NamePass extends Frame {
  TextField tfname;           //Username
  TextField tfpass;           //Password
  Button    okb;              //"Accept" Button
  Button    cb;               //"Cancel" Button
  boolean   bOK = false;      //Flag to indicate ok button
  boolean   bCancel = false;  //Flag to indicate cancel button
  String    Station;          //Station of user if necessary ...


  /**
   * init() creates both text fields, so after construction the null checks in the getters and
   * setters do not trigger.
   */
  NamePass(String name)
  {
    super(name);
    init();

    return;
  }

  /**
  * Gets the Station (if necessary)
  * @return String iff station set [else ""]
  */
  public String GetStation()
  {

    return(Station);
  }

  /**
  * Gets the Password
  * @return String password text, or null if the field does not exist
  */
  public String GetPassword()
  {

    if(tfpass != null) {
        return(tfpass.getText());
    } else {
        return(null);
    }
    
  }

  /**
  * Used internally to check action buttons on the
  * Name Pass frame
  */
  public void HandleButton(Button button) {
    if (button.equals(okb)) {
    	// Callers poll HasLoggedIn() or HasCancelled(), which need the flag set and the frame
    	// hidden, so each button does both.
    	hide();
    	bOK = true;
    	bCancel = false;
    }
    else if (button.equals(cb)) {
    	hide();
    	bOK = false;
    	bCancel = true;
    }
  }


  /**
   * In addition to SetUserName also sets/may set the password!
  */

  public boolean SetUsrPwd(String username, String password) {
  	boolean bRet = false;

  	if(tfname != null) {
  		tfname.setText(username);
  		bRet = true;
  	}

  	if(tfpass != null) {
  		tfpass.setText(password);
  	}

  	// Marks the dialog as accepted without showing it, so HasLoggedIn() returns true as long as
  	// the frame is not visible.
  	bOK = true;
  	bCancel = false;
  	return(bRet);
  }


  /**
   * Sets the username directly und clears the password
   * @return boolean If everything fine returns true , else false
  */

  public boolean SetUserName(String username)
  {
    boolean bRet = false;

    if(tfname != null) {
        tfname.setText(username);
        bRet = true;
    }

    //Clear ...
    if(tfpass != null) {
        // Only the text is changed here; bOK and bCancel keep their previous values.
        tfpass.setText("");
    }

   return(bRet);
  }

  /**
   * Returns the Username of this dialog
   * @return String Username
  */
  public String GetUserName()
  {
    if(tfname != null)
      return(tfname.getText());
    else
      return(null);
  }

  /**
   * Fills Username and Password with ""
  */
  public void Reset()
  {
    bCancel = false;
    bOK = false;
    // The fields are used without null checks, so init() must already have run.
    tfname.setText("");
    tfpass.setText("");
    Station = "";
    setTitle("Login");
  }

  /**
   * AWT 1.0 event model: returning true marks the event as handled, and false passes it on to the
   * container.
   */
  public boolean action(Event evt, Object obj) {
  	if (evt.target instanceof Button) {
  	    HandleButton((Button) (evt.target));
  	    return(true);
  	}
  	else
  	    return(false);
  }

  /**
   * Sets the Station (if necessary)
  */
  public void SetStation(String Station)
  {

    this.Station = Station;
    setTitle("Login: " + Station);

    return;
  }

  void buildConstraints(GridBagConstraints gbc, int gx, int gy, int gw, int gh, int wx, int wy) {
  	gbc.gridx = gx;
  	gbc.gridy = gy;
  	gbc.gridwidth = gw;
  	gbc.gridheight = gh;
  	gbc.weightx = wx;
  	gbc.weighty = wy;
  }

  public void init() {

  	GridBagLayout gbl = new GridBagLayout();
  	GridBagConstraints gbc = new GridBagConstraints();

  	setLayout(gbl);

  	// Extra width is split 10:90 between the label column and the field column. Extra height is
  	// split 40:40:20 over the name, password and button rows.
  	buildConstraints(gbc, 0, 0, 1, 1, 10, 40);
  	gbc.fill = GridBagConstraints.NONE;
  	gbc.anchor = GridBagConstraints.EAST;
  	Label l = new Label("Name:", Label.LEFT);
  	gbl.setConstraints(l, gbc);
  	add(l);

  	buildConstraints(gbc, 1, 0, 1, 1, 90, 0);
  	gbc.fill = GridBagConstraints.HORIZONTAL;
  	tfname = new TextField();
  	gbl.setConstraints(tfname, gbc);
  	add(tfname);

  	buildConstraints(gbc, 0, 1, 1, 1, 0, 40);
  	gbc.fill = GridBagConstraints.NONE;
  	gbc.anchor = GridBagConstraints.EAST;
  	l = new Label("Password:", Label.LEFT);
  	gbl.setConstraints(l, gbc);
  	add(l);

  	buildConstraints(gbc, 1, 1, 1, 1, 0, 0);
  	gbc.fill = GridBagConstraints.HORIZONTAL;
  	tfpass = new TextField();
  	// Masks the typed password; GetPassword() still returns the plain text.
  	tfpass.setEchoCharacter('*');
  	gbl.setConstraints(tfpass, gbc);
  	add(tfpass);

  	// Login sits under the fields in column 1, and Cancel under the labels in column 0.
  	buildConstraints(gbc, 1, 2, 1, 1, 0, 20);
  	gbc.anchor = GridBagConstraints.CENTER;
  	okb = new Button("  Login  ");
  	gbl.setConstraints(okb, gbc);
  	add(okb);

  	buildConstraints(gbc, 0, 2, 1, 1, 0, 20);
  	gbc.anchor = GridBagConstraints.CENTER;
  	cb = new Button("Cancel");
  	gbl.setConstraints(cb, gbc);
  	add(cb);

    bOK = false;
    bCancel = false;
    Station = "";

    return;
  }

  /**
  * Checks whether this frame was "Cancelled"
  * @return boolean bCancel
  */
  public boolean HasCancelled()
  {
    // True only after Cancel was pressed and the frame is no longer visible.
    if((bCancel) && !isShowing())
      return(true);
    else
      return(false);
  }

  /**
  * Checks whether this frame has something
  * Ok-ed
  * @return boolean bOK
  */
  public boolean HasLoggedIn()
  {
  	if ((bOK) && !isShowing()) {
  	    return(true);
    }
    else
    {
      return(false);
    }
  }
}
