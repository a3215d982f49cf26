package kmi.smarts.lib;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;

///////////////////////////////////////////////////////////////////////////
//                Implement the Altus mkbat Command
///////////////////////////////////////////////////////////////////////////
public class AltusMkBatchCmd extends AltusEmulatedCommand {

   DataConnection _altusDataCon = null;  // data connection for the port

   // Constructor
   public AltusMkBatchCmd(String cmdname, DataConnection datacon) {
      super(cmdname);
      _altusDataCon = datacon;
   }

   // Get command description
   public String helpString() {
      return "MKBATCH creates a batch file by typing in lines of commands\r\n"+
             "   MKBATCH file - Creates the specified batch file";
   }

   // Execute command
   public String exec(StringTokenizer stInput) {
      String rc = "";

      if (!stInput.hasMoreTokens())
         return null; // help

      // Parse command parameters
      String strBatchFile = stInput.nextToken();
      // The name is upper-cased before the extension check, so "run.bat" becomes "RUN.BAT" and
      // gets no second extension. RUN builds names the same way, so a file made here is found by
      // "RUN RUN".
      strBatchFile = strBatchFile.toUpperCase();
      if (!strBatchFile.endsWith(".BAT"))
         strBatchFile = strBatchFile + ".BAT";

      String sPrompt = "Type in lines of commands, one command per line.\r\n"+
                       "When done, press RETURN only to close the file.\r\n";

      BufferedWriter outfile = null;
      try {
         File baseDir = new File(System.getProperty("user.dir"));
         // Canonical paths resolve ".." and links first, so "..\X.BAT" or an absolute path outside
         // the working directory is refused before any prompt or write.
         if (!isWithinDir(baseDir, new File(strBatchFile)))
            return "Invalid batch file name";

         _altusDataCon.getInputStream();
         OutputStream os = _altusDataCon.getOutputStream();
         os.write(sPrompt.getBytes());
         os.flush();

         // Write the file
         outfile = new BufferedWriter(new FileWriter(strBatchFile));

         if (outfile == null) {
            rc = "Cannot open output batch file";
         }
         else {
            // Read lines until blank is entered
            String act;
            // Each line gets a "> " prompt. A blank line or end of input ends the file, so a blank
            // line is never stored.
            do {
               os.write("> ".getBytes());
               os.flush();
               act = readLine(_altusDataCon);
               if ((act == null) || (act.length() <= 0))
                  break;
               outfile.write(act);  // write line
               outfile.newLine();
            } while (true);
            outfile.close();

            rc = "\r\nBatch file creation complete.";
         }
      } catch (IOException e) {
         // The lines typed so far are kept.
         if (outfile != null)
            try { outfile.close(); } catch (IOException ex) { }
         rc = "IO Error";
      }

      return rc;
   }

   // Is the command allowed from a batch?
   public boolean allowedFromBatch() {
      // It reads its lines from the port, so a batch cannot run it.
      return false;
   }

   // Does the file resolve to a location inside the given directory?
   private static boolean isWithinDir(File baseDir, File file) throws IOException {
      String base = baseDir.getCanonicalPath();
      String path = file.getCanonicalPath();
      // The trailing separator stops a sibling such as "/app2" from matching a base of "/app".
      if (!base.endsWith(File.separator))
         base += File.separator;
      return path.startsWith(base);
   }

   // Does the command require a password
   public boolean requiresPassword() {
      return true;
   }

}
