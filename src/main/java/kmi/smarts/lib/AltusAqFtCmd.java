package kmi.smarts.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * AQ command.  Many sub-commands.
 *
 */
public class AltusAqFtCmd extends AltusEmulatedCommand {

  /** _altusEmuBase pointer */
  AltusEmulatorBase _altusEmuBase = null;

  /** Data connection Altus side */
  DataConnection _altusDataCon;

  /** Indicate whether the step has been active */
  boolean _step;

  /** Index to ChannelIDs */
  String[] _channelIDs;
  /** Index to ChannelMeans */
  int[] _channelMeans;
  /** Index to ChannelMinPeaks */
  int[] _channelMinPeaks;
  /** Index to ChannelMaxPeaks */
  int[] _channelMaxPeaks;
  /** Index to ChannelGains */
  int[] _channelGains;
  /** Index to ChannelFullScaleADCval */
  int[] _channelFullScaleADC;
  /** Index to ChannelFullScaleVoltsVals */
  double[] _channelFullScaleVolts;
  /** Index to ChannelSensitivities */
  double[] _channelSensitivity;

  /** Max channels for reasonable display */
  final static int GROUP_SIZE        = 6;

  /** Spacing parameters */
  final static int GRP_TAB           =  4;
  final static int TAB_SPACE         = 11;

  final static int PEAK1_CHID_TAB    =  6;
  final static int PEAK1_MIN_TAB     = 13;
  final static int PEAK1_MAX_TAB     = 23;

  final static int PEAK1_MEAN_TAB    = 33;
  final static int PEAK1_GAIN_TAB    = 44;
  final static int PEAK1_FSV_TAB     = 50;
  final static int PEAK1_SEND_TAB    = 58;

  /** Restart time */
  final static int AQRESTARTTIME      = 300000;   // milliseconds
  /** Long Step time */
  final static int LONGSTEPDISABLETIME = 3600000;  // milliseconds
  /** Short Step time */
  final static int SHORTSTEPDISABLETIME = 10000;   // milliseconds

  /**
   * Constructor.
   *
   * @param name String with name of command
   * @param altusEmuBase pointer to AltusEmulatorBase
   * @param altuscon DataConnection with Altus
   * @param channelIDs String array with channel ID strings
   * @param channelMeans int array with channel means
   * @param channelMins int array with channel min peaks
   * @param channelMaxes int array with channel max peaks
   * @param channelGains int array with channel gains
   * @param channelFullScaleADCvals int array with channel full-scale ADC vals
   * @param channelFullScaleVoltVals double array with channel full-scale volt vals
   * @param channelSensitivities double array with channel sensitivities
   */
  public AltusAqFtCmd(String name,
                      AltusEmulatorBase altusEmuBase,
                      DataConnection altuscon,
                      String[] channelIDs,
                      int[] channelMeans,
                      int[] channelMins,
                      int[] channelMaxes,
                      int[] channelGains,
                      int[] channelFullScaleADCvals,
                      double[] channelFullScaleVoltVals,
                      double[] channelSensitivities) {

    // Arrays are kept by reference and indexed by channel; each must hold at least
    // getStreamedChannels() entries for DVM and PEAK.
    super(name);

    // Save pointer to AltusEmulatorBase
    _altusEmuBase = altusEmuBase;

    // Save data connection for use in DVM
    _altusDataCon = altuscon;

    // Save channel parameters for use in PEAK
    _channelIDs = channelIDs;
    _channelMeans = channelMeans;
    _channelMinPeaks = channelMins;
    _channelMaxPeaks = channelMaxes;
    _channelGains = channelGains;
    _channelFullScaleADC = channelFullScaleADCvals;
    _channelFullScaleVolts = channelFullScaleVoltVals;
    _channelSensitivity = channelSensitivities;

    // Step not yet active
    _step = false;
  }

  /**
   * Return help text for all sub-commands.
   *
   * @return String with help text
   */
  public String helpString() {
    String res = new String();

    res = res + "AQ acquisition control functions\r\n";
    if (SMARTSUtil.iAmARockOrTSA()) {
      res = res + "   AQ DET Detriggers recording\r\n";
    }
    res = res +
      "   AQ DVM Displays sensor signal levels\r\n" +
      "   AQ FT Performs sensor functional test\r\n";
    if (SMARTSUtil.iAmARockOrTSA()) {
      res = res + "   AQ ON/OFF Enables or disables acquisition\r\n";
    }
    res = res +
      "   AQ PEAK Displays signal peaks during trigger\r\n" +
      "   AQ SRT Performs sensor response test";
    if (SMARTSUtil.iAmARockOrTSA()) {
      res = res + "\r\n   AQ TRI Triggers recording";
    }

    return(res);
  }

  /**
   * Implement AQ sub-commands (DVM, DET, FT and TRI)
   *
   * @param tok StringTokenizer for parsing arguments
   * @return String to be printed on terminal
   */
  public String exec(StringTokenizer tok) {
    String cmd;

    if (tok.hasMoreTokens()) {
      cmd = tok.nextToken();

      // Get streamed channels before handling specific commands
      int streamedChannels = _altusEmuBase.getStreamedChannels();

      // -----
      // DVM
      // -----
      if (cmd.equalsIgnoreCase("DVM")) {
        String group, gstr;

        if (_altusEmuBase.aqRestart() != null) {
          return("Acquisition is disabled");
        }

        if (streamsOK(streamedChannels)) {
          boolean quit;
          String str = "";
          String line;
          InputStream is =_altusDataCon.getInputStream();
          OutputStream os = _altusDataCon.getOutputStream();

          int firstIndex = 0;
          int lastIndex = streamedChannels;
          int groupnum = 1;
          // Rounds up, e.g. 13 channels / 6 per group gives (13+5)/6 = 3 groups.
          int groups = (streamedChannels+GROUP_SIZE-1)/GROUP_SIZE;

          try {
            quit = false;
            while (!quit) {
              //------------------------------------------------------
              // If too many channels to display on one screen
              // Ask the user what group to view as well as if they
              // would like to stop this viewing and restart normal
              // functions.
              //------------------------------------------------------
              if (streamedChannels > GROUP_SIZE) {
                // Is TxBuffer OK to send
                checkTxReady(_altusDataCon);

                gstr = "Select channel group[1-" + groups + "]: ";
                os.write(gstr.getBytes());
                // Blocks until carriage return; str carries the partial input in and is reset
                // after use.
                group = strRead(is, os, str);
                os.write("\r\n".getBytes());

                // After an S, groupnum keeps its previous value, so the same group is shown again.
                if (group.equalsIgnoreCase("s")) {
                  // Use step voltage if S
                  accelerometerStep(!_step);
                }
                else {
                  // Otherwise, group is displayed [1-n] or quit [0]
                  groupnum = Misc.atoi(group);
                  if (groupnum == 0) {
                    quit = true;
                    break;
                  }
                }
                str = "";

                // Out-of-range input ends the whole command; the step is undone first so the
                // sensor is not left stepped.
                if (groupnum <= 0 || groupnum > groups) {
                  resetStep();
                  return("Invalid channel group");
                }

                // E.g. group 3 of 13 channels: firstIndex 12, lastIndex 18 clipped to 13.
                firstIndex = (groupnum-1)*GROUP_SIZE;
                lastIndex = (groupnum*GROUP_SIZE);

                if (lastIndex > streamedChannels) {
                  lastIndex = streamedChannels;
                }

                gstr = "Press number to select another channel group,\r\n";
                os.write(gstr.getBytes());
                os.flush();
              }
              else {
                // Must be only one group, check for key input
                if (is.available() > 0) {
                  // With one group the key check does not block; any line other than S quits.
                  group = strRead(is, os, str);
                  os.write("\r\n".getBytes());
                  if (!group.equalsIgnoreCase("s")) {
                    quit = true;
                    break;
                  }
                  else {
                    accelerometerStep(!_step);
                    str = "";
                  }
                }
              }

              gstr = "Press 'S' to toggle accelerometer step voltage,\r\n";
              os.write(gstr.getBytes());
              os.flush();

              gstr = "Press any other key to quit.\r\n";
              os.write(gstr.getBytes());
              os.flush();

              // Print out channel Ids on the first line
              gstr = "";
              // Channel IDs start at column 4, each next column 11 further on, matching the value
              // line below.
              int cursor = GRP_TAB;
              line = tabit(gstr, cursor);
              for (int p = firstIndex; p < lastIndex; p++) {
                if (p != firstIndex) {
                  cursor += TAB_SPACE;
                  line = tabit(line, cursor);
                }
                line = line + _channelIDs[p];
              }
              line = line + "\r\n";
              os.write(line.getBytes());
              os.flush();

              // Print out channel values in mV
              do {
                int print_cursor;
                cursor = GRP_TAB;

                print_cursor = cursor;
                gstr = "" + groupnum + ":";
                line = tabit(gstr, print_cursor);

                for (int p = firstIndex; p < lastIndex; p++) {
                  // A full scale of exactly 1.0 means raw counts, shown unscaled. Otherwise e.g.
                  // mean 4194304, full-scale ADC 8388608, 2.5 V gives 0.5*2.5*1000 = 1250.000 mV.
                  if (_channelFullScaleVolts[p] == 1.0) {
                    gstr = line + _channelMeans[p];
                  }
                  else {
                    gstr = line + Misc.places(_channelMeans[p]/(double)_channelFullScaleADC[p]
                                             *_channelFullScaleVolts[p]*1000, 3);
                  }

                  cursor += TAB_SPACE;
                  line = tabit(gstr, cursor);
                }

                gstr = line + " mV  \r";
                os.write(gstr.getBytes());
                os.flush();

                Misc.sleep(1000);

                // Is TxBuffer OK to send
                checkTxReady(_altusDataCon);
              } while (is.available() <= 0);

              os.write("\r\n".getBytes());
              os.flush();
            }

          }
          catch (IOException e) {
            // Any I/O failure ends the display and undoes the step, as every other exit does.
            resetStep();
            return "Data connection no longer available";
          }

          resetStep();
          return("");
        }
        else {
          return("No data available");
        }
      }

      // --------------------
      // PEAK
      // --------------------
      if (cmd.toUpperCase().startsWith("PEA")) {
        if (_altusEmuBase.aqRestart() != null) {
          return("Acquisition is disabled");
        }

        if (streamsOK(streamedChannels)) {
          int tmask = 0;
          String tstat;
          String sn = "";
          double glat = 0.0;
          double glon = 0.0;
          int alt = 0;

          int ii = 1;
          // Scans dig1, dig2, ... until one has no LocalTriggerStatus. Status values are ORed as
          // hex; each GPS value keeps the last station that had one.
          while (true) {
            sn = "dig" + ii;
            glat = RuntimeParams.getParams().getDouble(ParamsList.tokenize("$sta$.LocalGPSLatitude", "sta", sn), glat);
            glon = RuntimeParams.getParams().getDouble(ParamsList.tokenize("$sta$.LocalGPSLongitude", "sta", sn), glon);
            alt = RuntimeParams.getParams().getInt(ParamsList.tokenize("$sta$.LocalGPSAltitude", "sta", sn), alt);

            tstat = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalTriggerStatus", "sta", sn));

            if (tstat == null) {
              break;
            }
            else {
              tmask = tmask | Misc.htoi(tstat);
            }
            ii++;
          }

          // Peaks are shown only if bit 0x02 is set in any station's status.
          if ((tmask & 0x02) != 0) {
            // Get mode
            int cmode = 0;

            if (tok.hasMoreTokens()) {
              cmode = Misc.atoi(tok.nextToken());

              // Mode is 0 to 2; with no token it stays 0.
              if (cmode < 0 || cmode > 2) {
                return("Bad peak mode");
              }
            }


            String output = "";
            String col0, col1, col2;

            // Print Peak Header
            switch (cmode) {
              case 1:
                output = "Ch    ID     Mean-Corrected Peaks\r\n             Min       Max\r\n";
                break;
              case 2:
                output = "Ch    ID     Peaks (FFS)         Mean (FFS) Gain  FS (V)  Sens (V/unit)\r\n             Min       Max\r\n";
                break;
              default:
                break;
            }

            for (int ch = 0; ch < streamedChannels; ch++) {
              switch (cmode) {
                case 0:
                  if (_channelFullScaleVolts[ch] == 1.0) {
                    col1 = "" + _channelMinPeaks[ch];
                    col2 = "" + _channelMaxPeaks[ch];
                  }
                  else {
                    // Mode 0 shows peaks as a fraction of full scale, e.g. -2097152/8388608 =
                    // -0.2500.
                    col1 = Misc.places(_channelMinPeaks[ch]/(double)_channelFullScaleADC[ch], 4);
                    col2 = Misc.places(_channelMaxPeaks[ch]/(double)_channelFullScaleADC[ch], 4) + " (x fullscale)";
                  }

                  output = output + "Ch. " + (ch+1) + " " + _channelIDs[ch] + " Peaks: " + col1 + " " + col2 + "\r\n";
                  break;
                case 1:
                  if (_channelFullScaleVolts[ch] == 1.0) {
                    col1 = "" + _channelMinPeaks[ch];
                    col2 = "" + _channelMaxPeaks[ch];
                  }
                  else {
                    // Mode 1 removes the mean and converts to sensor units, e.g. (600-100)/1000 *
                    // 2.5 V / 1.25 V/unit = 1.000000.
                    col1 = Misc.places((_channelMinPeaks[ch]-_channelMeans[ch])/(double)_channelFullScaleADC[ch]*_channelFullScaleVolts[ch]/_channelSensitivity[ch], 6);
                    col2 = Misc.places((_channelMaxPeaks[ch]-_channelMeans[ch])/(double)_channelFullScaleADC[ch]*_channelFullScaleVolts[ch]/_channelSensitivity[ch], 6);
                  }

                  col0 = "" + (ch+1);
                  col0 = tabit(col0,PEAK1_CHID_TAB);
                  col0 = col0 + _channelIDs[ch];
                  col0 = tabit(col0,PEAK1_MIN_TAB);
                  col0 = col0 + col1;
                  col0 = tabit(col0,PEAK1_MAX_TAB);
                  col0 = col0 + col2;

                  output = output + col0 + "\r\n";

                  break;
                case 2:
                  if (_channelFullScaleVolts[ch] == 1.0) {
                    col1 = "" + _channelMinPeaks[ch];
                    col2 = "" + _channelMaxPeaks[ch];
                  }
                  else {
                    col1 = Misc.places(_channelMinPeaks[ch]/(double)_channelFullScaleADC[ch], 6);
                    col2 = Misc.places(_channelMaxPeaks[ch]/(double)_channelFullScaleADC[ch], 6);
                  }

                  col0 = "" + (ch+1);
                  col0 = tabit(col0,PEAK1_CHID_TAB);
                  col0 = col0 + _channelIDs[ch];
                  col0 = tabit(col0,PEAK1_MIN_TAB);
                  col0 = col0 + col1;
                  col0 = tabit(col0,PEAK1_MAX_TAB);
                  col0 = col0 + col2;
                  col0 = tabit(col0,PEAK1_MEAN_TAB);
                  // Raw-count channels get no gain, full-scale or sensitivity columns.
                  if (_channelFullScaleVolts[ch] == 1.0) {
                    col0 = col0 + _channelMeans[ch];
                  }
                  else {
                    col0 = col0 +
                      Misc.places(_channelMeans[ch]/(double)_channelFullScaleADC[ch], 6);
                    col0 = tabit(col0,PEAK1_GAIN_TAB);
                    col0 = col0 + _channelGains[ch];
                    col0 = tabit(col0,PEAK1_FSV_TAB);
                    col0 = col0 + Misc.places(_channelFullScaleVolts[ch],2);
                    col0 = tabit(col0,PEAK1_SEND_TAB);
                    col0 = col0 + Misc.places(_channelSensitivity[ch],3);
                  }

                  output = output + col0 + "\r\n";
                  break;
              }
            }

            if (cmode != 0) {
              // An all-zero fix counts as no position; mode 0 prints no position line.
              if (glat == 0.0 && glon == 0.0 && alt == 0) {
                output = output + "No position available";
              }
              else {
                output = output + "GPS Position: " + Misc.places(glat,6) + "N " + Misc.places(glon,6) + "E " + alt + "m\r\n";
              }
            }

            return output;
          }
          else {
            return("No File Open");
          }
        }
        else {
          return("No data available");
        }
      }

      // --------------------
      // FT
      // --------------------
      if (cmd.equalsIgnoreCase("FT")) {
        if (_altusEmuBase.aqRestart() != null) {
          return("Acquisition is disabled");
        }

        // Start functional test using SNSCAL
        Parameters kbparams = new Parameters();
        // Argv0 and Argv1 are fixed, so extra tokens start at Argv2 and Argc counts all, e.g. "AQ
        // FT 30" gives Argc 3.
        int ii = 2;
        while (tok.hasMoreTokens()) {
          kbparams.setValue("Argv"+ii, tok.nextToken());
          ii++;
        }

        kbparams.setValue("Argc", ""+ii);
        kbparams.setValue("Argv0", "SNSCAL");
        kbparams.setValue("Argv1", "0");
        SMARTSModule.broadcast(kbparams);

        return("Performing Functional Test...\r\nNOTE: Event duration depends on trigger setup");
      }

      // --------------------
      // SRT
      // --------------------
      if (cmd.equalsIgnoreCase("SRT")) {
        if (_altusEmuBase.aqRestart() != null) {
          return("Acquisition is disabled");
        }

        // Start sensor response test using SNSCAL
        Parameters kbparams = new Parameters();
        int ii = 2;
        while (tok.hasMoreTokens()) {
          kbparams.setValue("Argv"+ii, tok.nextToken());
          ii++;
        }

        kbparams.setValue("Argc", ""+ii);
        kbparams.setValue("Argv0", "SNSCAL");
        kbparams.setValue("Argv1", "1");
        SMARTSModule.broadcast(kbparams);

        return("Performing Sensor Response Test...\r\nNOTE: Event duration depends on trigger setup");
      }

      // TRI, DET, ON and OFF are recognised only on these units, matching the help text; elsewhere
      // they return null.
      if (SMARTSUtil.iAmARockOrTSA()) {
        // --------------------
        // TRI
        // --------------------
        if (cmd.equalsIgnoreCase("TRI")) {
          if (_altusEmuBase.aqRestart() != null) {
            return("Acquisition is disabled");
          }

          if (!isTriggered()) {
            Parameters kbparams = new Parameters();
            kbparams.setValue("Argc", "2");
            kbparams.setValue("Argv0", "KBTRI");
            // TRI and DET send the same KBTRI command and differ only in this argument.
            kbparams.setValue("Argv1", ("" + 7200));

            // Send command to SMARTS
            SMARTSModule.broadcast(kbparams);

            return("Keyboard triggered");
          }
          else {
            return("Already triggered");
          }
        }

        // --------------------
        // DET
        // --------------------
        if (cmd.equalsIgnoreCase("DET")) {
          if (_altusEmuBase.aqRestart() != null) {
            return("Acquisition is disabled");
          }

          if (isTriggered()) {
            Parameters kbparams = new Parameters();
            kbparams.setValue("Argc", "2");
            kbparams.setValue("Argv0", "KBTRI");
            kbparams.setValue("Argv1", "1");

            // Send command to SMARTS
            SMARTSModule.broadcast(kbparams);

            return("Keyboard detriggered");
          }
          else {
            return("Not currently triggered");
          }
        }

        // --------------------
        // ON
        // --------------------
        if (cmd.equalsIgnoreCase("ON")) {
          if (_altusEmuBase.aqRestart() != null) {
            // OFF sets an absolute deadline of now+delay, so 0 puts the restart time in the past.
            _altusEmuBase.aqRestart().setTime(0);
            return("Restarting acquisition");
          }
          else {
            return("Acquisition already running");
          }
        }

        // --------------------
        // OFF
        // --------------------
        if (cmd.equalsIgnoreCase("OFF")) {
          if (_altusEmuBase.aqRestart() != null) {
            // A second OFF pushes the restart deadline to 5 minutes (300000 ms) from now.
            _altusEmuBase.aqRestart().setTime(System.currentTimeMillis()+AQRESTARTTIME);

            return("Acquisition already stopped - restarted timer");
          }
          else {
            _altusEmuBase.newAqRestart(AQRESTARTTIME);

            return("Stopping acquisition");
          }
        }
      }
    }

    // null means no sub-command or an unrecognised one.
    return(null);
  }

  /**
   * Support function for reading a string from InputStream with echo back
   * to OutputStream.
   *
   * @param is InputStream
   * @param os OutputStream
   * @param str String in progress
   * @return String read
   */
  private String strRead(InputStream is, OutputStream os, String str) {
    // Polls every 100 ms until a carriage return, which is not included. Only printable ASCII is
    // kept and echoed, backspace erases one character, other control codes are dropped. On an I/O
    // error the text so far is returned.
    char c;

    while (true) {
      // Wait for a character
      while (true) {
        try {
          if (is.available() > 0) {
            // Read and echo back to screen
            c = (char) (0xff & is.read());
            break;
          }
        }
        catch (IOException e1) {
          return(str);
        }
        // Wait 100 msecs if no chars to avoid using too much CPU
        Misc.sleep(100);
      }

      // Check the current character
      // Backspace
      if (c == 0x08) {
        if (str.length() > 0) {
          // Back, space, back erases the last character on the terminal.
          try {
            os.write("\b \b".getBytes());
          }
          catch (IOException e) {
            return(str);
          }
          str = str.substring(0, str.length() - 1);
        }
      }
      else if (c == 0x0d) {
        // Wait for carriage return.  Flush out rest of buffer.
        try {
          // Drains anything following the CR, such as a line feed, so it is not read as the next
          // input.
          while (true) {
            Misc.sleep(100);
            if (is.available() > 0) {
              is.read();
            }
            else {
              break;
            }
          }
        }
        catch (IOException e) {
          return(str);
        }
        break;
      }
      else if (c >= 32 && c <= 126) {
        str = str + String.valueOf(c);
        try {
          os.write(String.valueOf(c).getBytes());
        }
        catch (IOException e) {
          return(str);
        }
      }
    }

    return(str);
  }

  /**
   * Support function for checking to see if arrays contain info.
   *
   * @param streamedChannels # of streamed channels
   * @return boolean for indication of data present
   */
  private boolean streamsOK(int streamedChannels) {
    // Check to make sure arrays have things in them
    if (_channelIDs != null) {
      // Only the first streamedChannels IDs are checked, so _channelIDs must be at least that
      // long; the other arrays are checked only for null.
      for (int ii = 0; ii < streamedChannels; ii++) {
        if (_channelIDs[ii] == null) {
          return(false);
        }
      }

      if (_channelMeans != null &&
          _channelMinPeaks != null &&
          _channelMaxPeaks != null &&
          _channelGains != null &&
          _channelFullScaleADC != null &&
          _channelFullScaleVolts != null &&
          _channelSensitivity != null) {
        return(true);
      }
    }

    return(false);
  }

  /**
   * Support half of the accelerometer step mechanism.
   */
  private void accelerometerStep(boolean disable) {
    // true sends SNSSTEP and holds acquisition off for an hour; false sends SNSUNSTEP and holds it
    // off for 10 s. Either way the restart timer is created or pushed back.
    long delay = SHORTSTEPDISABLETIME;

    if (disable) {
      delay = LONGSTEPDISABLETIME;
    }

    if (_altusEmuBase.aqRestart() == null) {
      _altusEmuBase.newAqRestart(delay);
    }
    else {
      _altusEmuBase.aqRestart().setTime(System.currentTimeMillis()+delay);
    }

    // Send command to SMARTS
    Parameters cmdpar = new Parameters();
    cmdpar.setValue("Argc", "1");
    if (disable) {
      cmdpar.setValue("Argv0", "SNSSTEP");
    }
    else {
      cmdpar.setValue("Argv0", "SNSUNSTEP");
    }

    SMARTSModule.broadcast(cmdpar);
    // Records the step state so resetStep() only unsteps when a step is active.
    _step = disable;
  }

  /**
   * Support turn-off of accelerometer step mechanism.
   */
  private void resetStep() {
    // Called on every DVM exit so a step never outlives the display.
    if (_step) {
      accelerometerStep(false);
    }
  }

  /**
   * AQ commands need password sent in order to activate.  Return true.
   *
   * @return boolean true - password needed to activate
   */
  public boolean requiresPassword() {
    return(true);
  }

  /**
   * Allow AQ commands from modem except for DVM.
   *
   * @return boolean true - AQ commands allowed from background modem except for DVM
   */
  public boolean allowedFromBackgroundModem(StringTokenizer tok) {
    // Reads the first token, so tok is advanced. Only DVM is refused because it is interactive.
    if (tok.hasMoreTokens()) {
      String type = tok.nextToken();
      if (type.equalsIgnoreCase("DVM")) {
        return(false);
      }
    }
    return(true);
  }
}
