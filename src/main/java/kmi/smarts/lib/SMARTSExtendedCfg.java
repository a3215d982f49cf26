package kmi.smarts.lib;

import java.util.ArrayList;
import java.util.StringTokenizer;

import kmi.guiutil.GUI;
import kmi.tools.Misc;

public class SMARTSExtendedCfg
{
	// Definition of each entry in list
	private class extendedCfgEntry
	{
		public String _parm;
		public String _type;
		public String _flags;
		public String _limits;
		public String _cfgdefault;
		public String _low;
		public String _hi;
		public int    _decplaces;
		public String _descr;
		public String _help;
		
		public extendedCfgEntry (String parm, String type, String flags, String cfgdef, String low, String hi,
				int decplaces, String descr, String help)
		{
			_parm       = parm;
			_type       = type;
			_limits     = "";
			// Everything from the first '*' on, including the '*', becomes the limits. For example
			// "TA*0-9" gives flags "TA" and limits "*0-9".
			int i = flags.indexOf( '*' );
			if (i >= 0)
			{
				_limits = flags.substring( i );
				_flags  = flags.substring( 0, i );
			} else
			{
				_flags  = flags;
			}
			_cfgdefault = cfgdef;
			_low        = low;
			_hi         = hi;
			_decplaces  = decplaces;
			_descr      = descr;
			_help       = help;
		}
	}
	
	
	ArrayList _list;
	public int     _nonTestCount;		// Count of non Test parameters added by entry()
	public int     _normalParamCount;	// Count of all normal (non special) parameters that aren't KMI only
	public boolean _specialParamsSeen;	// True if any special parameters are seen
	
	
	// Constructor
	public SMARTSExtendedCfg()
	{
		_list = new ArrayList();
		_list.clear();
		_nonTestCount     = 0;
		_normalParamCount = 0;
		_specialParamsSeen = false;
	}
	
	
	// Add an entry to the list
	// This returns true if the entry was successfully added
	public boolean entry(String s)
	{
		// Parse out the parameters to the entry( )
		// There are 11 to 17 tokens including the separators
		StringTokenizer t = new StringTokenizer( s, "|", true );
		// Separators are returned as tokens too. Nine fields with eight separators give 17 tokens
		// at most, and 11 when every optional field is empty, e.g. "p|t||||||h".
		if (t.countTokens() < 11 || t.countTokens() > 17)
		{
			return false;
		}
		String parm  = t.nextToken(); t.nextToken();
		String ptype = t.nextToken(); t.nextToken();
		String pflags= t.nextToken();
		// An empty field leaves its separator as the token just read, so no further separator is
		// skipped.
		if (pflags.equals("|"))	{ pflags  = ""; } else { t.nextToken(); }
		String pcfgd = t.nextToken();
		if (pcfgd.equals("|"))  { pcfgd   = ""; } else { t.nextToken(); }
		String plow  = t.nextToken();
		if (plow.equals("|"))   { plow    = ""; } else { t.nextToken(); }
		String phi   = t.nextToken();
		if (phi.equals("|"))    { phi     = ""; } else { t.nextToken(); }
		// A truncated line is rejected before anything is counted or stored.
		if (!t.hasMoreTokens())
		{
			return false;
		}
		int pplaces  = 0;
		String ppl = t.nextToken();
		if (!ppl.equals("|"))
		{
			pplaces = Misc.atoi( ppl );
			if (!t.hasMoreTokens())
			{
				return false;
			}
			t.nextToken();
		}
		if (!t.hasMoreTokens())
		{
			return false;
		}
		String pdescr = t.nextToken();
		if (pdescr.equals("|")) { pdescr   = ""; }
		else
		{
			if (!t.hasMoreTokens())
			{
				return false;
			}
			t.nextToken();
		}
		if (!t.hasMoreTokens())
		{
			return false;
		}
		String phelp = t.nextToken();
		boolean testFlag = false;
		boolean advFlag  = false;
		boolean dynFlag  = false;
		// If a 'T' is present, then it is only a test parameter if it comes before '*'
		if (pflags.indexOf( 'T' ) >= 0)
		{
			if (pflags.indexOf( '*' ) >= 0)	  // Is * present?
			{
				// Letters after '*' belong to the limits, so a 'T' there does not mark a test
				// parameter.
				if (pflags.indexOf('T') < pflags.indexOf('*'))
				{
					testFlag = true;
				}
			} else
			{
				testFlag = true;				// If * not present, test parameter as 'T' is
			}
		}
		// If a 'A' is present, then it is only an advanced parameter if it comes before '*'
		if (pflags.indexOf( 'A' ) >= 0)
		{
			if (pflags.indexOf( '*' ) >= 0)	  // Is * present?
			{
				if (pflags.indexOf('A') < pflags.indexOf('*'))
				{
					advFlag = true;
				}
			} else
			{
				advFlag = true;				// If * not present, advanced parameter as 'A' is
			}
		}
		// If a 'D' is present, then it is only a dynamic parameter if it comes before '*'
		if (pflags.indexOf( 'D' ) >= 0)
		{
			if (pflags.indexOf( '*' ) >= 0)	  // Is * present?
			{
				if (pflags.indexOf('D') < pflags.indexOf('*'))
				{
					dynFlag = true;
				}
			} else
			{
				dynFlag = true;				// If * not present, dynamic parameter as 'D' is
			}
		}
		// KMI Only parameter processing: append '(KMI only)' to description and help
		if (testFlag)
		{
			// The marker is stored in the text, so title() and help() return it too.
			pdescr = pdescr + " (KMI only)";
			phelp  = phelp + " (KMI only)";
			// A test entry still gets the increment at the end, so its net change to _nonTestCount
			// is zero.
			_nonTestCount--;				// Offset the increment below
			_normalParamCount--;			// decrement normal parameter count
			_specialParamsSeen = true;
		}
		// Advanced parameter processing
		if (advFlag)
		{
			pdescr = pdescr + " (Advanced)";
			phelp  = phelp + " (Advanced)";
			if (!testFlag) _normalParamCount--;	// decrement normal parameter count, once for T and A
			_specialParamsSeen = true;
		}
		
		// Dynamic parameter processing
		if (dynFlag)
		{
			phelp  = phelp + " (Dynamic Parameter)";
		}
		
		// Display an error if non-advanced or non-test (KMI only) parameter seen after a
		// test or advanced parameter
		if (!testFlag && !advFlag && _specialParamsSeen)
		{
			GUI.error( "Normal parameters not allowed after test/advanced parameters" );
			return false;
		}

		_list.add ( new extendedCfgEntry( parm, ptype, pflags, pcfgd, plow, phi,
				pplaces, pdescr, phelp ) );
		// The normal count nets to zero for a test or advanced entry because of the decrements
		// above.
		_normalParamCount++;			// Increment normal parameter count
		_nonTestCount++;				// Increment count of non-test params
		return true;
	}


	// Get parameter information
	public String parm( int index )
	{
		// Indexes follow the order of accepted entry() calls. An out-of-range index throws
		// IndexOutOfBoundsException.
		return ((extendedCfgEntry)_list.get( index ))._parm;
	}
	
	public String cfgdef( int index )
	{
		return ((extendedCfgEntry)_list.get( index ))._cfgdefault;
	}
	
	public String title( int index )
	{
		return ((extendedCfgEntry)_list.get( index ))._descr;
	}
	
	public String help( int index )
	{
		return ((extendedCfgEntry)_list.get( index ))._help;
	}
	
	public String flags( int index )
	{
		return ((extendedCfgEntry)_list.get( index ))._flags;
	}
	
	public String limits( int index )
	{
		return ((extendedCfgEntry)_list.get( index ))._limits;
	}
	
	public String type( int index )
	{
		return ((extendedCfgEntry)_list.get( index ))._type;
	}
	
	public String low( int index )
	{
		return ((extendedCfgEntry)_list.get( index ))._low;
	}
	
	public String hi( int index )
	{
		return ((extendedCfgEntry)_list.get( index ))._hi;
	}
	
	public int decplaces( int index )
	{
		return ((extendedCfgEntry)_list.get( index ))._decplaces;
	}
	
	public int count()
	{
		return _list.size();
	}
	
	public int nonTestCount( )
	{
		return _nonTestCount;
	}
	
	public int normalParamCount()
	{
		return _normalParamCount;
	}
}
