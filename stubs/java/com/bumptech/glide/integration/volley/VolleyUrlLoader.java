/*
 * Stand-in for Glide's Volley integration (VolleyUrlLoader), which no registry serves: a Glide 3
 * model loader that fetches each GlideUrl through the Volley RequestQueue it was given and hands
 * the body to Glide as an InputStream.
 */
package com.bumptech.glide.integration.volley;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class VolleyUrlLoader implements ModelLoader<GlideUrl, InputStream> {

    private final RequestQueue requestQueue;

    public VolleyUrlLoader(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl url, int width, int height) {
        return new VolleyStreamFetcher(requestQueue, url);
    }

    /**
     * Registered with Glide for GlideUrl to InputStream; every loader it builds shares the queue.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private final RequestQueue requestQueue;

        public Factory(RequestQueue requestQueue) {
            this.requestQueue = requestQueue;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new VolleyUrlLoader(requestQueue);
        }

        @Override
        public void teardown() {
            // The queue belongs to the caller, which stops it itself.
        }
    }

    /**
     * Glide calls loadData on one of its own background threads, so it blocks until Volley has
     * the body, an error, or the load is cancelled.
     */
    static class VolleyStreamFetcher implements DataFetcher<InputStream> {
        private final RequestQueue requestQueue;
        private final GlideUrl url;
        private volatile BytesRequest request;
        private volatile boolean cancelled;

        VolleyStreamFetcher(RequestQueue requestQueue, GlideUrl url) {
            this.requestQueue = requestQueue;
            this.url = url;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            BytesRequest r = new BytesRequest(url, toVolleyPriority(priority));
            request = r;
            if (cancelled) {
                throw new IOException("Load cancelled: " + url.toStringUrl());
            }
            requestQueue.add(r);
            return new ByteArrayInputStream(r.await());
        }

        @Override
        public void cleanup() {
            // The body is held in memory; nothing to close.
        }

        @Override
        public String getId() {
            return url.toStringUrl();
        }

        @Override
        public void cancel() {
            cancelled = true;
            BytesRequest r = request;
            if (r != null) {
                r.cancel();
                r.finishWith(null, new VolleyError("Load cancelled"));
            }
        }

        private static Request.Priority toVolleyPriority(Priority priority) {
            if (priority == null) return Request.Priority.NORMAL;
            switch (priority) {
                case IMMEDIATE:
                    return Request.Priority.IMMEDIATE;
                case HIGH:
                    return Request.Priority.HIGH;
                case LOW:
                case priority:
                    return Request.Priority.LOW;
                default:
                    return Request.Priority.NORMAL;
            }
        }
    }

    /**
     * A GET of the raw body. The result is taken on Volley's network (or cache) thread, so the
     * waiting fetcher does not depend on the main thread delivering it.
     */
    static class BytesRequest extends Request<byte[]> {
        private final Map<String, String> headers;
        private final Request.Priority priority;
        private final CountDownLatch done = new CountDownLatch(1);
        private byte[] body;
        private VolleyError error;

        BytesRequest(GlideUrl url, Request.Priority priority) {
            super(Method.GET, url.toStringUrl(), null);
            this.headers = url.getHeaders();
            this.priority = priority;
            setShouldCache(true);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return headers;
        }

        @Override
        public Request.Priority getPriority() {
            return priority;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            finishWith(response.data, null);
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            finishWith(null, volleyError);
            return volleyError;
        }

        @Override
        protected void deliverResponse(byte[] response) {
            finishWith(response, null);
        }

        @Override
        public void deliverError(VolleyError volleyError) {
            finishWith(null, volleyError);
        }

        synchronized void finishWith(byte[] data, VolleyError failure) {
            if (done.getCount() == 0) return;
            body = data;
            error = failure;
            done.countDown();
        }

        byte[] await() throws IOException, InterruptedException {
            done.await();
            synchronized (this) {
                if (body == null) {
                    IOException e = new IOException("Could not load " + getUrl()
                            + (error != null && error.networkResponse != null
                            ? ": HTTP " + error.networkResponse.statusCode : ""));
                    if (error != null) e.initCause(error);
                    throw e;
                }
                return body;
            }
        }
    }
}
