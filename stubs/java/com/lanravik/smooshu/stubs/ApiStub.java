/*
 * Each request goes through handle, which strips trailing slashes from the path and then takes one
 * of three routes: it returns the stored bytes for /images/ paths, builds one member's profile for
 * the getuserprofile prefix, or passes the lowercased path and the merged query and body
 * parameters to api. For paths listed in AUTH_PATHS, api authorises the caller before its switch
 * picks a case. A thrown Fail becomes its status code with a JSON Message body, and any other
 * exception becomes a 500. Because handle is synchronized, requests are served one at a time over
 * the shared member, message and image state.
 */
package com.lanravik.smooshu.stubs;

/*
 * ApiStub: a small in-memory stand-in for the Smooshu app's web API, which can't be had.
 * It serves the 28 /api/... paths the app calls, written from what the app sends and reads, from
 * plain in-memory state that starts from stubs/seed.json and is lost when the stub stops.
 * Only the path of a request matters (the app's hosts are ignored); POST parameters are read
 * from an application/x-www-form-urlencoded UTF-8 body (also from the query string or a JSON body).
 * Authenticated paths need the header "Authorization: Basic <username>:<token>" (raw, or Base64);
 * the member named there is the one acting, whatever username the body parameters carry.
 *
 * Photos: moderation is not rebuilt. An uploaded photo is approved at once: PhotoIsApproved is
 * "True" and the public image fields (ImageName, MediumImageName, LargeImageName) show it
 * straight away. Images are kept in memory and served at http://127.0.0.1:<port>/images/<name>_400.jpg
 * and, for the My Photo screen, at .../images/<name>.jpg (same bytes).
 *
 * Emails: no mail is sent; each email (contact, report abuse, password reset) is added to
 * {@link #outbox} as text and printed to System.out.
 * Deleted accounts keep their username and email reserved and can no longer log in.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DateFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiStub {

    static final String JSON = "application/json; charset=utf-8";
    static final String PROFILE_PREFIX = "/api/profile/getuserprofile/";
    static final List<String> AUTH_PATHS = Arrays.asList(
            "/api/account/signout", "/api/account/updateprofile", "/api/account/deleteprofile",
            "/api/profile/getrelationships", "/api/profile/uploadimage", "/api/profile/deletephoto",
            "/api/notification/getmembershomenotification",
            "/api/message/getallmessages", "/api/message/clearallmessages", "/api/message/getconversation",
            "/api/message/clearconversation", "/api/message/sendmessage",
            "/api/favourite/getfavourites", "/api/favourite/createfavourite",
            "/api/favourite/deletefavourite", "/api/favourite/clearallfavourites",
            "/api/block/getblocks", "/api/block/createblock", "/api/block/deleteblock", "/api/block/clearallblocks");

    // Messages the app matches with String.contains.
    static final String USERNAME_TAKEN = "The username you have chosen is taken.";
    static final String USERNAME_IS_PASSWORD = "Your username can not be the same as your password.";
    static final String EMAIL_TAKEN = "The email address you have chosen is taken.";
    static final String UNDER_18 = "You must be 18 or over to join.";
    static final String BAD_DATE = "The date of birth you entered is not valid.";
    static final String MISSING_DETAILS = "Please enter a username, a password and an email address.";
    static final String LOGIN_INCORRECT = "The log in details you entered are incorrect.";
    static final String LOGIN_DELETED = "Your account was deleted!";
    static final String LOGIN_BANNED = "Your account was banned!";
    static final String EMAIL_UNKNOWN = "The email address you entered is not registered with us.";
    static final String NO_RESET = "The email address you entered has no password reset waiting.";
    static final String BLOCKED = "You can not send a message to this member because one of you has blocked the other.";
    static final String UNAUTHORISED = "Authorization has been denied for this request.";

    static class Member {
        int id;
        String username, password, email, gender = "", country = "", sexuality = "", aboutMe = "";
        LocalDate birthday;
        boolean visible = true, online, deleted, banned;
        String token, photo, resetPassword; // photo = image base name, null if none
        final List<Member> favourites = new ArrayList<Member>(), blocks = new ArrayList<Member>();
    }

    static class Msg {
        Member from, to;
        String body, date;
        boolean read, hiddenForFrom, hiddenForTo;
    }

    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private final HttpServer server;
    private final String base;
    private final List<Member> members = new ArrayList<Member>();
    private final List<String> countries = new ArrayList<String>();
    private final List<Msg> messages = new ArrayList<Msg>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private int nextImage = 1;

    /** Every email "sent", one text each (recipient/sender, subject, body). */
    public final List<String> outbox = new CopyOnWriteArrayList<String>();

    private ApiStub(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        try {
            loadSeed(new JSONObject(readSeed()));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot load the seed: " + e, e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** Binds 127.0.0.1:port (0 = any free port), loads the seed and starts serving. */
    public static ApiStub start(int port) throws IOException {
        return new ApiStub(port);
    }

    public String baseUrl() { return base; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        ApiStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Smooshu API stub serving at " + stub.baseUrl());
    }

    // ---------------------------------------------------------------- seed

    private static String readSeed() throws IOException {
        File file = new File("stubs/seed.json");
        InputStream in = file.isFile() ? new FileInputStream(file) : ApiStub.class.getResourceAsStream("/seed.json");
        if (in == null) in = ApiStub.class.getResourceAsStream("/stubs/seed.json");
        if (in == null) throw new IOException("seed.json not found (looked for stubs/seed.json and on the class path)");
        try {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private void loadSeed(JSONObject seed) throws Exception {
        JSONArray cs = seed.getJSONArray("Countries");
        for (int i = 0; i < cs.length(); i++) countries.add(cs.getString(i));
        JSONArray ms = seed.getJSONArray("Members");
        for (int i = 0; i < ms.length(); i++) {
            JSONObject o = ms.getJSONObject(i);
            Member m = new Member();
            m.id = members.size() + 1;
            m.username = o.getString("Username");
            m.password = o.getString("Password");
            m.email = o.getString("Email");
            m.gender = o.getString("Gender");
            m.country = o.getString("Country");
            m.sexuality = o.getString("Sexuality");
            m.aboutMe = o.optString("AboutMe", "");
            // "Age" keeps ages stable: the birthday is set that many years (and 30 days) before today.
            m.birthday = o.has("Birthday") ? LocalDate.parse(o.getString("Birthday").substring(0, 10))
                    : LocalDate.now().minusYears(o.getInt("Age")).minusDays(30);
            m.visible = !"False".equalsIgnoreCase(o.optString("Visible", "True"));
            m.online = "True".equalsIgnoreCase(o.optString("Online", "False"));
            m.banned = "True".equalsIgnoreCase(o.optString("Banned", "False"));
            if (o.has("PhotoColour")) setPhoto(m, solidJpeg(Integer.decode(o.getString("PhotoColour"))));
            members.add(m);
        }
    }

    private static byte[] solidJpeg(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = JSON;
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            if (path == null) path = "/";
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String lower = path.toLowerCase(Locale.ROOT);
            if (lower.startsWith("/images/")) {
                out = images.get(path.substring("/images/".length()));
                if (out == null) throw new Fail(404, "No such image.");
                type = "image/jpeg";
            } else if (lower.startsWith(PROFILE_PREFIX)) {
                Member m = find(path.substring(PROFILE_PREFIX.length()));
                if (m == null) { // not a JSON object, so the app's new JSONObject(body) fails and it shows its error
                    status = 404;
                    type = "text/plain; charset=utf-8";
                    out = "No such member.".getBytes(StandardCharsets.UTF_8);
                } else {
                    out = user(m, true).toString().getBytes(StandardCharsets.UTF_8);
                }
            } else {
                out = api(lower, params(ex), ex).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = message(f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = message("The stub failed: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static byte[] message(String text) {
        try {
            return new JSONObject().put("Message", text).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        if (body.trim().startsWith("{")) {
            JSONObject o = new JSONObject(body);
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                p.put(k, o.optString(k));
            }
        } else {
            parseForm(body, p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private Member authorise(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) h = ex.getRequestHeaders().getFirst("Authorisation");
        String c = h == null ? "" : h.trim();
        if (c.regionMatches(true, 0, "Basic ", 0, 6)) c = c.substring(6).trim();
        if (c.indexOf(':') < 0) {
            try {
                c = new String(Base64.getDecoder().decode(c), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
            }
        }
        int i = c.lastIndexOf(':');
        Member m = i < 0 ? null : find(c.substring(0, i));
        if (m == null || m.token == null || !m.token.equals(c.substring(i + 1))) throw new Fail(401, UNAUTHORISED);
        return m;
    }

    // ---------------------------------------------------------------- the API

    private Object api(String path, Map<String, String> p, HttpExchange ex) throws Exception {
        Member me = AUTH_PATHS.contains(path) ? authorise(ex) : null;
        Member other;
        switch (path) {
            case "/api/country": {
                JSONArray a = new JSONArray();
                for (String c : countries) a.put(new JSONObject().put("Name", c));
                return a;
            }
            case "/api/account/register": return register(p);
            case "/api/account/login": return login(p);
            case "/api/account/signout":
                me.token = null;
                me.online = false;
                return ok();
            case "/api/account/updateprofile": return update(me, p);
            case "/api/account/deleteprofile":
                me.deleted = true;
                me.token = null;
                me.online = false;
                return ok();
            case "/api/account/contact": return contact(p);
            case "/api/account/forgotpassword":
                other = byEmail(p.get("EmailAddress"));
                if (other == null) throw new Fail(403, EMAIL_UNKNOWN);
                other.password = other.resetPassword = newPassword();
                return ok();
            case "/api/account/sendforgotpasswordemail":
                other = byEmail(p.get("EmailAddress"));
                if (other == null) throw new Fail(403, EMAIL_UNKNOWN);
                if (other.resetPassword == null) throw new Fail(403, NO_RESET);
                send("To: " + other.email + "\nSubject: Your new Smooshu password\n\nHello " + other.username
                        + ",\nyour password has been reset.\nNew password: " + other.resetPassword
                        + "\nPlease log in with it and change it on your My Profile screen.");
                other.resetPassword = null;
                return ok();
            case "/api/profile/getuserprofiles": return profiles(p);
            case "/api/profile/getrelationships":
                other = find(p.get("UsernameViewing"));
                return new JSONObject().put("Relationship", new JSONObject()
                        .put("IsUserFriends", flag(other != null && me.favourites.contains(other)))
                        .put("IsUserBlocked", flag(other != null && me.blocks.contains(other)))
                        .put("HaveBeenBlockedByTheProfileTheyAreViewing", flag(other != null && other.blocks.contains(me))));
            case "/api/profile/uploadimage": {
                byte[] jpeg;
                try { // form decoding is done; Base64.DEFAULT line breaks are skipped by the MIME decoder
                    jpeg = Base64.getMimeDecoder().decode(nz(p.get("ImageData")).replace(' ', '+'));
                } catch (IllegalArgumentException e) {
                    jpeg = new byte[0];
                }
                if (jpeg.length < 3 || jpeg[0] != (byte) 0xFF || jpeg[1] != (byte) 0xD8)
                    throw new Fail(400, "The image data is not a Base64 JPEG.");
                setPhoto(me, jpeg);
                return ok();
            }
            case "/api/profile/deletephoto":
                setPhoto(me, null);
                return ok();
            case "/api/notification/getmembershomenotification": {
                int unread = 0;
                for (Msg x : messages) if (x.to == me && !x.read && !x.hiddenForTo) unread++;
                return new JSONObject().put("Notifications", new JSONObject()
                        .put("NumberOfNewMessages", String.valueOf(unread))
                        .put("HasAPrimaryImageBeenUploaded", flag(me.photo != null)));
            }
            case "/api/message/sendmessage": {
                other = find(p.get("OtherUsername"));
                if (other == null) throw new Fail(404, "The member you are writing to does not exist.");
                if (me.blocks.contains(other) || other.blocks.contains(me)) throw new Fail(400, BLOCKED);
                Msg x = new Msg();
                x.from = me;
                x.to = other;
                x.body = nz(p.get("MessageBody"));
                x.date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
                messages.add(x);
                return ok();
            }
            case "/api/message/getallmessages": { // one row per conversation (its latest message), newest first
                List<JSONObject> rows = new ArrayList<JSONObject>();
                Set<Member> seen = new HashSet<Member>();
                for (int i = messages.size() - 1; i >= 0; i--) {
                    Msg x = messages.get(i);
                    if (visibleTo(x, me) && seen.add(otherParty(x, me))) rows.add(messageJson(x, me));
                }
                return paged("Messages", rows, p);
            }
            case "/api/message/getconversation": { // oldest first; marks what the other party sent me as read
                other = find(p.get("OtherUsername"));
                JSONArray a = new JSONArray();
                for (Msg x : messages) {
                    if (other == null || !visibleTo(x, me) || otherParty(x, me) != other) continue;
                    if (x.to == me) x.read = true;
                    a.put(messageJson(x, me));
                }
                return new JSONObject().put("Messages", a);
            }
            case "/api/message/clearconversation":
                other = find(p.get("OtherUsername"));
                for (Msg x : messages) if (other != null && otherParty(x, me) == other) hide(x, me);
                return ok();
            case "/api/message/clearallmessages":
                for (Msg x : messages) hide(x, me);
                return ok();
            case "/api/favourite/getfavourites": return paged("Users", users(me.favourites), p);
            case "/api/favourite/createfavourite":
                other = find(p.get("FavouriteReceiverUsername"));
                if (other == null) throw new Fail(404, "No such member.");
                if (!me.favourites.contains(other)) me.favourites.add(other);
                return ok();
            case "/api/favourite/deletefavourite":
                me.favourites.remove(find(p.get("FavouriteReceiverUsername")));
                return ok();
            case "/api/favourite/clearallfavourites":
                me.favourites.clear();
                return ok();
            case "/api/block/getblocks": return paged("Users", users(me.blocks), p);
            case "/api/block/createblock":
                other = find(p.get("BlockReceiverUsername"));
                if (other == null) throw new Fail(404, "No such member.");
                if (!me.blocks.contains(other)) me.blocks.add(other);
                me.favourites.remove(other);
                return ok();
            case "/api/block/deleteblock":
                me.blocks.remove(find(p.get("BlockReceiverUsername")));
                return ok();
            case "/api/block/clearallblocks":
                me.blocks.clear();
                return ok();
            default:
                throw new Fail(404, "No HTTP resource was found that matches the request URI.");
        }
    }

    private JSONObject register(Map<String, String> p) throws Exception {
        String username = nz(p.get("Username")).trim(), password = nz(p.get("Password")), email = nz(p.get("Email")).trim();
        if (username.isEmpty() || password.isEmpty() || email.isEmpty()) throw new Fail(403, MISSING_DETAILS);
        Member m = new Member();
        m.birthday = check(null, username, password, email, p.get("DateOfBirth"));
        m.id = members.size() + 1;
        m.username = username;
        m.password = password;
        m.email = email;
        m.gender = nz(p.get("Gender"));
        m.country = nz(p.get("Country"));
        m.sexuality = nz(p.get("Sexuality"));
        m.aboutMe = nz(p.get("AboutMe"));
        m.token = newToken();
        m.online = true;
        members.add(m);
        return new JSONObject().put("Token", m.token);
    }

    private JSONObject login(Map<String, String> p) throws Exception {
        Member m = null;
        for (Member x : members) if (x.username.equalsIgnoreCase(nz(p.get("Username")).trim())) m = x;
        if (m == null || !m.password.equals(p.get("Password"))) throw new Fail(403, LOGIN_INCORRECT);
        if (m.deleted) throw new Fail(403, LOGIN_DELETED);
        if (m.banned) throw new Fail(403, LOGIN_BANNED);
        if (m.token == null) m.token = newToken();
        m.online = true;
        return new JSONObject().put("Token", m.token);
    }

    private JSONObject update(Member me, Map<String, String> p) throws Exception {
        String username = blank(p.get("UpdateUsername")) ? me.username : p.get("UpdateUsername").trim();
        String password = blank(p.get("UpdatePassword")) ? me.password : p.get("UpdatePassword");
        String email = blank(p.get("UpdateEmail")) ? me.email : p.get("UpdateEmail").trim();
        LocalDate birthday = check(me, username, password, email, p.get("UpdateDateOfBirth"));
        me.username = username; // favourites, blocks and messages hold the Member, so they follow a rename
        me.password = password;
        me.email = email;
        me.birthday = birthday;
        if (p.get("UpdateGender") != null) me.gender = p.get("UpdateGender");
        if (p.get("UpdateCountry") != null) me.country = p.get("UpdateCountry");
        if (p.get("UpdateSexuality") != null) me.sexuality = p.get("UpdateSexuality");
        if (p.get("UpdateAboutMe") != null) me.aboutMe = p.get("UpdateAboutMe");
        if (p.get("UpdateVisibility") != null) me.visible = "True".equalsIgnoreCase(p.get("UpdateVisibility").trim());
        return ok();
    }

    /** The register / update checks, in the app's order; returns the birthday. */
    private LocalDate check(Member self, String username, String password, String email, String dob) {
        for (Member x : members) if (x != self && x.username.equalsIgnoreCase(username)) throw new Fail(403, USERNAME_TAKEN);
        if (username.equalsIgnoreCase(password)) throw new Fail(403, USERNAME_IS_PASSWORD);
        for (Member x : members) if (x != self && x.email.equalsIgnoreCase(email)) throw new Fail(403, EMAIL_TAKEN);
        LocalDate birthday = self != null && blank(dob) ? self.birthday : parseDate(dob);
        if (birthday == null) throw new Fail(403, BAD_DATE);
        if (age(birthday) < 18) throw new Fail(403, UNDER_18);
        return birthday;
    }

    private JSONObject contact(Map<String, String> p) throws Exception {
        String who = nz(p.get("CurrentUsernameLoggedIn")).trim();
        Member m = who.equals("s") ? null : find(who);
        String from = nz(p.get("ContactEmail")).trim();
        if (from.isEmpty() && m != null) from = m.email;
        send("To: siteteam@smooshu.example\nFrom: " + from + " (" + (m != null ? "member " + m.username : "not logged in")
                + ")\nSubject: Contact us / report abuse message\n\n" + nz(p.get("MessageBody")));
        return ok();
    }

    private JSONObject profiles(Map<String, String> p) throws Exception {
        int min = num(p.get("MinimumAge"), 0), max = num(p.get("MaximumAge"), Integer.MAX_VALUE);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (Member m : members) {
            if (m.deleted || m.banned || !m.visible) continue;
            if (!matches(p.get("GenderName"), m.gender) || !matches(p.get("SexualityName"), m.sexuality)
                    || !matches(p.get("CountryName"), m.country)) continue;
            int age = age(m.birthday);
            if (age >= min && age <= max) rows.add(user(m, false));
        }
        return paged("Users", rows, p);
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject user(Member m, boolean withEmail) throws Exception {
        String img = imageUrl(m);
        int age = age(m.birthday);
        return new JSONObject().put("UserId", m.id).put("Username", m.username).put("Email", withEmail ? m.email : "")
                .put("Birthday", m.birthday + "T00:00:00").put("SexualityName", m.sexuality).put("GenderName", m.gender)
                .put("CountryName", m.country).put("Age", age).put("AgePlusLocation", age + ", " + m.country)
                .put("ImageName", img).put("MediumImageName", img).put("LargeImageName", img)
                .put("AboutMe", m.aboutMe).put("UserOnline", flag(m.online)).put("Visible", flag(m.visible))
                .put("MyPhotoLargeImageName", img).put("PhotoIsApproved", flag(m.photo != null));
    }

    /** The member's photo at the stub's own address, or "" with none. */
    private String imageUrl(Member m) {
        return m.photo == null ? "" : base + "/images/" + m.photo + "_400.jpg";
    }

    private List<JSONObject> users(List<Member> list) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (Member m : list) if (!m.deleted) rows.add(user(m, false));
        return rows;
    }

    private JSONObject messageJson(Msg x, Member me) throws Exception {
        Member o = otherParty(x, me);
        return new JSONObject().put("CurrentUsernameLoggedIn", me.username).put("OtherUsername", o.username)
                .put("MessageRead", flag(x.read)).put("MediumImageName", imageUrl(o))
                .put("UserOnline", flag(o.online)).put("MessageBody", x.body).put("MessageDate", x.date)
                .put("MessageFromUsername", x.from.username).put("MessageToUsername", x.to.username)
                .put("OtherUsernameGender", o.gender);
    }

    private static JSONObject paged(String key, List<JSONObject> rows, Map<String, String> p) throws Exception {
        int n = rows.size(), size = Math.max(1, num(p.get("PageSize"), 10)), page = Math.max(1, num(p.get("PageNumber"), 1));
        int lastPage = Math.max(1, (n + size - 1) / size), first = (page - 1) * size;
        JSONArray a = new JSONArray();
        for (int i = first; i < n && i < first + size; i++) a.put(rows.get(i));
        boolean previous = page > 1, next = page < lastPage;
        JSONObject paging = new JSONObject()
                .put("FromResult", String.valueOf(a.length() == 0 ? 0 : first + 1))
                .put("ToResult", String.valueOf(a.length() == 0 ? 0 : first + a.length()))
                .put("TotalNumberOfResults", String.valueOf(n))
                .put("ShowNextButtonOnly", flag(next && !previous))
                .put("ShowPreviousButtonOnly", flag(previous && !next))
                .put("ShowBothButtons", flag(previous && next));
        return new JSONObject().put(key, a).put("Paging", paging);
    }

    private void setPhoto(Member m, byte[] jpeg) {
        if (m.photo != null) {
            images.remove(m.photo + "_400.jpg");
            images.remove(m.photo + ".jpg");
            m.photo = null;
        }
        if (jpeg != null) {
            m.photo = "photo" + m.id + "_" + nextImage++;
            images.put(m.photo + "_400.jpg", jpeg);
            images.put(m.photo + ".jpg", jpeg);
        }
    }

    private static boolean visibleTo(Msg x, Member me) {
        return (x.from == me && !x.hiddenForFrom) || (x.to == me && !x.hiddenForTo);
    }

    private static Member otherParty(Msg x, Member me) {
        return x.from == me ? x.to : x.to == me ? x.from : null;
    }

    private static void hide(Msg x, Member me) {
        if (x.from == me) x.hiddenForFrom = true;
        if (x.to == me) x.hiddenForTo = true;
    }

    /** A member that is not deleted, by username (case-insensitive). */
    private Member find(String username) {
        if (username == null) return null;
        for (Member m : members) if (!m.deleted && m.username.equalsIgnoreCase(username.trim())) return m;
        return null;
    }

    private Member byEmail(String email) {
        for (Member m : members) if (!m.deleted && email != null && m.email.equalsIgnoreCase(email.trim())) return m;
        return null;
    }

    private void send(String email) {
        outbox.add(email);
        System.out.println("---- email (outbox) ----\n" + email + "\n------------------------");
    }

    private String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private String newPassword() {
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 10; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    private static JSONObject ok() { return new JSONObject(); }

    private static String flag(boolean b) { return b ? "True" : "False"; }

    private static String nz(String s) { return s == null ? "" : s; }

    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    private static boolean matches(String filter, String value) {
        return blank(filter) || filter.trim().equalsIgnoreCase(value);
    }

    private static int num(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    static int age(LocalDate birthday) {
        return Period.between(birthday, LocalDate.now()).getYears();
    }

    /** "dd MMMM yyyy", leniently: English (or any locale's) month name, a short name or a number; also yyyy-MM-dd. */
    static LocalDate parseDate(String s) {
        if (blank(s)) return null;
        String[] parts = s.trim().split("[\\s,./-]+");
        if (parts.length != 3) return null;
        if (parts[0].length() == 4) parts = new String[]{parts[2], parts[1], parts[0]};
        try {
            return LocalDate.of(Integer.parseInt(parts[2]), month(parts[1]), Integer.parseInt(parts[0]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int month(String name) {
        if (name.matches("\\d+")) return Integer.parseInt(name);
        List<Locale> locales = new ArrayList<Locale>(Arrays.asList(Locale.ENGLISH));
        locales.addAll(Arrays.asList(Locale.getAvailableLocales()));
        for (Locale loc : locales) {
            DateFormatSymbols symbols = DateFormatSymbols.getInstance(loc);
            for (String[] names : new String[][]{symbols.getMonths(), symbols.getShortMonths()})
                for (int i = 0; i < 12; i++)
                    if (!names[i].isEmpty() && names[i].replace(".", "").equalsIgnoreCase(name.replace(".", ""))) return i + 1;
        }
        return -1; // LocalDate.of rejects it
    }
}
