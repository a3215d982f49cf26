package kmi.smarts.lib;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

import kmi.jsupport.JSupport;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 *
 * Implements status command that reports information about the
 * recorder
 *
 */
public class AltusStatusCmd
   extends AltusEmulatedCommand
{
   // The main emulator base
   AltusEmulatorBase _altusEmuBase;

   /**
    * Constructor passes text for command
    */
   public AltusStatusCmd(String name, AltusEmulatorBase altusEmuBase)
   {
      super(name);
      _altusEmuBase = altusEmuBase;
   }

   /**
    * Short help string
    */
   public String helpString() { return "Reports current status information"; }

   /**
    * Probes the configured digitizers and reports the status of the first one found,
    * together with free storage space.
    */
   public String exec(StringTokenizer tokenizer)
   {
      String CRLF = "\r\n";
      Parameters p = RuntimeParams.getParams();

      // Station-specific values, with defaults used when no station is found
      int serialNum = 0;
      String recorderID = "";
      long restartTime = 0;
      long systemTime = 0;
      String clockSource = "?";
      long lastGPSTime = 0;
      String gpsStatus = "?";
      int timeQuality = 0;
      int eventCount = 0;
      int recErrors = 0;
      String acquisitionState = "?";
      String eventState = "?";
      String ts = "?";
      String hs = "?";
      String bat = "?";
      String battStat = null;

      // File system stats
      String sysFree = "unknown";

      // Probe for the station and set basic parameters if found
      boolean found = false;
      int stationIndex = 1;
      String pname;

      // Search for the array configuration, which will include all the digitizers
      while (true)
      {
         // Current digitizer (arbitrarily use name)
         pname = ParamsList.tokenize("$sta$.Name", "sta", "dig" + stationIndex);
         if (p.getValue(pname) == null)
            break;

         if (!found)
         {
            // Set various parameters based on current station number
            String dig = "dig" + stationIndex;

            // Values that are always reported
            serialNum = p.getInt(ParamsList.tokenize("$sta$.LocalSerialNumber", "sta", dig), 0);
            recorderID = p.getValue(ParamsList.tokenize("$sta$.LocalStationID", "sta", dig), "");
            restartTime = p.getLong(ParamsList.tokenize("$sta$.LocalLastRestart", "sta", dig), 0);
            systemTime = p.getLong(ParamsList.tokenize("$sta$.LocalSystemTime", "sta", dig), 0);
            timeQuality = (int)p.getDouble(ParamsList.tokenize("$sta$.LocalClockQuality", "sta", dig), 0);

            // These require some conversion. The most recent GPS status is immediate. If we
            // have a value for time of lock, override it
            int gpsState;

            int cli = p.getInt(ParamsList.tokenize("$sta$.LocalClockSource", "sta", dig), 0);
            switch (cli)
            {
            case -1:
               clockSource = "OTHER";
               break;

            case 0:
               clockSource = "RTC";
               break;

            case 1:
               clockSource = "KEYBOARD";
               break;

            case 2:
               clockSource = "EXT";
               break;

            case 3:
               clockSource = "GPS";
               break;

            case 4:
               clockSource = "TOE";
               break;

            default:
               break;
            }

            lastGPSTime = p.getLong(ParamsList.tokenize("$sta$.LocalLastGPSLock", "sta", dig), 0);
            gpsState = Misc.htoi(p.getValue(ParamsList.tokenize("$sta$.LocalGPSStatus", "sta", dig), "0"));

            // A non-zero value of lastGPSTime while GPS is not reported as present is treated
            // as a locked GPS in slave mode
            if (lastGPSTime > 0 && (gpsState & 0x02) == 0)
               gpsState |= 0x42;

            if ((gpsState & 0x02) == 0)
               gpsStatus = "none";
            else
            {
               String mode;
               if ((gpsState & 0x20) != 0)
                  mode = "ON";
               else if ((gpsState & 0x40) != 0)
                  mode = "SLAVE";
               else
                  mode = "OFF";

               if ((gpsState & 0x10) != 0)
                  mode += " (unlocked)";
               else
                  mode += " (locked)";

               gpsStatus = mode;
            }

            // Report total events, falling back to the persistent event count if the station
            // does not report one
            eventCount = p.getInt(ParamsList.tokenize("$sta$.LocalEventCount", "sta", dig), -1);
            if (eventCount < 0)
               eventCount = SMARTSModule.getPersistentConfig().getInt("EventCount", 0);

            recErrors = p.getInt(ParamsList.tokenize("$sta$.LocalRecordingErrors", "sta", dig), 0);

            // Combine the station trigger status with the EVT formatting status
            gpsState = Misc.htoi(p.getValue(ParamsList.tokenize("$sta$.LocalTriggerStatus", "sta", dig), "0"));
            gpsState |= Misc.htoi(p.getValue("EVTFormattingStatus", "0"));

            // Report acquisition and event status
            if ((gpsState & 0x01) != 0)
               acquisitionState = "ON";
            else
               acquisitionState = "OFF";

            if ((gpsState & 0x02) != 0)
               eventState = "TRIGGERED";
            else
               eventState = "NOT TRIGGERED";

            // Clean up the health data
            DecimalFormat fmt = new DecimalFormat();
            fmt.setMinimumFractionDigits(1);
            fmt.setMaximumFractionDigits(1);

            float reading = p.getFloat(ParamsList.tokenize("$sta$.LocalTemperature", "sta", dig), 0.0f);
            ts = "" + fmt.format(reading);

            reading = p.getFloat(ParamsList.tokenize("$sta$.LocalHumidity", "sta", dig), 0.0f);
            hs = "" + fmt.format(reading);

            // A positive battery voltage is reported as is. Otherwise, report charging status
            reading = p.getFloat(ParamsList.tokenize("$sta$.LocalBattery", "sta", dig), 0.0f);
            if (reading > 0.0f)
               bat = "" + fmt.format(reading);
            else
               bat = "CHARGING";

            battStat = p.getValue(ParamsList.tokenize("$sta$.LocalBattStatus", "sta", dig));
            found = true;
         }

         ++stationIndex;
      }

      // Report free space on the data directory drive
      String units = "KBMBGBTBPB";
      int unitPos = 0;

      // Scale the free space (given in KB) to the largest fitting unit
      String freeText;
      double freeKB = JSupport.getDiskKBAvailable(FileUtil.fixPath(p.getValue("DataDir", "")));
      if (freeKB >= 0)
      {
         while (freeKB > 1024)
         {
            freeKB /= 1024.0;
            unitPos += 2;
         }

         freeText = Misc.places(freeKB, 1) + " " + units.substring(unitPos, unitPos + 2);
      }
      else
      {
         freeText = "unknown";
      }

      sysFree = freeText;

      // Return nice formatted string containing current state of the system
      String report = "Status for Recorder " + recorderID + " S/N " + serialNum + CRLF;
      report += "Restart Counts: " + SMARTSModule.getPersistentConfig().getInt("NStartups", 0) + CRLF;
      report += "Restart Time: " + convertAdjTime(restartTime) + CRLF;
      report += "Current Time: " + convertAdjTime(systemTime) + " (" + clockSource + ")" + CRLF;
      report += "Time Quality: " + timeQuality + CRLF;
      report += "Last GPS Lock: " + convertAdjTime(lastGPSTime) + CRLF;
      report += "GPS: " + gpsStatus + CRLF;
      report += "Events: " + eventCount + " (Errors: " + recErrors + ")" + CRLF;
      report += "Acquisition: " + acquisitionState + " (" + eventState + ")" + CRLF;
      report += "Battery: " + bat + " V";
      if (battStat != null)
         report += " (" + battStat + ")";

      report += CRLF;

      report += "Temperature: " + ts + " C" + CRLF;
      report += "Humidity: " + hs + " %" + CRLF;
      report += "Storage: " + sysFree + " FREE" + CRLF;
      if (_altusEmuBase.modemHoldStatus())
         report += "NOTE: MODEM CALLS ARE ON HOLD!" + CRLF;

      return report;
   }
}
