package kmi.smarts.lib;

import java.io.File;
import java.util.StringTokenizer;

///////////////////////////////////////////////////////////////////////////
//                  Implement the Altus rmdir Command
///////////////////////////////////////////////////////////////////////////
public class AltusRmdirCmd extends AltusEmulatedCommand {

   // Constructor
   public AltusRmdirCmd(String cmdname) {
      super(cmdname);
   }

   // Get command description
   public String helpString() {
      return "Deletes empty directories";
   }

   // Execute command
   public String exec(StringTokenizer stInput) {
      if (!stInput.hasMoreTokens())
         return null; // help

      // Parse command parameters
      String strDir = stInput.nextToken();
      String strDirPath = AltusEmulatorBase.evtMapping(strDir);
      String strDirOnly = null;
      String strFileOnly = null;

      if (strDirPath == null)
         return "Invalid file specification";

      // Isolate directory and filename (if any)
      strDirOnly = isolateMappedDir(strDirPath);
      // The mapped path is split into its directory part and its file part.
      strFileOnly = isolateMappedFile(strDirPath);

      File objDir = null;
      if (strDirOnly != null)
         objDir = new File(strDirOnly);

      // If we have a filename, cannot perform a
      // rmdir command.
      if (strFileOnly != null)
         return strDirPath +" is not a directory";

      if ((objDir != null) && objDir.exists() && objDir.isDirectory()) {
         // Is the directory empty?
         File[] contents = objDir.listFiles();
         // Only a directory with no entries is deleted. Any file or subdirectory inside refuses
         // the command.
         if (contents.length == 0) {
            // Delete this directory
            if (!objDir.delete())
               return "Unable to delete: "+ strDirOnly;
            return "Deleting: "+ strDirOnly;
         }
         else
            return "Directory is not empty";
      }
      // This covers a missing path and a path that is not a directory. Unlike the other replies,
      // it ends in CRLF.
      return "DRIVE NOT READY or DIRECTORY NOT FOUND\r\n";
   }

   // Does the command require a password
   public boolean requiresPassword() {
      return true;
   }

}
