// Stand-in for the app's server: the endpoints of the screens written anew (loop screen, discussion,
// sign-up, loop creation), computed from the State like the others.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

class ScreenEndpoints {
    static final String E = "/event";

    /** Visits of a loop's screen per state, "loopId/userId" -> count (the star rewards read it). */
    private static final Map<State, Map<String, Integer>> VISITS = new WeakHashMap<>();

    static void register(FakeServer s) {
        s.route("/users/register", (args, req) -> {
            State st = req.state;
            String email = args.optString("email").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(-1, "Enter a valid email address");
            if (st.userByEmail(email) != null) throw new ApiError(70, "This email is already in use");
            if (args.optString("password").isEmpty() || args.optString("firstname").trim().isEmpty()
                    || args.optString("lastname").trim().isEmpty()) throw new ApiError(-1, "Name and password are needed");
            State.User u = new State.User();
            u.id = st.newId();
            u.email = email;
            u.password = args.optString("password");
            u.firstname = args.optString("firstname").trim();
            u.lastname = args.optString("lastname").trim();
            u.zipcode = u.city = u.region = u.phone = u.countryCode = u.picUrl = "";
            u.picId = 1;
            u.registrationDate = u.lastPhotoChange = State.now();
            for (String k : new String[]{"pushSettings.messageNotifications", "pushSettings.commentNotifications",
                    "pushSettings.friendNotifications", "pushSettings.loopNotifications",
                    "pushSettings.upvoteNotifications", "mailingSettings.newsletterMails",
                    "mailingSettings.accountRelatedMails"}) u.settings.put(k, true);
            if (!args.optString("token").isEmpty()) u.tokens.add(args.optString("token"));
            st.users.put(u.id, u);
            return new JSONObject().put("sessionId", st.newSession(u)).put("user", Shapes.sessionUser(u));
        });

        s.route(E + "/getLoopDetails", (args, req) -> {
            State.User me = req.user();
            State.Loop l = visibleLoop(req);
            Map<String, Integer> visits = VISITS.computeIfAbsent(req.state, k -> new HashMap<>());
            int count = visits.merge(l.id + "/" + me.id, 1, Integer::sum);
            int upvotes = 0, comments = 0;
            for (State.Post p : req.state.posts.values()) {
                if (p.loopId != l.id) continue;
                if (p.userId == me.id) upvotes += p.likes.size();
                for (State.Comment c : req.state.commentsOf(p.id)) if (c.userId == me.id) comments++;
            }
            JSONObject metrics = new JSONObject().put("visits", count).put("upvotes", upvotes).put("comments", comments)
                    .put("stars", l.stars.getOrDefault(me.id, -1))
                    // The prompt is held back until this date: a day after "remind me later";
                    // ignored stars never come back.
                    .put("reminder", l.ignoredStars.contains(me.id) ? Long.MAX_VALUE
                            : l.reminders.containsKey(me.id) ? l.reminders.get(me.id) + 24 * 3600 * 1000L : -1)
                    .put("userRole", me.role == 2 ? 2 : 1);
            return new JSONObject().put("loop", Shapes.loop(req.state, l, me)).put("starsMetrics", metrics);
        });

        s.route(E + "/getLoopFeed", (args, req) -> {
            State.User me = req.user();
            State.Loop l = visibleLoop(req);
            List<State.Post> posts = State.newestFirst(State.where(req.state.posts.values(), p -> p.loopId == l.id), p -> p.date);
            JSONArray feed = new JSONArray();
            for (State.Post p : State.page(posts, args.optInt("page", 1))) feed.put(feedItem(req.state, p, me));
            return new JSONObject().put("feed", feed);
        });

        s.route(E + "/getComments", (args, req) -> {
            State.User me = req.user();
            State.Post p = item(req);
            JSONArray list = new JSONArray();
            for (State.Comment c : req.state.commentsOf(p.id)) list.put(comment(req.state, c));
            return new JSONObject().put("post", feedItem(req.state, p, me)).put("comments", list);
        });

        s.route(E + "/addComment", (args, req) -> {
            State.User me = req.user();
            State.Post p = item(req);
            String text = args.optString("text").trim();
            if (text.isEmpty()) throw new ApiError(-1, "Write a comment first");
            State.Comment c = new State.Comment();
            c.id = req.state.newId();
            c.postId = p.id;
            c.userId = me.id;
            c.text = text;
            c.date = State.now();
            req.state.comments.put(c.id, c);
            int type = "photo".equals(p.kind) ? 4 : "link".equals(p.kind) ? 9 : 10;
            for (int u : p.subscribers)
                if (u != me.id && !p.unsubscribed.contains(u)) req.state.notify(u, type, me.id, p.loopId, p.id);
            p.subscribers.add(me.id);
            return new JSONObject().put("comment", comment(req.state, c)).put("commentsCount", req.state.commentsOf(p.id).size());
        });

        s.route(E + "/editComment", (args, req) -> {
            State.User me = req.user();
            State.Comment c = req.state.comments.get(args.optInt("commentId", -1));
            if (c == null) throw new ApiError(-1, "This comment no longer exists");
            if (c.userId != me.id) throw new ApiError(-1, "Only your own comments can be edited");
            if (args.optString("text").trim().isEmpty()) throw new ApiError(-1, "Write a comment first");
            c.text = args.optString("text").trim();
            return null;
        });

        s.route(E + "/checkLoopName", (args, req) -> {
            req.user();
            return new JSONObject().put("available", loopNamed(req.state, args.optString("name")) == null);
        });

        s.route(E + "/createLoop", (args, req) -> {
            State.User me = req.user();
            State st = req.state;
            String name = args.optString("name").trim();
            if (name.isEmpty() || args.optString("description").trim().isEmpty()) throw new ApiError(-1, "A loop needs a name and a description");
            if (loopNamed(st, name) != null) throw new ApiError(-1, "A loop with this name exists already");
            State.Category cat = null;
            for (State.Category c : st.categories.values()) if (c.name.equals(args.optString("category"))) cat = c;
            if (cat == null) throw new ApiError(-1, "Choose a category");
            State.Loop l = new State.Loop();
            l.id = st.newId();
            l.name = name;
            l.description = args.optString("description").trim();
            l.privacy = "private".equalsIgnoreCase(args.optString("privacy")) ? "Private" : "Public";
            l.creatorId = me.id;
            l.creationTime = l.lastActivity = State.now();
            l.categories.add(cat.id);
            l.followers.put(me.id, l.creationTime);
            l.picture = "";
            if (req.file != null && req.file.length > 0) {
                l.picture = st.storePicture("events", req.file);
                l.pictureId = st.newId();
            }
            st.loops.put(l.id, l);
            return new JSONObject().put("loop", Shapes.loop(st, l, me));
        });

        s.route(E + "/updateLoop", (args, req) -> {
            State.User me = req.user();
            State.Loop l = req.loop("eventId");
            if (l.creatorId != me.id) throw new ApiError(-1, "Only the loop's creator can change it");
            if (args.optString("description").trim().isEmpty()) throw new ApiError(-1, "Please enter a description");
            l.description = args.optString("description").trim();
            return null;
        });

        s.route(E + "/deletePhoto", (args, req) -> delete(req, req.post("photoId", "photo")));
        s.route(E + "/deleteLink", (args, req) -> delete(req, req.post("linkId", "link")));
        s.route(E + "/deletePost", (args, req) -> delete(req, req.post("postId", "post")));
    }

    private static State.Loop visibleLoop(Request req) throws Exception {
        State.Loop l = req.loop("eventId");
        if (!EventEndpoints.visible(l, req.user())) throw new ApiError(-1, "This loop is private");
        return l;
    }

    private static State.Loop loopNamed(State st, String name) {
        for (State.Loop l : st.loops.values()) if (l.name.equalsIgnoreCase(name.trim())) return l;
        return null;
    }

    /** The photo, link or post named by photoId, linkId or postId. */
    private static State.Post item(Request req) throws ApiError {
        if (req.args.has("photoId")) return req.post("photoId", "photo");
        if (req.args.has("linkId")) return req.post("linkId", "link");
        return req.post("postId", "post");
    }

    /**
     * A feed item: type 4 photo, 7 link, 8 text post with the item under "photo", "link" or "post"
     * (as PostHelperContent reads it) and the shared keys beside it.
     */
    static JSONObject feedItem(State st, State.Post p, State.User me) throws Exception {
        JSONObject o = Shapes.post(st, p, me);
        JSONObject item = new JSONObject().put("type", "photo".equals(p.kind) ? 4 : "link".equals(p.kind) ? 7 : 8)
                .put("id", p.id).put(p.kind, o);
        for (String k : new String[]{"user", "date", "eventId", "eventName", "commentsCount", "likesCount",
                "isLiked", "isSubscribed", "userStars", "userRole"}) item.put(k, o.get(k));
        return item;
    }

    /** A comment with its author's stars in the loop. */
    private static JSONObject comment(State st, State.Comment c) throws Exception {
        JSONObject o = Shapes.comment(st, c);
        State.Post p = st.posts.get(c.postId);
        State.Loop l = p == null ? null : st.loops.get(p.loopId);
        o.getJSONObject("user").put("userStars", l == null ? 0 : l.stars.getOrDefault(c.userId, 0));
        return o;
    }

    /** Its author (or an admin) deletes a photo, link or post with its comments. */
    private static JSONObject delete(Request req, State.Post p) throws Exception {
        State.User me = req.user();
        if (p.userId != me.id && me.role != 2) throw new ApiError(-1, "Only your own posts can be deleted");
        req.state.posts.remove(p.id);
        for (State.Comment c : req.state.commentsOf(p.id)) req.state.comments.remove(c.id);
        return null;
    }
}
