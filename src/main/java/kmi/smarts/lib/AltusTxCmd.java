/*
 * Sends one file to the remote client over XMODEM. It returns an empty string on success, the
 * XMODEM error text on failure, or a short message when no file can be resolved. The first
 * argument names the file, and later tokens K and FW, in any order and case, select 1K blocks and
 * firmware mode. In firmware mode only a bare name with an allowed extension is accepted: .jar and
 * .cfg files are sent from the config directory, while other text files are translated, after
 * alias mapping, into xlated.tmp in the working directory, and that copy is sent. Otherwise the
 * name goes through the event-file mapping.
 */
package kmi.smarts.lib;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.XModem;

/**
 * Transmit an event file, or with the FW option a configuration or log
 * file, to the remote client using the XMODEM protocol.
 * <p>
 * TX [event]
 * 
 * @see kmi.tools.XModem
 */
public class AltusTxCmd extends AltusEmulatedCommand {
	
	/**
	 * Interface to Altus
	 */
	DataConnection _altusDataCon;
	
    /**
     * Constructor.
     * 
     * @param s commands's real name in the SMARTSModuleFactory.
     * @param dataCon the I/O connection to the ROCK.
     */
	public AltusTxCmd(String s, DataConnection dataCon)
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
       return "XMODEM Transmit command";
   }
   
	/**
	 * Use XMODEM protocol to send event file to remote host, one file at a
	 * time.
	 */
   public String exec(StringTokenizer args) {
      String option, ehpath, fname;
      boolean use1K = false, firmware = false;

      if (args.hasMoreTokens())
      {
         fname = args.nextToken();
 
         // Unknown option tokens are ignored, and repeating an option has no further effect.
         while (args.hasMoreTokens()) {
            option = args.nextToken();
            if (option.equalsIgnoreCase("K")) {
               use1K = true;
            }
            if (option.equalsIgnoreCase("FW")) {
                firmware = true;
            }
         }

         XModem xmodem = new XModem(_altusDataCon);
         
         if (use1K)
         {
            xmodem.set1024();
         }
         
         String txPath = null;
         
		 if (firmware) {
			 ehpath = FileUtil.fixPath(fname);

			 txPath = ehpath;
			 
		     // A name that holds a path separator or a drive colon is rejected, so firmware mode
		     // only reaches files in the fixed directories below.
		     if (ehpath.indexOf(File.separator) >= 0 || ehpath.indexOf(':') >= 0) {
		    	 txPath = null;
		     }
		     else if (!ehpath.endsWith(".jar") && !ehpath.endsWith(".cfg") &&
			    	  !ehpath.endsWith(".csq") && !ehpath.endsWith(".bat") && 
			    	  !ehpath.endsWith(".log")) {
			    txPath = null;
		     } else if (ehpath.endsWith(".jar") || ehpath.endsWith(".cfg")) {
			    txPath = System.getProperty("user.dir") + File.separator
                           + "config" + File.separator + ehpath;
		     } else {
		    	// Set when the file to send has already been produced in xlated.tmp, so the
		    	// translation step below must not overwrite it.
		    	boolean	skipFileTranslation = false;
		    	 
		    	// Log aliases map to the real log file names
		    	 
		    	if (ehpath.equalsIgnoreCase("rt.log")) {
		    		ehpath = "SMARTSLog.txt";
		    	} else if (ehpath.equalsIgnoreCase("err.log")) {
		    		ehpath = "SMARTSError.txt";
		    	} else if (ehpath.equalsIgnoreCase("system.log")) {
                    String errLogFilePath = System.getProperty("user.dir")
		                                  + File.separator + "xlated.tmp";
		                                  
		    		txPath = errLogFilePath;
		    		
                    try {
                    	// system.log is built by extractSystemLog from SMARTSLog.txt into
                    	// xlated.tmp; a false result or an IOException ends the command without
                    	// sending anything.
                    	if (!extractSystemLog(
                    			System.getProperty("user.dir") + File.separator +
                                "SMARTSLog.txt",
                                errLogFilePath)) {
		                   return "File not found";
		                }
                     	
                    } catch (IOException ioe) {
                         return "Extraction error: " + ioe.toString();
                    }

                    skipFileTranslation = true;
                } else {
                	// Batch file names are upper-cased before the working-directory lookup, so
                	// run.bat is read as RUN.BAT.
                	if (ehpath.endsWith(".bat")) {
                		ehpath = ehpath.toUpperCase();
                	}
                }
		    	 
                if (!skipFileTranslation) {
		            try {
		               FileUtil.translateTextFile(System.getProperty("user.dir")
                                    + File.separator + ehpath,
                                 		System.getProperty("user.dir")
                                    + File.separator + "xlated.tmp", true);
                    	txPath = System.getProperty("user.dir")
		                          + File.separator + "xlated.tmp";
		            } catch(IOException ioe) {
		                return "Translation error: " + ioe.toString();
		            }
		         }
	    	  }
 		 } else {	// event file case
		    txPath = AltusEmulatorBase.evtMapping(fname);
         }
         
         if (txPath == null) {
            return "File not found";
         }
         
         File ehfile = new File(txPath);
         
         if (!ehfile.exists()) {
             if (firmware) {
                 return "File not found";
             }
             
             // When the mapped event file is missing, an underscore is put before the file-name
             // part and that name is sent instead, so C:\evt\A001.evt becomes C:\evt\_A001.evt;
             // the last backslash is tried first, then the last slash.
             int ix = txPath.lastIndexOf('\\');
             
             if (ix<0) {
                 ix = txPath.lastIndexOf('/');
             }
             
             if (ix >= 0) {
                  txPath  = txPath.substring(0, ix + 1) + "_" + txPath.substring(ix + 1);
             } else {
                  txPath = "_" + txPath;
             }
	     }

         if (xmodem.send(txPath))
         {
             // After a successful send, the path actually sent, which may be the underscore form,
             // is handed to clearArchive.
             AltusEmulatorBase.clearArchive(txPath);
             
             return "";
         } else {
            return xmodem.error();
         }
      } else {
         return null;	// missing filename
      }
   }
}
