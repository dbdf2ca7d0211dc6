// Plain stand-in for the app maker's backend services (accounts, profiles, attachments, groups,
// purchases, AI assist) and for Google Drive's file API, which can't be had here. Written for this
// project from the app's callers.
package backend;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.mindrot.jbcrypt.BCrypt;

/**
 * One HTTPS server on 127.0.0.1:443 that answers every backend host name the app calls (the
 * request path picks the call), keeping accounts, reset codes, attachments, groups, purchases and
 * each Google account's Drive files in memory. At start it makes a self-signed certificate for
 * those names with keytool and writes, in the given directory, {@code truststore.p12} (password
 * {@link #PASSWORD}) and {@code hosts}.
 * The app's JVM then needs {@code -Djdk.net.hosts.file=DIR/hosts} (set at JVM start; the file may
 * be written later), {@code -Djavax.net.ssl.trustStore=DIR/truststore.p12} and
 * {@code -Djavax.net.ssl.trustStorePassword=changeit}. Needs gson and jbcrypt on the class path.
 * The AI answer is a fixed stand-in note: no language model can be had here.
 * {@code GET /test/resetkey?username=} is a test hook giving the pending password reset code.
 */
public class BackendServer {

  /** Password of the generated key store and trust store. */
  public static final String PASSWORD = "changeit";
  /** The host names the app calls; all are served here. */
  public static final String[] HOSTS = {"www.signup-service.example", "www.sample-app.example",
      "www.app-backend.example", "app.example", "www.uploads.example", "www.app.example",
      "www.service.example", "ai.service.example", "www.googleapis.com"};
  public static final String AI_NOTE = "This answer comes from a stand-in server: no language model is"
      + " available here, so the AI assist cannot write text.";

  private static HttpsServer server;
  private static ExecutorService executor;

  // In-memory state, reset by start(); guarded by the class lock.
  private static Map<String, Account> accounts;
  private static Map<String, String> resetKeys;
  private static Map<String, byte[]> files;
  private static Map<String, Group> groups;
  private static Map<String, String> tokens;
  private static Map<String, Map<String, DriveFile>> drives;
  private static Map<String, DriveFile> uploads;
  private static volatile String lastAIRequest;
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Gson GSON = new Gson();

  /**
   * An account; with Gson its fields make the User object of the replies' "data" (the password
   * as a bcrypt hash). The plain password is kept too: the app sends back bcrypt hashes it made.
   */
  static class Account {
    String id = UUID.randomUUID().toString();
    String dbId = UUID.randomUUID().toString();
    String name, email, password, contactNumber, country, profilePic;
    transient String plainPassword;
    long createdAt = System.currentTimeMillis() / 1000;
    List<String> userAdminChannels = new ArrayList<>();
    List<String> registeredPurchaseTokens = new ArrayList<>();
  }

  /** A shared group: its title, the owner's email and the invited members' emails. */
  static class Group {
    String title, owner;
    List<String> members = new ArrayList<>();
  }

  /** A Drive file; with Gson its fields make the file resource of the replies. */
  static class DriveFile {
    String id = UUID.randomUUID().toString();
    String name, mimeType, modifiedTime, size;
    boolean trashed;
    transient java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
  }

  /** One part of a multipart body: the file name (null for plain fields) and the bytes. */
  static class Part {
    String fileName;
    byte[] data;
  }

  /** The loopback address listened on; another one lets two test runs share the machine. */
  static final String ADDRESS = System.getProperty("backend.address", "127.0.0.1");

  public static void main(String[] args) throws Exception {
    File dir = args.length > 0 ? new File(args[0])
        : Files.createTempDirectory("backend").toFile();
    start(dir);
    System.out.println("Backend listening on https://" + ADDRESS + ":443; JVM settings for the app:");
    System.out.println("  -Djdk.net.hosts.file=" + new File(dir, "hosts").getAbsolutePath()
        + " -Djavax.net.ssl.trustStore=" + new File(dir, "truststore.p12").getAbsolutePath()
        + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
  }

  /**
   * Makes (or reuses) the certificate and trust store and writes the hosts file in dir, then
   * listens; returns once listening. The state starts empty.
   */
  public static synchronized void start(File dir) throws Exception {
    if (server != null) {
      stop();
    }
    dir.mkdirs();
    File keyStore = new File(dir, "server.p12");
    File trustStore = new File(dir, "truststore.p12");
    File cert = new File(dir, "server.crt");
    String hosts = ADDRESS + " " + String.join(" ", HOSTS) + " localhost\n";
    File hostsFile = new File(dir, "hosts");
    // An existing pair is kept: a JVM loads its trust store once, so a restart must reuse the key.
    // Other host names than the hosts file names need a new certificate.
    if (!keyStore.exists() || !trustStore.exists() || !hostsFile.exists()
        || !hosts.equals(new String(Files.readAllBytes(hostsFile.toPath()), StandardCharsets.UTF_8))) {
      keyStore.delete();
      trustStore.delete();
      StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
      for (String host : HOSTS) {
        san.append(",dns:").append(host);
      }
      keytool("-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048",
          "-validity", "3650", "-dname", "CN=" + HOSTS[0], "-ext", san.toString(),
          "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
      keytool("-exportcert", "-rfc", "-alias", "backend", "-file", cert.getPath(),
          "-keystore", keyStore.getPath(), "-storepass", PASSWORD);
      keytool("-importcert", "-noprompt", "-alias", "backend", "-file", cert.getPath(),
          "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }
    Files.write(hostsFile.toPath(), hosts.getBytes(StandardCharsets.UTF_8));

    KeyStore ks = KeyStore.getInstance(keyStore, PASSWORD.toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASSWORD.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    accounts = new HashMap<>();
    resetKeys = new HashMap<>();
    files = new HashMap<>();
    groups = new HashMap<>();
    tokens = new HashMap<>();
    drives = new HashMap<>();
    uploads = new HashMap<>();
    lastAIRequest = null;
    server = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", BackendServer::handle);
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.start();
  }

  public static synchronized void stop() {
    if (server != null) {
      server.stop(0);
      executor.shutdownNow();
      server = null;
    }
  }

  private static void keytool(String... args) throws IOException, InterruptedException {
    List<String> command = new ArrayList<>();
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) {
      throw new IOException("keytool failed: " + output);
    }
  }

  private static void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      if (path.length() > 1 && path.endsWith("/")) {
        path = path.substring(0, path.length() - 1);
      }
      Map<String, String> query = decodeForm(ex.getRequestURI().getRawQuery());
      if (path.startsWith("/drive/v3/files") || path.startsWith("/upload/drive/v3/files")) {
        drive(ex, path, query);
        return;
      }
      switch (path) {
        case "/api/user/create": signup(ex, decodeForm(body(ex))); break;
        case "/api/user/login": login(ex, decodeForm(body(ex))); break;
        case "/api/user/changepassword": changePassword(ex, decodeForm(body(ex))); break;
        case "/api/user/forgotpassword": forgotPassword(ex, decodeForm(body(ex))); break;
        case "/api/profile/save": saveProfile(ex, multipart(ex)); break;
        case "/api/upload/attachment": upload(ex, multipart(ex)); break;
        case "/api/get/attachment": download(ex, query.get("id")); break;
        case "/api/user/joingroup": joinGroup(ex, query); break;
        case "/api/updatePurchase": updatePurchase(ex, decodeForm(body(ex))); break;
        case "/api/read/token": token(ex, query.get("email")); break;
        case "/api/multi/send/stream": aiStream(ex); break;
        case "/test/resetkey": testResetKey(ex, query.get("username")); break;
        default: send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception e) {
      send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    } finally {
      ex.close();
    }
  }

  // ---- accounts

  private static synchronized void signup(HttpExchange ex, Map<String, String> form) throws IOException {
    String email = lower(form.get("email"));
    if (accounts.containsKey(email)) {
      reply(ex, 409, "success", false, "message", "An account with this email already exists.");
    } else {
      Account account = new Account();
      account.email = email;
      account.name = form.get("name");
      account.country = form.get("country");
      account.contactNumber = form.get("contactNumber");
      setPassword(account, form.get("password"));
      accounts.put(email, account);
      reply(ex, 200, "success", true, "message", "Account created.", "data", account);
    }
  }

  private static synchronized void login(HttpExchange ex, Map<String, String> form) throws IOException {
    Account account = accounts.get(lower(form.get("email")));
    // 406 is the app's "unable to authenticate you", for an unknown email or a wrong password.
    if (account == null || !account.plainPassword.equals(form.get("password"))) {
      reply(ex, 406, "success", false, "message", "Unable to authenticate you.");
    } else {
      reply(ex, 200, "success", true, "message", "Logged in.", "data", account);
    }
  }

  /** Replies with "status" SUCCESS or ERROR and a "message"; the app shows both. */
  private static synchronized void changePassword(HttpExchange ex, Map<String, String> form) throws IOException {
    JsonObject data = JsonParser.parseString(form.get("data")).getAsJsonObject();
    Account account = accounts.get(lower(string(data, "username")));
    if (account == null) {
      reply(ex, 200, "status", "ERROR", "message", "No account with this email.");
    } else if (!account.plainPassword.equals(string(data, "oldpassword"))) {
      reply(ex, 200, "status", "ERROR", "message", "The old password is wrong.");
    } else {
      setPassword(account, string(data, "newpassword"));
      reply(ex, 200, "status", "SUCCESS", "message", "Your password has been changed.");
    }
  }

  /** "request" makes a six-digit reset code (no mail is sent here); "reset" needs that code. */
  private static synchronized void forgotPassword(HttpExchange ex, Map<String, String> form) throws IOException {
    JsonObject data = JsonParser.parseString(form.get("data")).getAsJsonObject();
    String email = lower(string(data, "username"));
    Account account = accounts.get(email);
    if (account == null) {
      reply(ex, 200, "status", "ERROR", "message", "No account with this email.");
    } else if ("request".equals(string(data, "type"))) {
      resetKeys.put(email, String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000)));
      reply(ex, 200, "status", "SUCCESS", "message", "A reset code has been made for this account.");
    } else if ("reset".equals(string(data, "type")) && resetKeys.get(email) != null
        && resetKeys.get(email).equals(string(data, "resetkey"))) {
      resetKeys.remove(email);
      setPassword(account, string(data, "password"));
      reply(ex, 200, "status", "SUCCESS", "message", "Your password has been reset.");
    } else {
      reply(ex, 200, "status", "ERROR", "message", "The reset code is not valid.");
    }
  }

  /** Test hook: the pending reset code of a user, as plain text (404 when there is none). */
  private static synchronized void testResetKey(HttpExchange ex, String username) throws IOException {
    String key = resetKeys.get(lower(username));
    send(ex, key == null ? 404 : 200, "text/plain",
        (key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The "password" field is the bcrypt hash the app holds, which it may have made itself after a
   * password change, so it is checked against the current plain password.
   */
  private static synchronized void saveProfile(HttpExchange ex, Map<String, Part> parts) throws IOException {
    Account account = accounts.get(lower(field(parts, "email", null)));
    if (account == null) {
      reply(ex, 404, "success", false, "message", "No account with this email.");
      return;
    } else if (!hashMatches(account, field(parts, "password", null))) {
      reply(ex, 401, "success", false, "message", "Wrong password.");
      return;
    }
    account.name = field(parts, "name", account.name);
    account.contactNumber = field(parts, "contactNumber", account.contactNumber);
    account.country = field(parts, "country", account.country);
    if (!field(parts, "newPassword", "").isEmpty()) {
      setPassword(account, field(parts, "newPassword", ""));
    }
    Part pic = parts.get("profilePic");
    if (pic != null && pic.fileName != null) {
      account.profilePic = "profile/" + account.id + "/" + pic.fileName;
      files.put(account.profilePic, pic.data);
    }
    reply(ex, 200, "success", true, "message", "Profile updated.", "data", account);
  }

  private static void setPassword(Account account, String password) {
    account.plainPassword = password;
    account.password = BCrypt.hashpw(password, BCrypt.gensalt());
  }

  private static boolean hashMatches(Account account, String hash) {
    try {
      return hash != null && BCrypt.checkpw(account.plainPassword, hash);
    } catch (IllegalArgumentException notBcrypt) {
      return false;
    }
  }

  // ---- attachments

  /** Stores the file under the bucket key user/objectId/attachmentId+fileName. */
  private static synchronized void upload(HttpExchange ex, Map<String, Part> parts) throws IOException {
    Part file = parts.get("file");
    if (file == null || file.fileName == null) {
      reply(ex, 400, "success", false, "message", "No file was sent.");
      return;
    }
    String key = field(parts, "user", null) + "/" + field(parts, "objectId", null) + "/"
        + field(parts, "attachmentId", null) + file.fileName;
    files.put(key, file.data);
    reply(ex, 200, "success", true, "data", key);
  }

  private static synchronized void download(HttpExchange ex, String key) throws IOException {
    byte[] data = key == null ? null : files.get(key);
    if (data == null) {
      send(ex, 404, "text/plain", "No such attachment".getBytes(StandardCharsets.UTF_8));
    } else {
      String type = java.net.URLConnection.guessContentTypeFromName(key);
      send(ex, 200, type == null ? "application/octet-stream" : type, data);
    }
  }

  // ---- groups and purchases

  /**
   * The owner invites a member by email: 406 when the owner has no account or the group is
   * someone else's; "success" false when the member has no account or is already in.
   */
  private static synchronized void joinGroup(HttpExchange ex, Map<String, String> query) throws IOException {
    String owner = lower(query.get("ownerEmail"));
    String member = lower(query.get("userEmail"));
    Group group = groups.get(query.get("groupId"));
    if (!accounts.containsKey(owner) || (group != null && !group.owner.equals(owner))) {
      reply(ex, 406, "success", false, "message", "Unable to authenticate you.");
    } else if (!accounts.containsKey(member)) {
      reply(ex, 200, "success", false, "message", "There is no account with the email " + member + ".");
    } else if (group != null && group.members.contains(member)) {
      reply(ex, 200, "success", false, "message", member + " is already a member of this group.");
    } else {
      if (group == null) {
        group = new Group();
        group.owner = owner;
        groups.put(query.get("groupId"), group);
      }
      group.title = query.get("groupTitle");
      group.members.add(member);
      reply(ex, 200, "success", true, "message", "Invited Successfully.");
    }
  }

  /**
   * Records the purchase token on the user's account. Store receipts can't be checked
   * here, so no paid level is confirmed (no "updateSKU" in the reply).
   */
  private static synchronized void updatePurchase(HttpExchange ex, Map<String, String> form) throws IOException {
    Account account = accounts.values().stream()
        .filter(a -> a.id.equals(form.get("userid"))).findFirst().orElse(null);
    if (account != null && form.get("json") != null) {
      String token = string(JsonParser.parseString(form.get("json")).getAsJsonObject(),
          "purchaseToken");
      if (token != null && !account.registeredPurchaseTokens.contains(token)) {
        account.registeredPurchaseTokens.add(token);
      }
    }
    reply(ex, 200, "status", "OK", "message", "Purchase recorded; no paid level confirmed.");
  }

  // ---- AI assist

  /** Issues the sign-in token ("data") that later authorizes the AI stream. */
  private static synchronized void token(HttpExchange ex, String email) throws IOException {
    if (!accounts.containsKey(lower(email))) {
      reply(ex, 404, "message", "No account with this email.");
      return;
    }
    String token = UUID.randomUUID().toString();
    tokens.put(token, lower(email));
    reply(ex, 200, "data", token);
  }

  /**
   * Stand-in for the AI chat: streams the fixed AI_NOTE word by word as server-sent events
   * ("data: {choices:[{delta:{role,content}}]}"); the stream simply ends after the last event.
   */
  private static void aiStream(HttpExchange ex) throws IOException {
    lastAIRequest = body(ex);
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    synchronized (BackendServer.class) {
      if (auth == null || !tokens.containsKey(auth)) {
        reply(ex, 401, "msg", "unauthorized");
        return;
      }
    }
    ex.getResponseHeaders().set("Content-Type", "text/event-stream");
    ex.sendResponseHeaders(200, 0);
    OutputStream out = ex.getResponseBody();
    String[] words = AI_NOTE.split(" ");
    for (int i = 0; i < words.length; i++) {
      Map<String, String> delta = new HashMap<>();
      delta.put("role", "assistant");
      delta.put("content", (i == 0 ? "" : " ") + words[i]);
      String event = GSON.toJson(Collections.singletonMap("choices",
          Collections.singletonList(Collections.singletonMap("delta", delta))));
      out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
    }
    out.close();
  }

  /** The body of the last AI chat request (its messages), for tests. */
  public static String lastAIRequest() {
    return lastAIRequest;
  }

  // ---- Google Drive (www.googleapis.com)

  /**
   * The Drive files of the Google account that the bearer token names (the sign-in stand-in's
   * token, no secret): resumable uploads (POST with the metadata, then PUTs of the content to
   * the upload URL replied in Location), list (q of "name = 'value'" clauses joined by "and",
   * orderBy, fields) and get (the resource, or its content with alt=media).
   */
  private static synchronized void drive(HttpExchange ex, String path, Map<String, String> query) throws IOException {
    // No kept-alive connection: the Drive client's (HttpURLConnection) would outlive a restarted server.
    ex.getResponseHeaders().set("Connection", "close");
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    String prefix = "Bearer " + GoogleAuthUtil.TOKEN_PREFIX;
    if (auth == null || !auth.startsWith(prefix)) {
      reply(ex, 401, "error", Map.of("code", 401, "message", "Not signed in."));
      return;
    }
    Map<String, DriveFile> drive = drives.computeIfAbsent(lower(auth.substring(prefix.length())), k -> new HashMap<>());
    String id = path.replaceFirst("^(/upload)?/drive/v3/files/?", "");
    InputStream in = ex.getRequestBody();
    if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
      in = new GZIPInputStream(in);
    }
    if ("POST".equals(ex.getRequestMethod()) && "resumable".equals(query.get("uploadType"))) {
      DriveFile file = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), DriveFile.class);
      uploads.put(file.id, file);
      ex.getResponseHeaders().set("Location", "https://" + ex.getRequestHeaders().getFirst("Host")
          + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + file.id);
      send(ex, 200, "application/json", new byte[0]);
    } else if ("PUT".equals(ex.getRequestMethod()) && uploads.containsKey(query.get("upload_id"))) {
      DriveFile file = uploads.get(query.get("upload_id"));
      file.data.write(in.readAllBytes());
      Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)")
          .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
      if (range.find() && Long.parseLong(range.group(2)) + 1 < Long.parseLong(range.group(3))) {
        // 308: more chunks to come; Range tells how much arrived.
        ex.getResponseHeaders().set("Range", "bytes=0-" + range.group(2));
        send(ex, 308, "text/plain", new byte[0]);
        return;
      }
      uploads.remove(file.id);
      file.size = String.valueOf(file.data.size());
      file.modifiedTime = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
          .withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.now());
      drive.put(file.id, file);
      send(ex, 200, "application/json", resource(file, query.get("fields")).toString().getBytes(StandardCharsets.UTF_8));
    } else if ("GET".equals(ex.getRequestMethod()) && id.isEmpty()) {
      List<DriveFile> found = new ArrayList<>();
      Pattern clauses = Pattern.compile("(\\w+) = '?([^' ]*)'?");
      for (DriveFile file : drive.values()) {
        Matcher clause = clauses.matcher(query.getOrDefault("q", ""));
        boolean matches = true;
        while (clause.find()) {
          matches &= clause.group(2).equals(string(resource(file, null), clause.group(1)));
        }
        if (matches) {
          found.add(file);
        }
      }
      String[] order = query.getOrDefault("orderBy", "name").split(" ");
      Comparator<DriveFile> comparator = Comparator.comparing(f -> String.valueOf(string(resource(f, null), order[0])));
      found.sort(order.length > 1 && order[1].equals("desc") ? comparator.reversed() : comparator);
      // fields "files(a, b)": each file with only those.
      String fields = query.getOrDefault("fields", "files").replaceFirst("^files\\((.*)\\)$", "$1");
      JsonArray files = new JsonArray();
      for (DriveFile file : found) {
        files.add(resource(file, fields.equals("files") ? null : fields));
      }
      reply(ex, 200, "files", files);
    } else if ("GET".equals(ex.getRequestMethod()) && drive.containsKey(id)) {
      DriveFile file = drive.get(id);
      if ("media".equals(query.get("alt"))) {
        send(ex, 200, file.mimeType == null ? "application/octet-stream" : file.mimeType, file.data.toByteArray());
      } else {
        send(ex, 200, "application/json", resource(file, query.get("fields")).toString().getBytes(StandardCharsets.UTF_8));
      }
    } else {
      reply(ex, 404, "error", Map.of("code", 404, "message", "File not found: " + id + "."));
    }
  }

  /** The file's resource with only the named fields ("a,b" or "a, b"), or all of them. */
  private static JsonObject resource(DriveFile file, String fields) {
    JsonObject all = GSON.toJsonTree(file).getAsJsonObject();
    if (fields == null) {
      return all;
    }
    JsonObject some = new JsonObject();
    for (String name : fields.split("[, ]+")) {
      if (all.has(name)) {
        some.add(name, all.get(name));
      }
    }
    return some;
  }

  // ---- requests and replies

  private static String body(HttpExchange ex) throws IOException {
    return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static Map<String, String> decodeForm(String raw) {
    Map<String, String> map = new HashMap<>();
    if (raw == null || raw.isEmpty()) {
      return map;
    }
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
          URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return map;
  }

  /** Splits a multipart/form-data body into its parts by name (bytes kept 1:1 as ISO-8859-1). */
  private static Map<String, Part> multipart(HttpExchange ex) throws IOException {
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
    Map<String, Part> parts = new HashMap<>();
    int pos = body.indexOf(delimiter);
    while (pos >= 0 && !body.startsWith("--", pos + delimiter.length())) {
      int headersEnd = body.indexOf("\r\n\r\n", pos);
      int next = headersEnd < 0 ? -1 : body.indexOf("\r\n" + delimiter, headersEnd);
      if (next < 0) {
        break;
      }
      String headers = new String(body.substring(pos, headersEnd)
          .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
      Part part = new Part();
      part.fileName = attribute(headers, "filename");
      part.data = body.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
      parts.put(attribute(headers, "name"), part);
      pos = next + 2;
    }
    return parts;
  }

  /** A quoted attribute of the Content-Disposition header, e.g. name="x". */
  private static String attribute(String headers, String name) {
    Matcher matcher = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
    return matcher.find() ? matcher.group(1) : null;
  }

  /** A plain field of a multipart body, or the fallback when it was not sent. */
  private static String field(Map<String, Part> parts, String name, String fallback) {
    Part part = parts.get(name);
    return part == null ? fallback : new String(part.data, StandardCharsets.UTF_8);
  }

  private static String string(JsonObject object, String name) {
    return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
  }

  private static String lower(String email) {
    return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
  }

  /** A JSON object reply made of name/value pairs. */
  private static void reply(HttpExchange ex, int code, Object... pairs) throws IOException {
    JsonObject reply = new JsonObject();
    for (int i = 0; i < pairs.length; i += 2) {
      reply.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
    }
    send(ex, code, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      ex.getResponseBody().write(body);
    }
  }
}
