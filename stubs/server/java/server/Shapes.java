// Stand-in for the app's server: builds the JSON shapes the app's parsers read (users, loops, posts,
// photos, tags, messages, comments) from the State. Every builder takes the viewing user (may be null).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class Shapes {

    /** The login reply's "user" (LoginActivity / MainActivity). */
    public static JSONObject sessionUser(State.User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("email", u.email).put("profile_pic_url", u.picUrl)
                .put("verified", true).put("active", u.active).put("firstname", u.firstname)
                .put("lastname", u.lastname).put("lastphotochange", u.lastPhotoChange).put("phone", u.phone)
                .put("countryCode", u.countryCode).put("zipcode", u.zipcode);
    }

    /** A user as every list of people and the compact user read it (id, names, picture, place). */
    public static JSONObject user(State.User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("firstname", u.firstname).put("lastname", u.lastname)
                .put("profile_pic_url", u.picUrl).put("profile_pic_id", u.picId).put("profile_pic_category", 0)
                .put("city", u.city).put("state", u.region).put("zipcode", u.zipcode).put("userRole", u.role);
    }

    /** user() plus isFriend to the viewer. */
    public static JSONObject person(State.User u, State.User viewer) throws JSONException {
        return user(u).put("isFriend", viewer != null && viewer.friends.contains(u.id));
    }

    public static JSONArray people(State s, Collection<Integer> ids, State.User viewer) throws JSONException {
        JSONArray a = new JSONArray();
        for (int id : ids) if (s.users.containsKey(id)) a.put(person(s.users.get(id), viewer));
        return a;
    }

    /** Average of the stars given to a loop, rounded (0 when none). */
    public static int loopStars(State.Loop l) {
        return (int) Math.round(l.stars.values().stream().mapToInt(Integer::intValue).average().orElse(0));
    }

    /**
     * A loop with every key of the five loop parsers. favorite/followed are sent only when true (some
     * parsers take their presence as true). userStatus: 1 creator, 2 follower, 0 none.
     */
    public static JSONObject loop(State s, State.Loop l, State.User viewer) throws JSONException {
        State.User c = s.users.get(l.creatorId);
        boolean followed = viewer != null && l.followers.containsKey(viewer.id);
        JSONArray cats = new JSONArray();
        for (int id : l.categories) {
            State.Category cat = s.categories.get(id);
            if (cat != null) cats.put(new JSONObject().put("id", cat.id).put("name", cat.name));
        }
        long since = followed ? l.followers.get(viewer.id) : Long.MAX_VALUE;
        int newPosts = 0;
        for (State.Post p : s.posts.values())
            if (p.loopId == l.id && p.date > since && p.userId != viewer.id) newPosts++;
        JSONObject o = new JSONObject().put("id", l.id).put("name", l.name).put("eventPicture", l.picture)
                .put("eventPictureId", l.pictureId).put("description", l.description).put("newPosts", newPosts)
                .put("canInvite", followed && ("Everyone".equals(l.invitePrivacy) || l.creatorId == viewer.id))
                .put("featured", l.featured).put("categories", cats).put("privacy", l.privacy)
                .put("invitePrivacy", l.invitePrivacy).put("creationtime", l.creationTime).put("starttime", l.creationTime)
                .put("mostRecentActivity", l.lastActivity).put("itsPlace", false)
                .put("userStatus", viewer == null ? 0 : l.creatorId == viewer.id ? 1 : followed ? 2 : 0)
                .put("totalNumberOfFollowers", l.followers.size()).put("followersCount", l.followers.size())
                .put("creator", user(c).put("userStars", loopStars(l)));
        if (viewer != null && l.stars.containsKey(viewer.id)) o.put("userStars", l.stars.get(viewer.id));
        if (viewer != null && l.favorites.contains(viewer.id)) o.put("favorite", true);
        if (followed) o.put("followed", true);
        return o;
    }

    public static JSONArray loops(State s, Collection<State.Loop> loops, State.User viewer) throws JSONException {
        JSONArray a = new JSONArray();
        for (State.Loop l : loops) a.put(loop(s, l, viewer));
        return a;
    }

    public static JSONObject tag(State s, State.Tag t) throws JSONException {
        return new JSONObject().put("id", t.id).put("date", t.date).put("x", t.x).put("y", t.y)
                .put("picId", t.photoId).put("user", user(s.users.get(t.userId)))
                .put("taggedUser", user(s.users.get(t.taggedId)));
    }

    /** Photo category for the viewer as PhotoCategories counts them: 1 favorite, 2 taken by the viewer, 3 by friends, 4 others. */
    public static int photoCategory(State.Post p, State.User viewer) {
        if (viewer == null) return 4;
        if (p.likes.contains(viewer.id)) return 1;
        if (p.userId == viewer.id) return 2;
        return viewer.friends.contains(p.userId) ? 3 : 4;
    }

    /** Keys every feed item shares: author, loop, counters, the viewer's like/subscription. */
    private static JSONObject item(State s, State.Post p, State.User viewer) throws JSONException {
        State.Loop l = s.loops.get(p.loopId);
        boolean me = viewer != null;
        return new JSONObject().put("kind", p.kind).put("user", user(s.users.get(p.userId))).put("date", p.date)
                .put("eventId", p.loopId).put("eventName", l == null ? "" : l.name)
                .put("commentsCount", s.commentsOf(p.id).size()).put("likesCount", p.likes.size())
                .put("isLiked", me && p.likes.contains(viewer.id))
                .put("isSubscribed", me && p.subscribers.contains(viewer.id))
                .put("alreadyUnsubscribed", me && p.unsubscribed.contains(viewer.id))
                .put("userStars", l == null ? 0 : l.stars.getOrDefault(p.userId, 0))
                .put("userRole", s.users.get(p.userId).role);
    }

    /** A photo: the keys of PhotoCategories and of the feed's PostPhoto. */
    public static JSONObject photo(State s, State.Post p, State.User viewer) throws JSONException {
        boolean fav = viewer != null && p.likes.contains(viewer.id);
        JSONArray tags = new JSONArray();
        for (State.Tag t : p.tags) tags.put(tag(s, t));
        return item(s, p, viewer).put("id", p.id).put("picId", p.id).put("category", photoCategory(p, viewer))
                .put("url", p.path).put("path", p.path).put("dateadded", p.date).put("isFavorite", fav)
                .put("itsFavorite", fav).put("privacy", p.privacy).put("description", p.description)
                .put("#ofFavorites", p.likes.size()).put("numberOfComments", s.commentsOf(p.id).size())
                .put("takenByMe", viewer != null && p.userId == viewer.id).put("eventPicture", false).put("tags", tags);
    }

    /** A feed item of any kind: text post (postId...), link (linkId, url_*...) or photo (photo()). */
    public static JSONObject post(State s, State.Post p, State.User viewer) throws JSONException {
        if ("photo".equals(p.kind)) return photo(s, p, viewer);
        JSONObject o = item(s, p, viewer).put("title", p.title).put("isEdited", p.edited);
        if ("link".equals(p.kind))
            return o.put("linkId", p.id).put("linkDate", p.date).put("withPhoto", p.withPhoto)
                    .put("videoType", p.videoType).put("url", p.url).put("url_description", p.urlDescription)
                    .put("url_image", p.urlImage).put("url_title", p.urlTitle).put("url_video", p.urlVideo)
                    .put("siteName", p.siteName).put("type", p.type);
        return o.put("postId", p.id).put("postDate", p.date).put("content", p.content)
                .put("hasContent", !p.content.isEmpty());
    }

    public static JSONObject message(State s, State.Message m) throws JSONException {
        return new JSONObject().put("id", m.id).put("message", m.text).put("date", m.date)
                .put("sender", user(s.users.get(m.from))).put("receiver", user(s.users.get(m.to)));
    }

    public static JSONObject comment(State s, State.Comment c) throws JSONException {
        return new JSONObject().put("id", c.id).put("commentId", c.id).put("comment", c.text).put("text", c.text)
                .put("date", c.date).put("postId", c.postId).put("user", user(s.users.get(c.userId)));
    }
}
