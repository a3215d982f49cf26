package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * Base for one console command. exec returns null to reject the arguments, an empty string for
 * success with nothing to print, and otherwise text for the console to print.
 */
public abstract class AltusEmulatedCommand {
    private String _name;

    public AltusEmulatedCommand(String name) {
	_name=name;
    }

    public String getName() {
	return _name;
    }

    /**
     * This is the matching key: names longer than three letters are cut, e.g. "MKBATCH" becomes
     * "MKB", while "MD" stays "MD".
     */
    public String getShortName() {
       if (_name.length() > 3)
           return _name.substring(0, 3);
       else
           return _name;
    }

    public boolean requiresPassword() {
	return false;
    }

    public boolean forcesHangup() {
	return false;
    }

    public int delayPrompt() {
	return 0;
    }
    
    public boolean clearsCallCompletion() {
	return false;
    }

    public boolean forcesBlockMode() {
	return false;
    }

    public boolean allowedFromBatch() {
        return true;
    }

    public boolean allowedFromBackgroundModem(StringTokenizer args) {
        return false;
    }

    public abstract String helpString();

    public abstract String exec(StringTokenizer args);

    protected void checkTxReady(DataConnection altusDataCon)
	throws InterruptedIOException {
	
	try {
	    // Polls every 200 ms with no timeout; an interrupt ends the wait as
	    // InterruptedIOException.
	    while (!altusDataCon.isTxReady())
		Thread.sleep(200);
	} catch (InterruptedException ex) {
	    throw new InterruptedIOException();
	}
    }

    // Pad (tab) the input string with spaces to equal the indicated length.
    // Caution should be used because if the input string is already longer
    // than the indicated tab length, nothing will happen.
    //
    protected String tabit(String inStr, int tabLen) {
	while (inStr.length() < tabLen)
	    inStr = inStr + " ";
	return inStr;
    }

    protected String readLine(DataConnection altusDataCon)
    throws IOException {
        // Read char by char until a CR is read.  Perform command line
        // editing as echo's are performed of each character types.
        StringBuffer sb = new StringBuffer();
        byte [] ba = new byte[1];
        boolean carriageRet = false;
        InputStream is = altusDataCon.getInputStream();
        OutputStream os = altusDataCon.getOutputStream();
        int ch = -1;

        // Blocks until a CR arrives, polling every 50 ms. The CR is echoed as CRLF but not
        // returned.
        while (!carriageRet) {
            if (is.available() > 0)
            {
                // The high bit is stripped, so 0x8D also ends the line.
                ch = is.read() & 0x7f;
	            switch (ch) {
                    case 0x0d:
                        carriageRet = true;

                        // Echo the carriage return line feed
                        tx(os, "\r\n");

                        break;
        
                    // Backspace
                    case 0x08:
                        // A backspace on an empty line is ignored; otherwise "\b \b" erases the
                        // echoed character.
                        if (sb.length() > 0) {
                            sb.setLength(sb.length() - 1);
                            tx(os, "\b \b");
                        }
			break;

                    default:
                        // Other control and non-ASCII codes are dropped without echo.
                        if ((ch < 32) || (ch > 126))
                            continue;

                        ba[0] = (byte)ch;
                        os.write(ba, 0, 1);

                        sb.append((char) ch);

                        break;
                }
            }
            else
                Misc.sleep(50);
        }

        return sb.toString();
    }

    protected char getSingle(DataConnection altusDataCon)
        throws IOException {
                
        InputStream is = altusDataCon.getInputStream();
        OutputStream os = altusDataCon.getOutputStream();
        byte [] ba = new byte[1];

        while (is.available() <= 0)
            Misc.sleep(100);

        char singleChar = (char) (is.read() & 0x7f);

        // Every character is returned, but only printable ones are echoed, and CRLF is always
        // sent.
        if ((singleChar >= 32) && (singleChar <= 126)) {
            ba[0] = (byte)singleChar;
            os.write(ba, 0, 1);
        }

        os.write("\r\n".getBytes());
        os.flush();
       
        return singleChar;
    }
    
	protected void tx(OutputStream os, String tstring)
		throws IOException {

	    os.write(tstring.getBytes(), 0, tstring.length());
	    os.flush();
	}

	protected boolean isTriggered() {
		// Check to see if the trigger bit is set in any digitizer status
		boolean isTrig = false;
		int digNum = 1;
		int combinedDigStatus = 0;

		// Reads dig1, dig2 and so on until the first missing parameter, so a gap in the numbering
		// ends the scan. Statuses are ORed together and only bit 0x0002 is tested. For example,
		// 0x0001 and 0x0002 combine to 0x0003, which counts as triggered.
		while (true) {
		    String digParam = RuntimeParams.getParams().getValue(
				ParamsList.tokenize("$sta$.LocalTriggerStatus",
				"sta",
				"dig" + digNum));
		    if (digParam == null)
			break;

		    combinedDigStatus |= Misc.htoi(digParam);

		    digNum++;
		}

		if ((combinedDigStatus & 0x0002) != 0)
		    isTrig = true;

		return isTrig;
	}

	// Return the directory portion of a pathname: the pathname itself if
	// it is an existing directory, otherwise everything before the last
	// separator, or null if it contains no separator.
	//
	protected String isolateMappedDir(String pathName) {
	    if (pathName == null)
		return null;

	    File testFile = new File(pathName);
	    if ((testFile != null) && (testFile.exists()) &&
		(testFile.isDirectory()))
		    return pathName;

	    int sepPos = pathName.lastIndexOf(File.separatorChar);

	    if (sepPos >= 0)
		return pathName.substring(0, sepPos);
	    else
		return null;
	}

	protected String isolateMappedFile(String pathName) {
	    String subDir = isolateMappedDir(pathName);
	    // With no separator, the name is returned as given.
	    if (subDir == null)
		return pathName;

	    // subDir equals pathName only for an existing directory, which yields null. A trailing
	    // separator yields null too. For example, "/data/evt.dat" gives "evt.dat".
	    if (!subDir.equalsIgnoreCase(pathName)) {
		String fName = pathName.substring(subDir.length() + 1);
		if ((fName != null) && (fName.length() > 0))
		    return fName;
	    }

	    return null;
	}

	// Convert a number of milliseconds to a string that resembles the
	// Altus Time Command past/next trigger conversion output.
	protected String convertTime(long timeInMills) {
		// Zero means no time, so the epoch instant itself also prints "none".
		if (timeInMills == 0)
			return "none";

		GMTCalendar timeCal = new GMTCalendar(timeInMills);
		StringBuffer timeBuf = new StringBuffer();

		// MONTH is 0-based and each abbreviation is three letters, so March (2) starts at offset
		// 6.
		int monthPos = timeCal.get(Calendar.MONTH) * 3;
		timeBuf.append("JanFebMarAprMayJunJulAugSepOctNovDec".
			substring(monthPos, monthPos + 3));
		timeBuf.append(" " + timeCal.get(Calendar.DAY_OF_MONTH));
		timeBuf.append(", " + timeCal.get(Calendar.YEAR));
		timeBuf.append("  " +
			Misc.itoa(timeCal.get(Calendar.HOUR_OF_DAY), 2));
		timeBuf.append(":" +
			Misc.itoa(timeCal.get(Calendar.MINUTE), 2));
		timeBuf.append(":" +
			Misc.itoa(timeCal.get(Calendar.SECOND), 2));
		timeBuf.append("." +
			Misc.itoa(timeCal.get(Calendar.MILLISECOND), 3));
		return timeBuf.toString();
	}

	protected String convertAdjTime(long timeInMills) {
                if (timeInMills == 0)
                        return "none";

		long utcOffsetMS = 0;

		// Get any timezone offset to GMT if GPS found
		if (RuntimeParams.getParams().getValue(ParamsList.tokenize(
			"$sta$.LocalGPSTZString", "sta",
			"dig1")) != null)
			utcOffsetMS = RuntimeParams.getParams().getLong(
				ParamsList.tokenize("$sta$.LocalGPSUTCOffsetMS",
				"sta", "dig1"), 0);

                GMTCalendar timeCal = new GMTCalendar(timeInMills + utcOffsetMS);
                StringBuffer timeBuf = new StringBuffer();

                int monthPos = timeCal.get(Calendar.MONTH) * 3;
                timeBuf.append("JanFebMarAprMayJunJulAugSepOctNovDec".
                        substring(monthPos, monthPos + 3));
                timeBuf.append(" " + timeCal.get(Calendar.DAY_OF_MONTH));
                timeBuf.append(", " + timeCal.get(Calendar.YEAR));
                timeBuf.append("  " +
                        Misc.itoa(timeCal.get(Calendar.HOUR_OF_DAY), 2));
                timeBuf.append(":" +
                        Misc.itoa(timeCal.get(Calendar.MINUTE), 2));
                timeBuf.append(":" +
                        Misc.itoa(timeCal.get(Calendar.SECOND), 2));
                timeBuf.append("." +
                        Misc.itoa(timeCal.get(Calendar.MILLISECOND), 3));
                return timeBuf.toString();
        }

	// Convert a number of milliseconds to a string that resembles the
	// Altus Time Command past/next trigger conversion output.
	protected String convertShortTime(long timeInMills) {
                if (timeInMills == 0)
                        return "none";

                // Same layout as convertTime, but it ends at minutes.
                GMTCalendar timeCal = new GMTCalendar(timeInMills);
                StringBuffer timeBuf = new StringBuffer();

                int monthPos = timeCal.get(Calendar.MONTH) * 3;
                timeBuf.append("JanFebMarAprMayJunJulAugSepOctNovDec".
                        substring(monthPos, monthPos + 3));
                timeBuf.append(" " + timeCal.get(Calendar.DAY_OF_MONTH));
                timeBuf.append(", " + timeCal.get(Calendar.YEAR));
                timeBuf.append("  " +
                        Misc.itoa(timeCal.get(Calendar.HOUR_OF_DAY), 2));
                timeBuf.append(":" +
                        Misc.itoa(timeCal.get(Calendar.MINUTE), 2));
                return timeBuf.toString();
        }

	public static boolean extractSystemLog(String sInFile, String sOutFile)
	throws IOException {
		BufferedReader inReader = null;
		BufferedWriter outWriter = null;
		int linesOut = 0;

		// Do not perform extraction if the system log name and
		// extracted name are the same
		if (sInFile.equalsIgnoreCase(sOutFile))
			return false;

		try {
			inReader = new BufferedReader(new FileReader(sInFile));
			// The output file is created or truncated even when no line qualifies and false is
			// returned.
			outWriter = new BufferedWriter(new FileWriter(sOutFile));
			String currentLine;

			while ((currentLine = 
			    inReader.readLine()) != null) {
				if (currentLine.length() <= 0)
					continue;

				StringTokenizer cmdTok =
				    new StringTokenizer(currentLine);
				// Format is DATE TIME TYPE where TYPE = CALL
				// or COMM
				if (cmdTok.countTokens() <= 3)
					continue;

				// Skip DATE TIME of the call log and make
				// sure entry if call log entry
				cmdTok.nextToken();
				cmdTok.nextToken();
				// Only the third token is compared, ignoring case.
				if (!cmdTok.nextToken().equalsIgnoreCase("Call"))
					continue;

				outWriter.write(currentLine);
				outWriter.write("\r\n");
				linesOut++;
			}
		} finally {
			if (inReader != null) {
				try {
					inReader.close();
				} catch (Exception e) {
					// Close failures are reported, not thrown, so an exception from the loop still
					// propagates.
					UserMsg.error(e);
				}
			}

			if (outWriter != null) {
				try {
					outWriter.close();
				} catch (Exception e) {
					UserMsg.error(e);
				}
			}
		}

		// Only return true if this is has lines formatted for a call log
		if (linesOut <= 0)
			return false;
		else
			return true;
	}
}
