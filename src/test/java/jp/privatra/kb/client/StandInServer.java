/*
 * Runs a ManagementServer, found by class name at run time, for a test. The constructor calls its
 * static start(File, int), and every other method calls the same-named no-argument method on the
 * object that start returned. A failure in any of those calls is rethrown as an
 * IllegalStateException that wraps the cause.
 */
package jp.privatra.kb.client;

import org.json.JSONObject;

import java.io.File;

/**
 * Starts stubs/server/ManagementServer (the stand-in of the management server and relay) for a
 * test. ManagementServer is in the default package, which a named package cannot import, so it is
 * reached by name.
 */
public class StandInServer {

    private final Object server;

    /** Starts it on a free port with the given settings file. */
    public StandInServer(File settingsJson) throws Exception {
        // Port 0 lets the server take a free port, which getPort reads back.
        server = Class.forName("ManagementServer").getMethod("start", File.class, int.class)
                .invoke(null, settingsJson, 0);
    }

    public int getPort() {
        return (Integer) call("getPort");
    }

    /** The live settings: a change shows in the next answer. */
    public JSONObject getSettings() {
        return (JSONObject) call("getSettings");
    }

    public void stop() {
        call("stop");
    }

    private Object call(String name) {
        try {
            return server.getClass().getMethod(name).invoke(server);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
