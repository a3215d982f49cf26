package kmi.smarts.lib;

import java.io.File;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;

///////////////////////////////////////////////////////////////////////////
//                  Implement the Altus ren Command
///////////////////////////////////////////////////////////////////////////
public class AltusRenameCmd extends AltusEmulatedCommand {

   DataConnection _altusDataCon = null;  // data connection for the port

   // Constructor
   public AltusRenameCmd(String cmdname) {
      super(cmdname);
   }

   // Get command description
   public String helpString() {
      return "Renames or moves files or directories\r\n"+
             "   REN file file - Renames a file to another name\r\n"+
             "   REN file dir - Moves a file to a directory\r\n"+
             "   REN dir dir - Renames a directory to another name\r\n"+
             "   REN file file FW - Renames rt.log, err.log, and batch files";
   }

   // Execute command
   public String exec(StringTokenizer stInput) {
      String rc = "";
      // FW mode is chosen by an exact third token of "FW" in any case. Any other third token shows
      // help.
      boolean doingFW = false;

      if (!stInput.hasMoreTokens())
         return null; // help

      // Parse command parameters
      String param0 = stInput.nextToken();
      String param1 = null;
      String param2 = null;
      String strSourceFile, strSourceDir;

      // Get the destination
      if (stInput.hasMoreTokens())
         param1 = stInput.nextToken();
      else
         return null;    // help

      String strSource = param0;
      String strDest = param1;
      if (stInput.hasMoreTokens()) {
         param2 = stInput.nextToken();
         if (!param2.equalsIgnoreCase("FW"))
            return null; // help

         doingFW = true;
      }

      // Normal mode maps both names. A null mapping rejects the command before any file is
      // touched.
      if (!doingFW) {
         // Map the source
         strSource = AltusEmulatorBase.evtMapping(strSource);
         if (strSource == null)
            return "Invalid source file specification";
         strSourceDir = isolateMappedDir(strSource);
         strSourceFile = isolateMappedFile(strSource);

         // Map the destination
         strDest = AltusEmulatorBase.evtMapping(strDest);
         if (strDest == null)
            return "Invalid destination file specification";
      }
      else { // Doing FW translation
         // FW mode accepts only a ".csq" source (lowercase) or a ".BAT" source (any case). It
         // works unmapped in the working directory.
         if (  (!strSource.endsWith(".csq"))
            && (!strSource.toUpperCase().endsWith(".BAT"))) {
            return null; // help
         }
         strSourceDir = System.getProperty("user.dir");
         // Grab the source file name without mapping
         if (strSource.endsWith(".csq")) {
            strSourceFile = strSource;
            strDest = strSourceDir +File.separatorChar+ isolateMappedFile(strDest);
         }
         else {
            strSourceFile = strSource.toUpperCase();
            // For batch files the destination name is upper-cased too, so "REN a.bat b.bat FW"
            // moves A.BAT to B.BAT.
            strDest = strSourceDir +File.separatorChar+ isolateMappedFile(strDest.toUpperCase());
         }
         strSource = strSourceDir +File.separatorChar+ isolateMappedFile(strSourceFile);
         strSourceFile = isolateMappedFile(strSourceFile);
      }

      // Check to see if the move/rename is to be performed on
      // itself (after the mapping checks)
      if (strSource.equals(strDest))
         return "Source and destination have same name!";

      // Determine if the source phrase is a directory
      File srcDirObj = new File(strSource);
      File destObj = new File(strDest);

      // If we have a wildcard, the destination must be a directory
      if ((strSourceFile != null) && (strSourceFile.indexOf("*") >= 0)) {
         // Each wildcard match keeps its own name, so the destination must be an existing
         // directory.
         if ((!destObj.exists()) || (!destObj.isDirectory()))
            return "Must move multiple files to an existing directory!";
      }

      // A directory source is one move, with an empty actFile.
      if (srcDirObj.exists() && srcDirObj.isDirectory()) {
         // Directory move
         rc = process(param0, param1, "", doingFW);
      }
      else {
         // For each matching file in the directory, do a move
         File actWorkDir = new File(strSourceDir);
         String actFile;

         if ((actWorkDir != null) && actWorkDir.exists() && actWorkDir.isDirectory()) {
            File fileList[] = actWorkDir.listFiles();

            for(int i=0; i<fileList.length; i++) {
               actFile = fileList[i].getName();
               // A name that isClearedArchive accepts is matched, and passed to process, without
               // its first character.
               if (AltusEmulatorBase.isClearedArchive(actFile))
                  actFile = actFile.substring(1);
               if (AltusEmulatorBase.wildcardMatch(strSourceFile, actFile)) {
                  // Process the rename/move
                  String result = process(param0, param1, actFile, doingFW);
                  // Results are joined with CRLF and empty results are skipped. If every move
                  // succeeds, the result is "".
                  if ((result != null) && (result.length() > 0)) {
                     // Cat the result strings (if there are any)
                     if (rc.length() > 0)
                        rc += "\r\n";
                     rc += result;
                  }
               }
            }
         }
      }

      return rc;
   }

   // Process the rename/move
   public String process(String src, String dest, String actFile, boolean bDoingFW) {
      // This moves one entry. It returns "" on success, a message starting with src on refusal,
      // and null for help when an FW file is neither .csq nor .BAT.
      File srcObj, destObj;
      String strDestDir, strSourceFile;
      String strSource = null, strDest = null, strDestFile = null, strSourceDir = null;

      // Build the source and destination paths
      if (bDoingFW) {
         String strWorkDir = System.getProperty("user.dir");
         strSourceDir = strWorkDir;
         strDestDir = strWorkDir;
         // Grab the source file name without mapping
         if (actFile.endsWith(".csq")) {
            strSourceFile = actFile;
            strDest = strSourceDir +File.separatorChar+ isolateMappedFile(dest);
         }
         else if (actFile.toUpperCase().endsWith(".BAT")) {
            strSourceFile = actFile.toUpperCase();
            strDest = strSourceDir +File.separatorChar+ isolateMappedFile(dest.toUpperCase());
         }
         else {
            return null;    // help string
         }
         // The FW source path uses actFile as given, not upper-cased.
         strSource = strWorkDir +File.separatorChar+ actFile;
      }
      else {
         // Regular directory "REN" command
         strSource = AltusEmulatorBase.evtMapping(src);
         if (strSource == null)
            return src +": Invalid file specification";
         strSourceDir = isolateMappedDir(strSource);
         strSourceFile = actFile;
         // For a directory move actFile is "", so this path ends in a separator.
         strSource = strSourceDir + File.separatorChar + strSourceFile;

         strDest = AltusEmulatorBase.evtMapping(dest);
         if (strDest == null)
            return dest +": Invalid file specification";
         strDestDir = isolateMappedDir(strDest);
         strDestFile = isolateMappedFile(strDest);

         // A missing ".evt" source without a '_' prefix: use the '_' prefixed names
         boolean srcNameVerified = true;
         if (strSourceFile!=null && strSourceFile .endsWith(".evt") && !new File(strSource).exists() && !strSourceFile .startsWith("_"))
            srcNameVerified = false;
         // Once a bare ".evt" source is found missing, both names get the "_" prefix. The
         // destination is prefixed only if it also ends in ".evt". For example, A.evt to B.evt
         // becomes _A.evt to _B.evt.
         if (strSourceFile !=null && srcNameVerified==false) {
            if (strSourceFile .endsWith(".evt")) {
              strSourceFile = "_" + strSourceFile ;
              strSource = strSourceDir + File.separatorChar + strSourceFile;
            }
            if (strDestFile!=null && strDestFile .endsWith(".evt")) {
              strDestFile   = "_" + strDestFile ;
              strDest = strDestDir   + File.separatorChar + strDestFile;
            }
         }
      }

      // Check to see if the move/rename is to be performed on
      // itself (after the mapping checks)
      if (strSource.equals(strDest))
         return src +": Source and destination have same name!";

      srcObj = new File(strSource);
      destObj = new File(strDest);

      // Does the source exist?
      if (!srcObj.exists())
         return src +" does not exist!";

      // Does the destination exist?
      if (destObj.exists()) {
         // Is the destination a directory?
         if (destObj.isDirectory()) {
            // Is the source a directory itself?
            if (srcObj.isDirectory())
               return src +" Can't move a directory to an existing directory!";
            else {
               // Source is a file
               destObj = new File(strDest +File.separatorChar+ strSourceFile);
               if (!srcObj.renameTo(destObj))
                  return src +" Can't be moved!";
               return "";
            }
         }
         else {
            // Destination exists as a file
            return src +" Can't move a file to an existing file!";
         }
      }

      // Does the destination parent exist?
      destObj = new File(strDestDir);
      // In FW mode this is always the working directory.
      if (!destObj.exists())
         return dest +" parent does not exist!";

      // Perform rename
      destObj = new File(strDest);
      if (!srcObj.renameTo(destObj))
         return src +" Can't be moved!";

      return "";
   }

   // Does the command require a password
   public boolean requiresPassword() {
      return true;
   }
}
