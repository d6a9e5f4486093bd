// Stand-in for the app's server: the SESSION endpoints (login, logout) of the replacement.
package server;

import org.json.JSONObject;

class SessionEndpoints {
    static void register(FakeServer s) {
        s.route("/session/login", (args, req) -> {
            State st = req.state;
            State.User u = st.userByEmail(args.optString("email"));
            if (u == null) throw new ApiError(100, "User not found");
            if (!u.password.equals(args.optString("password"))) throw new ApiError(101, "Wrong email or password");
            if (!u.active) throw new ApiError(-1, "This account is suspended");
            String token = args.optString("token");
            if (!token.isEmpty()) u.tokens.add(token);
            return new JSONObject().put("sessionId", st.newSession(u)).put("user", Shapes.sessionUser(u));
        });
        s.route("/session/logout", (args, req) -> {
            State.User me = req.user();
            me.tokens.remove(args.optString("token"));
            req.state.sessions.remove(args.optString("sessionId"));
            return null;
        });
    }
}
