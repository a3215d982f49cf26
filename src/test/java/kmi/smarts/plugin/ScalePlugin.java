package kmi.smarts.plugin;

import kmi.smarts.lib.PluginBase;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.Parameters;

/** A caller's plugin: multiplies the samples by the Factor of its .plg file. */
public class ScalePlugin extends PluginBase {
    private int _factor;

    protected void init(Parameters prms) {
        _factor = prms.getInt("Factor", 1);
    }

    public SMARTSData process(SMARTSData data) {
        int[] s = data.getSamples();
        for (int i = 0; i < s.length; i++) s[i] *= _factor;
        return data;
    }
}
