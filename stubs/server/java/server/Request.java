// Stand-in for the app's server: what a handler of the replacement gets besides the args.
package server;

import org.json.JSONObject;

public class Request {
    public final State state;
    /** The request path, e.g. "/users/flagPhoto". */
    public final String path;
    public final JSONObject args;
    /** The uploaded multipart part "file" (null if none). */
    public final byte[] file;

    Request(State state, String path, JSONObject args, byte[] file) {
        this.state = state;
        this.path = path;
        this.args = args;
        this.file = file;
    }

    /** The user of the args' sessionId; error 1 when it is unknown. */
    public State.User user() throws ApiError {
        Integer id = state.sessions.get(args.optString("sessionId", ""));
        if (id == null || state.users.get(id) == null) throw new ApiError(1, "Wrong session");
        return state.users.get(id);
    }

    /** The user of the args' key (e.g. "userId"); error 100 when there is none. */
    public State.User user(String key) throws ApiError {
        State.User u = state.users.get(args.optInt(key, -1));
        if (u == null) throw new ApiError(100, "User not found");
        return u;
    }

    /** The loop whose id is in the arg key (e.g. "eventId"); an error reply when there is none. */
    public State.Loop loop(String key) throws ApiError {
        State.Loop l = state.loops.get(args.optInt(key, -1));
        if (l == null) throw new ApiError(-1, "Loop not found");
        return l;
    }

    /** The post/link/photo (kind) whose id is in the arg key; an error reply when there is none. */
    public State.Post post(String key, String kind) throws ApiError {
        State.Post p = state.posts.get(args.optInt(key, -1));
        if (p == null || !p.kind.equals(kind)) throw new ApiError(-1, "This " + kind + " no longer exists");
        return p;
    }
}
