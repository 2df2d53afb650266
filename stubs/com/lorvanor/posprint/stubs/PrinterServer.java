// Stand-in for a network thermal printer: takes raw ESC/POS over TCP (as on port 9100) and keeps
// the bytes that each connection sent, one ticket a connection.
// Start by hand: java stubs/com/lorvanor/posprint/stubs/PrinterServer.java [port]
// (prints each ticket's text as it arrives).
package com.lorvanor.posprint.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class PrinterServer {
    private final ServerSocket server;
    private final Thread serving;
    private final List<byte[]> tickets = new ArrayList<>();
    private boolean printing;

    /** Listens on 127.0.0.1:port (0 picks a free port). */
    public PrinterServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        serving = new Thread(this::serve, "printer-stand-in");
        serving.setDaemon(true);
        serving.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Waits up to timeoutMs for at least count tickets, and returns those received. */
    public synchronized List<byte[]> awaitTickets(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (tickets.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(tickets);
    }

    /** Stops listening; returns once the serving thread, which holds the socket while it waits, has ended. */
    public void stop() throws IOException, InterruptedException {
        server.close();
        serving.join();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                received(in.readAllBytes());
            } catch (IOException e) {
                // closed, or the client dropped: wait for the next connection
            }
        }
    }

    private synchronized void received(byte[] ticket) {
        tickets.add(ticket);
        notifyAll();
        if (printing) System.out.println("--- ticket (" + ticket.length + " bytes)\n" + text(ticket));
    }

    /** The ticket's printable text, ESC/POS commands left out. */
    private static String text(byte[] ticket) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ticket.length; i++) {
            int b = ticket[i] & 0xFF;
            if ((b == 0x1B || b == 0x1D) && i + 1 < ticket.length) {
                int cmd = ticket[i + 1];
                i += cmd == '@' ? 1 : cmd == 'V' ? 3 : 2; // ESC @; GS V m n; ESC/GS x n
            } else if (b == '\n' || (b >= 0x20 && b < 0x7F)) {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        PrinterServer printer = new PrinterServer(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
        printer.printing = true;
        System.out.println("Printer stand-in on 127.0.0.1:" + printer.port());
        Thread.currentThread().join(); // serves until stopped (Ctrl-C)
    }
}
