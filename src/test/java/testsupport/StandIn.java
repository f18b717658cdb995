package testsupport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import standin.server.StandInServer;

/**
 * Starts the stand-in web services on the port that the app's central URL strings name, with a
 * fresh store from the seed each time.
 */
public final class StandIn {

    public static final int PORT = 18080;

    private static StandInServer server;

    private StandIn() {
    }

    public static synchronized StandInServer fresh() {
        // Each Robolectric sandbox (another graphics mode, another SDK) loads this class anew; the
        // stopper of the server last started by any sandbox is kept where all of them see it.
        Object other = System.getProperties().remove("standin.stop");
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        try {
            server = StandInServer.start(PORT, Paths.get("stubs/server/seed.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.getProperties().put("standin.stop", (Runnable) server::stop);
        return server;
    }

    /** The running stand-in, or a fresh one when none runs yet. */
    public static synchronized StandInServer running() {
        return server != null ? server : fresh();
    }
}
