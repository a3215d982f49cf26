package kmi.smarts.lib;

import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;
import kmi.tools.SystemCall;

/**
 * Perform various "system" operations: system reset and OS reboot
 *
 * SYS RES
 * SYS REB
 */
public class AltusSysCmd extends AltusEmulatedCommand {
   DataConnection _altusDataCon;

   /**
    * Constructor.
    * @param s commands's real name in the SMARTSModuleFactory.
    * @param dataCon the I/O connection to the ROCK.
    */
   public AltusSysCmd(String s, DataConnection dataCon) {
      super(s);
      _altusDataCon = dataCon;
   }

   /**
    * Method inherited from AltusEmulatedCommand. Returns the
    * command's explanatory help text.
    * @return String a brief explanation of the command's function.
    */
   public String helpString()
   {
       return "SYS performs system operations\r\n"
              + "   SYS REBOOT - Reboots the Operating System\r\n"
              + "   SYS RES - System reset reboots Rockhound";
   }

   /**
    * Run a system operation
    */
   public String exec(StringTokenizer param)
   {
      if (param.hasMoreTokens())
      {
         String operation = param.nextToken();

         if (operation.toUpperCase().startsWith("RES"))
         {
            String msg = "Are you sure you want to do this? [(Y)es, (N)o]: ";

            try {
               _altusDataCon.getInputStream();

               OutputStream out = _altusDataCon.getOutputStream();
               out.write(msg.getBytes());
               out.flush();

               char c = getSingle(_altusDataCon);
               // add newline after user's single char input
               out.write("\r\n".getBytes());
               out.flush();

               if ((c != 'y') && (c != 'Y')) {
                  return "Action aborted";
               }
            } catch(IOException e) {
               return "IO Error";
            }

            SMARTSModuleFactory.shutdown();
            return "System will now restart";
         } // match on "RES"

         else if (operation.toUpperCase().startsWith("REB"))
         {
        	if (RuntimeParams.getParams().getBoolean("Rock", false)) 
        	{	
        		String msg = "Are you sure you want to do this? [(Y)es, (N)o]: ";
        		
        		try {
        			_altusDataCon.getInputStream();
        			
        			OutputStream out = _altusDataCon.getOutputStream();
        			out.write(msg.getBytes());
        			out.flush();
        			
        			char  c = getSingle(_altusDataCon);
        			
        			// add newline after user's single char input
        			out.write("\r\n".getBytes());
        			out.flush();
        			
        			if ((c != 'y') && (c != 'Y')) {
        				return "Action aborted";
        			}
        		} catch(IOException e) {
        			return "IO Error";
        		}
        		
        		try {
        			SystemCall.run("reboot", false);
        			return "System will now reboot";
        		} catch (Exception e) {
        			return "Error trying to reboot";
        		}
        	} else { // not Rock platform
        		return "Applies to Rock OS only";
        	}
         } // match on "REB"

         else
         {
            return null;
         }
      }
      else
      {
         return null;
      }
   }

   /**
    * Determine if this command requires an operator password to be
    * entered.  This overrides method in {@link AltusEmulatedCommand}.
    * 
    * @return always true.
    */
   public boolean requiresPassword()
   {
       return true;
   }
}
