package example;

import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.smarts.lib.UserMsgRouter;
import kmi.tools.Misc;

/** Starts the example module system from config/layout.cfg, lets it run, and shuts it down. */
public class Main {
    public static void main(String[] args) throws Exception {
        UserMsgRouter.doSetup();
        SMARTSModuleFactory factory = new SMARTSModuleFactory();
        factory.produce("example.", "config/layout.cfg", 0);
        factory.setDebugMasks("config/debug.cfg");
        factory.enableAll();
        Misc.sleep(3500);
        SMARTSModuleFactory.shutdown();
    }
}
