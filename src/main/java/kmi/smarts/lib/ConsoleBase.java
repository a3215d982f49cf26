package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import kmi.tools.DataConnection;
import kmi.tools.SimpleSocket;
import kmi.tools.TCPServer;
import kmi.tools.TCPServiceProvider;
import kmi.tools.UserMsg;

/**
 * A base class for SMARTS modules that implement a console.
 */
public abstract class ConsoleBase extends SMARTSModule {
    
    protected RxWorker _rxWorker = null;
    protected BatchProcessor _batch = new BatchProcessor();
    protected int _tcpPort = 0;
    
    private boolean _echo = true;
    private boolean _autoEcho = true;

    protected Vector _clientList = null;
    private TCPServiceProvider _serviceProvider = new ServiceStarter();
    private TCPServer _tcpServer = null;
        
    
    /**
     * Echo and AutoEcho default to true and the port defaults to 9900. The TCP server runs on its
     * own thread and accepts console connections.
     */
    protected void onCreate() throws SMARTSException {
        
        _echo = getConfig().getBoolean("Echo",true);
        _autoEcho = getConfig().getBoolean("AutoEcho",true);
        _tcpPort = getConfig().getInt("TCPPort",9900);
        
        _clientList = new Vector();
        
        _tcpServer = new TCPServer(_serviceProvider,_tcpPort);
        new Thread(_tcpServer).start();

    }
    

    protected void onInit(){
        
    }
    
    
    abstract protected void onConnect();
    abstract protected void onDisconnect();
    abstract protected void onCommand(String aCmd);
    
    
    protected boolean getEcho(){return(_echo);}
    protected void setEcho(boolean aVal){
        _echo = aVal;
    }
    
    protected boolean getAutoEcho(){return(_autoEcho);}
    protected void setAutoEcho(boolean aVal){
        _autoEcho = aVal;
    }
    
    protected boolean batchOpen(String aFilename){
        return _batch.open(aFilename);
    }
    
    protected boolean batchActive(){
    	return _batch.active();
    }
    
    
    public String getCategory(){
        return("Console");
    }
    
    // Implements a simple batch file processor
    
    class BatchProcessor {
        
        BufferedReader _reader = null;
        String _filename = null;
        boolean _active = false;
        
        public void BatchProcessor(){
            _reader = null;
            _filename = null;
            _active = false;
        }
        
        public boolean open(String aFilename){
            try{
                // A batch still open is closed; its remaining lines are dropped.
                if(_reader != null)try{_reader.close();}catch(IOException e){}
                _reader = new BufferedReader(new FileReader(aFilename));
                _filename = aFilename;
                _active = true;
                return true;
            }catch(IOException e){_reader = null; _filename = null; _active = false; return false;}
        }
        
        public boolean active(){return _active;}
        
        /**
         * Returns the next batch line, skipping lines that start with ";" or "#". A blank line or
         * end of file closes the batch. Returns null when no batch is active.
         */
        public String command(){
            while(_active){
                if(_reader != null){
                    try {
                        String line = _reader.readLine();
                        if(line == null || line.length() <= 0){
                            _reader.close();
                            _reader = null;
                            _filename = null;
                            _active = false;
                            continue;
                        }else{
                            if(line.startsWith(";") || line.startsWith("#"))continue;
                            return line;
                        }
                    }catch(IOException e){_reader = null; _filename = null; _active = false;}
                }
            }
            return null;
        }
        
    }

    
    //-----------------------------------------------------------------
    
    class ServiceStarter implements TCPServiceProvider {
        
        public void provideService(SimpleSocket aConn) {
            
            // Only one console is served at a time: a new connection forces the oldest client off.
            if(_clientList.size() > 0){
                UserMsg.log(getName() + " Logoff forced by new console connection");
                try{
                    ((RxWorker)_clientList.get(0)).disconnect();
                }catch(Exception e){}
            }
            
            // _rxWorker always refers to the newest connection.
            _rxWorker = new RxWorker(ConsoleBase.this, getName(), aConn);
            _clientList.add(_rxWorker);
            _rxWorker.start();
        }
    }

    
    //-----------------------------------------------------------------
    /** The TCPWorker thread.
     *Receive commands from the console.
     *Forwards commands to the module via the "onCommand" method
     */
    
    protected static class RxWorker extends Thread {
        
        private StringBuffer _rxBuf = null;
        private InputStream _inStream = null;
        private int _lastChar = 0;  // for checking two-char termination sequences
        private boolean _loggedIn = false;
        
        protected DataConnection _dataCon = null;
        private final ConsoleBase console;
        
        
        public RxWorker(ConsoleBase base, String aName, DataConnection aDataCon) {
            
            super(aName);
            
            console = base;
            
            _rxBuf = new StringBuffer();
            _inStream = null;
            _lastChar = 0;
            _loggedIn = false;
            _dataCon = null;
            
            _dataCon = aDataCon;
            _loggedIn = false;
        }
        
        public DataConnection connection(){return(_dataCon);}
        public void loggedIn(boolean aVal){_loggedIn=aVal;}
        public boolean loggedIn(){return(_loggedIn);}
        public void close(){
            if(_inStream != null){
                try{_inStream.close(); _inStream = null;}catch(IOException e){}
            }
        }
        
        /**
         * Disconnects and returns at once if the module has quit or is disabled, and onDisconnect
         * is then not called. Otherwise onDisconnect runs exactly once, in the finally block.
         */
        public void run() {
            
            if(console.isQuit()){disconnect();return;}
            if(!console.isEnabled()){disconnect();return;}
            
            try {
                
                _lastChar = 0;
                _inStream = _dataCon.getInputStream();
                UserMsg.log(getName() + " Connected: " + _dataCon.toString());
                console.onConnect();
                
                // Each connection gets a fresh batch processor, so a batch from an earlier session
                // does not continue; that batch's file is closed.
                if(console._batch._reader != null)try{console._batch._reader.close();}catch(IOException e){}
                this.console._batch = console.new BatchProcessor();
                
                while(!console.isQuit() && _dataCon.isConnected()){
                    
                    //command() returns null if there is no active batch file
                    String aRxData = console._batch.command();
                    
                    // An active batch takes priority over socket input. Batch lines are echoed
                    // only when echo is on.
                    if(aRxData == null){
                        aRxData = getLine(false);
                    }else{
                        if(_loggedIn){
                            if(console._echo)tx(aRxData + "\r\n");
                        }else{
                            //batch commands are refused before login
                            aRxData = null;
                        }
                    }
                    
                    if(aRxData != null){
                        console.onCommand(aRxData);
                    }else{
                        // A null line ends the session. This happens at end of stream, on quit or
                        // disconnect, or when a batch line arrives before login.
                        return;
                    }
                    
                }
                
            } catch(Exception e) {
                // Errors after a quit or disconnect are expected and are not logged.
                if(console.isQuit() || !_dataCon.isConnected())return;
                UserMsg.error(getName() + ": " + e.getMessage());
            } finally {
                disconnect();
                UserMsg.log(getName() + " Disconnected.");
                console.onDisconnect();
            }
        }
        
        
        /**
         * This can run more than once, from tx and from run's finally block. Each step tolerates a
         * connection that is already closed.
         */
        public void disconnect(){
            close();
            interrupt();
            if(_dataCon != null){
                _dataCon.disconnect();
            }
            console._clientList.remove(this);
        }
        
        public void errorMsg(String aMsg){
            tx("\r\nERROR\r\n" + aMsg + "\r\n");
        }
        
        public void prompt(){
            byte prompt1[] = {'>',' '};
            // Without echo, the typed line ending was not sent back, so the prompt starts on a new
            // line with CR LF.
            byte prompt2[] = {13,10,'>',' '};
            if(console._echo){
                tx(prompt1);
            }else{
                tx(prompt2);
            }
        }
        
        public void tx(String aMsg){ tx(aMsg.getBytes()); }
        
        /**
         * A failed write ends the session. The error is logged only when debug mask bit 1 is set.
         */
        public void tx(byte[] aMsgBytes) {
            if(console.isQuit())return;
            if(!_dataCon.isConnected())return;
            try{
                _dataCon.getOutputStream().write(aMsgBytes);
                _dataCon.getOutputStream().flush();
            }catch(IOException e){
                if(console.isDebugMask(1)){
                    UserMsg.error(getName() + ": " + e.getMessage());
                }
                disconnect();
            }
        }
        
        // Clear the  incoming data
        public void flushIncoming() {
            try{rxFlushIncoming();}catch(IOException e){}
        }
        
        public void rxFlushIncoming() throws IOException
        {
            // Don't block, just flush whatever is in the input queue
            int avail = _inStream.available();
            for(;avail>0;avail--){
                _inStream.read();
            }
        }
        
        public boolean isIncoming() {
            // An error reports true so that rxInputCheck tries a read, and that read then returns
            // -1.
            try{return rxIsIncoming();}catch(IOException e){ return true;}
        }
        
        public boolean rxIsIncoming() throws IOException {
            // Got a character?
            if(_inStream.available()>0){
                return true;
            }
            return false;
        }
        
        /**
         * Reads one character without blocking, or returns -1 when nothing is waiting.
         */
        public int rxInputCheck() {
            if(_inStream!=null && isIncoming()){
                try{return _inStream.read();}catch(IOException ie){return -1;}
            }
            return -1; //no character received
        }
        
        /**
         * Reads up to a CR or LF and keeps only printable ASCII. Returns null when there is no
         * stream, at end of stream, or when quit or disconnect cuts the line short. When
         * aAbortIsChar is true, CTRL-C throws instead.
         */
        public String getLine(boolean aAbortIsChar) throws IOException {
            
            int aChar = 0;
            boolean aEchoNeeded = false;
            
            _rxBuf.setLength(0);
            
            if(_inStream == null)return null;
            
            // Zeroing aChar when a LF is dropped keeps the loop running after the skipped half of
            // a CR LF.
            while(!console.isQuit() && _dataCon.isConnected() && (aChar!=13 && aChar!=10)){
                
                aChar = _inStream.read(); //throws IOException
                
                //EOF
                if(aChar==-1){
                    return null;
                }
                
                //discard lf if this is the second half of a cr-lf sequence
                if(aChar==10 && _lastChar==13){
                    aChar = 0;
                    continue;
                }
                
                //Skip escape sequences
                //ESC [ x --> 2 byte sequence
                else if(aChar==27){
                    // Every escape is treated as exactly three bytes, so an arrow key (ESC [ A) is
                    // dropped whole.
                    _inStream.read();
                    _inStream.read();
                    continue;
                }
                
                //Handle echo commands
                else if(console._autoEcho && aChar==IAC_CMD_RAW){
                    int aEchoFlag = _inStream.read();
                    int aEchoCmd = _inStream.read();
                    if(aEchoFlag==IAC_DO_RAW && aEchoCmd==IAC_ECHO) console._echo = true;
                    if(aEchoFlag==IAC_DONT_RAW && aEchoCmd==IAC_ECHO) console._echo = false;
                    continue;
                }
                
                // search for user abort
                else if (aAbortIsChar && aChar == 3 /* abort */)
                    throw new IOException("User aborted with CTRL-C");
                
                //Build the command string
                
                if(aChar>=' ' && aChar<='~'){
                    //Only allow printable char's to be entered into the command buffer
                    _rxBuf.append((char)(aChar&0xff));
                    aEchoNeeded=true;
                }
                
                else if(aChar==8 /*bs*/){
                    //implement rudimentary backspace handling
                    if(_rxBuf.length() > 0){
                        _rxBuf.setLength(_rxBuf.length()-1);
                        if(console._echo && _loggedIn){
                            _dataCon.getOutputStream().write(aChar);
                            _dataCon.getOutputStream().write(' ');
                            _dataCon.getOutputStream().flush();
                        }
                    }
                    aEchoNeeded = true;
                }
                
                //echo accepted characters and line terminators
                if(console._echo && _loggedIn && (aEchoNeeded || aChar == 13 || aChar == 10) ){
                    aEchoNeeded = false;
                    _dataCon.getOutputStream().write(aChar);
                    if(aChar==13) _dataCon.getOutputStream().write(10);
                    _dataCon.getOutputStream().flush();
                }
                
            } //while
            
            // This is remembered so the next call can drop the LF of a CR LF split across calls.
            _lastChar = aChar;
            
            if(aChar!=13 && aChar!=10)return null;
            return _rxBuf.toString();
        }
        
    } // end of class : RxWorker
    
    
    // Def's for the Telnet option and command control bytes
    
    protected static final byte IAC_CMD        = (byte)255;
    /**
     * The _RAW int forms compare directly with InputStream.read() results of 0-255, where the byte
     * form of 255 would be -1.
     */
    protected static final int IAC_CMD_RAW     = 255;
    
    protected static final byte IAC_WILL       = (byte)251;
    protected static final int IAC_WILL_RAW    = 251;
    
    protected static final byte IAC_WONT       = (byte)252;
    protected static final int IAC_WONT_RAW    = 252;
    
    protected static final byte IAC_DO         = (byte)253;
    protected static final int IAC_DO_RAW      = 253;
    
    protected static final byte IAC_DONT       = (byte)254;
    protected static final int IAC_DONT_RAW    = 254;
    
    
    protected static final byte IAC_BINARY     = (byte)0;    // RFC 856
    protected static final byte IAC_ECHO       = (byte)1;    // RFC 857
    protected static final byte IAC_SUPRGOAHEAD= (byte)3;    // RFC 858
    protected static final byte IAC_STATUS     = (byte)5;    /* get or rx remote status */
    protected static final byte IAC_TIMEMARK   = (byte)6;    // RFC 860
    protected static final byte IAC_TERMTYPE   = (byte)24;   // RFC 1091
    protected static final byte IAC_WINSIZE    = (byte)31;   // RFC 1073
    protected static final byte IAC_TERMSPD    = (byte)32;   // RFC 1079
    protected static final byte IAC_RMTFLOW    = (byte)33;   // RFC 1372
    protected static final byte IAC_LINEMODE   = (byte)34;   // RFC 1184
    protected static final byte IAC_ENVVARS    = (byte)36;   // RFC 1572
    
    // Telnet command register - RFC 854
    //
    //  Byte    Function                        Possible Value(s)
    //  -------------------------------------------------------
    //  251     WILL Option code                0, 1, 3, 5, 6, 24, 31, 32, 33, 34, 36
    //  252     WONT Option code
    //  253     DO   Option code
    //  254     DONT Option code
    
    //  Option code     Corresponding Value
    //      0                   <binary>               (RFC 856)
    //      1                   <echo>                 (RFC 857)
    //      3                   <suppress goahead>     (RFC 858)
    //      5                   <status>
    //      6                   <timing mark>          (RFC 860)
    //     24                   <terminal type>        (RFC 1091)
    //     31                   <window size>          (RFC 1073)
    //     32                   <terminal speed>       (RFC 1079)
    //     33                   <rem flow control>     (RFC 1372)
    //     34                   <line mode>            (RFC 1184)
    //     36                   <curr env vars>        (RFC 1572)
    //
    
}
