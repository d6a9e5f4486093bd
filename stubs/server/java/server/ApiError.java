// Stand-in for the app's server: an error reply ({success:false, msg, errorCode}) of the replacement.
package server;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiError extends Exception {
    public final int code;

    public ApiError(int code, String msg) {
        super(msg);
        this.code = code;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("success", false).put("msg", getMessage()).put("errorCode", code);
    }
}
