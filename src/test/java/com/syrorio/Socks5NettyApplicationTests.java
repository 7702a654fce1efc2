/*
 * Starts the whole application on fixed ports and drives it through raw sockets, writing SOCKS5
 * bytes by hand. Logging in as user/pass must succeed, and a wrong password must be refused and
 * the connection closed. A CONNECT must succeed only while something listens on the remote proxy
 * port. Requests sent after the CONNECT must arrive there rewritten, and the response must be
 * relayed back.
 */
package com.syrorio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Nothing listens on 28888 unless a test opens it, which is how the failure case is produced.
 */
@SpringBootTest(properties = {"proxy.port=21080", "proxy.username=user", "proxy.password=pass",
        "proxy.remote.port=28888", "proxy.remote.authorization=Basic dXA6c2VjcmV0"})
class Socks5NettyApplicationTests {

    /** Greets offering only "no authentication", then logs in; returns the login answer. */
    private static byte[] login(Socket socket, String password) throws Exception {
        // Bounds each blocking read, so a missing reply fails the test instead of hanging it.
        socket.setSoTimeout(5000);
        // Version 5, one method, method 0; the server still answers {5, 2}, choosing
        // username/password.
        socket.getOutputStream().write(new byte[]{5, 1, 0});
        assertArrayEquals(new byte[]{5, 2}, socket.getInputStream().readNBytes(2));
        // \1 is the sub-negotiation version and \4 the length of "user"; the password's length
        // goes in as one char, which stays one byte while it is under 128.
        socket.getOutputStream().write(("\1\4user" + (char) password.length() + password).getBytes());
        return socket.getInputStream().readNBytes(2);
    }

    /** Logs in and sends a CONNECT to example.test:8080; returns the reply's status. */
    private static int connect(Socket socket) throws Exception {
        assertArrayEquals(new byte[]{1, 0}, login(socket, "pass"));
        // \14 is 12, the length of "example.test" under address type \3 (domain name); \37\220 is
        // 31·256+144 = 8080. ISO-8859-1 keeps \220 a single byte.
        socket.getOutputStream().write("\5\1\0\3\14example.test\37\220".getBytes("ISO-8859-1"));
        // An IPv4 reply is 10 bytes (4 header, 4 address, 2 port); byte 1 is the status.
        return socket.getInputStream().readNBytes(10)[1];
    }

    @Test
    void wrongPasswordIsRefusedAndClosed() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 21080)) {
            // Status 0xFF refuses the login, and the next read must then hit end of stream.
            assertArrayEquals(new byte[]{1, (byte) 0xFF}, login(socket, "wrong"));
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    void requestIsForwardedToRemoteProxyAndAnswerComesBack() throws Exception {
        // The listener exists before the CONNECT, so the handler's TCP connect completes through
        // the backlog even though accept() comes later.
        try (ServerSocket remote = new ServerSocket(28888); Socket socket = new Socket("127.0.0.1", 21080)) {
            assertEquals(0, connect(socket));
            // Two requests are pipelined in one write; the POST body is "a\n" plus 998 'b's,
            // exactly the 1000 bytes its Content-Length claims.
            socket.getOutputStream().write(("GET /path HTTP/1.1\r\nHost: example.test\r\n"
                    + "Proxy-Authorization: Basic b3RoZXI=\r\n\r\n"
                    + "POST /form HTTP/1.1\r\nContent-Length: 1000\r\n\r\na\n" + "b".repeat(998)).getBytes());
            try (Socket upstream = remote.accept()) {
                upstream.setSoTimeout(5000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(upstream.getInputStream()));
                assertEquals("GET http://example.test:8080/path HTTP/1.1", reader.readLine());
                String headers = "";
                for (String line; !(line = reader.readLine()).isEmpty(); ) {
                    headers += line.toLowerCase() + "\n";
                }
                // Headers were lowercased, so the configured value is matched in lowercase, and
                // the client's own Proxy-Authorization must not get through.
                assertTrue(headers.contains("proxy-authorization: basic dxa6c2vjcmv0\n"), headers);
                assertTrue(!headers.contains("b3rozxi="), headers);
                assertEquals("POST http://example.test:8080/form HTTP/1.1", reader.readLine());
                while (!reader.readLine().isEmpty()) {
                }
                assertEquals("a", reader.readLine());
                // Closing upstream at the end of this block makes the server close the client,
                // which lets readAllBytes return.
                upstream.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
            }
            assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok", new String(socket.getInputStream().readAllBytes()));
        }
    }

    @Test
    void connectFailsWithoutRemoteProxy() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 21080)) {
            // With no listener on 28888, the connect fails, and the reply carries a non-zero
            // status before the close.
            assertNotEquals(0, connect(socket));
            assertEquals(-1, socket.getInputStream().read());
        }
    }
}
