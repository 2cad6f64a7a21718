/*
 * Stand-in network guard (harness, not the app): no run may reach beyond 127.0.0.1, yet the app
 * fetches store pages (FirstScreenActivity's version check) and icon URLs from the internet. Once
 * installed, every connection java.net would make to another host goes through a "proxy" on
 * 127.0.0.1 that closes each connection at once, so the app sees the fetch fail (its own failure
 * path) and nothing leaves the machine. 127.0.0.1/localhost go direct, as the JDK's
 * http.nonProxyHosts default does. PixerServer.start installs it.
 */
package stubs.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

public class LoopbackOnly extends ProxySelector {
    private static LoopbackOnly sInstalled;
    private final Proxy mDeadEnd;

    private LoopbackOnly(int port) {
        mDeadEnd = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public static synchronized void install() throws IOException {
        if (sInstalled != null) {
            return;
        }
        final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = ss.accept()) {
                    // closed at once: the fetch fails
                } catch (IOException e) {
                    return;
                }
            }
        }, "LoopbackOnly");
        t.setDaemon(true);
        t.start();
        sInstalled = new LoopbackOnly(ss.getLocalPort());
        ProxySelector.setDefault(sInstalled);
    }

    @Override
    public List<Proxy> select(URI uri) {
        String host = uri.getHost();
        if (host == null || host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost") || host.equals("[::1]")) {
            return Collections.singletonList(Proxy.NO_PROXY);
        }
        System.out.println("[LoopbackOnly] blocked " + uri);
        return Collections.singletonList(mDeadEnd);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
    }
}
