package kmi.smarts.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;

///////////////////////////////////////////////////////////////////////////
//                    Implement the Altus pause Command
///////////////////////////////////////////////////////////////////////////
public class AltusPauseCmd extends AltusEmulatedCommand {

   DataConnection _altusDataCon = null;  // data connection for the port

   // Constructor
   public AltusPauseCmd(String cmdname, DataConnection datacon) {
      super(cmdname);
      _altusDataCon = datacon;
   }

   // Get command description
   public String helpString() {
      return "PAUSE Pause and wait for user input";
   }

   // Execute command
   public String exec(StringTokenizer stInput) {
      String rc = "";
      String sPrompt = "Press RETURN to continue.\r\n";

      try {
         // The prompt goes to the connection's own output stream.
         InputStream is = _altusDataCon.getInputStream();
         OutputStream os = _altusDataCon.getOutputStream();
         os.write(sPrompt.getBytes());
         os.flush();

         // This blocks until a line end or the end of the stream arrives. Whatever was typed is
         // discarded; it is read a byte at a time, so text typed after the line end stays unread.
         int ch;
         do
            ch = is.read();
         while ((ch >= 0) && (ch != '\r') && (ch != '\n'));

         rc = "";

      } catch (IOException e) {
         rc = "IO Error";
      }

      return rc;
   }

}
