/*
 * Summarizes the event files that match a file specification and writes one block of text per file
 * to the data connection, page by page. exec maps the user's specification to a directory and a
 * file-name pattern and writes a heading. It then sends the text that getSummary builds for each
 * matching entry to AltusEmulatorBase.continuation, carrying the returned line count from file to
 * file. getSummary loads the file through GenericEvent and formats the trigger data, the runtime
 * and the per-channel peaks, plus the position for types 1 and 2. The summary type is kept in the
 * _sumType field, which exec sets before any getSummary call reads it.
 */
package kmi.smarts.lib;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

import kmi.altus.GenericEvent;
import kmi.tools.DataConnection;
import kmi.tools.Misc;

/**
 * Generate summaries of event files.  The form of the summary changes
 * depending on the summary type argument (0, 1 or 2).
 * 
 * @see kmi.altus.GenericEvent
 *
 * SUM [event [0-2]]
 */
public class AltusSumCmd extends AltusEmulatedCommand {
	
	final static int GROUP_SIZE = 6;				// # of spaces b/t columns
	final static int GRP_TAB = 4;		// largest group component width

	final static int TAB_SPACE = 11;
	/**
	 * These are column positions passed to tabit when building the table rows of types 1 and 2, so
	 * that each row lines up under the header text that getSummary adds.
	 */
	final static int PEAK1_CHID_TAB = 6;	// channel # entry
	final static int PEAK1_MIN_TAB = 13;	// first tab within group
	final static int PEAK1_MAX_TAB = 23;		// 2nd etc
	final static int PEAK1_MEAN_TAB = 33;	// 3rd etc
	final static int PEAK1_GAIN_TAB = 44;	// 4th etc
	final static int PEAK1_FSV_TAB = 50;		// 5th etc
	final static int PEAK1_SEND_TAB = 58;	// last tab within group


	/**
	 * Interface to Altus
	 */
	DataConnection _altusDataCon;
	
	/**
	 * Summary format selected by the command's second argument
	 */
    int _sumType = 0;

    /**
     * Constructor.
     * 
     * @param s commands's real name in the SMARTSModuleFactory.
     * @param dataCon the I/O connection to the ROCK.
     */
    public AltusSumCmd(String s, DataConnection dataCon)
    {
        super(s);
        
        _altusDataCon = dataCon;
    }

    /**
     * Method inherited from AltusEmulatedCommand. Returns the
     * command's explanatory help text.
     * 
     * @return String a brief explanation of the command's function.
     */
   public String helpString()
   {
       return "Displays event file summaries";
   }
   
   
   /**
    * Display largest and smallest values for all channels for every
    * event file.
    */
   public String exec(StringTokenizer args) {
      String result = "";
      String fname = "";		// filespec arg
      RuntimeParams.getParams();
      
      if (args.hasMoreTokens())
    	  fname = args.nextToken();
      
      // Reset on every call so that, when the argument is omitted, the type from an earlier
      // command does not carry over.
      _sumType = 0;
      if (args.hasMoreTokens()) {
          _sumType = Misc.atoi(args.nextToken());
      }
      
	  File dirfile = null;
	  int linefeeds = AltusEmulatorBase.CONT_LENGTH;
	  int contResult;
	  
	  // The mapped specification is split in two: the directory part becomes the File that is
	  // listed, and the file part is the pattern each entry name is matched against.
	  String mappedFileSpec = AltusEmulatorBase.evtMapping(fname);
	  String mappedFilenameWildcard = isolateMappedDir(mappedFileSpec);
	  String mappedFile = isolateMappedFile(mappedFileSpec);
	  
	  if (mappedFilenameWildcard != null) {
		  dirfile = new File(mappedFilenameWildcard);
	  }

	  if (dirfile != null && dirfile.exists() && dirfile.isDirectory()) {
		  
	      OutputStream out = _altusDataCon.getOutputStream();
	      
	      try {
              out.write(("Summary of Events in " + mappedFileSpec + "\r\n" + "\r\n").getBytes());
	          out.flush();
	      }catch(IOException e) {
	          return (AltusEmulatorBase.contExitMsg(AltusEmulatorBase.CONT_FAIL));
	      }
	      

	      result = "";
          File[] childFiles = dirfile.listFiles();

	      for (int i = 0; i < childFiles.length; i++) {
	    	  
              String candidate = childFiles[i].getName();
              // A cleared-archive name is matched without its first character, so the pattern fits
              // the same name either way; getSummary still gets the full on-disk name and strips
              // it again for display.
              if (AltusEmulatorBase.isClearedArchive(candidate))
                  candidate = candidate.substring(1);
	        
             if (AltusEmulatorBase.wildcardMatch(mappedFile, candidate)) {
            	 
            	 // continuation is given the current line count and this file's summary text and
            	 // returns a new count, so paging carries on across files instead of restarting
            	 // for each one.
            	 contResult = AltusEmulatorBase.continuation(
            			                         linefeeds, getSummary(mappedFilenameWildcard, childFiles[i], childFiles[i].getName()),
            			                         _altusDataCon);
            	 linefeeds = contResult;
                 
            	 // A result of -2 or lower ends the whole listing with the matching exit message,
            	 // and no later files are summarized.
            	 if (contResult <= -2) {
	                   return (AltusEmulatorBase.contExitMsg(contResult));
                 }
	           
	             // A non-negative result starts a fresh page count, while a result of -1 is passed
	             // back in unchanged with the next file.
	             if (contResult >= 0) // reset the line count for the next page
	                 linefeeds = AltusEmulatorBase.CONT_LENGTH;
            }
         }
	  } else {
	       result = "DRIVE NOT READY or FILE NOT FOUND" + "\r\n";
	  }

	  return result;
   }


   /**
    * Provide summary of a single event file.
    * 
    * @param dirpath to be used in event file display
    * @param file the event
    * @param filename without any path designation
    * @return summary of event file's contents, or null if the file
    * is a directory or not an event file.
    */
   private String getSummary(String dirpath, File file, String filename) {
      String summary = null;
      String path;
      int i;

      DecimalFormat df = new DecimalFormat();
      df.setMinimumFractionDigits(1);
      df.setMaximumFractionDigits(1);

      String displayFilename = filename;
      
      // Directories are rejected before the name check, and a name not ending in .evt (in any
      // case) also returns null, so only event files produce text.
      if (file.isDirectory()) {
          return (null);
      }
      
      if (AltusEmulatorBase.isClearedArchive(filename)) {
         displayFilename = displayFilename.substring(1);
      }
      
      if (displayFilename.toLowerCase().endsWith(".evt")) {
          summary = "";
          path = file.getAbsolutePath();
          
          try {
              GenericEvent evt = new GenericEvent();
              boolean loadResult = evt.loadFromFile(path);
              String prefixString;
              
              if (loadResult) {
                 StringBuffer tempBfr = new StringBuffer();
                 
                 prefixString = "\r\n" + "File: " + dirpath + File.separatorChar + displayFilename + "\r\n";

                 long thisTime = evt.getTriggerTime();
                 
                 prefixString += "Trigger Time: " + convertTime(thisTime);

                 summary = prefixString;
                 
                 prefixString = "";
                 
                 // Each set bit of the trigger bitmap names a triggered channel, numbered from 1;
                 // a zero bitmap is reported as a keyboard or external trigger.
                 int evttype = evt.getTriggerBitmap();
                 
                 if (evttype != 0) {
                     i = 0;
                     int x = 0;
                     // Bits 0 through 17 are examined. For a bitmap of 5, bits 0 and 2 are set,
                     // which gives " 1 3" and a count of 2, so the line reads " 2 Channel(s)
                     // triggered:  1 3".
                     while (x < 18) {
                        if ((evttype & (1<<x)) != 0) {
                        	prefixString += " " + (x+1);
                        	
                          i++;
                        }
                       x++;
                     }
                     
                     prefixString = " " + i + " Channel(s) triggered: " + prefixString;

                 } else {
                     prefixString = " Keyboard or External Trigger";
                 }
                 
                 summary += prefixString;

                 summary += "\r\n" + "Runtime: " + evt.getDuration() + " seconds" + ", Scans: " + evt.getScanCount() + "\r\n";

                 switch (_sumType) {
                 case 1:
                	 summary += "Ch    ID     Mean-Corrected Peaks" + "\r\n"
                	           + "             Min       Max" + "\r\n";
                	                        
                	 break;
                	 
                 case 2:
                	 summary += "Ch    ID     Peaks (FFS)         Mean (FFS) Gain  FS (V)  Sens (V/unit)" + "\r\n"
                	           + "             Min       Max" + "\r\n";
                	 break;
                	 
                 default:
                	 break;
                 }
                 
                 String outstr, selstr;
                 double lat, lon;
                 int elevation;
                 int channelsDone = 0;

                 // Builds one output line per used channel in the format _sumType selects; for a
                 // type other than 0, 1 or 2, each line is left empty.
                 for (i = 0; i < evt.getUsedChannels(); i++) {
                   outstr = "";
                   
                   switch (_sumType) {
                   case 0:	// one line per channel, peaks as fraction of full scale
                	   // Peaks are shown as a fraction of the ADC full scale: a minimum peak of
                	   // -2000 counts with a full scale of 8000 counts gives -0.25.
                	   prefixString = Misc.places(evt.getChannelMinPeak(i)/evt.getFullScaleADC(i), 4);
                       selstr =  Misc.places(evt.getChannelMaxPeak(i)/evt.getFullScaleADC(i), 4);
                       outstr = "Ch. " + (i+1) + " " + evt.getChannelID(i) + " Peaks: " + prefixString + " " + selstr + " (x fullscale)";
                       break;
                       
                   case 1:	// mean-corrected peaks in sensor units, table form
                       // Removes the channel mean from each peak, converts counts to volts through
                       // the full-scale voltage, then converts to sensor units through the
                       // sensitivity: peak 4100, mean 100, ADC full scale 8000, full scale 2.5 V
                       // and sensitivity 1.25 V/unit give 4000/8000*2.5/1.25 = 1.0.
                       prefixString = Misc.places((evt.getChannelMinPeak(i) - evt.getChannelMean(i))/evt.getFullScaleADC(i)*evt.getFullScale(i)/evt.getSensitivity(i), 6);
                       selstr =  Misc.places((evt.getChannelMaxPeak(i) - evt.getChannelMean(i))/evt.getFullScaleADC(i)*evt.getFullScale(i)/evt.getSensitivity(i), 6);
                       
                       // Each field is appended to the text built so far and passed through tabit
                       // with the next column constant; the last field is appended directly.
                       outstr = tabit("" + (i+1), PEAK1_CHID_TAB);
                       outstr = tabit(outstr + evt.getChannelID(i), PEAK1_MIN_TAB);
                       outstr = tabit(outstr + prefixString, PEAK1_MAX_TAB);
                       outstr += selstr;

                	   break;
                	   
                   case 2:	// full table with mean, gain, full scale and sensitivity
                       // Uses the same fractional peaks as type 0 but to six places, followed by
                       // the mean as a fraction of the ADC full scale, the sensor gain, the
                       // full-scale voltage and the sensitivity.
                       prefixString = Misc.places(evt.getChannelMinPeak(i)/evt.getFullScaleADC(i), 6);
                       selstr =  Misc.places(evt.getChannelMaxPeak(i)/evt.getFullScaleADC(i), 6);
                       
                       outstr = tabit("" + (i+1), PEAK1_CHID_TAB);
                       outstr = tabit(outstr + evt.getChannelID(i), PEAK1_MIN_TAB);
                       outstr = tabit(outstr + prefixString, PEAK1_MAX_TAB);
                       outstr = tabit(outstr + selstr, PEAK1_MEAN_TAB);
                       outstr = tabit(outstr + Misc.places(evt.getChannelMean(i)/evt.getFullScaleADC(i), 6), PEAK1_GAIN_TAB);
                       outstr = tabit(outstr + evt.getSensorGain(i), PEAK1_FSV_TAB);
                       outstr = tabit(outstr + Misc.places(evt.getFullScale(i), 2), PEAK1_SEND_TAB);
                       outstr += Misc.places(evt.getSensitivity(i), 3);
                       break;
                       
                   default:
                       break;
                   }

                   channelsDone++;
                   
                   // Line breaks go only between channel lines, so the last one has none; the
                   // position text below supplies its own leading break.
                   if (channelsDone < evt.getUsedChannels())
                      outstr += "\r\n";

                   summary += outstr;
                }

                 if (_sumType != 0) {
                     lat = evt.getLatitude();
                     lon = evt.getLongitude();
                     
                     elevation = evt.getElevation();
                     
                     // All three values being zero is taken to mean there is no position, rather
                     // than a real location.
                     if (lat == 0.0 && lon == 0.0 && elevation == 0) {
                        summary += "\r\n" + "No position available";
                     } else {
                        summary += "\r\n" + "GPS Position: " + Misc.places(lat, 6)
                                    + "N " + Misc.places(lon, 6) + "E"
                                    + " " + elevation + "m";
                                    
                     }
                 }
                 
                 evt.cleanupBeforeExit();
              } 
          } catch (IOException ioe) {
              // A read failure replaces this file's whole summary with a one-line message naming
              // its absolute path.
              summary = "* Can't read " + path;
          }
      }
      
      return (summary);
   }
}
