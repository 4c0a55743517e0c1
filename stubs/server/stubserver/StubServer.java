/*
 * Stand-in for the app's own server (R.string.serverUrl, "127.0.0.1:8089"): the /mapp/...,
 * /familyTree/..., /images/... and /android/.../bannerLink.html calls, in memory, JDK only.
 * Accounts, the purchase log and the link counter are a plain stand-in: a posted purchase is
 * only logged and grants nothing; isPremium is "0" unless a test calls setPremium. Family-tree
 * data (persons, events, relations, spouses, timeline, search, uploaded images) and the crest
 * search do the real work on what the app stored. Crest list: kamon.csv beside this file.
 * Start by hand from the project root: java stubs/server/stubserver/StubServer.java [port]
 * Tests: StubServer s = StubServer.start(8089); ... s.stop(); each start() has an empty store.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.*;

/**
 * Every request passes through the synchronized handle, so route and its helpers never run twice
 * at once on one store; the single counter seq hands out user ids, person ids and image names
 * alike, so none of them repeat within one server.
 */
public class StubServer {
    /**
     * JSON failure body for most /familyTree answers, and the reply after an exception on any path
     * outside /mapp/.
     */
    static final String FAIL = "{\"result\":\"fail\"}";
    /**
     * Key order of every person answer: pick emits exactly these keys, with empty strings for
     * missing ones, and fill rewrites all of them except personId, createdUserId and the two image
     * fields.
     */
    static final String[] PERSON = {"personId", "createdUserId", "myojiKanji", "oldMyojiKanji", "namae", "sex",
            "image1", "image3", "birthYear", "birthMonth", "birthDay", "deathYear", "deathMonth", "deathDay",
            "relationship", "birthCountry", "birthPrefecture", "birthAddress", "fatherId", "motherId",
            "realFatherId", "realMotherId", "adoptedFlg", "privateFlg", "officialFlg", "job", "comments"};
    /**
     * Keys of an event answer; only the event.* keys and comments are copied straight from the
     * form, while branchNo, image1, spouseId and privateFlg are set separately.
     */
    static final String[] EVENT = {"eventKind", "eventName", "eventYear", "eventMonth", "eventDay", "image1",
            "branchNo", "spouseId", "comments", "privateFlg"};
    /**
     * The four parent links of a person, each holding a personId string or empty.
     */
    static final String[] PARENTS = {"fatherId", "motherId", "realFatherId", "realMotherId"};
    /**
     * Timeline title prefix by eventKind; index 0 and any kind outside 1..6 add no prefix.
     */
    static final String[] KINDS = {"", "入学", "卒業", "就職", "退職", "結婚", "離婚"};
    /**
     * Cached placeholder PNG, built on first use by png() and shared by every server in the JVM.
     */
    static byte[] png;

    /** The store, open for tests to look at. Users: the userRegist params plus userId, hashedPassword, isPremium, myoji. */
    public final Map<Integer, Map<String, String>> users = new TreeMap<>(), persons = new TreeMap<>();
    /**
     * Events carry personId and branchNo, spouse rows carry husbandId, wifeId and createdUserId,
     * and purchases keep each posted form as received.
     */
    public final List<Map<String, String>> events = new ArrayList<>(), spouses = new ArrayList<>(), purchases = new ArrayList<>();
    /**
     * Uploaded bytes keyed by the name save returns, such as 12.png, served back under
     * /familyTree/uploadImages/.
     */
    public final Map<String, byte[]> images = new HashMap<>();
    /**
     * Click counts keyed by appName/buttonName.
     */
    public final Map<String, Integer> linkCounts = new HashMap<>();
    /**
     * JSESSIONID cookie value to userId; a cookie with no entry here reads as user 0, meaning no
     * session.
     */
    final Map<String, Integer> sessions = new HashMap<>();
    /**
     * kamon.csv rows split on commas; the search reads column 0 as id, 1 as name, 2 as genre
     * number and 3 as the famous-names text.
     */
    final List<String[]> kamon = new ArrayList<>();
    int seq;
    HttpServer http;

    public static void main(String[] args) throws IOException {
        // An optional first argument sets the port; a non-numeric one throws NumberFormatException
        // before anything starts.
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in server on http://127.0.0.1:" + s.port() + " (Ctrl-C stops it)");
    }

    /** Starts a server with an empty store on 127.0.0.1:port (0 picks a free port). */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        // Run from the project root, the file beside the source is read; otherwise kamon.csv is
        // looked up as a resource next to the class, and start fails if neither exists.
        Path csv = Path.of("stubs/server/stubserver/kamon.csv");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(Files.exists(csv)
                ? Files.newInputStream(csv) : StubServer.class.getResourceAsStream("kamon.csv"), UTF_8))) {
            // The header line is skipped; the -1 limit keeps trailing empty fields, so a row
            // ending in commas still has its later columns.
            r.lines().skip(1).forEach(l -> s.kamon.add(l.split(",", -1)));
        }
        // Binds to loopback only; port 0 lets the system choose, readable afterwards through
        // port().
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One context on / sends every path to handle, which leaves dispatch to route.
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The only way premium is ever granted. */
    public synchronized void setPremium(String email, boolean premium) {
        for (Map<String, String> u : users.values()) if (u.get("email").equals(email)) u.put("isPremium", premium ? "1" : "0");
    }

    /**
     * Synchronized on the server, so requests are served strictly one at a time against the shared
     * maps.
     */
    synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Object r;
        try {
            r = route(x, path);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception still yields status 200: /mapp/ paths answer with the bare word fail,
            // all other paths with the JSON FAIL body.
            r = path.startsWith("/mapp/") ? "fail" : FAIL;
        }
        // A null result, from an unknown path or an unknown upload name, becomes a 404 with no
        // body; byte arrays are sent as images and anything else as its UTF-8 text.
        byte[] b = r instanceof byte[] ? (byte[]) r : r == null ? null : r.toString().getBytes(UTF_8);
        String s = r instanceof String ? (String) r : "";
        // Images are typed by the request path, image/png for names ending .png and image/jpeg
        // otherwise; text is typed by its first character: < gives HTML, { or [ gives JSON,
        // anything else plain text.
        x.getResponseHeaders().set("Content-Type", r instanceof byte[] ? (path.endsWith(".png") ? "image/png" : "image/jpeg")
                : (s.startsWith("<") ? "text/html" : s.startsWith("{") || s.startsWith("[") ? "application/json" : "text/plain") + "; charset=UTF-8");
        // A length of -1 tells HttpServer no body follows, which covers the 404 and an empty byte
        // array.
        x.sendResponseHeaders(b == null ? 404 : 200, b == null || b.length == 0 ? -1 : b.length);
        if (b != null) x.getResponseBody().write(b);
        x.close();
    }

    /**
     * Parses the parameters and works out the session user, target tree, account and addressed
     * person up front for every path, then dispatches on the exact path; returning null means 404.
     */
    Object route(HttpExchange x, String path) throws IOException {
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> f = new HashMap<>();
        // The query is read before the body, so a body field with the same name overrides the
        // query value.
        form(x.getRequestURI().getRawQuery(), p);
        byte[] body = x.getRequestBody().readAllBytes();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        // The boundary is cut from the header, quoted or not; a missing Content-Type reads as the
        // string null, so that body is parsed as URL-encoded form data.
        if (type.startsWith("multipart/")) multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), p, f);
        else form(new String(body, UTF_8), p);
        // With no cookie the string null matches no session, and a cookie without JSESSIONID is
        // left whole by the regex and misses too, so me is 0 in both cases.
        int me = sessions.getOrDefault(String.valueOf(x.getRequestHeaders().getFirst("Cookie"))
                .replaceAll(".*JSESSIONID=([^;]+).*", "$1"), 0);
        // The tree worked on: selectedUserId's when a treeNo is given, else the session user's.
        int owner = num(g(p, "treeNo")) != 0 ? num(g(p, "selectedUserId")) : me;
        // String form of the tree owner, compared with each record's createdUserId.
        String own = Integer.toString(owner);
        // The account whose email and hashedPassword both equal the posted ones; every account
        // call acts on this match, not on the session.
        Map<String, String> acct = users.values().stream().filter(u -> u.get("email").equals(g(p, "email"))
                && u.get("hashedPassword").equals(g(p, "hashedPassword"))).findFirst().orElse(null);
        // The relations call names its person selectedPersonId, the others personId; a missing or
        // non-numeric id gives 0, which no person has, because ids start at 1.
        Map<String, String> person = persons.get(num(g(p, path.contains("Relations") ? "selectedPersonId" : "personId")));
        // Edits need the person to sit in the tree being worked on, which with a treeNo is
        // selectedUserId's tree rather than the session user's.
        boolean mine = person != null && owner != 0 && person.get("createdUserId").equals(own);
        // substring(25) drops the 25-character prefix and leaves the name save returned, such as
        // 12.jpg.
        if (path.startsWith("/familyTree/uploadImages/")) return images.get(path.substring(25));
        // Every /images/ path gets the same generated disc, whatever the file name.
        if (path.startsWith("/images/")) return png();
        switch (path) {
            // Accounts, purchases, link counter: plain stand-in.
            case "/mapp/userRegist.htm" -> {
                String email = g(p, "email");
                if (email.isEmpty()) return "fail";
                // Emails stay unique: a taken one answers mailaddress-error and nothing is stored.
                if (users.values().stream().anyMatch(u -> u.get("email").equals(email))) return "mailaddress-error";
                // The account keeps every posted field, but userId, hashedPassword, isPremium and
                // myoji put after it overwrite any posted values, so the stored hash always comes
                // from the fixed string here.
                Map<String, String> u = new HashMap<>(p);
                int id = ++seq;
                u.putAll(obj("userId", "" + id, "hashedPassword", sha("DEFAULT_PASSWORD"), "isPremium", "0", "myoji", ""));
                users.put(id, u);
                // Registering also logs the new user in and sets the session cookie.
                return login(x, id);
            }
            case "/mapp/userLogin.htm" -> { return acct == null ? "fail" : login(x, num(acct.get("userId"))); }
            case "/mapp/isPremiumJSON.htm" -> {
                // Hand-built JSON: isPremium goes out as a quoted string and userId as a bare
                // number.
                return acct == null ? "fail" : "{\"isPremium\":\"" + acct.get("isPremium") + "\",\"userId\":" + acct.get("userId") + "}";
            }
            case "/mapp/userUpdate.htm" -> {
                String email = g(p, "newEmail"), hash = g(p, "newHashedPassword");
                if (acct == null || email.isEmpty() || hash.isEmpty()) return "fail";
                // The account's own current email is allowed, so sending it again is not an error.
                if (users.values().stream().anyMatch(u -> u != acct && u.get("email").equals(email))) return "mailaddress-error";
                acct.putAll(obj("email", email, "hashedPassword", hash));
                return "success";
            }
            case "/mapp/userUnregist.htm" -> {
                if (acct == null) return "fail";
                int id = num(acct.get("userId"));
                users.remove(id);
                // Sessions of the removed user are dropped along with the account.
                sessions.values().removeIf(v -> v == id);
                // Iterates over a copy because delete removes from persons; each deleted person
                // also loses its events, spouse pairs and parent links.
                for (Map<String, String> o : new ArrayList<>(persons.values()))
                    if (num(o.get("createdUserId")) == id) delete(o.get("personId"));
                return "success";
            }
            // The form is only appended to purchases; the reply is always the JSON fail body and
            // the account is not changed.
            case "/mapp/purchaseFamilyTree2GooglePlay.htm" -> { purchases.add(p); return FAIL; }
            case "/mapp/buttonLinkAccessUpdate.htm" -> {
                // Missing parameters count under empty names; for example, only buttonName=top is
                // counted under the key /top.
                linkCounts.merge(g(p, "appName") + "/" + g(p, "buttonName"), 1, Integer::sum);
                return "success";
            }
            case "/familyTree/insertFamilyTreeSettingsMyoji.htm" -> {
                if (acct == null || g(p, "myoji").isEmpty()) return "fail";
                acct.put("myoji", g(p, "myoji"));
                return "success";
            }
            // Family tree: real work on the stored data.
            case "/familyTree/insertPerson.htm" -> {
                // With no treeNo and no session, owner is 0 and nothing is stored.
                if (owner == 0) return FAIL;
                String id = "" + ++seq, rel = g(p, "relation");
                // The image names start empty because fill sets them only when a file or delete
                // flag arrives.
                Map<String, String> n = obj("personId", id, "createdUserId", own, "image1", "", "image3", "");
                fill(n, p, f, "inputFile");
                persons.put(num(id), n);
                // linked is true when the new person is marked own=1, has any parent set, or is
                // tied to the selected person below; an unattached person is still stored but
                // answered with success abnormal.
                boolean linked = g(p, "own").equals("1")
                        || !String.join("", n.get("fatherId"), n.get("motherId"), n.get("realFatherId"), n.get("realMotherId")).isEmpty();
                Map<String, String> sel = persons.get(num(g(p, "selectedPersonId")));
                // The selected person must be in the same tree; relation=mother, for example, sets
                // the selected person's motherId to the new id.
                if (sel != null && sel.get("createdUserId").equals(own) && sel != n) {
                    if (Arrays.asList(PARENTS).contains(rel + "Id")) sel.put(rel + "Id", id);
                    if (rel.equals("spouse")) pair(n, sel, own);
                    linked |= Arrays.asList(PARENTS).contains(rel + "Id") || rel.equals("spouse");
                }
                // own=1 also stores the new id as ownPersonId on the session user, but only when
                // that user exists.
                if (g(p, "own").equals("1") && users.containsKey(me)) users.get(me).put("ownPersonId", id);
                return linked ? "success" : "success abnormal";
            }
            case "/familyTree/updatePerson.htm" -> {
                // delFlg=1 deletes the person and everything attached; otherwise fill rewrites
                // every field, so a field left out of the form becomes empty.
                if (!mine) return FAIL;
                if (g(p, "delFlg").equals("1")) delete(person.get("personId"));
                else fill(person, p, f, "inputFileUpdate");
                return "success";
            }
            case "/familyTree/insertPersonEvent.htm", "/familyTree/updatePersonEvent.htm" -> {
                if (!mine) return FAIL;
                String id = person.get("personId"), file = "inputFileEvent1";
                Map<String, String> e;
                if (path.contains("insert")) {
                    // The next branchNo is one above the person's highest, starting at 1; with
                    // branches 1, 2 and 3, deleting 3 makes the next insert 3 again.
                    int b = events.stream().filter(v -> v.get("personId").equals(id)).mapToInt(v -> num(v.get("branchNo"))).max().orElse(0);
                    events.add(e = obj("personId", id, "branchNo", "" + (b + 1), "image1", ""));
                } else {
                    // branchNo must match the stored string exactly: 2 finds the event, 02 does
                    // not.
                    e = events.stream().filter(v -> v.get("personId").equals(id) && v.get("branchNo").equals(g(p, "branchNo")))
                            .findFirst().orElse(null);
                    if (e == null) return FAIL;
                    if (g(p, "delFlg").equals("1")) { events.remove(e); return "success"; }
                    file = "inputFileUpdateEvent1";
                    // Clearing runs before the upload below, so an upload sent with image1Delete
                    // still sets the new image.
                    if (g(p, "image1Delete").equals("1")) e.put("image1", "");
                }
                // Each event.* key and comments is overwritten, missing ones becoming empty; the
                // spouse parameter becomes spouseId, and private=1 becomes privateFlg 1, anything
                // else 0.
                for (String k : EVENT) if (k.matches("event.*|comments")) e.put(k, g(p, k));
                e.putAll(obj("spouseId", g(p, "spouse"), "privateFlg", g(p, "private").equals("1") ? "1" : "0"));
                if (f.containsKey(file)) e.put("image1", save(f.get(file)));
                return "success";
            }
            case "/familyTree/registPersonRelations.htm" -> {
                if (!mine) return FAIL;
                for (String k : PARENTS) {
                    // The father, mother, realFather and realMother parameters replace the four
                    // links; a missing, zero or non-numeric value clears the link.
                    int v = num(g(p, k.replace("Id", "")));
                    person.put(k, v == 0 ? "" : "" + v);
                }
                String id = person.get("personId");
                // The person's spouse pairs are dropped and rebuilt from the comma-separated
                // spouse list with duplicates removed in order; unknown ids and the person's own
                // id are skipped.
                spouses.removeIf(m -> m.get("husbandId").equals(id) || m.get("wifeId").equals(id));
                for (String s : new LinkedHashSet<>(Arrays.asList(g(p, "spouse").split(",")))) {
                    Map<String, String> o = persons.get(num(s));
                    if (o != null && o != person) pair(person, o, own);
                }
                return "success";
            }
            // Fields come in PERSON order, missing ones as empty strings.
            case "/familyTree/familyTreePersonJSON.htm" -> { return person == null ? FAIL : js(pick(person, PERSON)); }
            case "/familyTree/familyTreePersons3JSON.htm", "/familyTree/familyTreeSpouseJSON.htm" -> {
                // The tree comes from the createdUserId parameter when it is present, else from
                // the session user; spouse rows go out whole, person rows trimmed to PERSON.
                String c = p.containsKey("createdUserId") ? g(p, "createdUserId") : "" + me;
                List<Object> l = new ArrayList<>();
                for (Map<String, String> o : path.contains("Spouse") ? spouses : persons.values())
                    if (o.get("createdUserId").equals(c)) l.add(path.contains("Spouse") ? o : pick(o, PERSON));
                return js(Map.of("list", l));
            }
            case "/familyTree/familyTreePersonEventJSON.htm" -> {
                if (person == null) return FAIL;
                List<Object> l = new ArrayList<>();
                // Private events appear only when own equals the person's createdUserId.
                for (Map<String, String> e : eventsOf(person, own)) l.add(pick(e, EVENT));
                return js(Map.of("list", l));
            }
            case "/familyTree/timelineJSON.htm" -> {
                if (owner == 0) return FAIL;
                List<Object> l = new ArrayList<>();
                // Birth order, ties by personId; with fill's defaults a person without a birth
                // year sorts as year 1, ahead of the rest.
                persons.values().stream().filter(o -> o.get("createdUserId").equals(own))
                        .sorted(by("birthYear", "birthMonth", "birthDay", "personId")).forEach(o -> {
                    List<Object> ev = new ArrayList<>();
                    // Each person's list runs from birth through its visible events in date order
                    // to death, or, when deathYear is 0 or missing, to an open end dated today.
                    ev.add(obj("startdate", date(o, "birth"), "title", "誕生"));
                    for (Map<String, String> e : eventsOf(o, own)) {
                        int k = num(e.get("eventKind"));
                        // eventKind 5 prefixes KINDS[5] to the name; kind 0 leaves just the
                        // trimmed name.
                        ev.add(obj("startdate", date(e, "event"), "title", ((k > 0 && k < 7 ? KINDS[k] : "") + " " + e.get("eventName")).trim()));
                    }
                    ev.add(num(o.get("deathYear")) != 0 ? obj("startdate", date(o, "death"), "title", "死去") : obj("startdate", "today", "title", ""));
                    l.add(obj("id", "familyTimeline-" + o.get("personId"), "title", o.get("myojiKanji") + " " + o.get("namae"),
                            "sex", o.get("sex"), "events", ev));
                });
                return js(l);
            }
            case "/familyTree/searchPersonJSON.htm" -> {
                List<Object> l = new ArrayList<>();
                for (Map<String, String> o : persons.values()) {
                    // Private persons never match; each name field must contain the query text,
                    // and an absent parameter is the empty string, which every name contains.
                    boolean ok = !o.get("privateFlg").equals("1");
                    for (String k : List.of("myojiKanji", "oldMyojiKanji", "namae")) ok &= o.get(k).contains(g(p, k));
                    for (String k : List.of("birthYear", "birthMonth", "birthDay", "deathYear", "deathMonth", "deathDay", "birthPrefecture"))
                        ok &= g(p, k).isEmpty() || num(o.get(k)) == num(g(p, k));
                    if (ok) l.add(obj("personId", o.get("personId"), "createdUserId", o.get("createdUserId"), "myojiKanji",
                            o.get("myojiKanji"), "namae", o.get("namae"), "birth", ymd(o, "birth"),
                            "death", num(o.get("deathYear")) == 0 ? "" : ymd(o, "death"), "comments", o.get("comments")));
                }
                // This answer wraps its rows under aaData, not the list key the other calls use.
                return js(Map.of("aaData", l));
            }
            // Crests and pages.
            case "/mapp/kamonSearchResultJSON.htm" -> {
                // genre 0 means all genres; page is 1-based, values below 1 act as 1, and each
                // page holds 50 rows.
                int genre = num(g(p, "genre")), page = Math.max(1, num(g(p, "page")));
                String kw = g(p, "keyword").trim();
                List<Object> l = new ArrayList<>();
                // keyword must be a substring of the name or the famous column, so an empty
                // keyword matches every row of the genre.
                kamon.stream().filter(k -> (genre == 0 || num(k[2]) == genre) && (k[1].contains(kw) || k[3].contains(kw)))
                        .skip((page - 1) * 50L).limit(50).forEach(k -> l.add(obj("KAMONID", k[0], "KAMONNAME", k[1], "FAMOUS", k[3])));
                // An empty page, including one past the end, answers fail rather than an empty
                // list.
                return l.isEmpty() ? "fail" : js(Map.of("list", l));
            }
            case "/mapp/referenceDownload.htm" -> { return page("資料ダウンロード", "家系図づくりに役立つ資料の案内です。"); }
            case "/familyTree/familyTreeRollIntro.htm" -> { return page("巻物家系図", "登録した家系図を巻物に仕立てるご案内です。"); }
            case "/android/familyTree/bannerLink.html", "/android/myojiFamilyTree2/bannerLink.html" -> {
                // Links are built from the Host header, so they point back at the address the
                // client used.
                String host = "http://" + x.getRequestHeaders().getFirst("Host");
                StringBuilder b = new StringBuilder("<html><body>\n");
                String[] urls = {"/mapp/referenceDownload.htm", "/familyTree/familyTreeRollIntro.htm", "/mapp/referenceDownload.htm"};
                // Six entries, three per kind, each with image, url and analytics divs whose ids
                // read like bannerFamilyTree1url; banner i of either kind links to urls[i - 1].
                for (String kind : List.of("bannerFamilyTree", "bannerPersonInfo"))
                    for (int i = 1; i <= 3; i++)
                        b.append(String.format("<div id=\"%1$s%2$dimage\">%3$s/images/banner.png</div><div id=\"%1$s%2$durl\">%3$s%4$s</div>"
                                + "<div id=\"%1$s%2$danalytics\">%1$s%2$d</div>%n", kind, i, host, urls[i - 1]));
                return b.append("</body></html>").toString();
            }
        }
        // An unknown path gives null, which handle turns into a 404.
        return null;
    }

    String login(HttpExchange x, int id) {
        // Each login adds a new session id and leaves the earlier ones valid; the cookie goes into
        // the response headers before handle sends them.
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, id);
        x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
        return "success";
    }

    /** Sets a person's fields from the parts EP sends; file parts prefix+"1" / prefix+"3" are the photo and crest. */
    void fill(Map<String, String> n, Map<String, String> p, Map<String, byte[]> f, String prefix) {
        for (String k : PERSON) if (!k.matches("personId|createdUserId|image.")) n.put(k, g(p, k));
        // Empty birth parts default to year 1, month 0 and day 0; date() later shows these as
        // 0001-01-01.
        if (n.get("birthYear").isEmpty()) n.put("birthYear", "1");
        if (n.get("birthMonth").isEmpty()) n.put("birthMonth", "0");
        if (n.get("birthDay").isEmpty()) n.put("birthDay", "0");
        // birthPrefecture is normalised to a number string, 0 when absent, and officialFlg is
        // reset to 0 on every save.
        n.putAll(obj("birthPrefecture", "" + num(n.get("birthPrefecture")), "adoptedFlg", g(p, "adopted").equals("1") ? "1" : "0",
                "privateFlg", g(p, "private").equals("1") ? "1" : "0", "officialFlg", "0"));
        for (String i : List.of("1", "3")) {
            // Delete runs before the upload, so sending both keeps the new file.
            if (g(p, "image" + i + "Delete").equals("1")) n.put("image" + i, "");
            if (f.containsKey(prefix + i)) n.put("image" + i, save(f.get(prefix + i)));
        }
    }

    /** Removes a person with its events and spouse pairs, and unlinks it as anyone's parent. */
    void delete(String id) {
        persons.remove(num(id));
        // Clears the id from every remaining person's four parent links.
        for (Map<String, String> o : persons.values()) for (String k : PARENTS) if (id.equals(o.get(k))) o.put(k, "");
        spouses.removeIf(m -> m.get("husbandId").equals(id) || m.get("wifeId").equals(id));
        events.removeIf(e -> e.get("personId").equals(id));
    }

    void pair(Map<String, String> a, Map<String, String> b, String uid) {
        // a is the husband when its sex is 0, otherwise b is; the pair is filed under the tree
        // user uid.
        boolean man = a.get("sex").equals("0");
        spouses.add(obj("husbandId", (man ? a : b).get("personId"), "wifeId", (man ? b : a).get("personId"), "createdUserId", uid));
    }

    /** A person's events in date order; private ones only for the tree's owner. */
    List<Map<String, String>> eventsOf(Map<String, String> o, String viewer) {
        // viewer is compared with the person's createdUserId; events on the same date are ordered
        // by branchNo.
        return events.stream().filter(e -> e.get("personId").equals(o.get("personId"))
                        && (!e.get("privateFlg").equals("1") || o.get("createdUserId").equals(viewer)))
                .sorted(by("eventYear", "eventMonth", "eventDay", "branchNo")).toList();
    }

    String save(byte[] b) {
        // A first byte of 0x89 marks a PNG, anything else, empty included, is named .jpg; the
        // shared seq keeps names unique.
        String name = ++seq + (b.length > 0 && b[0] == (byte) 0x89 ? ".png" : ".jpg");
        images.put(name, b);
        return name;
    }

    static Comparator<Map<String, String>> by(String... keys) {
        // Starts from a comparator that calls everything equal and adds each key in turn as a
        // numeric comparison, so missing or non-numeric values sort as 0.
        Comparator<Map<String, String>> c = (a, b) -> 0;
        for (String k : keys) c = c.thenComparingInt(m -> num(m.get(k)));
        return c;
    }

    static String date(Map<String, String> m, String pre) {
        // Each part is clamped to at least 1: year 1980 with month 0 and day 0 gives 1980-01-01.
        return String.format("%04d-%02d-%02d", Math.max(1, num(m.get(pre + "Year"))), Math.max(1, num(m.get(pre + "Month"))),
                Math.max(1, num(m.get(pre + "Day"))));
    }

    static String ymd(Map<String, String> m, String pre) {
        // No padding or clamping: 1980, 4, 0 gives 1980/4/0.
        return num(m.get(pre + "Year")) + "/" + num(m.get(pre + "Month")) + "/" + num(m.get(pre + "Day"));
    }

    static String page(String title, String text) {
        return "<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    /**
     * Absent parameters read as empty, never null.
     */
    static String g(Map<String, String> p, String k) { return p.getOrDefault(k, ""); }

    static int num(String s) {
        // Null, empty, non-numeric or out-of-int-range input all give 0; surrounding spaces are
        // allowed.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    @SuppressWarnings("unchecked")
    static <V> Map<String, V> obj(Object... kv) {
        Map<String, V> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], (V) kv[i + 1]);
        return m;
    }

    static Map<String, String> pick(Map<String, String> m, String[] keys) {
        Map<String, String> o = new LinkedHashMap<>();
        // Missing keys become empty strings, so every listed key is present in the result.
        for (String k : keys) o.put(k, m.getOrDefault(k, ""));
        return o;
    }

    /**
     * Maps become objects and lists arrays, recursively; every other value, numbers and null
     * included, becomes a quoted string, so null turns into the text null.
     */
    static String js(Object o) {
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(js(k) + ":" + js(v)));
            return j.toString();
        }
        if (o instanceof List<?> l) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object v : l) j.add(js(v));
            return j.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(o).toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    static String sha(String s) {
        try {
            // Lowercase hex of the SHA-256 digest of the UTF-8 bytes.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void form(String q, Map<String, String> p) {
        if (q == null || q.isEmpty()) return;
        // Splits on &, URL-decodes name and value, and keeps the last value of a repeated name; a
        // name without = gets an empty value.
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    /** multipart/form-data as MultipartEntityBuilder sends it: text parts into p (UTF-8), file parts into f. */
    static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> f) {
        // Prepending CRLF lets the first boundary match the same CRLF--boundary delimiter as the
        // later ones, so one pattern finds them all.
        byte[] d = ("\r\n--" + boundary).getBytes(ISO_8859_1), a = new byte[body.length + 2];
        a[0] = '\r';
        a[1] = '\n';
        System.arraycopy(body, 0, a, 2, body.length);
        // Each part lies between one delimiter and the next; the closing --boundary-- still starts
        // with the delimiter, which ends the last part, and the loop stops when no further
        // delimiter follows.
        for (int s = find(a, d, 0), e; s >= 0 && (e = find(a, d, s + d.length)) >= 0; s = e) {
            // Part headers end at the first blank line; the value runs from there to the CRLF that
            // opens the next delimiter, so the trailing line break is excluded.
            int h = find(a, "\r\n\r\n".getBytes(ISO_8859_1), s + d.length);
            String head = new String(a, s + d.length, h - s - d.length, UTF_8);
            // Requiring a space or semicolon before name= keeps filename= from matching.
            String name = head.replaceAll("(?s).*[ ;]name=\"([^\"]*)\".*", "$1");
            byte[] v = Arrays.copyOfRange(a, h + 4, e);
            // A part with filename= is a file and is kept only when non-empty, so an empty file
            // input leaves no entry in f and the stored image is kept.
            if (!head.contains("filename=")) p.put(name, new String(v, UTF_8));
            else if (v.length > 0) f.put(name, v);
        }
    }

    static int find(byte[] a, byte[] d, int from) {
        outer:
        for (int i = from; i <= a.length - d.length; i++) {
            for (int j = 0; j < d.length; j++) if (a[i + j] != d[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The one placeholder image (crests, banners, no image): a brown disc on white. */
    static synchronized byte[] png() throws IOException {
        // Built once, and synchronized so two first calls cannot both build it.
        if (png == null) {
            BufferedImage im = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 100; y++)
                for (int x = 0; x < 100; x++) im.setRGB(x, y, (x - 50) * (x - 50) + (y - 50) * (y - 50) < 1600 ? 0x7a4a2a : 0xffffff);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ImageIO.write(im, "png", o);
            png = o.toByteArray();
        }
        return png;
    }
}
