/*
 * Stand-in, not the real thing: the account server that the app reaches at ApiUtils.BASE_URL. It
 * signs users in, hands out and checks session tokens, links a user to a Raspberry by its id and
 * tells the Raspberry's address, all from in-memory state seeded with one user, "usuario" with
 * the password "clave123", and one Raspberry. The app finds it through the JVM's HTTPS proxy
 * setting (https.proxyHost, https.proxyPort), which usingAsProxy() points at a tunnel here: it
 * takes the CONNECT, speaks TLS with the certificate in stubs/account-server.p12 (made for the
 * account server's host name, and made the JVM's trust store) and hands the plain requests on.
 */
package com.ralvadex.iotgroup.swithome.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AccountServer extends StandInServer {

    public static final String USER = "usuario";
    public static final String PASSWORD = "clave123";

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> linkedServers = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final RaspberryServer raspberry;
    private ServerSocket tunnel;
    /** The app's connections to the tunnel, which stop() ends so that none carries a request to a stopped server. */
    private final Set<Socket> tunnelled = ConcurrentHashMap.newKeySet();

    /** @param linked whether the seeded user starts linked to the Raspberry */
    public AccountServer(RaspberryServer raspberry, boolean linked) throws IOException {
        super("/index.php/");
        this.raspberry = raspberry;
        raspberry.accounts = this;
        passwords.put(USER, PASSWORD);
        if (linked) {
            linkedServers.put(USER, raspberry.id());
        }
    }

    /** Points the JVM's HTTPS proxy, which the app's calls to the account server go through, here. */
    public AccountServer usingAsProxy() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/account-server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", "stubs/account-server.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        Thread accepting = new Thread(() -> {
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    tunnelled.add(client);
                    new Thread(() -> tunnelOne(client, tls.getSocketFactory())).start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accepting.setDaemon(true);
        accepting.start();
        return this;
    }

    /** Answers one CONNECT, then carries the decrypted requests to the plain server and back. */
    private void tunnelOne(Socket client, SSLSocketFactory tls) {
        String[] hostAndPort = address().split(":");
        try (Socket plain = new Socket(hostAndPort[0], Integer.parseInt(hostAndPort[1]))) {
            client.setTcpNoDelay(true);
            plain.setTcpNoDelay(true);
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
            SSLSocket secure = (SSLSocket) tls.createSocket(client, hostAndPort[0], client.getPort(), true);
            secure.setUseClientMode(false);
            Thread back = new Thread(() -> carry(plain, secure));
            back.start();
            carry(secure, plain);
            back.join();
        } catch (Exception closed) {
            // The app or the server closed its side
        } finally {
            tunnelled.remove(client);
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Copies one direction until it ends, then closes both sides, as the connection is over. */
    private static void carry(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException closed) {
            // The other direction ended the connection
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void stop() {
        super.stop();
        try {
            if (tunnel != null) {
                tunnel.close();
            }
            for (Socket client : tunnelled) {
                client.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** The user a token was given to, or null. */
    public synchronized String userOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    public synchronized String linkedServer(String user) {
        return linkedServers.get(user);
    }

    @Override
    protected Map<String, Object> answer(String endpoint, Map<String, String> fields, String token) {
        if (endpoint.equals("users/login.json")) {
            String user = fields.get("name");
            if (user == null || !fields.getOrDefault("pass", "").equals(passwords.get(user))) {
                return reply(401, "Usuario o contraseña incorrectos");
            }
            String newToken = UUID.randomUUID().toString();
            tokens.put(newToken, user);
            return reply(200, "Bienvenido " + user, "token", newToken);
        }
        String user = userOf(token);
        if (user == null) {
            return reply(401, "Sesión no válida, vuelva a entrar");
        }
        String linked = linkedServers.get(user);
        switch (endpoint) {
            case "base/default_auth.json":
                return reply(200, "Sesión válida");
            case "switchome/userServer.json":
                return linked == null ? reply(404, "No tiene ningún servidor asociado")
                        : reply(200, "Servidor asociado", "raspberry", raspberryOf(linked));
            case "switchome/addUSER.json":
                if (!raspberry.id().equals(fields.get("id"))) {
                    return reply(404, "No existe ningún servidor con ese número");
                }
                linkedServers.put(user, raspberry.id());
                return reply(200, "Servidor asociado", "raspberry", raspberryOf(raspberry.id()));
            case "switchome/singleIp.json":
                return linked == null || !linked.equals(fields.get("id"))
                        ? reply(404, "El servidor no está asociado a su cuenta")
                        : reply(200, "Dirección del servidor", "ip_device", raspberry.address());
            default:
                return reply(404, "Ruta desconocida: " + endpoint);
        }
    }

    private static Map<String, String> raspberryOf(String id) {
        Map<String, String> raspberry = new HashMap<>();
        raspberry.put("id", id);
        return raspberry;
    }
}
