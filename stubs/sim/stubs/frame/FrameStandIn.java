/* Stand-in for the Pixer WiFi photo frame (a device no run can have): speaks its LAN protocol on 127.0.0.1; see the class comment. */
package stubs.frame;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Pixer WiFi photo frame, used because the frame is a device that no test or
 * run can have. It speaks the frame's LAN protocol on 127.0.0.1 (the app's fixed port 6000 unless
 * told otherwise):
 * <ul>
 * <li>pairing over TCP: "#SSID#" is answered with its WiFi list (2 ASCII digits N, then N x (32-byte
 * NUL-padded SSID + 1 security type)); it takes the 134-byte "#UPDT#" packet (SSID, password,
 * owner, type, connection token, official flag), sends "#SMAC#" and its 26-byte MAC, takes
 * "#MACS#", then "reboots": it joins the network it was given and tells the server stand-in its
 * MAC, owner and connection token (POST /Device/Join), as a frame joining the cloud does;</li>
 * <li>wake over UDP: "#WAKE#n" is answered with "#WKED#";</li>
 * <li>picture push over TCP: "#file#" + 4-digit name length + 8-digit payload length + name +
 * payload, then "#MOVE#d", answered with a 6-byte acknowledgement. The last picture is kept.</li>
 * </ul>
 * A frame that "never confirms" (confirmCloud=false) pairs on the LAN but never joins the cloud.
 */
public class FrameStandIn {
    public static final int PORT = 6000;

    public final String mac;
    public final String apSsid;
    private final List<String[]> mWifiList = new ArrayList<>();
    private final String mServerUrl;
    private final int mPort;
    public volatile boolean confirmCloud = true;
    // false: the frame takes a picture but never acknowledges it, holding the connection open
    public volatile boolean acknowledgeMove = true;

    private ServerSocket mTcp;
    private DatagramSocket mUdp;
    private volatile boolean mRunning;

    // What the frame was told during pairing
    public volatile String pairedSsid, pairedPassword, pairedOwner, pairedType, connectionToken, officialFlag;
    public volatile boolean macAcknowledged;
    // What it was sent
    public volatile byte[] lastPicture;
    public volatile String lastPictureName;
    public volatile String lastDirection;
    public volatile int wakeCount;

    /**
     * @param mac       the frame's 26-character id, as the frame reports it after "#SMAC#"
     * @param apSsid    the SSID of the frame's own setup access point (contains "Pixer")
     * @param serverUrl base URL of the server stand-in (e.g. http://127.0.0.1:8480/index.php)
     */
    public FrameStandIn(String mac, String apSsid, String serverUrl) {
        this(mac, apSsid, serverUrl, PORT);
    }

    public FrameStandIn(String mac, String apSsid, String serverUrl, int port) {
        this.mac = mac;
        this.apSsid = apSsid;
        mServerUrl = serverUrl;
        mPort = port;
    }

    /** A network the frame sees, type "0" = open, anything else needs a password. */
    public FrameStandIn addWifi(String ssid, String type) {
        mWifiList.add(new String[]{ssid, type});
        return this;
    }

    public synchronized FrameStandIn start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Port 6000 is fixed by the app; another run on this machine may hold it for a while.
        long until = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                mTcp = new ServerSocket();
                mTcp.setReuseAddress(true);
                mTcp.bind(new InetSocketAddress(lo, mPort));
                mUdp = new DatagramSocket(null);
                mUdp.setReuseAddress(true);
                mUdp.bind(new InetSocketAddress(lo, mPort));
                break;
            } catch (IOException e) {
                closeQuietly();
                if (System.currentTimeMillis() > until) throw e;
                try { Thread.sleep(500); } catch (InterruptedException ie) { throw new IOException(ie); }
            }
        }
        mRunning = true;
        Thread t = new Thread(this::acceptLoop, "frame-tcp");
        t.setDaemon(true);
        t.start();
        Thread u = new Thread(this::udpLoop, "frame-udp");
        u.setDaemon(true);
        u.start();
        return this;
    }

    public synchronized void stop() {
        mRunning = false;
        closeQuietly();
    }

    private void closeQuietly() {
        try { if (mTcp != null) mTcp.close(); } catch (IOException ignored) { }
        if (mUdp != null) mUdp.close();
    }

    private void acceptLoop() {
        while (mRunning) {
            try {
                final Socket s = mTcp.accept();
                Thread t = new Thread(() -> serve(s), "frame-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!mRunning) return;
            }
        }
    }

    private void udpLoop() {
        byte[] buf = new byte[64];
        while (mRunning) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                mUdp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                if (msg.startsWith("#WAKE#")) {
                    wakeCount++;
                    byte[] r = "#WKED#".getBytes(StandardCharsets.US_ASCII);
                    mUdp.send(new DatagramPacket(r, r.length, p.getAddress(), p.getPort()));
                }
            } catch (IOException e) {
                if (!mRunning) return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String cmd = readAscii(in, 6);
            if (cmd.equals("#SSID#")) {
                pair(in, out);
            } else if (cmd.equals("#file#")) {
                receivePicture(in, out);
            }
        } catch (IOException e) {
            // the phone went away
        } finally {
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    private void pair(DataInputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        list.write(String.format("%02d", mWifiList.size()).getBytes(StandardCharsets.US_ASCII));
        for (String[] w : mWifiList) {
            byte[] name = new byte[32];
            byte[] b = w[0].getBytes(StandardCharsets.UTF_8);
            System.arraycopy(b, 0, name, 0, Math.min(32, b.length));
            list.write(name);
            list.write(w[1].getBytes(StandardCharsets.US_ASCII), 0, 1);
        }
        out.write(list.toByteArray());
        out.flush();

        byte[] pkt = new byte[134];
        in.readFully(pkt);
        if (!new String(pkt, 0, 6, StandardCharsets.US_ASCII).equals("#UPDT#")) return;
        pairedSsid = field(pkt, 6, 32);
        pairedPassword = field(pkt, 38, 32);
        pairedOwner = field(pkt, 70, 50);
        pairedType = field(pkt, 120, 1);
        connectionToken = field(pkt, 121, 12);
        officialFlag = field(pkt, 133, 1);

        byte[] macBytes = new byte[26];
        byte[] m = mac.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(m, 0, macBytes, 0, Math.min(26, m.length));
        out.write("#SMAC#".getBytes(StandardCharsets.US_ASCII));
        out.write(macBytes);
        out.flush();
        macAcknowledged = readAscii(in, 6).equals("#MACS#");

        // The frame reboots onto the network it was given and reports to the cloud.
        if (macAcknowledged && confirmCloud) {
            Thread t = new Thread(this::joinCloud, "frame-join");
            t.setDaemon(true);
            t.start();
        }
    }

    /** POST /Device/Join to the server stand-in, as a frame joining the cloud. */
    public void joinCloud() {
        try {
            String body = "{\"JsonObject\":{\"MacAddress\":" + quote(mac) + ",\"UserId\":" + quote(pairedOwner)
                    + ",\"ConnectionToken\":" + quote(connectionToken) + ",\"WifiSSID\":" + quote(pairedSsid)
                    + ",\"LocalIP\":\"127.0.0.1\"}}";
            HttpURLConnection c = (HttpURLConnection) new URL(mServerUrl + "/Device/Join").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            c.getOutputStream().close();
            c.getResponseCode();
            c.getInputStream().close();
            c.disconnect();
        } catch (IOException e) {
            // the cloud is unreachable: the app's polling ends on its fail page
        }
    }

    private void receivePicture(DataInputStream in, OutputStream out) throws IOException {
        int nameLen = Integer.parseInt(readAscii(in, 4));
        int len = Integer.parseInt(readAscii(in, 8));
        String name = readAscii(in, nameLen);
        byte[] data = new byte[len];
        in.readFully(data);
        String move = readAscii(in, 7);
        if (move.startsWith("#MOVE#")) {
            lastPictureName = name;
            lastDirection = move.substring(6);
            lastPicture = data;
            if (!acknowledgeMove) {
                in.read();
                return;
            }
            out.write("#MVOK#".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    private static String readAscii(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.US_ASCII);
    }

    private static String field(byte[] pkt, int off, int len) {
        int end = off;
        while (end < off + len && pkt[end] != 0) end++;
        return new String(pkt, off, end - off, StandardCharsets.UTF_8);
    }

    private static String quote(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\');
            b.append(ch);
        }
        return b.append('"').toString();
    }
}
