/*
 * Checks how JSONResponse judges a reply. replyRules builds replies from literal JSON. The other
 * two tests post through JSONResponse.post, once to the server replacement and once to an address
 * where no server is expected, then compare isSuccessfull and getError.
 */
package com.calbetec.calbetec.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calbetec.calbetec.AppTest;
import com.calbetec.calbetec.utils.Constants;

import org.json.JSONObject;
import org.junit.Test;

/** The reply rules every job rests on, and the error the server replacement gives. */
public class JSONResponseTest extends AppTest {

    private static boolean success(String json) throws Exception {
        return new JSONResponse(new JSONObject(json)).isSuccessfull();
    }

    @Test
    public void replyRules() throws Exception {
        assertTrue(success("{\"success\":true}"));
        // An empty msg still counts as success even when success is false. Only a non-empty msg,
        // as in the "x" case, makes it a failure with a server error.
        assertTrue(success("{\"success\":false,\"msg\":\"\"}"));
        assertFalse(success("{\"msg\":\"\"}"));
        assertFalse(success("{\"success\":false}"));
        JSONResponse failed = new JSONResponse(new JSONObject("{\"success\":false,\"msg\":\"x\"}"));
        assertFalse(failed.isSuccessfull());
        assertTrue(failed.hasServerError());
        // A null object gives failure rather than an exception.
        assertFalse(new JSONResponse(null).isSuccessfull());
    }

    @Test
    public void serverErrorCarriesItsCode() {
        // With the session id "gone" the replacement answers with an error, and its errorCode 1
        // must come through getError.
        JSONResponse response = JSONResponse.post(Constants.USERS_URL + "/getUserProfile",
                new PostRequest().addPostEntity("sessionId", "gone").getPost());
        assertFalse(response.isSuccessfull());
        assertEquals(1, response.getError().getCode());
    }

    @Test
    public void unreachableServerFailsWithoutError() {
        // Nothing is expected to answer on port 1 of the loopback address. A failed connection is
        // told apart from a server error by getError returning null.
        JSONResponse response = JSONResponse.post("http://127.0.0.1:1/users/x", "{}");
        assertFalse(response.isSuccessfull());
        assertNull(response.getError());
    }
}
