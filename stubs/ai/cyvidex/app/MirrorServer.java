package ai.cyvidex.app;

import java.io.File;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;

/**
 * Stand-in for the model mirrors, which can't be reached here: Jetty's ResourceHandler serves a
 * folder's files as they are on 127.0.0.1 at a free port (Range requests answered 206, 404 for
 * what isn't there). The app reaches it only through its mirrors.txt setting.
 */
final class MirrorServer {
    /** The stand-in model repositories, one folder each, under the name the app puts in the URL. */
    static final File FOLDER = new File("stubs/mirror");

    private MirrorServer() {
    }

    /** Serves FOLDER; returns the mirrors.txt line that points the app at it. */
    static String start() throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ResourceHandler files = new ResourceHandler();
        files.setBaseResourceAsString(FOLDER.getAbsolutePath());
        files.setDirAllowed(false);
        server.setHandler(files);
        server.start();
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
            + "/%s/%s 本机";
    }
}
