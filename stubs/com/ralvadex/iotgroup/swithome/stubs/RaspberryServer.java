/*
 * Stand-in, not the real thing: the Raspberry server on the home network, which the app reaches at
 * the address the account server tells (address() here). It keeps its lights ("01..."), plugs
 * ("03..."), configurations with their timers and paired beacons in memory and changes them as
 * the app asks; it switches no real device. It answers only tokens that AccountServer gave out.
 * Seeded with the Raspberry "0012345678", two lights, two plugs, the light "Luz entrada" paired
 * with the beacon AA:BB:CC:DD:EE:01 at 3 m, and the configuration "Noche" with the other light.
 */
package com.ralvadex.iotgroup.swithome.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class RaspberryServer extends StandInServer {

    public static final String ID = "0012345678";

    public static class Gadget {
        public String id;
        public String name;
        public String state;
        public String last_update = "usuario";
        public String ip_device;

        public Gadget(String id, String name, String state, String ipDevice) {
            this.id = id;
            this.name = name;
            this.state = state;
            this.ip_device = ipDevice;
        }
    }

    public static class Timer {
        public String id;
        public String start_time;
        public String end_time;
    }

    public static class Configuration {
        public String id;
        public String name;
        public String state = "0";
        public Timer timer = new Timer();
        public transient Set<String> gadgets = new LinkedHashSet<>();
    }

    public static class Beacon {
        public String identifier;
        public String id_switchgadget;
        public float distance;
    }

    private final Map<String, Gadget> gadgets = new LinkedHashMap<>();
    private final Map<String, Configuration> configurations = new LinkedHashMap<>();
    private final Map<String, Beacon> beacons = new LinkedHashMap<>();
    private int lastId = 1;
    AccountServer accounts;

    public RaspberryServer() throws IOException {
        super("/prodserverswitchome/public/index.php/");
        add(new Gadget("0100000001", "Luz salón", "0", "192.168.1.21"));
        add(new Gadget("0100000002", "Luz entrada", "2", "192.168.1.22"));
        add(new Gadget("0300000001", "Enchufe televisión", "1", "192.168.1.31"));
        add(new Gadget("0300000002", "Enchufe cafetera", "0", "192.168.1.32"));
        pair("AA:BB:CC:DD:EE:01", "0100000002", 3f);
        createConfiguration("Noche").gadgets.add("0100000001");
    }

    public String id() {
        return ID;
    }

    public synchronized Gadget gadget(String id) {
        return gadgets.get(id);
    }

    public synchronized Configuration configuration(String name) {
        for (Configuration configuration : configurations.values()) {
            if (configuration.name.equals(name)) {
                return configuration;
            }
        }
        return null;
    }

    /** A beacon's pairing, or null. */
    public synchronized Beacon beacon(String identifier) {
        return beacons.get(identifier);
    }

    @Override
    protected Map<String, Object> answer(String endpoint, Map<String, String> fields, String token) {
        String user = accounts.userOf(token);
        if (user == null) {
            return reply(401, "Sesión no válida");
        }
        Gadget gadget = gadgets.get(fields.getOrDefault("id", fields.getOrDefault("id_switchgadget", "")));
        Configuration configuration = configurations.get(fields.getOrDefault("id_configuration", fields.getOrDefault("id", "")));
        Beacon beacon = beacons.get(fields.getOrDefault("identifier", ""));
        switch (endpoint) {
            case "switchgadget/showAll.json":
                return reply(200, "Dispositivos", "gadgets", new ArrayList<>(gadgets.values()));
            case "switchgadget/gadget.json":
                return gadget == null ? noGadget() : reply(200, "Dispositivo", "gadget", gadget);
            case "switchgadget/updateName.json":
                if (gadget == null) {
                    return noGadget();
                }
                gadget.name = fields.get("name");
                gadget.last_update = user;
                return reply(200, "Nombre cambiado a " + gadget.name);
            case "switchgadget/deleteGadget.json":
                if (gadget == null) {
                    return noGadget();
                }
                gadgets.remove(gadget.id);
                beacons.values().removeIf(paired -> paired.id_switchgadget.equals(gadget.id));
                configurations.values().forEach(each -> each.gadgets.remove(gadget.id));
                return reply(200, gadget.name + " eliminado");
            case "switchome/turnOnLight.json":
            case "switchome/turnOffLight.json":
            case "switchome/turnOnPlug.json":
            case "switchome/turnOffPlug.json":
                boolean light = endpoint.endsWith("Light.json");
                if (gadget == null || !gadget.id.startsWith(light ? "01" : "03")) {
                    return reply(404, light ? "No es una luz" : "No es un enchufe");
                }
                gadget.state = endpoint.contains("turnOn") ? "1" : "0";
                gadget.last_update = user;
                return reply(200, gadget.name + (gadget.state.equals("1") ? " encendido" : " apagado"));
            case "beacons/isPaired.json":
                return beacon == null ? reply(200, "Beacon libre", "paired", false)
                        : reply(200, "Beacon vinculado", "paired", true, "gadget", gadgets.get(beacon.id_switchgadget));
            case "beacons/create.json":
                if (gadget == null || !gadget.id.startsWith("01")) {
                    return reply(404, "Solo una luz puede seguir un beacon");
                }
                pair(fields.get("identifier"), gadget.id, Float.parseFloat(fields.get("distance")));
                return reply(200, "Beacon vinculado a " + gadget.name);
            case "beacons/unpairBeacon.json":
                if (gadget == null || !beacons.values().removeIf(paired -> paired.id_switchgadget.equals(gadget.id))) {
                    return reply(404, "El dispositivo no tiene ningún beacon");
                }
                gadget.state = "0";
                return reply(200, "Beacon desvinculado de " + gadget.name);
            case "beacons/pairedBeacons.json":
                return reply(200, "Beacons vinculados", "beacons", new ArrayList<>(beacons.values()));
            case "beacons/turnOnBeacon.json":
            case "beacons/turnOffBeacon.json":
                if (beacon == null) {
                    return reply(404, "Beacon no vinculado");
                }
                Gadget followed = gadgets.get(beacon.id_switchgadget);
                // Only a gadget that still follows its beacon (states "2" and "3") is switched
                if (followed.state.equals("2") || followed.state.equals("3")) {
                    followed.state = endpoint.contains("turnOn") ? "3" : "2";
                }
                return reply(200, followed.name + " en estado " + followed.state);
            case "configurations/configurations.json":
                return reply(200, "Configuraciones", "configurations", new ArrayList<>(configurations.values()));
            case "configurations/create.json":
                return reply(201, "Configuración creada", "config", createConfiguration(fields.get("name")));
            case "configurations/turnOnConfiguration.json":
            case "configurations/turnOffConfiguration.json":
            case "configurations/editingConfiguration.json":
            case "configurations/update.json":
            case "configurations/addGadgets.json":
            case "configurations/updateGadgets.json":
            case "configurations/delete.json":
                return configuration == null ? reply(404, "Configuración no encontrada")
                        : changeConfiguration(endpoint, configuration, fields, user);
            case "timers/update.json":
                for (Configuration each : configurations.values()) {
                    if (each.timer.id.equals(fields.get("id"))) {
                        each.timer.start_time = time(fields.get("start_time"));
                        each.timer.end_time = time(fields.get("end_time"));
                        return reply(200, "Temporizador guardado");
                    }
                }
                return reply(404, "Temporizador no encontrado");
            default:
                return reply(404, "Ruta desconocida: " + endpoint);
        }
    }

    private Map<String, Object> changeConfiguration(String endpoint, Configuration configuration,
                                                    Map<String, String> fields, String user) {
        switch (endpoint) {
            case "configurations/editingConfiguration.json":
                List<Gadget> asigned = new ArrayList<>();
                List<Gadget> notAsigned = new ArrayList<>();
                for (Gadget gadget : gadgets.values()) {
                    (configuration.gadgets.contains(gadget.id) ? asigned : notAsigned).add(gadget);
                }
                return reply(200, configuration.name, "asigned", asigned, "not_asigned", notAsigned);
            case "configurations/update.json":
                configuration.name = fields.get("name");
                return reply(201, "Configuración renombrada a " + configuration.name);
            case "configurations/addGadgets.json":
                configuration.gadgets.addAll(ids(fields.get("gadgets")));
                return reply(201, "Dispositivos añadidos");
            case "configurations/updateGadgets.json":
                configuration.gadgets.addAll(ids(fields.get("newAsigned")));
                configuration.gadgets.removeAll(ids(fields.get("newNotAsigned")));
                return reply(201, "Configuración actualizada");
            case "configurations/delete.json":
                configurations.remove(configuration.id);
                return reply(200, configuration.name + " eliminada");
            default:
                configuration.state = endpoint.contains("turnOn") ? "1" : "0";
                for (String id : configuration.gadgets) {
                    gadgets.get(id).state = configuration.state;
                    gadgets.get(id).last_update = user;
                }
                return reply(200, configuration.name + (configuration.state.equals("1") ? " encendida" : " apagada"));
        }
    }

    private Map<String, Object> noGadget() {
        return reply(404, "Dispositivo no encontrado");
    }

    public synchronized void add(Gadget gadget) {
        gadgets.put(gadget.id, gadget);
    }

    /** Pairs a beacon with a light, which then follows it; a beacon and a light pair once at most. */
    private void pair(String identifier, String gadgetId, float distance) {
        for (Beacon old : new ArrayList<>(beacons.values())) {
            if (old.identifier.equals(identifier) || old.id_switchgadget.equals(gadgetId)) {
                beacons.remove(old.identifier);
                gadgets.get(old.id_switchgadget).state = "0";
            }
        }
        Beacon beacon = new Beacon();
        beacon.identifier = identifier;
        beacon.id_switchgadget = gadgetId;
        beacon.distance = distance;
        beacons.put(identifier, beacon);
        gadgets.get(gadgetId).state = "2";
    }

    private Configuration createConfiguration(String name) {
        Configuration configuration = new Configuration();
        configuration.id = String.valueOf(lastId);
        configuration.timer.id = String.valueOf(lastId++);
        configuration.name = name;
        configurations.put(configuration.id, configuration);
        return configuration;
    }

    /** The ids of a JSON array of gadgets, as the app sends them. */
    private static List<String> ids(String json) {
        List<String> ids = new ArrayList<>();
        for (JsonElement gadget : GSON.fromJson(json, JsonArray.class)) {
            ids.add(gadget.getAsJsonObject().get("id").getAsString());
        }
        return ids;
    }

    /** Milliseconds since 1970 as the server writes times, in UTC; 0 is no time. */
    private static String time(String millis) {
        if (Long.parseLong(millis) == 0) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(Long.parseLong(millis)));
    }
}
