// Stand-in for the app's server: the USERS endpoints (profiles, friends, photos, tags, messages,
// notifications, settings) of the replacement, all computed from the State.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class UserEndpoints {
    static final String U = "/users";

    static void register(FakeServer s) {
        s.route(U + "/getUserNotificationsCount", (args, req) -> {
            State.User me = req.user();
            int notes = newNotifications(req.state, me), convs = unreadConversations(req.state, me).size();
            return new JSONObject().put("#ofNotifications", notes).put("#ofConversations", convs).put("#total", notes + convs);
        });
        s.route(U + "/checkDeviceId", (args, req) -> {
            String token = args.optString("token");
            if (!token.isEmpty()) req.user().tokens.add(token);
            return null;
        });
        s.route(U + "/forgotPassword", (args, req) -> {
            if (req.state.userByEmail(args.optString("email")) == null) throw new ApiError(74, "This email is not registered");
            return new JSONObject().put("msg", "We sent you an email to reset your password");
        });
        Handler friends = (args, req) -> {
            State.User me = req.user();
            State.User u = args.optInt("userId", -1) == -1 ? me : req.user("userId");
            return new JSONObject().put("friends", Shapes.people(req.state, u.friends, me));
        };
        s.route(U + "/getUserFriends", friends);
        s.route(U + "/getFriends", friends);
        s.route(U + "/getUserPics", (args, req) -> {
            State.User me = req.user();
            int id = args.optInt("userId", -1) == -1 ? me.id : req.user("userId").id;
            return new JSONObject().put("pics", photos(req.state, State.where(req.state.posts.values(),
                    p -> p.kind.equals("photo") && p.userId == id), me));
        });
        s.route(U + "/getTaggedAlbum", (args, req) -> {
            State.User me = req.user();
            int id = args.optInt("userId", -1) == -1 ? me.id : req.user("userId").id;
            return new JSONObject().put("pics", photos(req.state, State.where(req.state.posts.values(),
                    p -> p.kind.equals("photo") && p.tags.stream().anyMatch(t -> t.taggedId == id)), me));
        });
        s.route(U + "/getCategorizedPhotos", (args, req) -> {
            State.User me = req.user();
            State.Loop l = req.loop("eventId");
            List<State.Post> all = State.where(req.state.posts.values(), p -> p.kind.equals("photo") && p.loopId == l.id);
            JSONObject cats = new JSONObject()
                    .put("favoritePhotos", photos(req.state, State.where(all, p -> p.likes.contains(me.id)), me))
                    .put("takenByUser", photos(req.state, State.where(all, p -> p.userId == me.id), me))
                    .put("takenByFriends", photos(req.state, State.where(all, p -> me.friends.contains(p.userId)), me))
                    .put("takenByEverybodyElse", photos(req.state, State.where(all,
                            p -> p.userId != me.id && !me.friends.contains(p.userId)), me));
            return new JSONObject().put("Photos", cats);
        });
        Handler flag = (args, req) -> {
            State.User me = req.user();
            req.state.flags.add(new JSONObject(args.toString()).put("by", me.id)
                    .put("what", req.path.substring(req.path.lastIndexOf("/flag") + 5)).put("date", State.now()));
            return null;
        };
        s.route(U + "/flag*", flag);
        s.route(U + "/getUserProfile", (args, req) -> {
            State.User me = req.user();
            State st = req.state;
            State.User u = args.optBoolean("myProfile") || args.optInt("userId", -1) == -1 ? me : req.user("userId");
            JSONObject user = Shapes.user(u).put("registrationDate", u.registrationDate);
            JSONObject info = new JSONObject().put("location", u.location).put("website", u.website).put("bio", u.bio);
            return new JSONObject().put("user", user).put("userInfo", info)
                    .put("#ofFollowedLoops", State.where(st.loops.values(), l -> l.followers.containsKey(u.id)).size())
                    .put("#ofPictures", State.where(st.posts.values(), p -> p.kind.equals("photo") && p.userId == u.id).size())
                    .put("#ofFriends", u.friends.size())
                    .put("relationshipStatus", u == me ? 0 : st.relationship(me, u));
        });
        s.route(U + "/getUserSettings", (args, req) -> {
            State.User me = req.user();
            JSONObject push = new JSONObject(), mail = new JSONObject(), all = new JSONObject().put("email", me.email);
            for (String k : me.settings.keySet()) {
                String[] kv = k.split("\\.");
                (kv[0].equals("pushSettings") ? push : mail).put(kv[1], me.settings.get(k));
            }
            return new JSONObject().put("settingJson", all.put("pushSettings", push).put("mailingSettings", mail));
        });
        s.route(U + "/updateUserSettings", (args, req) -> {
            State.User me = req.user();
            String key = args.optString("key");
            if (key.equals("email")) {
                String email = args.optString("value").trim();
                State.User other = req.state.userByEmail(email);
                if (other != null && other != me) throw new ApiError(70, "This email is already taken");
                if (!email.contains("@")) throw new ApiError(-1, "Invalid email");
                me.email = email;
            } else if (key.equals("password")) {
                if (!me.password.equals(args.optString("oldValue"))) throw new ApiError(763, "The old password is wrong");
                if (args.optString("value").isEmpty()) throw new ApiError(-1, "Empty password");
                me.password = args.optString("value");
            } else if (me.settings.containsKey(key)) {
                me.settings.put(key, args.optBoolean("value"));
            } else throw new ApiError(-1, "Unknown setting " + key);
            return null;
        });
        s.route(U + "/updateUserInfo", (args, req) -> {
            State.User me = req.user();
            if (args.has("firstname")) me.firstname = args.optString("firstname");
            if (args.has("lastname")) me.lastname = args.optString("lastname");
            if (args.has("location")) me.location = args.optString("location");
            if (args.has("website")) me.website = args.optString("website");
            if (args.has("bio")) {
                if (args.optString("bio").length() > 170) throw new ApiError(-1, "The bio is longer than 170 characters");
                me.bio = args.optString("bio");
            }
            return null;
        });
        s.route(U + "/suspendUser", (args, req) -> {
            if (req.user().role != 2) throw new ApiError(-1, "Only an admin can suspend users");
            State.User u = req.user("userId");
            u.active = false;
            req.state.sessions.values().removeIf(id -> id == u.id);
            return null;
        });
        s.route(U + "/Unfriend", (args, req) -> {
            State.User me = req.user(), u = req.user("friendId");
            me.friends.remove(u.id);
            u.friends.remove(me.id);
            return null;
        });
        s.route(U + "/addFriend", (args, req) -> {
            State.User me = req.user(), u = req.user("userId");
            if (u == me) throw new ApiError(-1, "You cannot befriend yourself");
            if (me.requestsFrom.containsKey(u.id)) {
                req.state.makeFriends(me, u);
                req.state.notify(u.id, 5, me.id, 0, 0);
            } else if (!me.friends.contains(u.id)) u.requestsFrom.put(me.id, State.now());
            return null;
        });
        s.route(U + "/deleteFriendInvitation", (args, req) -> {
            State.User me = req.user(), u = req.user("friendId");
            me.requestsFrom.remove(u.id);
            u.requestsFrom.remove(me.id);
            return null;
        });
        s.route(U + "/uploadProfilePhoto", (args, req) -> {
            State.User me = req.user();
            if (req.file == null || req.file.length == 0) throw new ApiError(-1, "No picture received");
            State st = req.state;
            State.Post p = st.profilePhoto(me, st.storePicture("profile", req.file), State.now());
            return new JSONObject().put("msg", "").put("url", p.path).put("profile_pic_url", p.path).put("id", p.id);
        });
        s.route(U + "/setFavoritePhoto", (args, req) -> like(req, req.post("photoId", "photo"), 6));
        s.route(U + "/tagPicture", (args, req) -> {
            State.User me = req.user(), u = req.user("userId");
            State.Post p = req.post("picId", "photo");
            p.tags.removeIf(t -> t.taggedId == u.id);
            State.Tag t = new State.Tag();
            t.id = req.state.newId();
            t.photoId = p.id;
            t.userId = me.id;
            t.taggedId = u.id;
            t.x = args.optDouble("x");
            t.y = args.optDouble("y");
            t.date = State.now();
            p.tags.add(t);
            if (u != me) req.state.notify(u.id, 3, me.id, p.loopId, p.id);
            return new JSONObject().put("tag", Shapes.tag(req.state, t));
        });
        s.route(U + "/removeTag", (args, req) -> {
            req.user();
            int id = req.user("userId").id;
            req.post("picId", "photo").tags.removeIf(t -> t.taggedId == id);
            return null;
        });
        s.route(U + "/getPeopleByName", (args, req) -> {
            State.User me = req.user();
            String q = args.optString("name").trim().toLowerCase();
            List<Integer> ids = new ArrayList<>();
            for (State.User u : req.state.users.values())
                if (u != me && u.active && (u.firstname + " " + u.lastname).toLowerCase().contains(q)) ids.add(u.id);
            return new JSONObject().put("people", Shapes.people(req.state, State.page(ids, args.optInt("page", 1)), me));
        });
        // ---- messages ----
        s.route(U + "/sendMessage", (args, req) -> {
            State.User me = req.user(), u = req.user("userId");
            String text = args.optString("message").trim();
            if (text.isEmpty()) throw new ApiError(-1, "Empty message");
            State.Message m = new State.Message();
            m.id = req.state.newId();
            m.from = me.id;
            m.to = u.id;
            m.text = text;
            m.date = State.now();
            req.state.messages.put(m.id, m);
            return new JSONObject().put("messages", new JSONArray().put(Shapes.message(req.state, m)));
        });
        s.route(U + "/getMessages", (args, req) -> {
            State.User me = req.user(), u = req.user("userId");
            long from = args.optLong("from", Long.MAX_VALUE);
            List<State.Message> l = State.newestFirst(State.where(req.state.messages.values(), m -> m.date < from
                    && (m.from == me.id && m.to == u.id || m.from == u.id && m.to == me.id)), m -> m.date);
            JSONArray a = new JSONArray();
            for (State.Message m : State.page(l, 1)) {
                if (m.to == me.id) m.read = true;
                a.put(Shapes.message(req.state, m));
            }
            return new JSONObject().put("messages", a);
        });
        s.route(U + "/deleteMessage", (args, req) -> {
            State.User me = req.user();
            State.Message m = req.state.messages.get(args.optInt("messageId", -1));
            if (m == null || m.from != me.id && m.to != me.id) throw new ApiError(-3, "This message no longer exists");
            req.state.messages.remove(m.id);
            return null;
        });
        s.route(U + "/getNewConversations", (args, req) -> {
            State.User me = req.user();
            State st = req.state;
            Set<Integer> others = new LinkedHashSet<>();
            List<State.Message> mine = State.newestFirst(State.where(st.messages.values(),
                    m -> m.from == me.id || m.to == me.id), m -> m.date);
            for (State.Message m : mine) others.add(m.from == me.id ? m.to : m.from);
            List<JSONObject> rows = new ArrayList<>();
            for (int other : others) {
                State.Message last = State.where(mine, m -> m.from == other || m.to == other).get(0);
                int unread = State.where(mine, m -> m.from == other && !m.read).size();
                rows.add(new JSONObject().put("#ofNewMessages", unread)
                        .put("lastMessage", new JSONObject().put("id", last.id).put("date", last.date)
                                .put("message", last.text).put("sender", Shapes.user(st.users.get(last.from))))
                        .put("otherUser", Shapes.person(st.users.get(other), me)));
            }
            // The app shows the array in reverse order: oldest first here, so the newest shows on top.
            JSONArray a = new JSONArray();
            List<JSONObject> page = State.page(rows, args.optInt("page", 1));
            for (int i = page.size() - 1; i >= 0; i--) a.put(page.get(i));
            return new JSONObject().put("conversations", a);
        });
        // ---- notifications ----
        s.route(U + "/getUserNotifications", (args, req) -> {
            State.User me = req.user();
            State st = req.state;
            JSONArray requests = new JSONArray(), others = new JSONArray();
            for (int from : me.requestsFrom.keySet()) {
                State.User u = st.users.get(from);
                requests.put(new JSONObject().put("id", from).put("type", 1).put("date", me.requestsFrom.get(from))
                        .put("newNotif", true).put("user", Shapes.user(u)).put("firstname", u.firstname)
                        .put("lastname", u.lastname).put("profile_pic_url", u.picUrl));
            }
            for (State.Notification n : State.newestFirst(State.where(st.notifications.values(),
                    n -> n.userId == me.id), n -> n.date)) {
                JSONObject o = notification(st, n, me);
                if (o != null) others.put(o);
                n.isNew = false;
            }
            return new JSONObject().put("notifications", new JSONObject().put("requests", requests)
                    .put("otherNotifications", others));
        });
    }

    static JSONArray photos(State st, List<State.Post> l, State.User viewer) throws Exception {
        JSONArray a = new JSONArray();
        for (State.Post p : State.newestFirst(l, p -> p.date)) a.put(Shapes.photo(st, p, viewer));
        return a;
    }

    /** Toggles the like of me on p; tells the author with notification type (6 photo, 11 link, 12 post). */
    static JSONObject like(Request req, State.Post p, int type) throws Exception {
        State.User me = req.user();
        if (!p.likes.remove(me.id)) {
            p.likes.add(me.id);
            if (p.userId != me.id) req.state.notify(p.userId, type, me.id, p.loopId, p.id);
        }
        return new JSONObject().put("#ofFavorites", p.likes.size()).put("isLiked", p.likes.contains(me.id));
    }

    static int newNotifications(State st, State.User me) {
        return me.requestsFrom.size() + State.where(st.notifications.values(), n -> n.userId == me.id && n.isNew).size();
    }

    /** Other users with messages to me that I have not read. */
    static Set<Integer> unreadConversations(State st, State.User me) {
        Set<Integer> s = new LinkedHashSet<>();
        for (State.Message m : st.messages.values()) if (m.to == me.id && !m.read) s.add(m.from);
        return s;
    }

    /** A notification as UserNotificationsActivity reads it; null when what it tells of is gone. */
    static JSONObject notification(State st, State.Notification n, State.User me) throws Exception {
        State.User u = st.users.get(n.actorId);
        if (u == null) return null;
        JSONObject o = new JSONObject().put("id", n.id).put("type", n.type).put("date", n.date).put("newNotif", n.isNew)
                .put("user", Shapes.user(u)).put("firstname", u.firstname).put("lastname", u.lastname)
                .put("profile_pic_url", u.picUrl).put("profile_pic_id", String.valueOf(u.picId));
        State.Loop l = st.loops.get(n.loopId);
        if (l != null)
            o.put("event", new JSONObject().put("eventId", l.id).put("eventName", l.name).put("eventPicture", l.picture)
                    .put("isFollowed", l.followers.containsKey(me.id))).put("loopId", l.id).put("LoopName", l.name);
        else if (n.type == 2) return null;
        State.Post p = st.posts.get(n.itemId);
        if (n.type == 3 || n.type == 4 || n.type == 6) {
            if (p == null) return null;
            o.put("photo", new JSONObject().put("id", p.id).put("picId", p.id).put("url", p.path)
                    .put("description", p.description).put("numberOfFlags", "0")).put("photoId", p.id);
            if (n.type == 3) o.put("taggedUser", Shapes.user(me));
        } else if (n.type == 9 || n.type == 11) {
            if (p == null) return null;
            o.put("link", new JSONObject().put("linkId", p.id).put("withPhoto", p.withPhoto)
                    .put("url_title", p.urlTitle).put("url_image", p.urlImage));
        } else if (n.type == 10 || n.type == 12) {
            if (p == null) return null;
            o.put("post", new JSONObject().put("postId", p.id).put("title", p.title).put("hasContent", !p.content.isEmpty()));
        }
        if (n.type == 4 || n.type == 9 || n.type == 10) o.put("lastCommenter1", Shapes.user(u));
        return o;
    }
}
