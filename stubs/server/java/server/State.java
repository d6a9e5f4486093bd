// Stand-in for the app's server: the replacement's whole state, in memory, loaded from seed.json.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class State {

    public static class User {
        public int id;
        public String email, password, firstname, lastname, zipcode, city, region, phone, countryCode;
        /** profile_pic_url (relative path, "" for none) and profile_pic_id (1 = no photo). */
        public String picUrl;
        public int picId;
        public long registrationDate, lastPhotoChange;
        /** userRole: 2 = admin. */
        public int role;
        public boolean active = true;
        public String location = "", website = "", bio = "";
        /** Settings by the keys updateUserSettings sends, e.g. "pushSettings.friendNotifications". */
        public final Map<String, Boolean> settings = new LinkedHashMap<>();
        public final Set<Integer> friends = new LinkedHashSet<>();
        /** Pending friend requests received: sender id -> date. */
        public final Map<Integer, Long> requestsFrom = new LinkedHashMap<>();
        public final Set<String> tokens = new LinkedHashSet<>();
    }

    public static class Category {
        public int id;
        public String name;
    }

    public static class Loop {
        public int id, pictureId, creatorId;
        public String name, description = "", picture;
        /** "Public" or "Private"; invitePrivacy e.g. "Everyone" or "Admin". */
        public String privacy = "Public", invitePrivacy = "Everyone";
        public boolean featured;
        public long creationTime, lastActivity;
        public final List<Integer> categories = new ArrayList<>();
        /** Follower id -> date followed (the creator follows its loop). */
        public final Map<Integer, Long> followers = new LinkedHashMap<>();
        public final Set<Integer> favorites = new LinkedHashSet<>();
        /** Stars given to the loop: user id -> stars (addStar). */
        public final Map<Integer, Integer> stars = new LinkedHashMap<>();
        /** Star prompts put off (activateReminder): user id -> date; and those ignored for good. */
        public final Map<Integer, Long> reminders = new LinkedHashMap<>();
        public final Set<Integer> ignoredStars = new LinkedHashSet<>();
        /** Users invited to the loop (loop invite notifications). */
        public final Set<Integer> invited = new LinkedHashSet<>();
    }

    /** Everything shown in a loop's feed: kind "post" (text), "link" (site or video) or "photo". */
    public static class Post {
        public int id, loopId, userId;
        public String kind;
        public long date;
        public boolean edited;
        // post, link: title; post: content
        public String title = "", content = "";
        // link
        public String url = "", urlTitle = "", urlImage = "", urlVideo = "", urlDescription = "", type = "site", siteName = "";
        public boolean withPhoto;
        public int videoType;
        // photo: path (relative), description, privacy
        public String path = "", description = "";
        public int privacy;
        public final Set<Integer> likes = new LinkedHashSet<>();
        public final Set<Integer> subscribers = new LinkedHashSet<>(), unsubscribed = new LinkedHashSet<>();
        public final List<Tag> tags = new ArrayList<>();
    }

    public static class Comment {
        public int id, postId, userId;
        public String text;
        public long date;
    }

    public static class Tag {
        public int id, photoId, userId, taggedId;
        public double x, y;
        public long date;
    }

    public static class Message {
        public int id, from, to;
        public String text;
        public long date;
        public boolean read;
    }

    /** type as the app reads it (2 loop invite, 3 tagged, 4/9/10 comment, 5 accepted, 6/11/12 upvote). */
    public static class Notification {
        public int id, userId, type, actorId, loopId, itemId;
        public long date;
        public boolean isNew = true;
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Category> categories = new LinkedHashMap<>();
    public final Map<Integer, Loop> loops = new LinkedHashMap<>();
    public final Map<Integer, Post> posts = new LinkedHashMap<>();
    public final Map<Integer, Comment> comments = new LinkedHashMap<>();
    public final Map<Integer, Message> messages = new LinkedHashMap<>();
    public final Map<Integer, Notification> notifications = new LinkedHashMap<>();
    /** sessionId -> user id. */
    public final Map<String, Integer> sessions = new LinkedHashMap<>();
    /** Stored pictures by relative path (no leading '/'). */
    public final Map<String, byte[]> pictures = new LinkedHashMap<>();
    /** Flags raised (flagUser, flagConversation, flag*): each the args plus "by" and "what". */
    public final List<JSONObject> flags = new ArrayList<>();
    private int nextId = 1000;

    public static final int PAGE_SIZE = 10;

    public int newId() {
        return nextId++;
    }

    /** Wall-clock epoch ms, read as the app's DateUtils reads it (Robolectric's clock is not used). */
    public static long now() {
        return new java.util.Date().getTime();
    }

    public String newSession(User u) {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, u.id);
        return sid;
    }

    public User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    /** Page 1.. of list, PAGE_SIZE each (page < 1 counts as 1). */
    public static <T> List<T> page(List<T> list, int page) {
        int from = (Math.max(page, 1) - 1) * PAGE_SIZE;
        if (from >= list.size()) return new ArrayList<>();
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + PAGE_SIZE)));
    }

    public static <T> List<T> where(Collection<T> all, Predicate<T> p) {
        return all.stream().filter(p).collect(Collectors.toList());
    }

    /** Relationship of other to me as getUserProfile tells it: 0 none, 1 friends, 3 request sent, 5 received. */
    public int relationship(User me, User other) {
        if (me.friends.contains(other.id)) return 1;
        if (other.requestsFrom.containsKey(me.id)) return 3;
        if (me.requestsFrom.containsKey(other.id)) return 5;
        return 0;
    }

    public void makeFriends(User a, User b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
        a.requestsFrom.remove(b.id);
        b.requestsFrom.remove(a.id);
    }

    public Notification notify(int to, int type, int actor, int loopId, int itemId) {
        Notification n = new Notification();
        n.id = newId();
        n.userId = to;
        n.type = type;
        n.actorId = actor;
        n.loopId = loopId;
        n.itemId = itemId;
        n.date = now();
        notifications.put(n.id, n);
        return n;
    }

    public List<Comment> commentsOf(int postId) {
        return where(comments.values(), c -> c.postId == postId);
    }

    /** The picture at a request path, also for a resized variant "a/b_N.jpg" of "a/b.jpg"; null if none. */
    public byte[] picture(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        byte[] b = pictures.get(p);
        if (b == null) b = pictures.get(p.replaceFirst("_\\d+(\\.[A-Za-z]+)?$", "$1"));
        return b;
    }

    /** Makes the picture at that path the user's profile picture: a photo of its own, outside any loop. */
    public Post profilePhoto(User u, String path, long date) {
        Post p = new Post();
        p.id = newId();
        p.kind = "photo";
        p.userId = u.id;
        p.date = date;
        p.path = path;
        p.subscribers.add(u.id);
        posts.put(p.id, p);
        u.picUrl = p.path;
        u.picId = p.id;
        u.lastPhotoChange = p.date;
        return p;
    }

    /** Stores an uploaded picture under dir and returns its relative path. */
    public String storePicture(String dir, byte[] data) {
        String p = dir + "/" + newId() + ".jpg";
        pictures.put(p, data);
        return p;
    }

    // ---- seed ----

    static State load() {
        try {
            InputStream in = State.class.getResourceAsStream("/seed.json");
            if (in == null) in = new FileInputStream("stubs/server/data/seed.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            State s = new State();
            s.seed(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
            return s;
        } catch (Exception e) {
            throw new RuntimeException("cannot load seed.json", e);
        }
    }

    /** Seed dates are given as "ago" in minutes before now. */
    private static long ago(JSONObject o) {
        return now() - o.optLong("ago", 0) * 60000L;
    }

    private static List<Integer> ints(JSONObject o, String key) {
        List<Integer> l = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optInt(i));
        return l;
    }

    private void seed(JSONObject j) throws Exception {
        JSONArray a = j.getJSONArray("categories");
        for (int i = 0; i < a.length(); i++) {
            Category c = new Category();
            c.id = a.getJSONObject(i).getInt("id");
            c.name = a.getJSONObject(i).getString("name");
            categories.put(c.id, c);
        }
        a = j.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.getInt("id");
            u.email = o.getString("email");
            u.password = o.getString("password");
            u.firstname = o.getString("firstname");
            u.lastname = o.getString("lastname");
            u.zipcode = o.optString("zipcode");
            u.city = o.optString("city");
            u.region = o.optString("state");
            u.phone = o.optString("phone");
            u.countryCode = o.optString("countryCode");
            u.picUrl = o.optString("picture");
            u.picId = 1;
            u.registrationDate = ago(o);
            u.lastPhotoChange = u.registrationDate;
            u.role = o.optInt("role");
            u.location = o.optString("location");
            u.website = o.optString("website");
            u.bio = o.optString("bio");
            for (String k : new String[]{"pushSettings.messageNotifications", "pushSettings.commentNotifications",
                    "pushSettings.friendNotifications", "pushSettings.loopNotifications",
                    "pushSettings.upvoteNotifications", "mailingSettings.newsletterMails",
                    "mailingSettings.accountRelatedMails"}) u.settings.put(k, true);
            JSONObject st = o.optJSONObject("settings");
            for (java.util.Iterator<String> it = st == null ? null : st.keys(); it != null && it.hasNext(); ) {
                String k = it.next();
                u.settings.put(k, st.getBoolean(k));
            }
            JSONArray t = o.optJSONArray("tokens");
            for (int k = 0; t != null && k < t.length(); k++) u.tokens.add(t.getString(k));
            if (!u.picUrl.isEmpty()) {
                pictures.put(u.picUrl, FakeServer.SEED_JPEG);
                profilePhoto(u, u.picUrl, u.registrationDate);
            }
            users.put(u.id, u);
        }
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = users.get(o.getInt("id"));
            for (int f : ints(o, "friends")) makeFriends(u, users.get(f));
            for (int f : ints(o, "requestsFrom")) u.requestsFrom.put(f, now() - 3600000L);
        }
        a = j.getJSONArray("loops");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Loop l = new Loop();
            l.id = o.getInt("id");
            l.name = o.getString("name");
            l.description = o.optString("description");
            l.picture = o.getString("picture");
            l.pictureId = newId();
            l.creatorId = o.getInt("creator");
            l.privacy = o.optString("privacy", "Public");
            l.invitePrivacy = o.optString("invitePrivacy", "Everyone");
            l.featured = o.optBoolean("featured");
            l.creationTime = ago(o);
            l.lastActivity = l.creationTime;
            l.categories.addAll(ints(o, "categories"));
            l.followers.put(l.creatorId, l.creationTime);
            for (int f : ints(o, "followers")) l.followers.put(f, l.creationTime);
            l.favorites.addAll(ints(o, "favorites"));
            JSONObject st = o.optJSONObject("stars");
            for (java.util.Iterator<String> it = st == null ? null : st.keys(); it != null && it.hasNext(); ) {
                String k = it.next();
                l.stars.put(Integer.parseInt(k), st.getInt(k));
            }
            pictures.put(l.picture, FakeServer.SEED_JPEG);
            loops.put(l.id, l);
        }
        a = j.getJSONArray("posts");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Post p = new Post();
            p.id = o.getInt("id");
            p.kind = o.getString("kind");
            p.loopId = o.getInt("loop");
            p.userId = o.getInt("user");
            p.date = ago(o);
            p.title = o.optString("title");
            p.content = o.optString("content");
            p.url = o.optString("url");
            p.urlTitle = o.optString("url_title");
            p.urlImage = o.optString("url_image");
            p.urlVideo = o.optString("url_video");
            p.urlDescription = o.optString("url_description");
            p.type = o.optString("type", "site");
            p.siteName = o.optString("siteName");
            p.withPhoto = o.optBoolean("withPhoto");
            p.videoType = o.optInt("videoType");
            p.path = o.optString("path");
            p.description = o.optString("description");
            p.likes.addAll(ints(o, "likes"));
            p.subscribers.add(p.userId);
            if (!p.path.isEmpty()) pictures.put(p.path, FakeServer.SEED_JPEG);
            if (!p.urlImage.isEmpty() && !p.urlImage.startsWith("http")) pictures.put(p.urlImage, FakeServer.SEED_JPEG);
            JSONArray t = o.optJSONArray("tags");
            for (int k = 0; t != null && k < t.length(); k++) {
                JSONObject to = t.getJSONObject(k);
                Tag tag = new Tag();
                tag.id = to.getInt("id");
                tag.photoId = p.id;
                tag.userId = to.getInt("by");
                tag.taggedId = to.getInt("user");
                tag.x = to.getDouble("x");
                tag.y = to.getDouble("y");
                tag.date = p.date;
                p.tags.add(tag);
            }
            posts.put(p.id, p);
            Loop l = loops.get(p.loopId);
            l.lastActivity = Math.max(l.lastActivity, p.date);
        }
        a = j.getJSONArray("comments");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Comment c = new Comment();
            c.id = o.getInt("id");
            c.postId = o.getInt("post");
            c.userId = o.getInt("user");
            c.text = o.getString("text");
            c.date = ago(o);
            comments.put(c.id, c);
            posts.get(c.postId).subscribers.add(c.userId);
        }
        a = j.getJSONArray("messages");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Message m = new Message();
            m.id = o.getInt("id");
            m.from = o.getInt("from");
            m.to = o.getInt("to");
            m.text = o.getString("text");
            m.date = ago(o);
            m.read = o.optBoolean("read");
            messages.put(m.id, m);
        }
        a = j.getJSONArray("notifications");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Notification n = new Notification();
            n.id = o.getInt("id");
            n.userId = o.getInt("to");
            n.type = o.getInt("type");
            n.actorId = o.getInt("by");
            n.loopId = o.optInt("loop");
            n.itemId = o.optInt("item");
            n.date = ago(o);
            n.isNew = o.optBoolean("new", true);
            notifications.put(n.id, n);
            if (n.type == 2) loops.get(n.loopId).invited.add(n.userId);
        }
    }

    /** Newest first. */
    public static <T> List<T> newestFirst(List<T> l, java.util.function.ToLongFunction<T> date) {
        List<T> r = new ArrayList<>(l);
        r.sort((x, y) -> Long.compare(date.applyAsLong(y), date.applyAsLong(x)));
        return r;
    }
}
