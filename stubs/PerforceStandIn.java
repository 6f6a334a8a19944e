// A stand-in for a Perforce server, for NavyProject's p4java calls only. State lives in memory; each submitted
// revision is the file ROOT/<depot path>#<rev>. Start: java stubs/PerforceStandIn.java PORT ROOT [PASSWORD]
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;

public class PerforceStandIn {
    static final java.nio.charset.Charset L1 = java.nio.charset.StandardCharsets.ISO_8859_1;
    static Path root;
    static String password, address;
    static final Map<String, String> tickets = new HashMap<>(), clients = new HashMap<>(); // client -> spec
    static final Map<String, Set<String>> have = new HashMap<>();
    static final Map<String, Integer> heads = new HashMap<>();
    static final Map<Integer, Change> changes = new HashMap<>();

    static class Change {
        final int id = changes.size() + 1;
        String client, user, desc = "", status = "pending";
        final Map<String, String[]> files = new LinkedHashMap<>(); // depot file -> {rev, action, type}
    }

    public static void main(String[] a) throws IOException {
        root = Path.of(a[1]);
        password = a.length > 2 ? a[2] : null;
        ServerSocket server = new ServerSocket(Integer.parseInt(a[0]), 50, InetAddress.getByName("127.0.0.1"));
        address = "127.0.0.1:" + server.getLocalPort();
        System.out.println("Perforce stand-in listening on " + address);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> new PerforceStandIn().serve(s)).start();
        }
    }

    DataInputStream in;
    OutputStream out;

    void serve(Socket socket) {
        try (socket) {
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
            Map<String, String> cmd;
            do cmd = read(); while (!cmd.get("func").startsWith("user-"));
            List<String> args = new ArrayList<>();
            for (int i = 0; cmd.containsKey("arg" + i); i++) args.add(cmd.get("arg" + i));
            synchronized (PerforceStandIn.class) {
                run(cmd.get("func").substring(5), args, cmd.get("user"), cmd.get("client"));
            }
            send("func", "release");
            socket.shutdownOutput();
            while (in.read() >= 0) { }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void run(String name, List<String> args, String user, String client) throws Exception {
        // One server-wide password applies to every user here, whereas a real server keeps a
        // separate password for each user.
        if (password != null && !name.equals("info") && !name.equals("login")) {
            String token = md5(UUID.randomUUID().toString()), ticket = tickets.get(user);
            send("func", "client-Crypto", "token", token, "confirm", "crypto-answer");
            Map<String, String> answer = read();
            if (ticket == null || !List.of(answer.getOrDefault("token", ""), answer.getOrDefault("token2", ""))
                    .contains(md5(token + ticket))) {
                message(3, "Perforce password (P4PASSWD) invalid or unset.");
                return;
            }
        }
        switch (name) {
            // The version string and address are fixed and only three fields are sent, whereas a
            // real server reports its own build and many more fields.
            case "info" -> send("func", "client-FstatInfo", "serverVersion", "P4D/STANDIN/2024.1/1",
                    "serverAddress", address, "userName", user);
            case "login" -> login(user);
            case "client" -> {
                String spec = input(), clientName = field(spec, "Client");
                clients.put(clientName, spec);
                message(1, "Client " + clientName + " saved.");
            }
            case "change" -> {
                if (args.get(0).equals("-o")) {
                    Change c = changes.get(Integer.parseInt(args.get(1)));
                    send("func", "client-FstatInfo", "Change", "" + c.id, "Client", c.client, "User", c.user,
                            "Status", c.status, "Description", c.desc, "Type", "public");
                    return;
                }
                String spec = input(), id = field(spec, "Change");
                Change c = id.equals("new") ? new Change() : changes.get(Integer.parseInt(id));
                c.desc = field(spec, "Description");
                if (id.equals("new")) {
                    c.client = field(spec, "Client");
                    c.user = field(spec, "User");
                    changes.put(c.id, c);
                }
                message(1, "Change " + c.id + (id.equals("new") ? " created." : " updated."));
            }
            case "describe" -> {
                Change c = changes.get(Integer.parseInt(args.get(args.size() - 1)));
                List<String> fields = new ArrayList<>(List.of("func", "client-FstatInfo", "change", "" + c.id,
                        "user", c.user, "client", c.client, "desc", c.desc, "status", c.status));
                int i = 0;
                for (Map.Entry<String, String[]> f : c.files.entrySet()) {
                    fields.addAll(List.of("depotFile" + i, f.getKey(), "rev" + i, f.getValue()[0],
                            "action" + i, f.getValue()[1], "type" + i++, f.getValue()[2]));
                }
                send(fields.toArray(new String[0]));
            }
            // Always reports no fixes, whereas a real server lists the jobs the change fixes.
            case "fixes" -> { }
            case "add", "edit" -> {
                Change c = changes.get(Integer.parseInt(args.get(0).substring(2)));
                String type = args.get(1).substring(2);
                for (String depotFile : args.subList(2, args.size())) {
                    String clientFile = map(client, depotFile, "//" + client + "/");
                    Integer head = heads.get(depotFile);
                    String error = clientFile == null ? " - file(s) not in client view."
                            : name.equals("add") && head != null ? " - can't add existing file."
                            : name.equals("edit") && !have.getOrDefault(client, Set.of()).contains(depotFile)
                            ? " - file(s) not on client." : null;
                    if (error != null) {
                        message(3, depotFile + error);
                        continue;
                    }
                    String rev = "" + (head == null ? 1 : head + 1);
                    c.files.put(depotFile, new String[] {rev, name, type});
                    send("func", "client-FstatInfo", "depotFile", depotFile, "clientFile", clientFile,
                            "workRev", rev, "action", name, "type", type);
                }
            }
            case "submit" -> submit(changes.get(Integer.parseInt(field(input(), "Change"))));
            default -> message(3, "Unknown command " + name + ".");
        }
    }

    void login(String user) throws Exception {
        if (password == null) {
            send("func", "client-Message", "code0", "268442937",
                    "fmt0", "'login' not necessary, no password set for this user.");
            return;
        }
        String digest = md5(UUID.randomUUID().toString()), ticket = md5(UUID.randomUUID().toString());
        send("func", "client-Prompt", "data", "Enter password: ", "noecho", "", "digest", digest,
                "confirm", "dm-Login", "user", user);
        if (!md5(md5(password) + digest).equals(read().get("data"))) {
            message(3, "Password invalid.");
            return;
        }
        tickets.put(user, ticket);
        send("func", "client-SetPassword", "data2", "login", "data", ticket, "user", user);
        message(1, "User " + user + " logged in.");
    }

    // Takes each file's bytes from the client, checks their digest, then stores them as the next revisions.
    void submit(Change c) throws Exception {
        Map<String, String> contents = new HashMap<>();
        for (String depotFile : c.files.keySet()) {
            send("func", "client-SendFile", "path", map(c.client, depotFile, field(clients.get(c.client), "Root") + "/"),
                    "type", c.files.get(depotFile)[2].equals("binary") ? "1" : "0", "handle", depotFile,
                    "open", "lbr-open", "write", "lbr-write", "confirm", "lbr-done", "decline", "lbr-fail",
                    "depotFile", depotFile);
            StringBuilder data = new StringBuilder();
            Map<String, String> m;
            while (!(m = read()).get("func").matches("lbr-(done|fail)")) {
                if (m.get("func").equals("lbr-write")) data.append(m.get("data"));
            }
            if (md5(data.toString()).equals(m.get("digest"))) contents.put(depotFile, data.toString());
        }
        if (c.files.isEmpty() || contents.size() < c.files.size()) {
            message(3, "Submit aborted -- fix problems then use 'p4 submit -c " + c.id + "'.");
            return;
        }
        send("func", "client-FstatInfo", "change", "" + c.id, "locked", "" + c.files.size());
        for (Map.Entry<String, String[]> f : c.files.entrySet()) {
            Path revision = root.resolve(f.getKey().substring(2) + "#" + f.getValue()[0]);
            Files.createDirectories(revision.getParent());
            Files.write(revision, contents.get(f.getKey()).getBytes(L1));
            heads.put(f.getKey(), Integer.parseInt(f.getValue()[0]));
            have.computeIfAbsent(c.client, k -> new HashSet<>()).add(f.getKey());
            send("func", "client-FstatInfo", "depotFile", f.getKey(), "rev", f.getValue()[0],
                    "action", f.getValue()[1]);
        }
        c.status = "submitted";
        send("func", "client-FstatInfo", "submittedChange", "" + c.id);
    }

    // Maps a depot file through the client's view ("//depot/x/... //client/...") below the given root.
    static String map(String client, String depotFile, String under) {
        for (String line : block(clients.getOrDefault(client, ""), "View")) {
            String[] sides = line.replace("...", "").split(" "); // {depot prefix, //client/ prefix}
            if (depotFile.startsWith(sides[0])) {
                return under + sides[1].substring(sides[1].indexOf('/', 2) + 1) + depotFile.substring(sides[0].length());
            }
        }
        return null;
    }

    String input() throws IOException {
        send("func", "client-InputData", "confirm", "spec-data");
        return read().get("data");
    }

    static String field(String spec, String key) {
        return String.join("\n", block(spec, key));
    }

    // A spec's "Key: value", or the tab-indented lines under "Key:".
    static List<String> block(String spec, String key) {
        List<String> lines = new ArrayList<>();
        boolean inside = false;
        for (String line : spec.split("\n")) {
            if (line.startsWith(key + ":")) {
                String value = line.substring(key.length() + 1).trim();
                if (!value.isEmpty()) return List.of(value);
                inside = true;
            } else if (inside && line.startsWith("\t")) {
                lines.add(line.substring(1));
            } else if (inside && !line.isEmpty()) {
                break;
            }
        }
        return lines;
    }

    void message(int severity, String text) throws IOException {
        send("func", "client-Message", "code0", "" + (severity << 28), "fmt0", text);
    }

    // A packet: checksum byte, 4-byte little-endian length, then fields "name\0" + length + "value\0".
    Map<String, String> read() throws IOException {
        byte[] header = new byte[5];
        in.readFully(header);
        byte[] p = new byte[le(header, 1)];
        in.readFully(p);
        Map<String, String> m = new HashMap<>();
        for (int i = 0, arg = 0; i < p.length; ) {
            int end = i;
            while (p[end] != 0) end++;
            int length = le(p, end + 1);
            m.put(end == i ? "arg" + arg++ : new String(p, i, end - i, L1), new String(p, end + 5, length, L1));
            i = end + 6 + length;
        }
        return m;
    }

    void send(String... fields) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            byte[] value = fields[i + 1].getBytes(L1);
            payload.write((fields[i] + "\0").getBytes(L1));
            payload.write(le(value.length));
            payload.write(value);
            payload.write(0);
        }
        byte[] length = le(payload.size());
        out.write(length[0] ^ length[1] ^ length[2] ^ length[3]);
        out.write(length);
        payload.writeTo(out);
        out.flush();
    }

    static int le(byte[] b, int at) {
        return (b[at] & 255) | (b[at + 1] & 255) << 8 | (b[at + 2] & 255) << 16 | (b[at + 3] & 255) << 24;
    }

    static byte[] le(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    static String md5(String s) throws Exception {
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(L1)));
    }
}
