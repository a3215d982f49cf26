package kmi.smarts.lib;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.XModem;

/**
 *
 * Modem command that receives a file using the XMODEM protocol.
 *
 * If no arguments are given, nothing is done
 *
 * Files that need text translation are first received into a temporary file, which is then
 * translated using
 * <code>FileUtil.translateTextFile()</code>.
 *
 */
public class AltusRxCmd
   extends AltusEmulatedCommand
{
   DataConnection _altusDataCon;

   /**
    * Constructor sets the name of this command
    */
   public AltusRxCmd(String name, DataConnection altusDataCon) { super(name); _altusDataCon = altusDataCon; }

   public String helpString() { return "XMODEM Receive command"; }

   /**
    * Overrides to perform Xmodem receive command
    * @return Receive status
   */
   public String exec(StringTokenizer st)
   {
      String fileName;

      // A filename must be specified. If not, nothing is done
      if (st.hasMoreTokens())
         fileName = st.nextToken();
      else
         return null;

      // Check for flag to indicate that we are receiving an update
      boolean isFWUpdate = false;
      if (st.hasMoreTokens())
      {
         if (st.nextToken().equalsIgnoreCase("FW"))
            isFWUpdate = true;
      }

      // Determine proper name for possibly translated file. This is only done when receiving a
      // firmware update; otherwise the name is mapped by the emulator base. In addition, we only
      // allow certain types of files to be received as updates
      String renamedFile;
      boolean needTranslation = false;
      File fp = null;
      XModem xModem = new XModem(_altusDataCon);

      if (isFWUpdate)
      {
         fileName = FileUtil.fixPath(fileName);
         renamedFile = fileName;
         if (fileName.indexOf(File.separator) < 0
               && fileName.indexOf(":") < 0
               && (fileName.endsWith(".jar")
                     || fileName.endsWith(".cfg")
                     || fileName.endsWith(".csq")
                     || fileName.endsWith(".bat")
                     || fileName.indexOf("Update-RockFS") >= 0))
         {
            if (fileName.endsWith(".jar"))
               renamedFile = System.getProperty("user.dir") + File.separator + "injar" + File.separator + fileName;
            else if (fileName.endsWith(".cfg"))
            {
               renamedFile = System.getProperty("user.dir") + File.separator + "config" + File.separator + fileName;
               needTranslation = true;
            }
            else if (fileName.endsWith(".csq") || fileName.endsWith(".bat"))
            {
               if (fileName.endsWith(".bat"))
                  fileName = fileName.toUpperCase();

               renamedFile = System.getProperty("user.dir") + File.separator + fileName;
               needTranslation = true;
            }
            else if (fileName.indexOf("Update-RockFS") >= 0)
            {
               // Remove the failure file before placing the update in the pending directory
               File failureFile = new File("/opt/kmi/updates/update.failure");
               failureFile.delete();
               renamedFile = "/opt/kmi/updates/pending/" + fileName;
            }
         }
         else
            renamedFile = null;
      }
      else
         renamedFile = AltusEmulatorBase.evtMapping(fileName);

      // renamedFile will be null if this is an invalid filename
      if (renamedFile == null)
         return "Invalid file specification";

      // If the file already exists then ask the user whether to overwrite it
      if ((fp = new File(renamedFile)).exists())
      {
         String message = "File exists. Overwrite? [(Y)es, (N)o]: ";
         try
         {
            _altusDataCon.getInputStream();
            OutputStream out = _altusDataCon.getOutputStream();

            out.write(message.getBytes());
            out.flush();

            char c = this.getSingle(_altusDataCon);

            out.write("\r\n".getBytes());
            out.flush();

            if (c != 'y' && c != 'Y')
               return "Transfer aborted";
         }
         catch (IOException e)
         {
            return "IO Error";
         }
      }

      String tempFileName = renamedFile;
      if (needTranslation)
         tempFileName = System.getProperty("user.dir") + File.separator + "prexlate.tmp";

      // Receive the file
      if (!xModem.receive(tempFileName))
         return xModem.error();

      // Translate if necessary
      if (needTranslation)
      {
         try
           {
            FileUtil.translateTextFile(tempFileName, renamedFile, false);
         }
         catch (IOException ioe)
         {
            return "Translation error: " + ioe.toString();
         }
      }

      if (renamedFile.indexOf("Update-RockFS") >= 0)
      {
         try
         {
            Files.setPosixFilePermissions(Paths.get(renamedFile), PosixFilePermissions.fromString("rwxr-xr-x"));
         }
         catch (Exception e)
         {
         }
      }

      return "\r\nTransfer complete";
   }

   /**
    * @return true to signal that password prompts are allowed
    */
   public boolean requiresPassword() { return true; }
}
