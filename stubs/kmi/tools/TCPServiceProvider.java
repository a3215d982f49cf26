package kmi.tools;

/** Serves one connection that a TCPServer accepted. */
public interface TCPServiceProvider {
    void provideService(SimpleSocket connection);
}
