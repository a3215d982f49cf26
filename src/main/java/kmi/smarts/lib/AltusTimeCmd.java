package kmi.smarts.lib;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kmi.tools.DataConnection;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;

/**
 * Allow the system clock to be set or read from the telnet session
 *
 * TIME
 * TIME yyyy mm dd hh mm ss
 */
public class AltusTimeCmd extends AltusEmulatedCommand {
   DataConnection _altusDataCon;

   public AltusTimeCmd(String s, DataConnection dataCon)
   {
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
       return "TIME sets or displays system time\r\n"
              + "   TIME - Displays current time\r\n"
              + "   TIME yy mm dd hh mm ss";
   }

   public String exec(StringTokenizer param)
   {
      if (param.hasMoreTokens())
      {
         if (param.countTokens() == 6)
         {
            String msg;
            int yy = Misc.atoi(param.nextToken());
            int mm = Misc.atoi(param.nextToken());
            int dd = Misc.atoi(param.nextToken());
            int hh = Misc.atoi(param.nextToken());
            int nn = Misc.atoi(param.nextToken());
            int ss = Misc.atoi(param.nextToken());

            if (yy<1980 || yy>2099)
            {
               msg = "Year must be between 1980 and 2099\r\n";
               return msg;
            }
            if (mm<1 || mm>12)
            {
               msg = "Month must be between 1 and 12\r\n";
               return msg;
            }
            if (dd<1 || dd>31)
            {
               msg = "Day must be between 1 and 31\r\n";
               return msg;
            }
            // Don't bother with leap years, etc.

            if (hh<0 || hh>23)
            {
               msg = "Hour must be between 0 and 23\r\n";
               return msg;
            }
            if (nn<0 || nn>59)
            {
               msg = "Minute must be between 0 and 59\r\n";
               return msg;
            }
            if (ss<0 || ss>59)
            {
               msg = "Second must be between 0 and 59\r\n";
               return msg;
            }

            msg = "Time will set to: "
                  + four(yy) + "/" + two(mm) + "/" + two(dd) + " "
                  + two(hh) + ":" + two(nn) + ":" + two(ss)
                  + "\r\n"
                  + "SYSTEM WILL RESTART"
                  + "\r\n"
                  + "Are you sure you want to do this? [(Y)es, (N)o]: ";

            try {
               _altusDataCon.getInputStream();

               OutputStream out = _altusDataCon.getOutputStream();
               out.write(msg.getBytes());
               out.flush();

               char c = getSingle(_altusDataCon);
               // add newline after user's single char input
               out.write("\r\n".getBytes());
               out.flush();

               if ((c == 'y') || (c == 'Y')) {
                  try {
                	  Calendar gCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                      
                	  // Setting locally in GMT, but adjusting offset, if necessary
                      
                	  gCal.set(Calendar.YEAR, yy);
                      gCal.set(Calendar.MONTH, mm - 1);
                      gCal.set(Calendar.DATE, dd);
                      gCal.set(Calendar.HOUR_OF_DAY, hh);
                      gCal.set(Calendar.MINUTE, nn);
                      gCal.set(Calendar.SECOND, ss);
                      gCal.set(Calendar.MILLISECOND, 0);
                        
                      long enteredMillis = gCal.getTime().getTime();
                      long offset = 0;
                      
                      // Override location-specific GPS time, only if necessary

                      if (RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalGPSTZString", "sta", "dig" + 1)) != null) {
                    	  
                    	  offset = RuntimeParams.getParams().getLong(
                    			  ParamsList.tokenize("$sta$.LocalGPSUTCOffsetMS", "sta", "dig" + 1),
                    			  0L);
                      }
                      
                      gCal = new GMTCalendar(enteredMillis - offset);
                      
                      int year = gCal.get(Calendar.YEAR);
                      int month = gCal.get(Calendar.MONTH);
                      int day = gCal.get(Calendar.DATE);
                      int hour = gCal.get(Calendar.HOUR_OF_DAY);
                      int minute = gCal.get(Calendar.MINUTE);
                      int second = gCal.get(Calendar.SECOND);

                      // Calendar months are zero-based; date expects 01-12
                      String cmdstr = "date " + two(month + 1) + two(day)
                              + two(hour) + two(minute) + four(year)
                              + "." + two(second);

                      SystemCall.run(cmdstr, false);
                  } catch (Exception e) {
                     return e.toString();
                  }

                  SMARTSModuleFactory.shutdown();
                  return "System will now restart";
               } else {
                  return "Action aborted";
               }
            } catch(IOException e) {
               return "IO Error";
            }
         } else {
            return null;
         }
      } else {
         Parameters setupParm;
         long millis = 0L;
		boolean foundAlt = false;
         
         for (int i = 1;;i++) {
        	 setupParm = RuntimeParams.getParams();
        	 
            if (setupParm.getValue(ParamsList.tokenize("$sta$.Name", "sta", "dig" + i)) == null) {
               break;
            } else {
               if (!foundAlt) {
                    foundAlt = true;
                    millis = setupParm.getLong(ParamsList.tokenize("$sta$.LocalSystemTime", "sta", "dig" + i), 0L);
               }
            }
         }
         
         return convertAdjTime(millis) + "\r\n" + "Syntax: TIME year, month, day, hour, minute, seconds" + "\r\n";	// Response if just "TIME" typed
      }
   }


   /**
    * Pad string to at least 2 characters
    * @param n number to pad to 2char string
    * @return n padded with leading 0's as needed
    */
   protected String two(int n) {
      String s = "" + n;
      while (s.length()<2)
         s = "0" + s;
      return s;
   }

   /**
    * Pad string to at least 4 characters
    * @param n number to pad to 4char string
    * @return n padded with leading 0's as needed
    */
   protected String four(int n) {
      String s = "" + n;
      while (s.length()<4)
         s = "0" + s;
      return s;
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
