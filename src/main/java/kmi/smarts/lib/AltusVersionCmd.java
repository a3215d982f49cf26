package kmi.smarts.lib;

import java.util.StringTokenizer;

import kmi.tools.Parameters;

/**
 * Performs the VERSION command which return SMARTS version
 * information.  Emulation of an ALTUS command.
 */
public class AltusVersionCmd extends AltusEmulatedCommand {
	
    /**
     * Constructor.
     * 
     * @param s commands's real name in the SMARTSModuleFactory.
     */
	public AltusVersionCmd(String s)
	{
		super(s);
	}

    /**
     * Method inherited from AltusEmulatedCommand. Returns the
     * command's explanatory help text.
     * 
     * @return String a brief explanation of the command's function.
     */
	public String helpString()
	{
		return "Reports version information";
	}
	
    /**
     * Display SMARTS version in the same format as Altus OS or Rock
     */
    public String exec(StringTokenizer args)
    {
       int i;
       String devtype = "?";
       boolean gotone = false;
       Parameters setupParm = RuntimeParams.getParams();
       
       for (i=1; ; i++) {
          if (setupParm.getValue(ParamsList.tokenize("$sta$.Name", "sta", "dig" + i)) == null) {
             break;	// no more digitizers
          }
          
          if (!gotone) {
              gotone = true;
              devtype = setupParm.getValue(ParamsList.tokenize("$sta$.LocalDigitizerType", "sta", "dig" + i), "ROCK");
          }
       }
	   
	   if (RuntimeParams.getParams().getBoolean("Rock", false)) {	// Is Rock board platform?
		  Parameters sndParm;
		  
	      sndParm = new Parameters();
	      sndParm.setValue("Argc", "3");
	      sndParm.setValue("Argv0", "ROCKDSPCMD");
	      sndParm.setValue("Argv1", "0");
	      sndParm.setValue("Argv2", "ver");
	       
		  SMARTSModule.broadcast(sndParm);
	   }
	   
       return devtype + " Digitizer Software " +
               SMARTSVersion.getSWVersionStr() + "\r\n" + 
               "P/N " + SMARTSVersion.getPartNumber() + "\r\n" + 
               "Copyright (c) " + SMARTSVersion.getCopyRightYear() + ", Example Corp." + "\r\n" + 
               "Last Revised: " + SMARTSVersion.getModificationDate() + "\r\n";
    }
   
    /**
     * Requests a delay before the next prompt so that the output
     * triggered by the version broadcast can be displayed.
     * 
     * @return 3000 always
     */
    public int delayPrompt()
    {
    	return 3000;
    }

}
