/*
 * Keeps an ordered registry of module descriptions, each added through entry and then addressed
 * only by its position in the list. Each entry holds text fields, publish and subscribe strings
 * parsed once into token lists, three optional extended configuration sets, and usage limits with
 * a live usage counter. Callers read fields by index, read configuration parameters by kind and
 * index, and keep the counter within limits by calling checkBeforeAdjust before adjustInstance.
 * init empties the registry, so any index held from before then points at nothing or at a later
 * entry.
 */
package kmi.smarts.lib;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SMARTSModuleDescriptor
{

    /**
     * Appends, so the new entry's index equals count() before the call, and duplicates are not
     * detected. Subscriptions are parsed and filtered here, so the advance level in force at this
     * call decides which ones are kept.
     */
    public void entry(String type, String category, String descr, String help, String publishes, String subscribes, SMARTSExtendedCfg smartscfg, SMARTSExtendedCfg hardwarecfg, SMARTSExtendedCfg modulecfg, int maxUses, int minUses, String abbreviation, String pluginfiles)
    {
        _list.add(new mdescrEntry(type, category, descr, help, publishes, subscribes, smartscfg, hardwarecfg, modulecfg, maxUses, minUses, abbreviation, pluginfiles));
    }

    public void init()
    {
        _list.clear();
    }

    public String type(int index)
    {
        return ((mdescrEntry)_list.get(index))._type;
    }

    public String descr(int index)
    {
        return ((mdescrEntry)_list.get(index))._descr;
    }

    public String help(int index)
    {
        return ((mdescrEntry)_list.get(index))._help;
    }

    public String category(int index)
    {
        return ((mdescrEntry)_list.get(index))._category;
    }

    public int candCount(int index)
    {
        // Counts only the subscriptions kept after filtering, so valid candIndex values for
        // candCategory and candType run from 0 to this count minus one.
        return ((mdescrEntry)_list.get(index))._subscribes.count();
    }

    public String candCategory(int index, int candIndex)
    {
        return ((mdescrEntry)_list.get(index))._subscribes.category(candIndex);
    }

    public String candType(int index, int candIndex)
    {
        return ((mdescrEntry)_list.get(index))._subscribes.type(candIndex);
    }

    public int pubsCount(int index)
    {
        return ((mdescrEntry)_list.get(index))._publishes.count();
    }

    /**
     * pubIndex runs from 0 to pubsCount(index) minus one; tokens come back exactly as written in
     * the publishes string.
     */
    public String pubsSelect(int index, int pubIndex)
    {
        return ((mdescrEntry)_list.get(index))._publishes.entry(pubIndex);
    }

    /**
     * Returns 0 both when kind is not one of the three known values and when the entry was given a
     * null set for that kind.
     */
    public int extCfgCount(int kind, int index)
    {
        SMARTSExtendedCfg extCfg = extendedList(kind, index);
        if(extCfg != null)
        {
            return extCfg.count();
        } else
        {
            return 0;
        }
    }

    public int extEditableCfgCount(int kind, int index)
    {
        SMARTSExtendedCfg extCfg = extendedList(kind, index);
        if(extCfg != null)
        {
            // Three tiers by advance level: with neither the tests nor the advanced-params bit set
            // only normal parameters count; with advanced params but not tests the non-test ones
            // count; with the tests bit set everything counts, whatever the advanced bit.
            if((SMARTSCfgSupport.getAdvanceLevel() & SMARTSCfgSupport.ADV_TESTS) == 0 && (SMARTSCfgSupport.getAdvanceLevel() & SMARTSCfgSupport.ADV_ADVPARAMS) == 0)
                return extCfg.normalParamCount();
            if((SMARTSCfgSupport.getAdvanceLevel() & SMARTSCfgSupport.ADV_TESTS) == 0)
                return extCfg.nonTestCount();
            else
                return extCfg.count();
        } else
        {
            return 0;
        }
    }

    /**
     * These per-parameter accessors have no null guard, so they need a kind and entry for which
     * extCfgCount is non-zero, otherwise extendedList returns null and the call throws
     * NullPointerException.
     */
    public String extParam(int kind, int index, int param)
    {
        return extendedList(kind, index).parm(param);
    }

    public String extTitle(int kind, int index, int param)
    {
        return extendedList(kind, index).title(param);
    }

    public String extHelp(int kind, int index, int param)
    {
        return extendedList(kind, index).help(param);
    }

    public String extType(int kind, int index, int param)
    {
        return extendedList(kind, index).type(param);
    }

    public String extLowRange(int kind, int index, int param)
    {
        return extendedList(kind, index).low(param);
    }

    public String extHighRange(int kind, int index, int param)
    {
        return extendedList(kind, index).hi(param);
    }

    public int extDecPlaces(int kind, int index, int param)
    {
        return extendedList(kind, index).decplaces(param);
    }

    public String extFlags(int kind, int index, int param)
    {
        // Upper-cased, so callers see flags in one case whatever case the configuration used.
        return extendedList(kind, index).flags(param).toUpperCase();
    }

    public String extLimits(int kind, int index, int param)
    {
        // Upper-cased like extFlags.
        return extendedList(kind, index).limits(param).toUpperCase();
    }

    public String extDefault(int kind, int index, int param)
    {
        return extendedList(kind, index).cfgdef(param);
    }

    // kind: 0 = SMARTS, 1 = hardware, 2 = module configuration
    public SMARTSExtendedCfg extendedList(int kind, int index)
    {
        // Any kind other than the three constants falls through to the null return.
        switch(kind)
        {
        case SMARTSCfgSupport.SMARTS:
            return ((mdescrEntry)_list.get(index))._smartscfg;

        case SMARTSCfgSupport.HARDWARE:
            return ((mdescrEntry)_list.get(index))._hardwarecfg;

        case SMARTSCfgSupport.MODULE:
            return ((mdescrEntry)_list.get(index))._modulecfg;
        }
        return null;
    }

    public boolean checkBeforeAdjust(int index, int delta)
    {
        // A negative maxUses means no upper limit and a minUses of zero or less means no lower
        // limit. Example: max 2, current 2, delta 1 gives 3 > 2, so false; min 1, current 1, delta
        // -1 gives 0 < 1, so false.
        int newUses = ((mdescrEntry)_list.get(index))._currentUses + delta;
        if(((mdescrEntry)_list.get(index))._maxUses >= 0 && newUses > ((mdescrEntry)_list.get(index))._maxUses)
            return false;
        if(((mdescrEntry)_list.get(index))._minUses > 0 && newUses < ((mdescrEntry)_list.get(index))._minUses)
            return false;
        else
            return true;
    }

    /**
     * Applies delta with no limit check, so the counter can move outside the limits unless
     * checkBeforeAdjust approved the same delta first.
     */
    public void adjustInstance(int index, int delta)
    {
        ((mdescrEntry)_list.get(index))._currentUses += delta;
    }

    public int instanceCount(int index)
    {
        return ((mdescrEntry)_list.get(index))._currentUses;
    }

    public boolean checkMaxUsage(int index)
    {
        // Same upper-limit rule as checkBeforeAdjust, applied to the current count; always true
        // when maxUses is negative.
        if(((mdescrEntry)_list.get(index))._maxUses >= 0 && ((mdescrEntry)_list.get(index))._currentUses > ((mdescrEntry)_list.get(index))._maxUses)
            return false;
        else
            return true;
    }

    public int getMaxUses(int index)
    {
        return ((mdescrEntry)_list.get(index))._maxUses;
    }

    public boolean checkMinUsage(int index)
    {
        // Since the counter starts at 0, an entry with minUses 1 fails this check until
        // adjustInstance raises its count.
        if(((mdescrEntry)_list.get(index))._minUses > 0 && ((mdescrEntry)_list.get(index))._currentUses < ((mdescrEntry)_list.get(index))._minUses)
            return false;
        else
            return true;
    }

    public String abbrev(int index)
    {
        return ((mdescrEntry)_list.get(index))._abbreviation;
    }

    public String pluginfiles(int index)
    {
        return ((mdescrEntry)_list.get(index))._pluginfiles;
    }

    public int count()
    {
        return _list.size();
    }

    public SMARTSModuleDescriptor()
    {
        // The raw list holds only mdescrEntry objects, which is why every accessor casts what it
        // gets.
        _list = new ArrayList();
    }

    /**
     * Parsed subscription list of one entry, held as category and type pairs.
     */
    private class candidate
    {


        public String category(int i)
        {
            return ((subEntry)_list.get(i))._category;
        }

        public String type(int i)
        {
            return ((subEntry)_list.get(i))._type;
        }

        public int count()
        {
            return _list.size();
        }

        ArrayList _list;

        /**
         * One subscription; category is "*" when the token carried no category.
         */
        private class subEntry
        {

            public String _category;
            public String _type;

            public subEntry(String category, String type)
            {
                _category = category;
                _type = type;
            }
        }


        // Tokens are "category~type" or just "type" (category "*");
        // "BeginTest" is only kept when the 0x4000 advance level bit is set.
        public candidate(String subscribes)
        {
            _list = new ArrayList();
            _list.clear();
            // The default delimiters split on whitespace, so the subscribes string is a
            // whitespace-separated token list.
            StringTokenizer st = new StringTokenizer(subscribes);
            int tokenCount = st.countTokens();
            for(int i = 0; i < tokenCount; i++)
            {
                String token = st.nextToken();
                // The BeginTest match ignores case, and a dropped token leaves no gap in the
                // indices.
                if(!token.equalsIgnoreCase("BeginTest") || (SMARTSCfgSupport.getAdvanceLevel() & SMARTSCfgSupport.ADV_TESTS) != 0)
                {
                    StringTokenizer parts = new StringTokenizer(token, "~", false);
                    // A token with more than two parts keeps only the first two, so "a~b~c" gives
                    // category "a" and type "b"; "~x" yields one part and becomes category "*"
                    // with type "x".
                    if(parts.countTokens() > 1)
                    {
                        String category = parts.nextToken();
                        String type = parts.nextToken();
                        _list.add(new subEntry(category, type));
                    } else
                    {
                        _list.add(new subEntry("*", parts.nextToken()));
                    }
                }
            }

        }
    }


    /**
     * Parsed publication list of one entry; unlike candidate, tokens are neither split on "~" nor
     * filtered.
     */
    private class publication
    {


        public publication(String publishes)
        {
            _list = new ArrayList();
            _list.clear();
            StringTokenizer st = new StringTokenizer(publishes);
            int tokenCount = st.countTokens();
            for(int i = 0; i < tokenCount; i++)
            {
                String token = st.nextToken();
                _list.add(token);
            }

        }

        public int count()
        {
            return _list.size();
        }

        public String entry(int i)
        {
            return (String)_list.get(i);
        }

        ArrayList _list;
    }


    private class mdescrEntry
    {

        public String _type;
        public String _descr;
        public String _help;
        public String _category;
        public publication _publishes;
        public candidate _subscribes;
        public SMARTSExtendedCfg _smartscfg;
        public SMARTSExtendedCfg _hardwarecfg;
        public SMARTSExtendedCfg _modulecfg;
        public int _maxUses;
        public int _minUses;
        public String _abbreviation;
        public String _pluginfiles;
        public int _currentUses;

        /**
         * The publishes and subscribes strings are tokenized right here, and the usage counter
         * starts at zero.
         */
        public mdescrEntry(String type, String category, String descr, String help, String publishes, String subscribes, SMARTSExtendedCfg smartscfg, SMARTSExtendedCfg hardwarecfg, SMARTSExtendedCfg modulecfg, int maxUses, int minUses, 
                String abbreviation, String pluginfiles)
        {
            _type = type;
            _descr = descr;
            _help = help;
            _category = category;
            _publishes = new publication(publishes);
            _subscribes = new candidate(subscribes);
            _smartscfg = smartscfg;
            _hardwarecfg = hardwarecfg;
            _modulecfg = modulecfg;
            _maxUses = maxUses;
            _minUses = minUses;
            _abbreviation = abbreviation;
            _pluginfiles = pluginfiles;
            _currentUses = 0;
        }
    }


    /**
     * Shared by all outer methods; an entry's position in this list is the index every accessor
     * takes.
     */
    ArrayList _list;
}
