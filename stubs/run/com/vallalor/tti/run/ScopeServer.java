// Stands in for the inspection scope's command port: a TCP server on 127.0.0.1, port 8046 (the
// port InspectionScopeActivity uses), taking the "SMPH" commands the app sends, one a connection.
// "SMPH" 1 0 <level> sets the LED level; "SMPH" 1 1 <password bytes, UTF-8, to the end of the
// connection> sets the Wi-Fi password; "SMPH" 2 0 0 asks for the battery, which the scope answers
// with "SMPH" 2 0 <its battery level in percent> (bytes 0-6) before it closes the connection.
// It keeps the LED levels and passwords it was sent. While it is on, the scope's player
// (ShadowScopePlayer) streams from rtsp://127.0.0.1. join() puts the phone on the scope's Wi-Fi.
package com.vallalor.tti.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.vallalor.tti.tools.inspectionscope.InspectionScopeActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScopeServer implements Closeable {

    public static final String ADDRESS = "127.0.0.1";
    public static final int PORT = 8046;
    private static volatile ScopeServer current;

    private final ServerSocket server = new ServerSocket();
    /** The scope's battery level in percent. */
    public volatile int battery;
    public final List<Integer> ledLevels = new CopyOnWriteArrayList<>();
    public final List<String> passwords = new CopyOnWriteArrayList<>();

    private ScopeServer(int battery) throws IOException {
        this.battery = battery;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(ADDRESS), PORT));
        Thread thread = new Thread(this::serve, "ScopeServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Switches a scope on, with its battery at the given level. */
    public static ScopeServer start(int battery) throws IOException {
        current = new ScopeServer(battery);
        return current;
    }

    /** The phone is on this scope's Wi-Fi: the scope, at 127.0.0.1, is its gateway and the scope screen's address. */
    public void join() {
        wifi(0x0100007f);
        RuntimeEnvironment.getApplication().getSharedPreferences(InspectionScopeActivity.class.getName(), Context.MODE_PRIVATE)
                .edit().putString("ipaddress", ADDRESS).commit();
    }

    /** The phone is on a Wi-Fi network whose DHCP gateway is {@code gateway} (0x0100007f is 127.0.0.1). */
    public static void wifi(int gateway) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = gateway;
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
    }

    /** The address of the scope that is on, or null. */
    static String address() {
        return current == null ? null : ADDRESS;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(2000);
                answer(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
            } catch (IOException e) {
                // switched off, or the phone went away in the middle of a command
            }
        }
    }

    private void answer(DataInputStream in, OutputStream out) throws IOException {
        byte[] head = new byte[6];
        in.readFully(head);
        if (!new String(head, 0, 4, StandardCharsets.US_ASCII).equals("SMPH")) return;
        if (head[4] == 1 && head[5] == 0) {
            ledLevels.add((int) in.readByte());
        } else if (head[4] == 1 && head[5] == 1) {
            passwords.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } else if (head[4] == 2) {
            in.readByte();
            out.write(new byte[] {'S', 'M', 'P', 'H', 2, 0, (byte) battery});
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        if (current == this) current = null;
        server.close();
    }
}
