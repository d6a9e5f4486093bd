// Stand-in for the app's server: one endpoint of the in-memory replacement.
package server;

import org.json.JSONObject;

public interface Handler {
    /** Returns the reply (success:true is added when absent); throw ApiError for an error reply. */
    JSONObject handle(JSONObject args, Request req) throws Exception;
}
