// Stand-in for the app's server: the OpenGraph lookup of link posts (LoopPostActivity.GetOpenGraphUrlInfo).
// It really fetches the page and answers in the reply shape the app reads: openGraph (og:* tags),
// hybridGraph (og:* else <title>/meta description) and htmlInferred; {error:{message}} when the page
// cannot be had.
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class OpenGraph {
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z:_-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static JSONObject lookup(String url) throws JSONException {
        String html;
        try {
            if (!url.matches("(?i)https?://.*")) url = "http://" + url;
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (OpenGraph lookup)");
            if (c.getResponseCode() >= 400) throw new Exception("HTTP " + c.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0 && out.size() < 2_000_000; ) out.write(buf, 0, n);
            }
            html = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return new JSONObject().put("error", new JSONObject().put("code", 400)
                    .put("message", "Could not read the page: " + e.getMessage()));
        }
        JSONObject og = new JSONObject();
        String description = null;
        Matcher m = META.matcher(html);
        while (m.find()) {
            String key = null, content = null;
            Matcher a = ATTR.matcher(m.group());
            while (a.find()) {
                String name = a.group(1).toLowerCase(), value = a.group(3) != null ? a.group(3) : a.group(4);
                if (name.equals("property") || name.equals("name")) key = value.toLowerCase();
                else if (name.equals("content")) content = unescape(value);
            }
            if (key == null || content == null) continue;
            if (key.startsWith("og:") && !og.has(key.substring(3))) og.put(key.substring(3), content);
            if (key.equals("description")) description = content;
        }
        Matcher t = TITLE.matcher(html);
        String title = t.find() ? unescape(t.group(1).trim()) : null;

        JSONObject openGraph = new JSONObject();
        for (String k : new String[]{"title", "description", "image", "url", "type", "site_name"})
            if (og.has(k)) openGraph.put(k, og.getString(k));
        if (openGraph.length() == 0) openGraph.put("error", "No OpenGraph tags found");

        JSONObject hybrid = new JSONObject(openGraph.toString());
        hybrid.remove("error");
        if (!hybrid.has("title") && title != null) hybrid.put("title", title);
        if (!hybrid.has("description") && description != null) hybrid.put("description", description);
        if (!hybrid.has("url")) hybrid.put("url", url);
        if (!hybrid.has("type")) hybrid.put("type", "site");

        JSONObject inferred = new JSONObject().put("url", url);
        if (title != null) inferred.put("title", title);
        if (description != null) inferred.put("description", description);
        if (og.has("image")) inferred.put("image", og.getString("image")).put("image_guess", og.getString("image"));
        return new JSONObject().put("openGraph", openGraph).put("hybridGraph", hybrid).put("htmlInferred", inferred)
                .put("url", url);
    }

    private static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&#039;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");
    }
}
