// Stand-in for the app's server: the EVENT endpoints (loops, following, posts, links, likes, stars,
// loop photos) of the replacement, all computed from the State.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class EventEndpoints {
    static final String E = "/event";

    /**
     * Each handler gets the call's JSON args and the request, and throws ApiError to refuse the
     * call; the loop, user and post lookups go through req, so they run before any state below is
     * changed.
     */
    static void register(FakeServer s) {
        s.route(E + "/followLoop", (args, req) -> {
            State.User me = req.user();
            State.Loop l = req.loop("eventId");
            // A private loop takes only invited users or users who already follow it, so an
            // existing follower may call this again without an invitation.
            if ("Private".equals(l.privacy) && !l.invited.contains(me.id) && !l.followers.containsKey(me.id))
                throw new ApiError(-1, "This loop is private: you need an invitation");
            // putIfAbsent keeps the first follow time, so following again does not move the loop
            // in getFollowedLoops, which sorts by that time.
            l.followers.putIfAbsent(me.id, State.now());
            return null;
        });
        s.route(E + "/unfollowLoop", (args, req) -> {
            State.User me = req.user();
            State.Loop l = req.loop("eventId");
            // The creator stays a follower, so the loop always keeps at least the one follower who
            // made it.
            if (l.creatorId == me.id) throw new ApiError(-1, "The creator cannot leave the loop");
            l.followers.remove(me.id);
            // Leaving also drops the user's favorite mark, so a loop the user no longer follows is
            // not kept as a favorite.
            l.favorites.remove(me.id);
            return null;
        });
        s.route(E + "/getFollowingHomepage", (args, req) -> {
            State.User me = req.user();
            // Followed loops, most recently active first; page defaults to 1 when the argument is
            // missing.
            return new JSONObject().put("Loops", Shapes.loops(req.state, State.page(byActivity(State.where(
                    req.state.loops.values(), l -> l.followers.containsKey(me.id))), args.optInt("page", 1)), me));
        });
        s.route(E + "/getFollowedLoops", (args, req) -> {
            State.User me = req.user();
            State.User u = args.has("userId") ? req.user("userId") : me;
            // The caller's own list holds every loop they follow; another user's list holds only
            // those loops the caller may see.
            List<State.Loop> l = State.where(req.state.loops.values(), x -> x.followers.containsKey(u.id)
                    && (u == me || visible(x, me)));
            // Newest follow first; get cannot miss here, because the filter above kept only loops
            // that u follows.
            l.sort(Comparator.comparingLong((State.Loop x) -> x.followers.get(u.id)).reversed());
            return new JSONObject().put("Loops", Shapes.loops(req.state, State.page(l, args.optInt("page", 1)), me));
        });
        s.route(E + "/getLoopsByCategory", (args, req) -> {
            State.User me = req.user();
            int cat = args.optInt("categoryId");
            // Category 100 or 101 picks featured loops, 0 picks every visible loop, and any other
            // value, such as 7, picks loops whose categories contain 7.
            List<State.Loop> l = State.where(req.state.loops.values(), x -> visible(x, me)
                    && (cat == 100 || cat == 101 ? x.featured : cat == 0 || x.categories.contains(cat)));
            // Category 0 lists the newest created loops first; every other category lists the most
            // recently active first.
            if (cat == 0) l.sort(Comparator.comparingLong((State.Loop x) -> x.creationTime).reversed());
            else l = byActivity(l);
            return new JSONObject().put("loops", Shapes.loops(req.state, State.page(l, args.optInt("page", 1)), me));
        });
        s.route(E + "/getLoops", (args, req) -> {
            State.User me = req.user();
            // optString gives "" for a missing name, and every text contains "", so an empty or
            // missing query lists all visible loops.
            String q = args.optString("name").trim().toLowerCase();
            // Name and description are joined by a space, so the query "run club" matches name
            // "Run" with description "club meets".
            List<State.Loop> l = byActivity(State.where(req.state.loops.values(), x -> visible(x, me)
                    && (x.name + " " + x.description).toLowerCase().contains(q)));
            return new JSONObject().put("events", Shapes.loops(req.state, State.page(l, args.optInt("page", 1)), me))
                    .put("changeQuery", false);
        });
        s.route(E + "/getLoopFollowers", (args, req) -> {
            State.User me = req.user();
            State.Loop l = req.loop("eventId");
            JSONArray a = new JSONArray();
            // Followers come in the map's key order; a follower who never rated the loop shows 0
            // stars.
            for (int id : State.page(new ArrayList<>(l.followers.keySet()), args.optInt("page", 1)))
                a.put(Shapes.person(req.state.users.get(id), me).put("userStars", l.stars.getOrDefault(id, 0)));
            return new JSONObject().put("followers", a);
        });
        s.route(E + "/addLinkToLoop", (args, req) -> {
            State.Loop l = req.loop("eventId");
            State.Post p = newPost(req, l, "link");
            link(p, args);
            // updatesCount counts every post, link and photo of the loop, the new link included.
            return new JSONObject().put("updatesCount", updates(req.state, l)).put("linkId", p.id);
        });
        s.route(E + "/updateLink", (args, req) -> {
            // own checks authorship and marks the post edited before the new fields are applied.
            State.Post p = own(req, req.post("linkId", "link"));
            link(p, args);
            return new JSONObject().put("updatesCount", updates(req.state, req.state.loops.get(p.loopId)));
        });
        s.route(E + "/addPostToLoop", (args, req) -> {
            State.Loop l = req.loop("eventId");
            State.Post p = newPost(req, l, "post");
            text(p, args);
            return new JSONObject().put("updatesCount", updates(req.state, l)).put("postId", p.id);
        });
        s.route(E + "/updatePost", (args, req) -> {
            State.Post p = own(req, req.post("postId", "post"));
            text(p, args);
            return new JSONObject().put("updatesCount", updates(req.state, req.state.loops.get(p.loopId)));
        });
        s.route(E + "/getPostContent", (args, req) -> {
            req.user();
            State.Post p = req.post("postId", "post");
            return new JSONObject().put("content", p.content).put("title", p.title);
        });
        s.route(E + "/getLinkContent", (args, req) -> {
            req.user();
            State.Post p = req.post("linkId", "link");
            return new JSONObject().put("content", p.urlDescription).put("title", p.title).put("url", p.url);
        });
        // The link id is read from linkId, or from id when linkId is absent.
        s.route(E + "/likeUnlikeLink", (args, req) -> UserEndpoints.like(req, req.post(args.has("linkId") ? "linkId" : "id", "link"), 11));
        s.route(E + "/likeUnlikePost", (args, req) -> UserEndpoints.like(req, req.post(args.has("postId") ? "postId" : "id", "post"), 12));
        s.route(E + "/uploadPhotoToLoop", (args, req) -> {
            State.Loop l = req.loop("eventId");
            if (req.file == null || req.file.length == 0) throw new ApiError(-1, "No picture received");
            // PostRequest sends a JSONArray as its text.
            JSONArray tags = args.optString("tags").startsWith("[") ? new JSONArray(args.getString("tags")) : null;
            // Every tagged user is checked before newPost, so an unknown user id fails the call
            // without storing a post or picture.
            for (int i = 0; tags != null && i < tags.length(); i++)
                if (!req.state.users.containsKey(tags.getJSONObject(i).optInt("userId", -1))) throw new ApiError(100, "User not found");
            State.Post p = newPost(req, l, "photo");
            p.path = req.state.storePicture("photos", req.file);
            p.description = args.optString("description");
            for (int i = 0; tags != null && i < tags.length(); i++) {
                JSONObject o = tags.getJSONObject(i);
                State.Tag t = new State.Tag();
                t.id = req.state.newId();
                t.photoId = p.id;
                // userId is the uploader and taggedId the person tagged; the tag shares the
                // photo's date.
                t.userId = p.userId;
                t.taggedId = o.getInt("userId");
                t.x = o.optDouble("x");
                t.y = o.optDouble("y");
                t.date = p.date;
                p.tags.add(t);
                // Tagging yourself sends no notification.
                if (t.taggedId != p.userId) req.state.notify(t.taggedId, 3, p.userId, l.id, p.id);
            }
            return new JSONObject().put("msg", "").put("url", p.path).put("id", p.id);
        });
        s.route(E + "/addStar", (args, req) -> {
            State.User me = req.user();
            int stars = args.optInt("userStars");
            // A missing userStars reads as 0 and is refused like any value outside 1 to 5.
            if (stars < 1 || stars > 5) throw new ApiError(-1, "Stars go from 1 to 5");
            // A later rating by the same user replaces the earlier one.
            req.loop("eventId").stars.put(me.id, stars);
            return null;
        });
        s.route(E + "/activateReminder", (args, req) -> {
            State.User me = req.user();
            State.Loop l = req.loop("eventId");
            // ignored true records the reminder with the current time; false or missing removes
            // it.
            if (args.optBoolean("ignored")) l.reminders.put(me.id, State.now());
            else l.reminders.remove(me.id);
            return null;
        });
        s.route(E + "/ignoreStars", (args, req) -> {
            req.loop("eventId").ignoredStars.add(req.user().id);
            return null;
        });
        s.route(E + "/getPeopleWhoFavoritedPic", (args, req) -> new JSONObject().put("usersWhoFavorited",
                Shapes.people(req.state, req.post("picId", "photo").likes, req.user())));
        s.route(E + "/getLikedListForLink", (args, req) -> new JSONObject().put("usersList",
                Shapes.people(req.state, req.post("linkId", "link").likes, req.user())));
        s.route(E + "/getLikedListForPost", (args, req) -> new JSONObject().put("usersList",
                Shapes.people(req.state, req.post("postId", "post").likes, req.user())));
    }

    /** Private loops show only to their followers and invited users. */
    static boolean visible(State.Loop l, State.User me) {
        // Invited users see a private loop before they follow it, which lets them reach
        // followLoop.
        return !"Private".equals(l.privacy) || l.followers.containsKey(me.id) || l.invited.contains(me.id);
    }

    /**
     * Sorts the given list in place, latest lastActivity first, and returns that same list.
     */
    static List<State.Loop> byActivity(List<State.Loop> l) {
        l.sort(Comparator.comparingLong((State.Loop x) -> x.lastActivity).reversed());
        return l;
    }

    /** A new post of kind in loop l by the session's user, who must follow the loop. */
    static State.Post newPost(Request req, State.Loop l, String kind) throws Exception {
        State.User me = req.user();
        // Only followers may post, so the creator, who cannot unfollow, can always post.
        if (!l.followers.containsKey(me.id)) throw new ApiError(-1, "Follow the loop to post in it");
        State.Post p = new State.Post();
        p.id = req.state.newId();
        p.kind = kind;
        p.loopId = l.id;
        p.userId = me.id;
        p.date = State.now();
        // The author is subscribed to their own post from the start.
        p.subscribers.add(me.id);
        req.state.posts.put(p.id, p);
        // Posting makes this loop the most recently active, moving it to the top of every list
        // sorted by byActivity.
        l.lastActivity = p.date;
        return p;
    }

    static State.Post own(Request req, State.Post p) throws Exception {
        // Only the author may edit; the edited flag is set before the caller applies the new
        // fields.
        if (p.userId != req.user().id) throw new ApiError(-1, "Only the author can edit this");
        p.edited = true;
        return p;
    }

    static void link(State.Post p, JSONObject a) throws Exception {
        String url = a.optString("url").trim();
        if (url.isEmpty()) throw new ApiError(-1, "The link has no URL");
        p.url = url;
        p.title = a.optString("title");
        p.urlTitle = a.optString("url_title");
        p.urlImage = a.optString("url_image");
        p.urlVideo = a.optString("url_video");
        p.urlDescription = a.optString("url_description");
        // type falls back to "site" only when the key is absent; an empty string is kept as given.
        p.type = a.optString("type", "site");
        p.siteName = a.optString("siteName");
        p.withPhoto = a.optBoolean("withPhoto");
        p.videoType = a.optInt("videoType");
    }

    static void text(State.Post p, JSONObject a) throws Exception {
        // The title is trimmed first, so it must hold 1 to 150 characters once the surrounding
        // spaces are cut: 151 characters are refused, while "  a  " is stored as "a".
        String title = a.optString("title").trim();
        if (title.isEmpty()) throw new ApiError(-1, "The post has no title");
        if (title.length() > 150) throw new ApiError(-1, "The title is longer than 150 characters");
        p.title = title;
        p.content = a.optString("content");
    }

    /** What a loop's feed holds: its posts, links and photos. */
    static int updates(State st, State.Loop l) {
        // Scans every post in the state on each call, counting those whose loopId matches.
        return State.where(st.posts.values(), p -> p.loopId == l.id).size();
    }
}
