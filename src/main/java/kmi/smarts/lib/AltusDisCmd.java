/*
 * Answers an emulated Altus DIS command by turning its first argument into a text report of
 * station parameters. The report is built from RuntimeParams, the hardware config and fields of
 * the AltusEmulatorBase given to the constructor. exec matches the subcommand by prefix, fills the
 * shared retVal field and returns it, or returns null when there is no argument or no prefix
 * matches. The WRI and ADV forms run a SMARTSConfigNonGUI through reading, validation and
 * parameter-description building, then walk the result with processParams. processParams sends
 * each line through display, which goes to an open outfile or onto retVal. The static modemDisplay
 * builds the MOD report from any Parameters source, and report lines end in CR LF.
 */
package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Altus DIS command.
 */
public class AltusDisCmd extends AltusEmulatedCommand {

    /**
     * Writer for WRI/ADV output. exec resets it to null before each write run, and while it is
     * non-null, display writes there instead of appending to retVal.
     */
    BufferedWriter  outfile = null;
    /**
     * Text that exec returns. Each branch starts it afresh. During processParams, display appends
     * to it when no file is open, or sets it to WRITE_ERROR when a file write fails.
     */
    String          retVal = "";
    private static final String WRITE_ERROR = "Error writing output file";
    /**
     * Emulator state read by the MOD, SER, BIT and STR reports and by the RWM buffer-size line.
     */
    AltusEmulatorBase _altusEmuBase = null;

    /**
     * Constructor
     */
    public AltusDisCmd (String name, AltusEmulatorBase altusEmulatorBase) {
        super (name);
        _altusEmuBase = altusEmulatorBase;
    }

    /**
     * Help text
     */
    public String helpString () {
        return "DIS displays system parameters\r\n" +
               "   DIS BIT - Displays bit map parameters\r\n" +
               "   DIS CHA - Displays channel parameters\r\n" +
               "   DIS MOD - Displays modem parameters\r\n" +
               "   DIS SEN - Displays sensor parameters\r\n" +
               "   DIS SER - Displays serial data stream parameters\r\n" +
               "   DIS STR - Displays stream parameters\r\n" +
               "   DIS RWM - Displays read/write/miscellaneous\r\n" +
               "   DIS WRI file - Writes parameters to a file\r\n" +
               "   DIS ADV file - Writes parameters (incl advanced) to a file";
    }

    /**
     * Execute the command.
     */
    public String exec (StringTokenizer st) {
        // Labels for the TXSize256 config value, indexed by that value; the default "2" picks
        // "Dynamic 4096 (2)".
        String[] BUF_SIZE = { "Dynamic 2048 (0)", "Fixed 256 (1)", "Dynamic 4096 (2)" };
        Parameters rtp = RuntimeParams.getParams ();
        Parameters hwc = SMARTSModule.getHardwareConfig ();
        // Channels counted as carrying data are the hardware channel count less the offline ones.
        // For example, NChannels 6 with NOfflineChannels "2" gives 4; with neither set it is 1 - 0
        // = 1.
        int nDataChannels = hwc.getInt ("NChannels", 1) - Misc.atoi (RuntimeParams.getParam ("NOfflineChannels", "0"));

        // With no subcommand token nothing matches, and exec falls through to return null.
        if (st.hasMoreTokens ()) {
            int isWriteFile = 0;
            boolean isAdvanced = false;
            int isRWM = 0;
            // Only the token's prefix is compared, case-insensitively, so "wri", "WRITE" and
            // "Wri.txt" all select the write branch.
            String statementText = st.nextToken ();
            if (statementText.toUpperCase ().startsWith ("WRI")) {
                isWriteFile = 1;
            }
            // ADV also sets the write flag, so WRI and ADV share the file-writing branch and
            // differ only in isAdvanced.
            if (statementText.toUpperCase ().startsWith ("ADV")) {
                isAdvanced = true;
                isWriteFile = 1;
            }
            if (statementText.toUpperCase ().startsWith ("RWM")) {
                isRWM = 1;
            }
            // RWM is checked before the write branch and returns at once.
            if (isRWM != 0) {
                retVal = "Number of channels: " + nDataChannels + "\r\n";
                // Station-level values come from keys built by ParamsList.tokenize from a "$sta$"
                // template with "dig1". So only the first digitizer's serial number, GPS position,
                // UTC offset and timing type are shown. Missing keys print "N/A", or "0.0" for the
                // offset.
                retVal = retVal + "Serial number: " + rtp.getValue (ParamsList.tokenize ("$sta$.LocalSerialNumber", "sta", "dig1"), "N/A") + "\r\n";
                retVal = retVal + "Location: ";
                retVal = retVal + rtp.getValue (ParamsList.tokenize ("$sta$.LocalGPSLatitude", "sta", "dig1"), "N/A") + " N, ";
                retVal = retVal + rtp.getValue (ParamsList.tokenize ("$sta$.LocalGPSLongitude", "sta", "dig1"), "N/A") + " E, ";
                retVal = retVal + rtp.getValue (ParamsList.tokenize ("$sta$.LocalGPSAltitude", "sta", "dig1"), "N/A") + " meters\r\n";
                retVal = retVal + "Station ID: " + rtp.getValue ("SMARTSId", "") + "\r\n";
                retVal = retVal + "Site ID: " + rtp.getValue ("SiteId", "") + "\r\n";
                retVal = retVal + "Comment: " + rtp.getValue ("Comment", "") + "\r\n";
                retVal = retVal + "UTC Offset: " + rtp.getValue (ParamsList.tokenize ("$sta$.LocalGPSUTCOffset", "sta", "dig1"), "0.0") + " hours\r\n";
                retVal = retVal + "Timing system power always on\r\n";
                retVal = retVal + "Timing type: " + rtp.getValue (ParamsList.tokenize ("$sta$.LocalTimingType", "sta", "dig1"), "N/A") + "\r\n";
                // TXSize256 is read from the emulator's config, not RuntimeParams. It is parsed
                // with Misc.atoi and used directly as the BUF_SIZE index.
                int nBUF = Misc.atoi (_altusEmuBase.getConfig().getValue ("TXSize256", "2"));
                retVal = retVal + "File buffer size: "+ BUF_SIZE[nBUF] +"\r\n";
                return retVal;
            }
            if (isWriteFile != 0) {
                // Both shared fields are cleared here because display, called through
                // processParams, chooses its destination by outfile and appends to retVal.
                outfile = null;
                retVal = "";
                // When WRI or ADV has no filename, outfile stays null, so the report is returned
                // as text instead of written to a file.
                if (st.hasMoreTokens ()) {
                    // The name is passed through AltusEmulatorBase.evtMapping. A null result, or a
                    // FileWriter that cannot be opened, gives "Invalid output file"; in the second
                    // case the IOException is swallowed and outfile stays null.
                    String filename = AltusEmulatorBase.evtMapping (st.nextToken ());
                    if (filename != null) {
                        try { outfile = new BufferedWriter (new FileWriter (filename));
                        } catch (IOException ex) { }
                    }
                    if (filename == null || outfile == null) {
                        return "Invalid output file";
                    }
                }
                // The steps below run in a fixed order: module descriptions, layout, validation,
                // then edit preparation and PED building. Each failure closes any open file and
                // returns SMARTSCfgSupport's error text.
                SMARTSConfigNonGUI smartsCfg = new SMARTSConfigNonGUI (false);
                // The advanced flag is set statically on SMARTSCfgSupport before any reading, so
                // it covers the whole run. ADV also raises the level to include advanced modules,
                // advanced parameters and tests.
                SMARTSCfgSupport.setAdvanced (isAdvanced);
                if (isAdvanced) {
                    SMARTSCfgSupport.setAdvanceLevel (SMARTSCfgSupport.ADV_ADVMODULE | SMARTSCfgSupport.ADV_ADVPARAMS | SMARTSCfgSupport.ADV_TESTS);
                }
                if (!smartsCfg.readModuleDescr ("")) {
                    return closeOutfile (SMARTSCfgSupport.getError ());
                }
                if (!smartsCfg.readLayout ()) {
                    return closeOutfile (SMARTSCfgSupport.getError ());
                }
                if (!smartsCfg.validateLayout ()) {
                    return closeOutfile (SMARTSCfgSupport.getError ());
                }
                smartsCfg.makeModulesReadyForEdit ();
                // A null array signals failure; otherwise its entries are the parameter
                // descriptions that processParams walks.
                Parameters[] smartsPEDs = smartsCfg.buildModulesPED(false);
                if (smartsPEDs == null) {
                    return closeOutfile (SMARTSCfgSupport.getError ());
                }
                // Each module's parameters are appended onto _smarts, so the system-wide pass
                // looks values up by name in a single Parameters object.
                Parameters smarts = smartsCfg._smarts;
                for (int i = 0; i < smartsCfg.getLayoutCount (); i++) {
                    smarts.append (smartsCfg.getModuleParams (i));
                }
                // System-wide parameters are emitted before hardware ones, so they come first in
                // the file or text.
                processParams ("SYSTEM-WIDE PARAMETERS", smartsPEDs, smarts, smartsCfg);
                // Hardware editing is prepared only after the system pass. Its descriptions are
                // then built and printed against _hardware.
                smartsCfg.makeHardwareReadyForEdit (false);
                Parameters[] hardwarePEDs = smartsCfg.buildHardwarePED ();
                if (hardwarePEDs == null) {
                    return closeOutfile (SMARTSCfgSupport.getError ());
                }
                processParams ("HARDWARE PARAMETERS", hardwarePEDs, smartsCfg._hardware, smartsCfg);
                // A failed close turns the result into WRITE_ERROR. On success with a file, the
                // result stays the empty string set above; without a file, it is the accumulated
                // report.
                if (outfile != null) {
                    try { outfile.close (); } catch (IOException ex) { retVal = WRITE_ERROR; }
                }
                return retVal;
            }
            // CHA walks digitizers dig1, dig2 and so on until one has no Name. Within each, it
            // walks channels 1, 2 and so on until one has no Id or has a FullScaleADCCounts of
            // zero or less.
            if (statementText.toUpperCase ().startsWith  ("CHA")) {
                hwc.getInt ("NChannels", 0);
                int digNumber = 1;
                // ChNumber counts printed rows across all digitizers, so if dig1 prints three
                // channels, dig2's first channel is shown as 4. channelNumber restarts at 1 for
                // each digitizer.
                int ChNumber = 1;
                retVal = "Ch  F.S. Votes Gain   North   East     Up Alt. Azm.\r\n";
                while (true) {
                    // The digitizer's Name value becomes the station part of every channel key
                    // below.
                    String dign = rtp.getValue (ParamsList.tokenize ("$sta$.Name", "sta", "dig"+digNumber));
                    if (dign == null) {
                        break;
                    }

                    int channelNumber = 1;
                    while (true) {
                        String channelName = rtp.getValue (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.Id", "sta", dign), "ch", "" + channelNumber));
                        rtp.getBoolean (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.SOH", "sta", dign), "ch", "" + channelNumber), false);
                        int adcCounts = rtp.getInt (    ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.FullScaleADCCounts", "sta", dign), "ch", "" + channelNumber), 0);
                        if (channelName == null || adcCounts <= 0) {
                            break;
                        }
                        // Columns are right-aligned to widths matching the header. Widths are 2
                        // for the row number, 6 for full scale, 5 each for votes and gain, 9, 7
                        // and 7 for the north, east and up offsets, and 5 each for altitude and
                        // azimuth.
                        retVal = retVal + tabRight ("" + ChNumber, 2);
                        // Full scale defaults to 2.5 when the key is missing and is formatted by
                        // Misc.places with 2 places.
                        double fsr = rtp.getDouble (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.FullScale", "sta", dign), "ch", "" + channelNumber), 2.5);
                        retVal = retVal + tabRight (Misc.places (fsr, 2), 6);
                        int votes = rtp.getInt (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.TriggerVotes", "sta", dign), "ch", "" + channelNumber), 0);
                        retVal = retVal + tabRight ("" + votes, 5);
                        int gain = rtp.getInt (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.Gain", "sta", dign), "ch", "" + channelNumber), 0);
                        retVal = retVal + tabRight ("" + gain, 5);
                        int offsetN = rtp.getInt (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.OffsetNorth", "sta", dign), "ch", "" + channelNumber), 0);
                        retVal = retVal + tabRight ("" + offsetN, 9);
                        int offsetE = rtp.getInt (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.OffsetEast", "sta", dign), "ch", "" + channelNumber), 0);
                        retVal = retVal + tabRight ("" + offsetE, 7);
                        int offsetU = rtp.getInt (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.OffsetUp", "sta", dign), "ch", "" + channelNumber), 0);
                        retVal = retVal + tabRight ("" + offsetU, 7);
                        int altitude = rtp.getInt (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.Altitude", "sta", dign), "ch", "" + channelNumber), 0);
                        retVal = retVal + tabRight ("" + altitude, 5);
                        int azimuth = rtp.getInt (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.Azimuth", "sta", dign), "ch", "" + channelNumber), 0);
                        retVal = retVal + tabRight ("" + azimuth, 5);
                        retVal = retVal + "\r\n";
                        ChNumber++;
                        channelNumber++;
                    }
                    digNumber++;
                }
                return retVal;
            }
            // SEN uses the same digitizer and channel walk, and the same stop rules, as CHA.
            if (statementText.toUpperCase ().startsWith ("SEN")) {
                hwc.getInt ("NChannels", 0);
                int digNumber = 1;
                int ChNumber = 1;
                retVal = "Ch  Sens   N F  Damping Type Gain Range Cal Coil        s/n\r\n";
                while (true) {
                    String dign = rtp.getValue (ParamsList.tokenize ("$sta$.Name", "sta", "dig"+digNumber));
                    if (dign == null) {
                        break;
                    }
                    int channelNumber = 1;
                    while (true) {
                        String channelName = rtp.getValue (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.Id", "sta", dign), "ch", "" + channelNumber));
                        rtp.getBoolean (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.SOH", "sta", dign), "ch", "" + channelNumber), false);
                        int adcCounts = rtp.getInt (    ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.FullScaleADCCounts", "sta", dign), "ch", "" + channelNumber), 0);
                        if (channelName == null || adcCounts <= 0) {
                            break;
                        }
                        retVal = retVal + tabRight ("" + ChNumber, 2);
                        // Sensitivity falls back to 2.5, and natural frequency and damping to 0.0,
                        // when their keys are missing.
                        double sensitivity = rtp.getDouble (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.Sensitivity", "sta", dign), "ch", "" + channelNumber), 2.5);
                        retVal = retVal + tabRight (Misc.places (sensitivity, 3), 7);
                        double fn = rtp.getDouble (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.NaturalFreq", "sta", dign), "ch", "" + channelNumber), 0.0);
                        retVal = retVal + tabRight (Misc.places (fn, 2), 7);
                        double damping = rtp.getDouble (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.Damping", "sta", dign), "ch", "" + channelNumber), 0.0);
                        retVal = retVal + tabRight (Misc.places (damping, 4), 7);
                        int sensorType = rtp.getInt (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.SensorType", "sta", dign), "ch", "" + channelNumber), 0);
                        retVal = retVal + tabRight ("" + sensorType, 4);
                        // The serial number is read before the type test because both row layouts
                        // print it last.
                        int sensorsn = rtp.getInt (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.SensorSN", "sta", dign), "ch", "" + channelNumber), 0);
                        // Sensor type 32 carries extra gain, range and cal coil columns
                        if (sensorType == 32) {
                            int egain = rtp.getInt (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.EpiGain", "sta", dign), "ch", "" + channelNumber), 0);
                            retVal = retVal + tabRight ("" + egain, 5);
                            int erange = rtp.getInt (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.EpiRange", "sta", dign), "ch", "" + channelNumber), 0);
                            retVal = retVal + tabRight ("" + erange, 5);
                            double ecal = rtp.getDouble (ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.EpiCalCoil", "sta", dign), "ch", "" + channelNumber), 0.0);
                            retVal = retVal + tabRight (Misc.places (ecal, 4), 10);
                            retVal = retVal + tabRight ("" + sensorsn, 11);
                        } else {
                            // Without the three extra columns, the serial number is padded to 31.
                            // That is the sum 5 + 5 + 10 + 11, so the value lines up under the s/n
                            // header either way.
                            retVal = retVal + tabRight ("" + sensorsn, 31);
                        }
                        retVal = retVal + "\r\n";
                        ChNumber++;
                        channelNumber++;
                    }
                    digNumber++;
                }
                return retVal;
            }
            if (statementText.toUpperCase ().startsWith ("MOD")) {

        	// Provide modem parameters from either the
        	// normal global config or from a non-default module.
            String gmm = RuntimeParams.getParam ("GlobalModemModule", null);
            if (gmm == null) {
                // SMARTSUtil.iAmARockOrTSA decides whether modemDisplay may take the init string
                // from /etc/ttymond.conf.
                return modemDisplay(SMARTSUtil.iAmARockOrTSA(), _altusEmuBase, _altusEmuBase.getConfig());
            } else {
                ConfigFile modemConfig = new ConfigFile ("." + Misc.FILESEP + "config" + Misc.FILESEP + "modules" + Misc.FILESEP + gmm + ".cfg");
                try {
                    modemConfig.read ();
                    return modemDisplay(SMARTSUtil.iAmARockOrTSA(), _altusEmuBase, modemConfig);
                } catch (IOException ex) {
                    // A read failure is logged through UserMsg and reported to the caller as text,
                    // not thrown.
                    UserMsg.error ("Modem param load: "+ ex.toString());
                    return "Modem parameters cannot be read";
                }
            }
        }

            // SER lists the channels recorded at the emulator's top sample rate, _maxSPS.
            if (statementText.toUpperCase ().startsWith ("SER")) {

                int nChannelsSelected = 0;
                String list = "";
                int mainSampleRate = _altusEmuBase._maxSPS;
                // A buffer size of zero or less forces the rate to 0. That skips the channel scan
                // and reports no channels, with a zero block size and sample rate.
                if (_altusEmuBase._bufferSize <= 0) {
                    mainSampleRate = 0;
                }
                if (mainSampleRate > 0) {
                    for (int i = 0; i < _altusEmuBase._nChannels; i++) {
                        // Only channels whose rate equals the top rate are listed, by channel
                        // number. For example, rates 100, 200, 200 with _maxSPS 200 select the
                        // second and third channels.
                        if (_altusEmuBase._channelSPS[i] == mainSampleRate) {
                            list = addChannel(list, _altusEmuBase._channelNumbers[i]);
                            nChannelsSelected++;
                        }
                    }
                }

                retVal  =  "*** STREAM DATA STREAM PARAMETERS\r\n";
                retVal += ""+ nChannelsSelected +" Channel(s) Selected: "+ list + "\r\n";
                retVal += "Stream Format = ";
                // Format is 1 when the emulator streams compressed data and 0 otherwise.
                if (_altusEmuBase._compressed) retVal += "1\r\n"; else retVal += "0\r\n";
                retVal += "Stream Timeout = ";
                retVal += _altusEmuBase._mode2retry + "\r\n";

                // Block size is given as one second of scans, the same figure as the sample rate.
                retVal += "Stream Block Size = "+ mainSampleRate +" scans\r\n";
                // Bytes are blocks times 16384; for example, 4 blocks give 65536 bytes.
                retVal += "Stream Buffer Size = "+ _altusEmuBase._bufferSize +" blocks, "+ _altusEmuBase._bufferSize*16384 +" bytes\r\n";
                retVal += "Stream Sample Rate = "+ mainSampleRate +" samples per second\r\n";
                return retVal;
            }

            // BIT first counts and lists channels with a positive channel number whose SOH flag is
            // false. It then prints a row for each channel with positive FullScaleADCCounts.
            if (statementText.toUpperCase ().startsWith ("BIT")) {
                int nChannelsSelected = 0;
                String list = "";
                for (int CHNUMBER = 0; CHNUMBER < _altusEmuBase._nChannels; CHNUMBER++) {
                    if (_altusEmuBase._channelNumbers[CHNUMBER] > 0) {
                        // Channel keys take the form "<digitizer>.ch<n>", for example "dig1.ch3"
                        // for channel 3 of a digitizer named dig1.
                        String chBase = _altusEmuBase._digitizerNames[CHNUMBER] + ".ch" + _altusEmuBase._channelNumbers[CHNUMBER];
                        if (!RuntimeParams.getParams ().getBoolean (chBase +".SOH", false)) {
                            list = addChannel(list, _altusEmuBase._channelNumbers[CHNUMBER]);
                            nChannelsSelected++;
                        }
                    }
                }

                retVal  = "" + nChannelsSelected + " Channel(s) Selected: "+ list + "\r\n";
                retVal += "  Channel       Trigger       Threshold          LTA/STA\r\n";
                retVal += "Lch Pch  ID   Type Filter Trig    DeTrig STA LTA Ratio DeTrig Alarm  Offset\r\n";

                for (int CHNUMBER = 0; CHNUMBER < _altusEmuBase._nChannels; CHNUMBER++) {
                    String chBase = _altusEmuBase._digitizerNames[CHNUMBER] + ".ch" + _altusEmuBase._channelNumbers[CHNUMBER];
                    int adcCounts = RuntimeParams.getParams ().getInt (chBase +".FullScaleADCCounts", 0);
                    if (adcCounts > 0) {
                        // Lch is the 1-based position in the emulator arrays; Pch is the channel
                        // number within its digitizer.
                        retVal += tabRight (""+ (CHNUMBER + 1), 2);
                        retVal += tabRight (""+ _altusEmuBase._channelNumbers[CHNUMBER], 4);
                        // A channel whose SOH flag is set still gets a row, but with a blank ID
                        // column.
                        boolean channelDisabled = RuntimeParams.getParams ().getBoolean (chBase +".SOH", false);
                        if (!channelDisabled) {
                            retVal += tabRight (_altusEmuBase._channelIDs[CHNUMBER], 6);
                        } else {
                            retVal += tabRight ("", 6);
                        }
                        String trigName = RuntimeParams.getParams ().getValue (chBase +".Trigger", "");
                        String filterName = RuntimeParams.getParams ().getValue (chBase +".TriggerFilter", "");
                        // The trigger and filter names found on the channel are themselves
                        // prefixes for further keys, such as "<trigger>.Type".
                        String trigType = RuntimeParams.getParams ().getValue (trigName +".Type", "");
                        if (trigType.equals ("ThresholdTrigger")) {
                            retVal += tabRight ("Thresh.", 8);
                        } else if (trigType.equals ("STALTATrigger")) {
                            retVal += tabRight ("STA/LTA", 8);
                        } else {
                            // Unrecognised trigger types are cut to 7 characters to fit the 8-wide
                            // column; the two known types have fixed short labels.
                            if (trigType.length () > 7) {
                                trigType = trigType.substring (0, 7);
                            }
                            retVal += tabRight (trigType, 8);
                        }
                        String filterType = RuntimeParams.getParams ().getValue (filterName +".Type", "");
                        // Known filter types map to the single letters A, C and B; any other type
                        // is cut to 3 characters for the 4-wide column.
                        if (filterType.equals ("IIRAFilter")) {
                            retVal += tabRight ("A", 4);
                        } else if (filterType.equals ("IIRCFilter")) {
                            retVal += tabRight ("C", 4);
                        } else if (filterType.equals ("CSMFilter")) {
                            retVal += tabRight ("B", 4);
                        } else {
                            if (filterType.length () > 3) {
                                filterType = filterType.substring (0, 3);
                            }
                            retVal += tabRight (filterType, 4);
                        }

                        // STA/LTA rows dash out the two threshold columns and fill the STA, LTA,
                        // ratio and detrigger columns. Every other type fills the thresholds as
                        // percentages and dashes the rest, so each row keeps the same column
                        // count.
                        if (trigType.equals ("STALTATrigger")) {
                            retVal += tabRight ("-------", 8);
                            retVal += tabRight ("-------", 8);
                            double x = RuntimeParams.getParams ().getDouble (trigName +".STALength", 0.0);
                            retVal += tabRight (Misc.places (x,1), 4);
                            int i = RuntimeParams.getParams ().getInt (trigName +".LTALength", 0);
                            retVal += tabRight (""+ i, 4);
                            x = RuntimeParams.getParams ().getDouble (trigName +".TriggerRatio", 0.0);
                            retVal += tabRight (Misc.places (x,1), 6);
                            // The detrigger percent is truncated toward zero by the int cast; for
                            // example, 12.7 prints as "12%".
                            i = (int)RuntimeParams.getParams ().getDouble (trigName +".DetriggerPercent", 0.0);
                            retVal += tabRight (""+ i +"%", 6);
                        } else {
                            double x = RuntimeParams.getParams ().getDouble (trigName +".TriggerThreshold", 0.0);
                            retVal += tabRight (Misc.places (x,3)+"%", 8);
                            x = RuntimeParams.getParams ().getDouble (trigName +".DetriggerThreshold", 0.0);
                            retVal += tabRight (Misc.places (x,3)+"%", 8);
                            retVal += tabRight ("---", 4);
                            retVal += tabRight ("---", 4);
                            retVal += tabRight ("---", 6);
                            retVal += tabRight ("---", 6);
                        }

                        double x = RuntimeParams.getParams ().getDouble (trigName +".AlarmThreshold", 0.0);
                        retVal += tabRight (Misc.places (x,3)+"%", 8);

                        // The offset column is the fixed text "0.000mV" in every row.
                        retVal += "  0.000mV";

                        retVal += "\r\n";
                    }
                }
                return retVal;
            }
            // STR reports the voter settings named by System.Voter and lists the channels feeding
            // the DFS stream.
            if (statementText.toUpperCase ().startsWith  ("STR")) {
                int sps = _altusEmuBase._maxSPS;


                retVal ="*** STREAM PARAMETERS\r\n";
                retVal = retVal + "Sampling Rate = " + sps + " sps\r\n";
                // The voter's name is used as a key prefix. When System.Voter is missing, the
                // prefix is empty and the keys become ".TriggerWindowMS" and so on.
                String VOTER = rtp.getValue ("System.Voter", "");
                double x = rtp.getDouble (VOTER +".TriggerWindowMS", 0.0);
                // The window is stored in milliseconds and shown in seconds; for example, 2500
                // becomes 2.5.
                retVal = retVal + "Array Propagation Window = " + Misc.places (x/1000.0,1) + " sec.\r\n";
                retVal = retVal + "Pre-Event = " + rtp.getInt ("PreEventSec", 0) + " sec.\r\n";
                retVal = retVal + "Post-Event = " + rtp.getInt ("PostEventSec", 0) + " sec.\r\n";
                retVal = retVal + "Minimum run time = " + rtp.getInt ("MinRunTimeSec", 0) + " sec.\r\n";
                retVal = retVal + "Trigger Threshold = " + rtp.getInt (VOTER +".VotesToTrigger", 0) + ", ";
                retVal = retVal + "Detrigger Threshold = " + rtp.getInt (VOTER +".VotesToDetrigger", 0) + " votes\r\n";
                retVal = retVal + "Voters (weight):\r\n";
                int channelCount = 0;
                // Each channel whose SOH flag is false is listed as "Ch. n (votes),", with n
                // 1-based and four entries per line.
                for (int CHNUMBER = 0; CHNUMBER < _altusEmuBase._nChannels; CHNUMBER++) {
                    String chBase = _altusEmuBase._digitizerNames[CHNUMBER] + ".ch" + _altusEmuBase._channelNumbers[CHNUMBER];
                    boolean isChannelDisabled = RuntimeParams.getParams ().getBoolean (chBase +".SOH", false);
                    if (!isChannelDisabled) {
                        int votes = RuntimeParams.getParams ().getInt (chBase +".TriggerVotes", 0);
                        retVal = retVal + "Ch. "+ (CHNUMBER+1) +" ("+ votes + "),";
                        channelCount++;
                        // After the fourth entry on a line, a break is added and the count
                        // restarts.
                        if (channelCount >= 4) {
                            retVal += "\r\n";
                            channelCount = 0;
                        }
                    }
                }
                // Ends a last, partly filled line; when the count was a multiple of four, the
                // break has already been added.
                if (channelCount > 0) {
                    retVal += "\r\n";
                }
                retVal = retVal + "Network ("+ rtp.getInt ("NetworkTriggerVotes", 0) +"), ";
                retVal = retVal + "External ("+ rtp.getInt ("ExternalTriggerVotes", 0) +")\r\n";

                retVal = retVal + "Primary Storage is Drive A:\r\n";
                retVal = retVal + "Secondary Storage is Drive A:\r\n";
                retVal = retVal + "Filter Type: Non-Causal\r\n";

                retVal = retVal + "*** DFS PARAMETERS\r\n";

                int dfsRate = rtp.getInt ("DFSDataRate", 0);
                int dfsChannelCount = 0;
                String dfsList = "";
                for (int CHNUMBER = 0; CHNUMBER < _altusEmuBase._nChannels; CHNUMBER++) {
                    String chBase = _altusEmuBase._digitizerNames[CHNUMBER] + ".ch" + _altusEmuBase._channelNumbers[CHNUMBER];
                    boolean isChannelDisabled = RuntimeParams.getParams ().getBoolean (chBase +".SOH", false);
                    // A DFS channel must have SOH false, a channel number of 4 or less, and a rate
                    // exactly equal to DFSDataRate. With DFSDataRate 0 or missing, no channel is
                    // selected.
                    if (!isChannelDisabled && _altusEmuBase._channelNumbers[CHNUMBER] <= 4) {
                        if (dfsRate > 0) {
                            if (_altusEmuBase._channelSPS[CHNUMBER] == dfsRate) {
                                dfsList = addChannel(dfsList, _altusEmuBase._channelNumbers[CHNUMBER]);
                                dfsChannelCount++;
                            }
                        }
                    }
                }

                retVal = retVal + "" + dfsChannelCount + " Channel(s) Selected: "+ dfsList + "\r\n";
                retVal = retVal + "Digital Field Station Baudrate Code = ";
                // The baudrate code is 3 when any channel is selected and 0 otherwise. The
                // protocol and decimation codes below are always 0.
                if (dfsChannelCount > 0) {
                    retVal = retVal + "3\r\n";
                } else {
                    retVal = retVal + "0\r\n";
                }
                retVal = retVal + "Digital Field Station Protocol Code = 0\r\n";
                retVal = retVal + "Digital Field Station Decimation Factor Code = 0\r\n";
                return retVal;
            }
        }
        // Reached when there is no subcommand or its prefix matches no branch.
        return null;
    }

    /**
     * Left-pads with zeros to at least two characters; for example, 5 gives "05", while 12 and 123
     * are returned unchanged.
     */
    protected static String two (int n) {
        String s = ""+ n;
        while (s.length() < 2) s = "0"+ s;
        return s;
    }

    /**
     * Builds a comma-separated list; an empty str yields the reason alone. For example, "" then
     * "Event" then "Alarm" gives "Event, Alarm".
     */
    private static String addReason (String str, String reason) {
        if (str.length() == 0) return reason;
        str = str + ", "+ reason;
        return str;
    }

    /**
     * Builds a space-separated channel list; for example, adding 1, 2 and 4 in turn gives "1 2 4".
     */
    private String addChannel (String retStr, int channelNumber) {
        if (retStr.length() == 0) {
            retStr = ""+ channelNumber;
        } else {
            retStr = retStr + " "+ channelNumber;
        }
        return retStr;
    }

    /**
     * Builds the MOD report from cfgParams plus the emulator's hold status and call-window fields.
     * isRock allows the init string to come from the system modem config.
     */
    public static String modemDisplay (boolean isRock, AltusEmulatorBase altusEmulatorBase, Parameters cfgParams) {
        String retVal;
        retVal  = "Modem Functions: ";
        // Missing boolean keys use the defaults given in each call, so modem functions show as
        // Enabled unless ModemEnable is set false.
        if (cfgParams.getBoolean("ModemEnable", true)) {
            retVal += "Enabled\r\n";
        } else {
            retVal += "Disabled\r\n";
        }
        retVal += "Modem HOLD: ";
        if (altusEmulatorBase.modemHoldStatus ()) {
            retVal += "ON\r\n";
        } else {
            retVal += "OFF\r\n";
        }
        retVal += "Modem Initialization Command: ";
        String initString = cfgParams.getValue("ModemSetupCmd","");
        // When isRock is true and RockSecondary is false, the ModemSetupCmd value is only a
        // fallback for the value in /etc/ttymond.conf.
        if (isRock && !cfgParams.getBoolean("RockSecondary", false)) {
            // Try-with-resources closes the reader. A missing or unreadable file is ignored, which
            // leaves the ModemSetupCmd value in place.
            try (BufferedReader modc = new BufferedReader (new FileReader ("/etc/ttymond.conf"))) {
                String line, value;
                // Every MODEM_INIT line is read, so the last one with a usable '=' wins.
                while ((line = modc.readLine()) != null) {
                    if (line.startsWith("MODEM_INIT")) {
                        int eq = line.indexOf('=');
                        // The '=' must sit past index 1. The text after it has double quotes
                        // turned into spaces and is trimmed, so MODEM_INIT="ATZ" yields ATZ.
                        if (eq > 1) {
                            value = line.substring(eq+1);
                            value = value.replace('"',' ');
                            initString = value.trim();
                        }
                    }
                }
            } catch (IOException ex) {
            }
        }
        retVal += initString;
        retVal += "\r\n";
        retVal += "Modem Dialing Prefix: " + cfgParams.getValue("ModemDialCmd","");
        retVal += "\r\n";
        retVal += "Modem Dialing Suffix: \r\n";
        retVal += "Modem Hangup Command: " + cfgParams.getValue("ModemHangupCmd","");
        retVal += "\r\n";
        // The auto-answer commands are fixed strings, not read from cfgParams.
        retVal += "Modem Auto Answer On: ATS0=1\r\n";
        retVal += "Modem Auto Answer Off: ATS0=0\r\n";
        retVal += "Modem Complete Callout: ";
        if (cfgParams.getBoolean("CallCompletion", true)) {
            retVal += "1\r\n";
        } else {
            retVal += "0\r\n";
        }
        retVal += "Event Alert Primary Phone #: " + cfgParams.getValue("PhoneNumber1", "NONE") +"\r\n";
        retVal += "Event Alert Alternate Phone #: " + cfgParams.getValue("PhoneNumber2", "NONE") +"\r\n";
        retVal += "Modem Wait For Connection: " + cfgParams.getInt("ConnectWait", 30) +" sec\r\n";
        retVal += "Modem Pause Between Calls: " + cfgParams.getInt("RetryDelaySec", 30) +" sec\r\n";
        // MaxDelaySec is in seconds and shown in whole minutes by integer division; for example,
        // the default 4*60*60 = 14400 gives 240.
        retVal += "Modem Extend Pause: " + cfgParams.getInt("MaxDelaySec", 4*60*60)/60 +" min\r\n";
        retVal += "Modem Max Dial Attempts: " + cfgParams.getInt("RetryCount", 10) + "\r\n";
        retVal += "Modem Checkin Time: ";
        // With OnCheckin set, the time is shown, followed by the skip count when DailyCKIDays is
        // positive, otherwise by "Daily".
        if (cfgParams.getBoolean("OnCheckin", false)) {
            retVal += cfgParams.getValue("DailyCKITime", "0:00");
            if (cfgParams.getInt("DailyCKIDays", 0) > 0) {
                retVal += ", skip " + cfgParams.getInt("DailyCKIDays", 0) + " days\r\n";
            } else {
                retVal += ", Daily\r\n";
            }
        } else {
            retVal += "OFF\r\n";
        }
        // Call-out on
        String mode = "";
        // Reasons are added in a fixed order. Event and Alarm default to on and the rest to off;
        // Checkin reuses the OnCheckin flag shown above.
        if (cfgParams.getBoolean("OnEvent", true)) mode = addReason(mode, "Event");
        if (cfgParams.getBoolean("OnAlarm", true)) mode = addReason(mode, "Alarm");
        if (cfgParams.getBoolean("OnLostAC", false)) mode = addReason(mode, "Lost AC");
        if (cfgParams.getBoolean("OnLowBatt", false)) mode = addReason(mode, "Low Battery");
        if (cfgParams.getBoolean("OnLostGPS", false)) mode = addReason(mode, "Lost GPS");
        if (cfgParams.getBoolean("OnExtTemp", false)) mode = addReason(mode, "Extreme Temperature");
        if (cfgParams.getBoolean("OnCheckin", false)) mode = addReason(mode, "Checkin");
        if (mode.length() == 0) {
            retVal += "Modem Call Modes Are OFF\r\n";
        } else {
            retVal += "Call Out On: " + mode + "\r\n";
        }

        // Cellular mode...

        if (altusEmulatorBase._callwindowDuration > 0 && altusEmulatorBase._windowCount > 0) {
            // Windows are listed only when the duration is positive and at least one window
            // exists. Each start value is split by 60 into two-digit hours and minutes; for
            // example, 390 gives "06:30".
            for (int i = 0; i < altusEmulatorBase._windowCount; i++) {
                retVal += "Cellular On "+ (i+1);
                retVal += " = ";
                retVal += two(altusEmulatorBase._windowStart[i] / 60);
                retVal += ":";
                retVal += two(altusEmulatorBase._windowStart[i] % 60);
                retVal += "\r\n";
            }
        }
        retVal += "Cellular Duration = ";
        // Zero and negative durations are codes rather than lengths: -2 is unused, -1 always on
        // and 0 no call-in power. Any other value is printed as minutes.
        switch (altusEmulatorBase._callwindowDuration) {
            case -2:
                retVal += "Unused\r\n";
                break;
            case -1: // always on
                retVal += "Always On\r\n";
                break;
            case 0: // no window.
                retVal += "No Call-in Power\r\n";
                break;
            default: // some finite duration
                retVal += altusEmulatorBase._callwindowDuration + " min\r\n";
                break;
        }
        retVal += "Cellular Warmup = " + altusEmulatorBase._callwindowWarmup + " sec\r\n";
        return retVal;
    }

    /**
     * Makes up for the lack of a simple way to do printf ("%16s").
     */
    private String tabRight (String s, int len) {
        // Right-aligns s in a field of len by prepending spaces. Null counts as empty and longer
        // strings are returned whole; for example, ("7", 4) gives "   7".
        if (s == null) s = "";
        StringBuffer buf = new StringBuffer (s);
        while (buf.length() < len) {
            buf.insert (0, ' ');
        }
        return buf.toString();
    }

   /**
    * Replaces oldPat by searching again from the start after each replacement until none remains;
    * for example, ("Chxx", "xx", "3") gives "Ch3".
    */
   String strReplace (String str, String oldPat, String newPat) {
      int loc = 0;
      int diff = oldPat.length();

      while (loc >= 0) {
         loc = str.indexOf(oldPat);
         if (loc >= 0) { str = str.substring (0, loc) + newPat + str.substring (loc + diff); }
      }
      return str;
   }

    //
    // Writes the parameters described by paramDefs, with a header line
    // before the first value of each section.
    //
    void processParams (String section, Parameters[] paramDefs, Parameters modParams, SMARTSConfigNonGUI smartsCfg) {
        Parameters paramDef;
        boolean sectionHit = false;
        // The loop starts at index 1, so paramDefs[0] is never examined.
        for (int i = 1; i < paramDefs.length; i++) {
            paramDef = paramDefs[i];
            String flags = paramDef.getValue ("Flags", "");
            // Entries whose Flags contain T are skipped; an empty or missing Flags value lets the
            // entry through.
            if ("".equals (flags) || flags.indexOf ("T") < 0) {
                String type = paramDef.getValue ("Type");
                // A title entry renames the section and re-arms the header, so the next heading
                // prints only once that section has a value to show.
                if (type.equals ("TitleParamWidget")) {
                    section = paramDef.getValue ("Prompt");
                    sectionHit = false;
                } else if (type.equals ("StringParamWidget") || type.equals ("ChoiceParamWidget") || type.equals ("MultiSelectParamWidget")
                        || type.equals ("BoolParamWidget") || type.equals ("ReadOnlyParamWidget")) {
                    String name = paramDef.getValue ("Name");
                    String val = modParams.getValue (name);
                    // Parameters with no value in modParams print nothing, and a section whose
                    // entries all lack values prints no heading.
                    if (val != null) {
                        if (!sectionHit) {
                            display("*** " + section.toUpperCase ());
                            sectionHit = true;
                        }
                        display(paramDef.getValue ("Prompt") + ": " + val);
                    }
                } else if (type.equals ("StringMapperParamWidget") || type.equals ("StringGrouperParamWidget")) {
                    String name = paramDef.getValue ("Name");
                    // Mapper and grouper entries are per channel. The owning module is the first
                    // layout whose name plus "_" prefixes the entry's name.
                    int module = -1;
                    for (int mod = 0; mod < smartsCfg.getLayoutCount (); mod++) {
                        if (name.startsWith (smartsCfg.getLayoutName (mod) + "_")) {
                            module = mod;
                            break;
                        }
                    }
                    // The channel count comes from expanding $NDigitizerChannels$ for that module
                    // and parsing it with Misc.atoi.
                    int nchannel = Misc.atoi (smartsCfg.tokenReplace ("$NDigitizerChannels$", module));
                    for (int ch = 0; ch < nchannel; ch++) {
                        // Each channel's name is ExtName with "xx" replaced by its 1-based number,
                        // and its value is looked up under "<layout>_<name>". For example, ExtName
                        // "Chxx" on layout "DIG" with ch 0 gives key "DIG_Ch1".
                        String prompt = strReplace (paramDef.getValue ("ExtName"), "xx", ""+ (ch + 1));
                        String val = modParams.getValue (smartsCfg.getLayoutName (module) + "_" + prompt);
                        if (val != null) {
                            if (!sectionHit) {
                                display ("*** " + section.toUpperCase ());
                                sectionHit = true;
                            }
                            display (paramDef.getValue ("Prompt") + " " + prompt + ": " + val);
                        }
                    }
                } else {
                    // Types not handled above are reported as a line of output rather than
                    // skipped.
                    display ("Unknown type: " + type);
                }
            }
        }
    }

    /*
     * Closes the output file, if one is open, and returns the message.
     */
    private String closeOutfile (String msg) {
        // Used on every failure once the output file may be open. A close error is ignored, so msg
        // is still returned.
        if (outfile != null) {
            try { outfile.close (); } catch (IOException ex) { }
        }
        return msg;
    }

    /*
     * Appends a line to the result, or writes it to the output file if one is open; a failed
     * write makes the result an error.
     */
    void display (String s) {
        // In text mode s and CR LF are appended to retVal; in file mode the same line is written
        // to outfile.
        if (outfile == null) {
            retVal = retVal +""+ s;
            retVal = retVal + "\r\n";
        } else {
            // A failed write replaces retVal with WRITE_ERROR, but later lines are still
            // attempted.
            try { outfile.write (s +"\r\n"); } catch (IOException ex) { retVal = WRITE_ERROR; }
        }
    }

}
