package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import xmsn.MsnMIDlet;

public final class Session {
  public static MsnController[]  tabs;
  public static MsnController activeTab;
  public static int contactListMode;
  public static int soundMode;
  public static int vibrateMode;

  ////////////////////////////////////////////////////////////////////
  // SESSION LIFETIME
  ////////////////////////////////////////////////////////////////////

  public final void initialize() {

    try {
      AppUtil.bannerImage = Image.createImage  ("/res/status.png");
      AppUtil.iconImage = Image.createImage  ("/res/emotion120.png");
      AppUtil.splashImage = Image.createImage  ("/res/yemotion.png");
      AppUtil.setLanguageIndex(1);
      } catch (IOException io) {
        System.out.println("IMG Err: +" + io.getMessage());
      }

    Vector v;

    initRecordStore();
    v = loadSettings();
    soundMode = Byte.parseByte((String)v.elementAt(0));
    contactListMode = Byte.parseByte((String)v.elementAt(1));
    vibrateMode =  Byte.parseByte((String)v.elementAt(2));

    tabs[0] = new MsnController(MsnMIDlet.instance, this, (byte) 1);
    tabs[1] = new MsnController(MsnMIDlet.instance, this, (byte) 2);

    for (int i = tabs.length - 1; i >= 0; --i) {
      tabs[i].openMainScreen();
    }

    setActiveTab(tabs[0]);
  }

  public Session() {
    tabs = new MsnController[2];
  }

 //////////////////////////////////////////////////////////////
 // TABS MANAGEMENT
 //////////////////////////////////////////////////////////////

  public final void setActiveTab(MsnController msn) {
    if (activeTab == msn) {
      return;
    }
    activeTab = msn;
    activeTab.clearOnline();
    AppUtil.display.setCurrent(activeTab.canvas);
  }

  public final void switchToNextTab(MsnController msn) {
    int numTabs = tabs.length;
    int i = 0;
    while (i < numTabs && !tabs[i].equals(msn)) {
      i++;
    }

    int nextIndex;
    nextIndex = i < numTabs - 1 ? i + 1 : 0;

    if (tabs[nextIndex].accountActive) {
      setActiveTab(tabs[nextIndex]);
    }
  }

  public final void refreshAll() {
    for (int i = tabs.length - 1; i >= 0; --i) {
      tabs[i].shutdown();
    }
  }

  ////////////////////////////////////////////////////////////////////
  // RMS MANAGMENT
  ////////////////////////////////////////////////////////////////////

  public final Vector loadEntries(byte slotCode, int fieldID) {
    byte[] singleEntry = null;
    Vector ret;
    ret = new Vector(2);
    try {
      singleEntry = accessRecord(true, slotCode + 1, null);
      String encoded = new String(singleEntry, "UTF-8");
      Vector persistent = AppUtil.splitByChar(encoded, '\u0002');
      if (fieldID == -1) { // first entry only
        ret.addElement(persistent.elementAt(0)); // username
        ret.addElement(persistent.elementAt(1)); // password
        ret.addElement(persistent.elementAt(2)); // remember
        ret.addElement(persistent.elementAt(3)); // sound
      } else if (fieldID == 0) { // everything after the first entry
        persistent.removeElementAt(0); // username
        persistent.removeElementAt(0); // password
        persistent.removeElementAt(0); // remember
        persistent.removeElementAt(0); // sound
        ret = persistent;
      } else {
        ret = persistent;
      }
    } catch (Exception ex) {
    }
    return ret;
  }

  public final Vector loadSettings() {
    Vector optSettings = null;
    try {
      optSettings = new Vector(3);
      byte[] singleEntry = accessRecord(true, 1, null);
      String encoded = new String(singleEntry, "UTF-8");
      optSettings = AppUtil.splitByChar(encoded, '\u0002');
    } catch (UnsupportedEncodingException uee) {
    }
    return optSettings;
  }

  public final void saveSettings(byte soundMode, byte contactListMode, byte vibrateMode) {
    StringBuffer settings = new StringBuffer(32);
    settings.append(String.valueOf(soundMode)).append('\u0002');
    settings.append(String.valueOf(contactListMode)).append('\u0002');
    settings.append(String.valueOf(vibrateMode)).append('\u0002');
    accessRecord(false, 1, settings.toString().getBytes());
  }

  private final byte[] accessRecord(boolean retrieve, int index,
          byte[] data) {
    byte[] ret = null;
    RecordStore settingsRMS;
    try {
      settingsRMS = RecordStore.openRecordStore("xmsn", true);
      if (retrieve) {
        ret = settingsRMS.getRecord(index);
      } else {
        settingsRMS.setRecord(index, data, 0, data.length);
      }
      settingsRMS.closeRecordStore();
    } catch (Exception ex) {
    }
    return ret;
  }

  public final void saveEntry(byte slotCode, int fieldID, byte remember,
          String username, String password, byte sound) {

    if (remember == 0) {
      password = "";
    }

    StringBuffer fields = new StringBuffer(32);

    Vector persistent = loadEntries(slotCode, 1);

    int pos = (fieldID + 1) * 4;
    persistent.setElementAt(username, pos++);
    persistent.setElementAt(password, pos++);
    persistent.setElementAt(String.valueOf(remember), pos++);
    persistent.setElementAt(String.valueOf(sound), pos);

    Object o;
    for (int i = 0, s = persistent.size(); i < s; i++) {
      if ((o = persistent.elementAt(i))
              != null) {
        fields.append((String) o).append('\u0002');
      }
    }
    accessRecord(false, slotCode + 1, AppUtil.encodeUtf8(fields.toString()));
  }

  public final void initRecordStore() {

    RecordStore settingsRMS;
    try {
      settingsRMS = RecordStore.openRecordStore("xmsn", true);
      int numOfRecords = settingsRMS.getNumRecords();
      if (numOfRecords != 3){
        settingsRMS.closeRecordStore();
        settingsRMS = RecordStore.openRecordStore("xmsn", true);

        byte[] singleEntry = "1\u00020\u00021\u0002".getBytes();
        settingsRMS.addRecord(singleEntry, 0, singleEntry.length);
        singleEntry = "\u0002\u00020\u00020\u0002\u0002\u00020\u00020\u0002\u0002\u00020\u00020\u0002\u0002\u00020\u00020\u0002".getBytes();
        settingsRMS.addRecord(singleEntry, 0, singleEntry.length);
        settingsRMS.addRecord(singleEntry, 0, singleEntry.length);
      }
      settingsRMS.closeRecordStore();

    } catch (Exception ex) {

    }
  }


  /////////////////////////////////////////////////////////////
  // TAB GRAPHICS
  /////////////////////////////////////////////////////////////

public static final void drawTabs(Graphics g,boolean availableTab) {

    int numTabs = tabs.length;
    int x = 0;
    int i;

    for (i = 0; i < numTabs; i++, x += 14) {
      g.translate(x, 0);
      g.setClip(0, 0, 15, 15);
      if (tabs[i] == activeTab) {
        //top
        g.setColor(0xFFFFFF);
        g.drawLine(0, 0, 14, 0);
        g.drawLine(1, 1, 3, 1);
        g.drawLine(11, 1, 13, 1);
        //left
        g.drawLine(0, 0, 0, 14);
        g.drawLine(1, 1, 1, 3);
        g.drawLine(1, 11, 1, 13);
        //right
        g.drawLine(14, 0, 14, 14);
        g.drawLine(13, 0, 13, 3);
        g.drawLine(13, 11, 13, 13);
        //bottom
        g.drawLine(0, 14, 14, 14);
        g.drawLine(1, 13, 3, 13);
        g.drawLine(11, 13, 13, 13);
      }
      // draw image
      g.translate(1, 1);
      g.setClip(0, 0, 13, 13);
      if (availableTab && tabs[i] != activeTab &&
              tabs[i].hasContacts()) {
         g.drawImage(AppUtil.bannerImage, -338, 0,
         Graphics.TOP | Graphics.LEFT);
      } else {
        int index = tabs[i].getCurrentCode();
        g.drawImage(AppUtil.bannerImage, -13 * index,
                0, Graphics.TOP | Graphics.LEFT);
      }
      g.translate(-1, -1);
    }
    g.translate(-14 * (i - 1), 0);
  }

  //////////////////////////////////////////////////////////
  // SUPPORT
  //////////////////////////////////////////////////////////

  public final void onTabDisconnected(MsnController stopped) {
    for (int i = 0; i < tabs.length; ++i) {
      if (tabs[i].accountActive) {
        return;
      }
    }
    setActiveTab(tabs[0]);
    tabs[0].showAccounts();
  }

  public final void tickConnected() {
    for (int i = 0; i < tabs.length; ++i) {
      if (tabs[i].accountActive) {
        tabs[i].showRegister();
      }
    }
  }

  ///////////////////////////////////////////////////////////
  // AUTOREGISTER
  ///////////////////////////////////////////////////////////

  public final boolean activateTab(int index) {
    index--;
    if (tabs[index].accountActive && !tabs[index].messenger.isConnected()) {
      setActiveTab(tabs[index]);
      tabs[index].showLogin();
      saveEntry((byte) (index + 1), -1,
              (byte) (tabs[index].rememberFlag),
              tabs[index].userName,
              tabs[index].password,
              (byte) tabs[index].soundOn);
      return true;
    }
    return false;
  }

  public final void activateDefault() {

    activateTab(2);
    activateTab(1);

  }

  public final void saveFirstTab(MsnController msn) {
    if (tabs[0].accountActive && !tabs[0].messenger.isConnected()) {
      saveEntry((byte) 1, -1,
              (byte)tabs[0].rememberFlag, tabs[0].userName,tabs[0].password,
              (byte)tabs[0].soundOn);
      tabs[0].showLogin();
    }
  }

}
