/*
 * Stand-in, not the real thing: the account server that the app reaches at ApiUtils.BASE_URL. It
 * signs users in, hands out and checks session tokens, links a user to a Raspberry by its id and
 * tells the Raspberry's address, all from in-memory state seeded with one user, "usuario" with
 * the password "clave123", and one Raspberry. The app finds it through the JVM's proxy setting
 * (http.proxyHost, http.proxyPort), which usingAsProxy() points at it.
 */
package com.ralvadex.iotgroup.swithome.stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AccountServer extends StandInServer {

    public static final String USER = "usuario";
    public static final String PASSWORD = "clave123";

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> linkedServers = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final RaspberryServer raspberry;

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

    /** Points the JVM's HTTP proxy, which the app's calls to the account server go through, here. */
    public AccountServer usingAsProxy() {
        String[] hostAndPort = address().split(":");
        System.setProperty("http.proxyHost", hostAndPort[0]);
        System.setProperty("http.proxyPort", hostAndPort[1]);
        return this;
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
