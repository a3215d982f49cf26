package kmi.smarts.lib;

import java.util.StringTokenizer;

import kmi.tools.Parameters;

public class AltusClearCmd extends AltusEmulatedCommand
{

	public AltusClearCmd(String cmdStr)
	{
		super(cmdStr);
	}

	public String helpString()
	{
		return "CLEAR events and alarms" + "\r\n" + "   CLEAR ALL - Clear event counter and alarm"
				+ "\r\n" + "   CLEAR EVENT - Clear event counter only" + "\r\n"
				+ "   CLEAR ALARM - Clear alarm only";
	}

	public String exec(StringTokenizer tok)
	{
		if (tok.hasMoreTokens())
		{
			String arg = tok.nextToken();

			// Arguments match by uppercased prefix, so "all", "EVENTS" or "alarm" work. ALL is
			// tested before ALA, "AL" matches neither, and unknown words fall through to null.
			if (arg.toUpperCase().startsWith("ALL"))
			{
				// clear event and alarm
				Parameters par = new Parameters();
				// The alarm is turned off by broadcast before the event count is cleared; ALARM
				// alone sends the same message.
				par.setValue("Argc", "3");
				par.setValue("Argv0", "Notify");
				par.setValue("Argv1", "Alarm");
				par.setValue("Argv2", "OFF");
				SMARTSModule.broadcast(par);
				return clearEvent();
			}
			else if (arg.toUpperCase().startsWith("EVE"))
			{
				// clear event only
				return clearEvent();
			}
			else if (arg.toUpperCase().startsWith("ALA"))
			{
				// clear alarm only
				Parameters par = new Parameters();
				par.setValue("Argc", "3");
				par.setValue("Argv0", "Notify");
				par.setValue("Argv1", "Alarm");
				par.setValue("Argv2", "OFF");
				SMARTSModule.broadcast(par);
				return "";
			}
		}

		return null;
	}

	/*
	 * Clears the persistent event count on the fly.
	 * 
	 * If the AQClearEvent tag is set in parameters, the count is only
	 * cleared at restart and is left untouched here.
	 */
	private String clearEvent()
	{
		if (RuntimeParams.getParams().getBoolean("AQClearEvent", false) == true)
		{
			return "Event counter cleared ONLY on restart";
		}

		// set the count back to zero
		SMARTSModule.getPersistentConfig().setValue("EventCount", "0");
		return "";
	}

	// because this affects both alarm and events, it is valid for both
	public boolean allowedFromBackgroundModem(StringTokenizer tok)
	{
		return true;
	}
}
