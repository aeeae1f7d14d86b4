/*
 * Stand-in for the app's own server (the SmartCall back end behind unnamed/SmartXApi and the web
 * pages About, FAQ, Shop, Contact us, My account and My profile), which can't be had. A plain
 * HTTP server on a loopback port doing the real work from the form fields it is sent: accounts
 * keyed by SIM number or e-mail address, registration codes it issues and checks, the "token"
 * header exchange, HTTP Basic "id:secret" accounts, activation with a paid purchase and an
 * activation code, status, SIP settings, stored FCM tokens and plain pages (the shop page calls
 * the app's "smartcallx" bridge).
 *
 * A code is "delivered" by printing it (System.out) and keeping it for a test's own call
 * (lastCode, lastActivationCode). start() sets the system property "smartx.server", which
 * ShadowSmartXConstant reads: base URL = server + "api/", pages = server + "web/...".
 * Run standalone: java standin.SmartXServer [port] (0 or nothing = any free port).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SmartXServer {

    /** The one-time product that pays for activating a number. */
    public static final String ACTIVATION_SKU = "com.syberen.smartcall.activatenumbertest";
    /** Other products the shop page offers. */
    public static final String CREDIT_SKU = "com.syberen.smartcall.credit";
    public static final String SUBSCRIPTION_SKU = "com.syberen.smartcall.monthly";

    /** A registration code stays valid this long (the app counts the same 10 minutes). */
    static final long CODE_LIFETIME_MS = 10L * 60L * 1000L;

    private static final SecureRandom random = new SecureRandom();
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private static HttpServer server;
    private static ExecutorService executor;
    private static String root;

    // All state below is guarded by the class lock.
    private static final Map<String, Account> byLogin = new HashMap<>();
    private static final Map<String, Account> byId = new HashMap<>();
    private static final Set<String> tokens = new HashSet<>();
    private static final Set<String> usedPurchases = new HashSet<>();
    private static int nextId = 10001;
    private static int nextNumber = 1;

    private SmartXServer() {
    }

    static final class Account {
        final String id;
        final String login;
        final boolean sim;
        String code;
        long codeTime;
        /** The mail link of the current code was opened (in a browser): a verify without code passes. */
        boolean linkOpened;
        String secret;
        final Set<String> oldSecrets = new HashSet<>();
        boolean activated;
        boolean expired;
        String virtualNumber;
        String activationCode;
        String fcmToken;
        final Map<String, String> profile = new LinkedHashMap<>();
        final List<String> purchases = new ArrayList<>();

        Account(String id, String login, boolean sim) {
            this.id = id;
            this.login = login;
            this.sim = sim;
        }
    }

    // ---------------------------------------------------------------- start / stop

    /** Starts on the port of system property "smartx.port" (default 0: any free port). */
    public static String start() throws IOException {
        return start(Integer.getInteger("smartx.port", 0));
    }

    /**
     * Starts the server (once; later calls return the running one), sets "smartx.server" to its
     * root "http://localhost:PORT/" and returns that root.
     */
    public static synchronized String start(int port) throws IOException {
        if (server == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.createContext("/", new Handler());
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "SmartXServer");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.start();
            server = s;
            root = "http://localhost:" + s.getAddress().getPort() + "/";
            log("listening on " + root);
        }
        System.setProperty(ShadowSmartXConstant.SERVER, root);
        return root;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** Forgets every account, token and purchase (the server keeps running). */
    public static synchronized void reset() {
        byLogin.clear();
        byId.clear();
        tokens.clear();
        usedPurchases.clear();
        nextId = 10001;
        nextNumber = 1;
    }

    /** The root URL, e.g. "http://localhost:PORT/", or null when not started. */
    public static synchronized String url() {
        return root;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("smartx.port", 0);
        String url = start(port);
        System.out.println("SmartX stand-in server at " + url + " (api: " + url + "api/, pages: " + url + "web/)");
    }

    // ---------------------------------------------------------------- for a test's own calls

    /** The registration code last issued to the login (SIM number or e-mail), or null. */
    public static synchronized String lastCode(String login) {
        Account a = byLogin.get(normalizeLogin(login));
        return a == null ? null : a.code;
    }

    /** The text of the SMS that carries the login's current code, as sent from smsSender(). */
    public static synchronized String smsText(String login) {
        String code = lastCode(login);
        return code == null ? null : "Your SmartCall code is " + code;
    }

    /** The number the code SMS comes from; sent to the app as listen_sms. */
    public static String smsSender() {
        return System.getProperty("smartx.sms_sender", "+62811000");
    }

    /** The mail link that carries the login's current code (LoginVerifyActivity's alias opens it). */
    public static synchronized String mailLink(String login) {
        String code = lastCode(login);
        return code == null ? null : root + "verify/" + code;
    }

    /** The activation code last issued for the account (login or id), or null. */
    public static synchronized String lastActivationCode(String loginOrId) {
        Account a = find(loginOrId);
        return a == null ? null : a.activationCode;
    }

    /** The text of the SMS (from smsSender()) that carries the account's activation code, or null. */
    public static synchronized String activationSmsText(String loginOrId) {
        String code = lastActivationCode(loginOrId);
        return code == null ? null : "Your SmartCall activation code is " + code;
    }

    /** The FCM token the account (login or id) sent through setfcmtoken, or null. */
    public static synchronized String fcmToken(String loginOrId) {
        Account a = find(loginOrId);
        return a == null ? null : a.fcmToken;
    }

    public static synchronized String accountId(String login) {
        Account a = byLogin.get(normalizeLogin(login));
        return a == null ? null : a.id;
    }

    public static synchronized boolean isActivated(String loginOrId) {
        Account a = find(loginOrId);
        return a != null && a.activated;
    }

    public static synchronized String virtualNumber(String loginOrId) {
        Account a = find(loginOrId);
        return a == null ? null : a.virtualNumber;
    }

    /** Marks the account's number as expired or not (getstatus reports it). */
    public static synchronized void setExpired(String loginOrId, boolean expired) {
        Account a = find(loginOrId);
        if (a != null) {
            a.expired = expired;
        }
    }

    /** The purchase data the account has sent (activation and verifypayment), oldest first. */
    public static synchronized List<String> purchases(String loginOrId) {
        Account a = find(loginOrId);
        return a == null ? new ArrayList<String>() : new ArrayList<>(a.purchases);
    }

    private static Account find(String loginOrId) {
        if (loginOrId == null) {
            return null;
        }
        Account a = byLogin.get(normalizeLogin(loginOrId));
        return a != null ? a : byId.get(loginOrId.trim());
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                String path = ex.getRequestURI().getPath();
                if (path.startsWith("/api/")) {
                    api(ex, path.substring("/api/".length()));
                } else if (path.startsWith("/web/")) {
                    web(ex, path.substring("/web/".length()));
                } else if (path.startsWith("/verify/")) {
                    mailLinkPage(ex, path.substring("/verify/".length()));
                } else {
                    send(ex, 404, "text/plain", "not found: " + path);
                }
            } catch (RuntimeException e) {
                log("error on " + ex.getRequestURI() + ": " + e);
                send(ex, 500, "text/plain", "server error");
            } finally {
                ex.close();
            }
        }
    }

    private static void api(HttpExchange ex, String endpoint) throws IOException {
        Map<String, String> form = parseForm(readBody(ex));
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (Map.Entry<String, String> e : parseForm(query).entrySet()) {
                form.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        log(ex.getRequestMethod() + " api/" + endpoint + " " + form.keySet());

        switch (endpoint) {
            case "checkversion":
                json(ex, 200, reply(1, "This version is up to date."));
                return;
            case "registration":
            case "verify":
            case "activation":
            case "verifynumber": {
                String token = ex.getRequestHeaders().getFirst("token");
                if (!knownToken(token)) {
                    String fresh = newToken();
                    ex.getResponseHeaders().add("token", fresh);
                    json(ex, 401, reply(-1, "A token is required."));
                    return;
                }
                Map<String, Object> r;
                synchronized (SmartXServer.class) {
                    if (endpoint.equals("registration")) {
                        r = registration(form);
                    } else if (endpoint.equals("verify")) {
                        r = verify(form);
                    } else if (endpoint.equals("activation")) {
                        r = activation(form);
                    } else {
                        r = verifyNumber(form);
                    }
                }
                json(ex, 200, r);
                return;
            }
            case "getstatus":
            case "getsipconfig":
            case "setfcmtoken":
            case "checkvirtualnumber":
            case "checkpurchasenumber":
            case "verifypayment": {
                Map<String, Object> r;
                int code = 200;
                synchronized (SmartXServer.class) {
                    String[] cred = basicCredentials(ex.getRequestHeaders().getFirst("Authorization"));
                    Account a = cred == null ? null : byId.get(cred[0]);
                    if (a == null || (!cred[1].equals(a.secret) && !a.oldSecrets.contains(cred[1]))) {
                        code = 401;
                        r = reply(-1, "Not authorized.");
                    } else if (!cred[1].equals(a.secret)) {
                        // A secret an older sign-in was given: the account moved to another device.
                        r = reply(10, "This account was signed in on another device.");
                    } else if (endpoint.equals("getstatus")) {
                        r = status(a);
                    } else if (endpoint.equals("getsipconfig")) {
                        r = sipConfig(a);
                    } else if (endpoint.equals("setfcmtoken")) {
                        r = setFcmToken(a, form);
                    } else if (endpoint.equals("checkvirtualnumber")) {
                        r = checkVirtualNumber(form);
                    } else if (endpoint.equals("checkpurchasenumber")) {
                        r = checkPurchaseNumber(a);
                    } else {
                        r = verifyPayment(a, form);
                    }
                }
                json(ex, code, r);
                return;
            }
            default:
                json(ex, 404, reply(-1, "Unknown request " + endpoint + "."));
        }
    }

    // ---------------------------------------------------------------- endpoints (class lock held)

    private static Map<String, Object> registration(Map<String, String> form) {
        String sim = form.get("sim_number");
        String email = form.get("email");
        boolean isSim = !isEmpty(sim);
        String login = normalizeLogin(isSim ? sim : email);
        if (isEmpty(login)) {
            return reply(-1, "Please give a phone number or an e-mail address.");
        }
        if (isSim && !login.matches("\\+?[0-9]+")) {
            return reply(-1, "That is not a phone number.");
        }
        if (!isSim && !login.matches("[^@\\s]+@[^@\\s]+")) {
            return reply(-1, "That is not an e-mail address.");
        }
        Account a = byLogin.get(login);
        if (a == null) {
            a = new Account(String.valueOf(nextId++), login, isSim);
            byLogin.put(login, a);
            byId.put(a.id, a);
        }
        long now = System.currentTimeMillis();
        boolean force = "1".equals(form.get("force_send"));
        if (force || a.code == null || now - a.codeTime >= CODE_LIFETIME_MS) {
            a.code = digits(6);
            a.codeTime = now;
            a.linkOpened = false;
        }
        Map<String, Object> r;
        if (isSim) {
            log("SMS from " + smsSender() + " to " + login + ": \"" + smsText(login) + "\" (code " + a.code + ")");
            r = reply(1, "A code was sent by SMS to %s.");
            r.put("listen_sms", smsSender());
        } else {
            log("mail to " + login + ": code " + a.code + ", link " + root + "verify/" + a.code);
            r = reply(1, "A code was sent to %s. Type it here or open the link in the mail.");
        }
        r.put("web_url", root + "web/welcome");
        return r;
    }

    private static Map<String, Object> verify(Map<String, String> form) {
        String sim = form.get("sim_number");
        String login = normalizeLogin(!isEmpty(sim) ? sim : form.get("email"));
        String code = form.get("reg_code");
        Account a = login == null ? null : byLogin.get(login);
        if (a == null || a.code == null) {
            return reply(-1, "No code was requested for this login. Please ask for a code first.");
        }
        if (System.currentTimeMillis() - a.codeTime >= CODE_LIFETIME_MS) {
            return reply(-1, "The code has expired. Please ask for a new code.");
        }
        boolean byLink = isEmpty(code) && a.linkOpened;
        if (!byLink && isEmpty(code)) {
            return reply(-1, "Please open the link in the mail we sent you.");
        }
        if (!byLink && !a.code.equals(code.trim())) {
            return reply(-1, "The code is not correct.");
        }
        a.code = null;
        a.linkOpened = false;
        if (a.secret != null) {
            a.oldSecrets.add(a.secret);
        }
        a.secret = randomHex(16);
        log("verified " + login + ": id " + a.id);
        Map<String, Object> r = reply(1, "Welcome to SmartCall.");
        r.put("id", a.id);
        r.put("secret", a.secret);
        r.put("needactivation", a.activated ? 0 : 1);
        return r;
    }

    private static Map<String, Object> activation(Map<String, String> form) {
        Account a = byId.get(trim(form.get("id")));
        if (a == null || a.secret == null) {
            return reply(10, "Please sign in again.");
        }
        if (a.activated) {
            return reply(-5, "Your number is already active.");
        }
        String data = form.get("purchase_data");
        if (isEmpty(data)) {
            return reply(-6, "Please buy the activation first.");
        }
        JsonObject purchase = paidPurchase(data);
        if (purchase == null || !ACTIVATION_SKU.equals(string(purchase, "productId"))) {
            return reply(-1, "The purchase sent is not a paid activation.");
        }
        String key = purchaseKey(purchase, data);
        if (usedPurchases.contains(key) && !a.purchases.contains(data)) {
            return reply(-1, "This purchase was already used by another account.");
        }
        usedPurchases.add(key);
        if (!a.purchases.contains(data)) {
            a.purchases.add(data);
        }
        for (String field : new String[] {"name", "doctype", "docnumber", "docexpirydate", "docaddress",
                "gender", "birthday", "birthplace", "mothername", "email"}) {
            a.profile.put(field, form.containsKey(field) ? form.get(field) : "");
        }
        a.activationCode = digits(6);
        log("activation code for " + a.login + " (id " + a.id + "): " + a.activationCode
                + (a.sim ? ", SMS from " + smsSender() + ": \"" + activationSmsText(a.id) + "\"" : ""));
        return reply(1, "An activation code was sent to " + a.login.replace("%", "") + ".");
    }

    private static Map<String, Object> verifyNumber(Map<String, String> form) {
        Account a = byId.get(trim(form.get("id")));
        if (a == null || a.secret == null) {
            return reply(-1, "Unknown account. Please sign in again.");
        }
        if (a.activationCode == null) {
            return reply(-1, "No activation is waiting for a code.");
        }
        String code = form.get("act_code");
        if (code == null || !a.activationCode.equals(code.trim())) {
            return reply(-1, "The activation code is not correct.");
        }
        a.activationCode = null;
        a.activated = true;
        a.expired = false;
        if (a.virtualNumber == null) {
            a.virtualNumber = String.format("+62855%07d", nextNumber++);
        }
        log("activated " + a.login + ": number " + a.virtualNumber);
        Map<String, Object> r = reply(1, "Your number " + a.virtualNumber + " is active.");
        r.put("web_url", root + "web/success");
        return r;
    }

    private static Map<String, Object> status(Account a) {
        Map<String, Object> r = reply(1, "OK");
        r.put("virtual_number", a.virtualNumber == null ? "" : a.virtualNumber);
        r.put("is_activated", a.activated ? 1 : 0);
        r.put("is_expired", a.expired ? 1 : 0);
        return r;
    }

    private static Map<String, Object> sipConfig(Account a) {
        Map<String, Object> r = reply(1, "OK");
        r.put("sip_host", System.getProperty("smartx.sip_host", "localhost"));
        r.put("sip_port", System.getProperty("smartx.sip_port", "5060"));
        r.put("stun_host", System.getProperty("smartx.stun_host", "localhost"));
        r.put("stun_port", System.getProperty("smartx.stun_port", "3478"));
        r.put("listen_sms", smsSender());
        return r;
    }

    private static Map<String, Object> setFcmToken(Account a, Map<String, String> form) {
        String token = trim(form.get("fcm_token"));
        if (isEmpty(token)) {
            return reply(-1, "No token was sent.");
        }
        a.fcmToken = token;
        log("fcm token of " + a.login + ": " + token);
        return reply(1, "Token saved.");
    }

    private static Map<String, Object> checkVirtualNumber(Map<String, String> form) {
        String number = digitsOf(form.get("smartcall_number"));
        int found = 0;
        if (!number.isEmpty()) {
            for (Account other : byId.values()) {
                if ((other.sim && number.equals(digitsOf(other.login)))
                        || (other.virtualNumber != null && number.equals(digitsOf(other.virtualNumber)))) {
                    found = 1;
                    break;
                }
            }
        }
        Map<String, Object> r = reply(1, found == 1 ? "SmartCall user." : "Not a SmartCall user.");
        r.put("is_smartcall", found);
        return r;
    }

    private static Map<String, Object> checkPurchaseNumber(Account a) {
        Map<String, Object> r = reply(1, "Numbers are available.");
        r.put("is_available", 1);
        r.put("web_url", root + "web/shop");
        return r;
    }

    private static Map<String, Object> verifyPayment(Account a, Map<String, String> form) {
        String id = trim(form.get("id"));
        if (!isEmpty(id) && !id.equals(a.id)) {
            return reply(-1, "The purchase is for another account.");
        }
        String data = form.get("purchase_data");
        if (isEmpty(data)) {
            return reply(-1, "No purchase was sent.");
        }
        if (!a.purchases.contains(data)) {
            a.purchases.add(data);
        }
        JsonObject purchase = paidPurchase(data);
        if (purchase == null || isEmpty(string(purchase, "productId"))) {
            return reply(-1, "The purchase is not paid.");
        }
        if (!ACTIVATION_SKU.equals(string(purchase, "productId"))) {
            // Paying for a product other than the activation renews an expired number.
            a.expired = false;
        }
        log("payment of " + a.login + ": " + string(purchase, "productId"));
        return reply(1, "Thank you, your payment was received.");
    }

    // ---------------------------------------------------------------- web pages

    private static void web(HttpExchange ex, String name) throws IOException {
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        Account a;
        int code = 200;
        String page;
        synchronized (SmartXServer.class) {
            String[] cred = basicCredentials(ex.getRequestHeaders().getFirst("Authorization"));
            a = cred == null ? null : byId.get(cred[0]);
            if (a != null && !cred[1].equals(a.secret)) {
                a = null;
            }
            StringBuilder b = new StringBuilder();
            String title;
            switch (name) {
                case "about":
                    title = "About SmartCall";
                    b.append("<p>SmartCall gives you a second phone number for calls and chat over the internet.</p>")
                            .append(link("faq", "Questions and answers"));
                    break;
                case "faq":
                    title = "FAQ";
                    b.append("<h3>How do I get a number?</h3><p>Buy the activation in the shop and fill in the form.</p>")
                            .append("<h3>Where do I get help?</h3><p>").append(link("contactus", "Contact us")).append("</p>")
                            .append(link("about", "About SmartCall"));
                    break;
                case "shop":
                    title = "Shop";
                    String payload = a == null ? "guest" : a.id;
                    b.append("<p id=\"bridge\"></p>")
                            .append(product("buy", ACTIVATION_SKU, payload, "Activate a number"))
                            .append(product("buy", CREDIT_SKU, payload, "Call credit"))
                            .append(product("subscribe", SUBSCRIPTION_SKU, payload, "Monthly plan"))
                            .append("<script>if (!window.smartcallx) { document.getElementById('bridge')"
                                    + ".textContent = 'Open this page in the SmartCall app to buy.'; }</script>")
                            .append(link("faq", "Questions about buying"));
                    break;
                case "contactus":
                    title = "Contact us";
                    b.append("<p>Your number: <span id=\"mdn\">").append(esc(query.get("mdn"))).append("</span></p>")
                            .append("<p>Write to <a href=\"mailto:support@mail.example\">support@mail.example</a>.</p>")
                            .append(link("faq", "Questions and answers"));
                    break;
                case "myaccount":
                    title = "My account";
                    if (a != null) {
                        b.append("<p>Login: ").append(esc(a.login)).append("</p>")
                                .append("<p>Number: <span id=\"number\">").append(esc(a.virtualNumber)).append("</span></p>")
                                .append("<p>Activated: ").append(a.activated ? "yes" : "no").append("</p>")
                                .append("<p>Expired: ").append(a.expired ? "yes" : "no").append("</p>")
                                .append("<p>Purchases: ").append(a.purchases.size()).append("</p>");
                    }
                    b.append(link("myprofile", "My profile")).append(" ").append(link("shop", "Shop"));
                    break;
                case "myprofile":
                    title = "My profile";
                    if (a != null) {
                        b.append("<table>");
                        for (Map.Entry<String, String> e : a.profile.entrySet()) {
                            b.append("<tr><td>").append(esc(e.getKey())).append("</td><td>")
                                    .append(esc(e.getValue())).append("</td></tr>");
                        }
                        b.append("</table>");
                    }
                    b.append(link("myaccount", "My account"));
                    break;
                case "success":
                    title = "Your number is active";
                    if (a != null && a.virtualNumber != null) {
                        b.append("<p>Your SmartCall number is <span id=\"number\">").append(esc(a.virtualNumber))
                                .append("</span>.</p>");
                    }
                    b.append(link("myaccount", "My account"));
                    break;
                case "welcome":
                    title = "Welcome to SmartCall";
                    b.append("<p>Type the code we sent you to sign in.</p>").append(link("about", "About SmartCall"));
                    break;
                default:
                    code = 404;
                    title = "Not found";
                    b.append("<p>No page ").append(esc(name)).append(".</p>");
            }
            b.append("<p><a id=\"external\" href=\"https://example.org/\">example.org</a></p>");
            page = html(title, b.toString(), a, ex);
        }
        send(ex, code, "text/html; charset=utf-8", page);
    }

    /** The mail link opened in a browser: the account whose code it carries is confirmed. */
    private static void mailLinkPage(HttpExchange ex, String code) throws IOException {
        boolean confirmed = false;
        synchronized (SmartXServer.class) {
            for (Account a : byId.values()) {
                if (!a.sim && a.code != null && a.code.equals(code)
                        && System.currentTimeMillis() - a.codeTime < CODE_LIFETIME_MS) {
                    a.linkOpened = true;
                    confirmed = true;
                    log("mail link opened by " + a.login);
                }
            }
        }
        send(ex, 200, "text/html; charset=utf-8", html("Sign in to SmartCall", confirmed
                ? "<p>Your e-mail address is confirmed. SmartCall signs you in in a moment.</p>"
                : "<p>This link is no longer valid. Ask SmartCall for a new code.</p>", null, ex));
    }

    private static String html(String title, String body, Account a, HttpExchange ex) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(title)).append("</title></head><body><h1>").append(esc(title)).append("</h1>")
                .append("<p id=\"auth\">").append(a == null ? "Not signed in" : "Signed in as " + esc(a.login))
                .append("</p>").append(body).append("<p id=\"device\"><small>");
        for (String h : new String[] {"x-model", "x-os", "x-versionname", "x-versioncode", "x-lang", "x-screensize"}) {
            String v = ex.getRequestHeaders().getFirst(h);
            if (v != null) {
                b.append(h).append(": ").append(esc(v)).append(" ");
            }
        }
        return b.append("</small></p></body></html>").toString();
    }

    private static String link(String page, String text) {
        return "<a href=\"" + root + "web/" + page + "\">" + esc(text) + "</a>";
    }

    private static String product(String action, String sku, String payload, String text) {
        return "<p><button id=\"" + action + "_" + sku.substring(sku.lastIndexOf('.') + 1) + "\" onclick=\"window.smartcallx."
                + action + "('" + sku + "', '" + esc(payload) + "')\">" + esc(text) + "</button></p>";
    }

    // ---------------------------------------------------------------- helpers

    private static synchronized boolean knownToken(String token) {
        return token != null && tokens.contains(token);
    }

    private static synchronized String newToken() {
        String t = randomHex(16);
        tokens.add(t);
        return t;
    }

    /** The purchase as JSON when it reads as paid (purchaseState 0), else null. */
    private static JsonObject paidPurchase(String data) {
        try {
            JsonElement e = JsonParser.parseString(data);
            if (e.isJsonObject()) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("purchaseState") && o.get("purchaseState").getAsInt() == 0) {
                    return o;
                }
            }
        } catch (RuntimeException ignored) {
            // not JSON: not a purchase
        }
        return null;
    }

    private static String purchaseKey(JsonObject purchase, String data) {
        String token = string(purchase, "purchaseToken");
        if (!isEmpty(token)) {
            return token;
        }
        String order = string(purchase, "orderId");
        return isEmpty(order) ? data : order;
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : null;
    }

    private static String[] basicCredentials(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.ISO_8859_1);
            int colon = decoded.indexOf(':');
            return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Map<String, Object> reply(int status, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", status);
        r.put("message", message);
        return r;
    }

    private static String normalizeLogin(String login) {
        if (login == null) {
            return null;
        }
        String l = login.trim();
        return l.contains("@") ? l.toLowerCase() : l.replaceAll("[\\s-]", "");
    }

    private static String digitsOf(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(random.nextInt(10));
        }
        return b.toString();
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) {
            return form;
        }
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                form.put(k, v);
            }
        }
        return form;
    }

    private static void json(HttpExchange ex, int code, Map<String, Object> body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", gson.toJson(body));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void log(String line) {
        System.out.println("[SmartXServer] " + line);
    }
}
