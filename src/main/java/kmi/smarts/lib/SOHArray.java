package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import kmi.tools.Misc;

// for holding array of strings for SOH handlers
//  to track "longterm" array thru sleep/wake, make
//  a dated value for each 24hr period, and drop all intermediate ones

public class SOHArray
{
	int _count = 0;
	String _filename = null;
	int _maximum = 0;
	int _limit = 0;
	boolean _longterm = false;
	BufferedReader _rfp = null;
	BufferedWriter _wfp = null;
	long _todayStarts = 0;
	float _todayMin = 0;
	float _todayMax = 0;
	boolean _todayFabricated = false;

	/**
	 * Counts the lines of an existing file and takes today's min/max from a matching long-term
	 * entry, then trims the file to limit lines. A missing file leaves the count at 0 and skips
	 * the trim.
	 */
	public SOHArray(String filename, int maximum, int limit, boolean longterm)
	{
		String todayData;

		_filename = filename;
		_maximum = maximum;
		_limit = limit;
		_longterm = longterm;

		// Day number since the epoch. Stored entries hold seconds, so time / 86400 gives the same
		// day number; for example, 172800 is day 2.
		_todayStarts = System.currentTimeMillis() / 86400000;
		_todayMin = Float.MAX_VALUE;
		_todayMax = -Float.MAX_VALUE;
		try
		{
			_rfp = new BufferedReader(new FileReader(_filename));
		}
		catch(FileNotFoundException e)
		{
			_rfp = null;
		}
		if(_rfp != null)
		{
			try
			{
				while((todayData = _rfp.readLine()) != null)
				{
					if(_longterm)
					{
						// pick up today's cached min/max from the stored entries
						StringTokenizer st = new StringTokenizer(todayData, ",");
						if(st.countTokens() == 3)
						{
							long ltTime;
							ltTime = Misc.atol(st.nextToken());
							if((ltTime / 86400) == _todayStarts)
							{
								_todayMin = Misc.atof(st.nextToken());
								_todayMax = Misc.atof(st.nextToken());
							}
						}
					}

					_count++;
				}
			}
			catch(IOException e)
			{
			}

			if(_rfp != null)
			{
				try
				{
					_rfp.close();
					_rfp = null;
				}
				catch(IOException e)
				{
				}
			}

			// trim the stored entries down to the limit
			writeCurrentData();
		}
	}

	public synchronized boolean write(String dataElement)
	{
		// wait until any open read is finished; wait gives up the monitor so closeRead can run
		while(_rfp != null)
		{
			try
			{
				wait(1000);
			}
			catch(InterruptedException e)
			{
			}
		}

		// Long-term entries need exactly three comma-separated fields. Anything else is dropped
		// yet still reported as success.
		if(_longterm)
		{
			// days will not necessarily be in order
			// must keep only the most recent n days worth
			// data will contain three numbers separated by commas: time, min, max
			StringTokenizer st = new StringTokenizer(dataElement, ",");
			if(st.countTokens() != 3)
				return(true);

			long day = Misc.atol(st.nextToken()) / 86400;
			st.nextToken();
			float value = Misc.atof(st.nextToken());

			// _todayStarts and _todayMin/Max are cached to avoid reading from disk every time
			if((_count > 0) && (day == _todayStarts))
			{
				_todayMin = Math.min(_todayMin, value);
				_todayMax = Math.max(_todayMax, value);
				return(true);
			}

			// get it down to the right number of days
			if(!closeWrite())
				return(false);
			// A new day rewrites the file through a .TMP copy. It drops the stored entry for the
			// cached day, appends the cached day's min/max, then starts caching the new day.
			BufferedReader rfp = null;
			File file = new File(_filename);
			String tmpfile = _filename + ".TMP"; //$NON-NLS-1$
			File tmp = new File(tmpfile);
			tmp.delete();
			file.renameTo(tmp);
			try
			{
				rfp = new BufferedReader(new FileReader(tmpfile));
			}
			catch(FileNotFoundException e)
			{
				rfp = null;
			}
			try
			{
				_wfp = new BufferedWriter(new FileWriter(_filename));
				// if going to add entry, just drop off anything over limit
				// if passed limit before, something went WRONG, drop back to limit
				if((rfp != null) && (_count > _maximum))
				{
					// The oldest lines are dropped, down to limit, only once the count has passed
					// maximum.
					while(_count > _limit)
					{
						rfp.readLine();
						_count--;
					}
				}
				// read through temp file, dropping any entries for days that match this one
				String ltData;
				while((rfp != null) && ((ltData = rfp.readLine()) != null))
				{
					StringTokenizer st1 = new StringTokenizer(ltData, ",");
					if(st1.countTokens() != 3)
						continue;

					long ltTime;
					ltTime = Misc.atol(st1.nextToken());
					if((ltTime / 86400) == _todayStarts)
						continue;

					_wfp.write(ltData);
					_wfp.newLine();
				}
				// write updated long-term entry for today
				if((_todayMin != Float.MAX_VALUE) && (_todayMax != -Float.MAX_VALUE))
				{
					_wfp.write("" + (_todayStarts * 86400) + "," + _todayMin + "," + _todayMax); //$NON-NLS-1$ //$NON-NLS-2$
					_wfp.newLine();
				}
				if(rfp != null)
				{
					rfp.close();
					rfp = null;
				}
				_wfp.close();
				_wfp = null;
				tmp.delete();
			}
			catch(IOException e)
			{
				return(false);
			}
			// update the cached min/max
			_todayStarts = day;
			_todayMin = value;
			_todayMax = value;
			_count++;
			return(true);
		}

		// Other entries are appended through a writer kept open between calls. Once the count
		// passes maximum the file is cut back to limit, so its size swings between the two. With
		// limit 100 and maximum 120, the file is trimmed at 121 lines back to 100.
		try
		{
			if(_wfp == null)
				_wfp = new BufferedWriter(new FileWriter(_filename, true));
			if(_wfp == null)
				return(false);
			_wfp.write(dataElement);
			_wfp.newLine();
			_count++;
			if(_count > _maximum)
				writeCurrentData();
		}
		catch(IOException e)
		{
			return(false);
		}
		return(true);
	}

	/**
	 * Closing the writer first flushes buffered lines into the file. The oldest count - limit
	 * lines are skipped, so one pass reads at most limit stored lines.
	 */
	public synchronized boolean openForRead()
	{
		if(_wfp != null)
		{
			try
			{
				_wfp.close();
				_wfp = null;
			}
			catch(IOException e)
			{
				return(false);
			}
		}

		try
		{
			_rfp = new BufferedReader(new FileReader(_filename));
			for(int i = _count; i > _limit; i--)
				_rfp.readLine();
		}
		catch(FileNotFoundException e)
		{
			return(false);
		}
		catch(IOException e)
		{
			return(false);
		}

		// Lets read() hand out the cached day's entry once per pass.
		_todayFabricated = false;
		return(true);
	}

	/**
	 * Returns null when no read is open, at end of file, or on IOException.
	 */
	public String read()
	{
		// advance open rfp to the next line, returning null at eof
		try
		{
			if(_rfp == null)
				return(null);

			String line = _rfp.readLine();
			if(!_longterm)
				return(line); // simple enough

			if(line == null)
			{
				// at end of file, supply today's entry from the cached min/max once
				if(!_todayFabricated && (_todayMin != Float.MAX_VALUE) && (_todayMax != -Float.MAX_VALUE))
				{
					_todayFabricated = true;
					return("" + (_todayStarts * 86400) + "," + _todayMin + "," + _todayMax); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return(null);
			}

			// malformed entries and today's stored entry are skipped
			StringTokenizer st = new StringTokenizer(line, ",");
			if(st.countTokens() != 3)
				return(read()); // just skip this one if not correct
			if((Misc.atol(st.nextToken()) / 86400) == _todayStarts)
				return(read()); // skip must be for today, this is inserted from cached

			return(line);
		}
		catch(IOException e)
		{
		}
		return(null);
	}

	public synchronized boolean closeRead()
	{
		if(_rfp != null)
		{
			try
			{
				_rfp.close();
				_rfp = null;
			}
			catch(IOException e)
			{
				return(false);
			}
		}

		return(true);
	}

	public synchronized boolean closeWrite()
	{
		if(_wfp != null)
		{
			try
			{
				_wfp.close();
				_wfp = null;
			}
			catch(IOException e)
			{
				return(false);
			}
		}

		return(true);
	}

	/**
	 * Keeps only the newest limit lines by renaming the file to .TMP and copying back all but the
	 * first count - limit. For example, 130 lines with limit 100 drop the first 30. Returns false
	 * if the copy cannot be opened or the rewrite fails.
	 */
	public boolean writeCurrentData()
	{
		if(!closeWrite())
			return(false);

		if(_count > _limit)
		{
			// only need to do anything when past the limit for this array
			BufferedReader rfp = null;
			File file = new File(_filename);
			String tmpfile = _filename + ".TMP"; //$NON-NLS-1$
			File tmp = new File(tmpfile);
			tmp.delete();
			file.renameTo(tmp);
			try
			{
				rfp = new BufferedReader(new FileReader(tmpfile));
			}
			catch(FileNotFoundException e)
			{
				return(false);
			}
			try
			{
				_wfp = new BufferedWriter(new FileWriter(_filename));
				while(_count > _limit)
				{
					rfp.readLine();
					_count--;
				}
				String line;
				while((line = rfp.readLine()) != null)
				{
					_wfp.write(line);
					_wfp.newLine();
				}
				rfp.close();
				_wfp.close();
				rfp = null;
				_wfp = null;
				tmp.delete();
			}
			catch(IOException e)
			{
				return(false);
			}
		}

		return(true);
	}

	/**
	 * Closes any open read, then the writer, so buffered lines reach the file.
	 */
	public synchronized void cleanup()
	{
		try
		{
			if(_rfp != null)
			{
				_rfp.close();
				_rfp = null;
			}
		}
		catch(IOException e)
		{
			return;
		}

		if(_longterm)
			write("0,0,0"); //$NON-NLS-1$

		closeWrite();
	}
}
