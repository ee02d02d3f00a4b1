/*
 * Stand-in for the app's backend: the routes of discussions, comments, trending, blogs and news, registered on the
 * replacement's state (see BackendState), each answer computed from the request and that state.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DiscussionRoutes {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);
    private static final Pattern HASHTAG = Pattern.compile("(?<!&)#(\\w+)");

    private final BackendState state;
    /** The images posted with posts and comments, by their path under readerapi/activities/. */
    private final Map<String, byte[]> images = new HashMap<>();

    DiscussionRoutes(BackendState state) {
        this.state = state;
        state.route("GET", "organization/feeds/all", false, this::publicFeed);
        state.route("GET", "commentedUserfeed/get", true, this::commentedFeed);
        state.route("GET", "taggedUserfeed/get", true, this::taggedFeed);
        state.route("GET", "([^/]+)/hashtagfeed", true, this::hashtagFeed);
        state.route("GET", "circles/discussions/enabled/get", true, this::groups);
        state.route("GET", "activities/users/suggestions(?:/v1)?", true, this::suggestions);
        state.route("POST", "v1/activities", true, this::startDiscussion);
        state.route("GET", "userfeed/([^/]+)/get", true, this::post);
        state.route("POST", "activities/([^/]+)/delete", true, this::deletePost);
        state.route("POST", "feeds/([^/]+)/reportabuse", true, this::reportPost);
        state.route("POST", "activities/([^/]+)/addComment/v1", true, this::addComment);
        state.route("POST", "v2/activities/([^/]+)/addComment", true, this::addComment);
        state.route("POST", "comments/([^/]+)/delete", true, this::deleteComment);
        state.route("POST", "comments/([^/]+)/reportabuse", true, this::reportComment);
        state.route("GET", "activities/(.+/images/[^/]+)", false, this::image);
        state.route("GET", "blogslist/get", true, this::blogs);
        state.webPage("GET", "/blog/([^/]+)", this::blogPage);
    }

    /** Whether a post belongs in a feed asked with these parameters: the course, item, group and search given. */
    static boolean inFeed(JSONObject post, JSONObject viewer, Map<String, String> params) throws JSONException {
        String courseId = params.getOrDefault("courseId", "");
        String itemId = params.getOrDefault("courseItemId", "");
        String circleId = params.getOrDefault("circleId", "");
        String query = params.getOrDefault("query", "").toLowerCase();
        JSONArray circles = post.optJSONArray("tagged-circles");
        return (courseId.isEmpty() || courseId.equals(post.optString("courseId")))
                && (itemId.isEmpty() || itemId.equals(post.optString("courseItemId")))
                && (circleId.isEmpty() || BackendState.contains(circles, circleId))
                && (query.isEmpty() || post.optString("post-html-text").replaceAll("<[^>]*>", "").toLowerCase().contains(query))
                && (viewer == null || !BackendState.contains(post.optJSONArray("reports"), viewer.optString("userId")));
    }

    /** The name and role of a user, as the feed shows them beside a post or comment. */
    static JSONObject ownerInfo(JSONArray users, String userId) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("userId").equals(userId)) {
                return new JSONObject().put("fname", users.getJSONObject(i).optString("fname"))
                        .put("role", users.getJSONObject(i).optString("role", "student"));
            }
        }
        return new JSONObject().put("fname", "User").put("role", "student");
    }

    /** The lower-case hashtags of a text, each once. */
    static List<String> hashtags(String text) {
        Matcher tags = HASHTAG.matcher(text);
        List<String> found = new ArrayList<>();
        while (tags.find()) {
            if (!found.contains(tags.group(1).toLowerCase())) {
                found.add(tags.group(1).toLowerCase());
            }
        }
        return found;
    }

    private static BackendServer.Reply feed(List<JSONObject> posts, Map<String, String> params) throws JSONException {
        return BackendState.ok(new JSONObject().put("data", BackendState.page(posts, params)).put("total", posts.size()));
    }

    /** The organisation's posts for a visitor who has not signed in. */
    private BackendServer.Reply publicFeed(Matcher path, Map<String, String> params) throws JSONException {
        return feed(state.posts(post -> inFeed(post, null, params)), params);
    }

    /** The posts the signed-in user commented on. */
    private BackendServer.Reply commentedFeed(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        return feed(state.posts(post -> {
            JSONArray comments = post.optJSONArray("comments");
            for (int i = 0; comments != null && i < comments.length(); i++) {
                if (comments.getJSONObject(i).optString("userId").equals(user.getString("userId"))) {
                    return inFeed(post, user, params);
                }
            }
            return false;
        }), params);
    }

    /** The posts that tag the signed-in user, in the post or in one of its comments. */
    private BackendServer.Reply taggedFeed(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        String userId = user.getString("userId");
        return feed(state.posts(post -> {
            boolean tagged = BackendState.contains(post.optJSONArray("tagged-users"), userId);
            JSONArray comments = post.optJSONArray("comments");
            for (int i = 0; comments != null && i < comments.length(); i++) {
                tagged |= BackendState.contains(comments.getJSONObject(i).optJSONArray("taggedUsers"), userId);
            }
            return tagged && inFeed(post, user, params);
        }), params);
    }

    /** The posts using a hashtag. */
    private BackendServer.Reply hashtagFeed(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        String tag = path.group(1).toLowerCase();
        return feed(state.posts(post -> hashtags(post.optString("post-html-text")).contains(tag)
                && inFeed(post, user, params)), params);
    }

    /** The enabled discussion groups the signed-in user is a member of. */
    private BackendServer.Reply groups(Matcher path, Map<String, String> params) throws JSONException {
        String userId = state.sessionUser(params).getString("userId");
        JSONArray all = state.data.optJSONArray("discussionGroups");
        JSONArray mine = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject group = all.getJSONObject(i);
            if (group.optBoolean("enabled") && BackendState.contains(group.optJSONArray("members"), userId)) {
                mine.put(new JSONObject().put("_id", group.getString("_id")).put("name", group.getString("name")));
            }
        }
        return BackendState.ok(new JSONObject().put("data", mine));
    }

    /** Other users whose first or last name starts with the name typed after "@". */
    private BackendServer.Reply suggestions(Matcher path, Map<String, String> params) throws JSONException {
        String userId = state.sessionUser(params).getString("userId");
        String name = params.getOrDefault("name", "").toLowerCase();
        JSONArray users = state.data.getJSONArray("users");
        JSONArray found = new JSONArray();
        for (int i = 0; i < users.length() && !name.isEmpty(); i++) {
            JSONObject user = users.getJSONObject(i);
            String fname = user.optString("fname").toLowerCase();
            if (!user.getString("userId").equals(userId) && (fname.startsWith(name) || fname.contains(" " + name))) {
                found.put(new JSONObject().put("_id", user.getString("userId")).put("fname", user.optString("fname")));
            }
        }
        return BackendState.ok(new JSONObject().put("data", found));
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    /**
     * Keeps an uploaded "file" part as an image under the path given and describes it, or gives null
     * when the part is not an image.
     */
    private JSONObject keepImage(String path, Map<String, String> params) throws JSONException {
        byte[] bytes = params.getOrDefault("file", "").getBytes(StandardCharsets.ISO_8859_1);
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            return null;
        }
        String name = newId() + ".jpg";
        images.put(path + "/images/" + name, bytes);
        return new JSONObject().put("name", name).put("width", image.getWidth()).put("height", image.getHeight());
    }

    /** A new post of the signed-in user, with its hashtags, tagged users and groups, and an image when one is sent. */
    private BackendServer.Reply startDiscussion(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        String html = params.getOrDefault("postHtml", "");
        if (html.replaceAll("<[^>]*>", "").trim().isEmpty()) {
            return BackendState.reply(400, BackendState.message("A post needs some text"));
        }
        JSONObject activity = new JSONObject(params.getOrDefault("activityData", "{}"));
        JSONObject post = new JSONObject().put("_id", newId()).put("ownerId", user.getString("userId"))
                .put("post-html-text", html).put("createdDate", new JSONObject().put("$date", ISO.format(Instant.now())))
                .put("comments", new JSONArray());
        if (activity.optJSONArray("tagged-circles") != null) {
            post.put("tagged-circles", activity.getJSONArray("tagged-circles"));
        }
        if (activity.optJSONArray("tagged-users") != null) {
            post.put("tagged-users", activity.getJSONArray("tagged-users"));
        }
        if (!params.getOrDefault("courseId", "").isEmpty()) {
            post.put("courseId", params.get("courseId")).put("courseItemId", params.getOrDefault("courseItemId", ""));
        }
        if (params.containsKey("file")) {
            JSONObject image = keepImage(post.getString("_id"), params);
            if (image == null) {
                return BackendState.reply(400, BackendState.message("The file sent is not an image"));
            }
            post.put("images", new JSONArray().put(image));
        }
        if (state.data.optJSONArray("discussions") == null) {
            state.data.put("discussions", new JSONArray());
        }
        state.data.getJSONArray("discussions").put(post);
        return BackendState.ok(new JSONObject().put("_id", post.getString("_id")));
    }

    /** The stored post with this id, or null. */
    private JSONObject stored(String postId) throws JSONException {
        return state.byId("discussions", postId);
    }

    private BackendServer.Reply post(Matcher path, Map<String, String> params) throws JSONException {
        List<JSONObject> posts = state.posts(post -> post.getString("_id").equals(path.group(1)));
        if (posts.isEmpty()) {
            return BackendState.reply(404, BackendState.message("No such post"));
        }
        return feed(posts, params);
    }

    /** Deletes a post: only its owner may. */
    private BackendServer.Reply deletePost(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject post = stored(path.group(1));
        if (post == null) {
            return BackendState.reply(404, BackendState.message("No such post"));
        }
        if (!post.getString("ownerId").equals(state.sessionUser(params).getString("userId"))) {
            return BackendState.reply(403, BackendState.message("Only the owner can delete a post"));
        }
        JSONArray all = state.data.getJSONArray("discussions");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i) == post) {
                all.remove(i);
            }
        }
        return BackendState.ok(new JSONObject().put("message", "Post deleted"));
    }

    /** Records a report of a post; the reporter sees it no more. */
    private BackendServer.Reply reportPost(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject post = stored(path.group(1));
        if (post == null) {
            return BackendState.reply(404, BackendState.message("No such post"));
        }
        report(post, state.sessionUser(params).getString("userId"));
        return BackendState.ok(new JSONObject().put("message", "Post reported"));
    }

    private static void report(JSONObject reported, String userId) throws JSONException {
        if (!BackendState.contains(reported.optJSONArray("reports"), userId)) {
            reported.put("reports", (reported.has("reports") ? reported.getJSONArray("reports") : new JSONArray()).put(userId));
        }
    }

    /**
     * A new comment of the signed-in user on a post. Without an image the answer is the comment's id; with one
     * (multipart) it is the id and the image.
     */
    private BackendServer.Reply addComment(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject post = stored(path.group(1));
        if (post == null) {
            return BackendState.reply(404, BackendState.message("No such post"));
        }
        JSONObject data = new JSONObject(params.getOrDefault("commentData", "{}"));
        String html = data.optString("commentHtml");
        if (html.replaceAll("<[^>]*>", "").trim().isEmpty()) {
            return BackendState.reply(400, BackendState.message("A comment needs some text"));
        }
        JSONObject comment = new JSONObject().put("_id", newId())
                .put("userId", state.sessionUser(params).getString("userId")).put("comment-html-text", html)
                .put("createdDate", new JSONObject().put("$date", ISO.format(Instant.now())));
        if (data.optJSONArray("taggedUsers") != null) {
            comment.put("taggedUsers", data.getJSONArray("taggedUsers"));
        }
        JSONObject image = null;
        if (params.containsKey("file")) {
            image = keepImage(post.getString("_id") + "/comments/" + comment.getString("_id"), params);
            if (image == null) {
                return BackendState.reply(400, BackendState.message("The file sent is not an image"));
            }
            comment.put("images", new JSONArray().put(image));
        }
        post.put("comments", (post.has("comments") ? post.getJSONArray("comments") : new JSONArray()).put(comment));
        return image == null ? BackendState.reply(200, comment.getString("_id"))
                : BackendState.ok(new JSONObject().put("id", comment.getString("_id")).put("images", comment.get("images")));
    }

    /** The comment with this id on the post named by "activityId", or null. */
    private JSONObject comment(String commentId, Map<String, String> params) throws JSONException {
        JSONObject post = stored(params.getOrDefault("activityId", ""));
        JSONArray comments = post == null ? null : post.optJSONArray("comments");
        for (int i = 0; comments != null && i < comments.length(); i++) {
            if (comments.getJSONObject(i).getString("_id").equals(commentId)) {
                return comments.getJSONObject(i);
            }
        }
        return null;
    }

    /** Deletes a comment: only its writer may. */
    private BackendServer.Reply deleteComment(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject comment = comment(path.group(1), params);
        if (comment == null) {
            return BackendState.reply(404, BackendState.message("No such comment"));
        }
        if (!comment.getString("userId").equals(state.sessionUser(params).getString("userId"))) {
            return BackendState.reply(403, BackendState.message("Only the writer can delete a comment"));
        }
        JSONArray comments = stored(params.get("activityId")).getJSONArray("comments");
        for (int i = 0; i < comments.length(); i++) {
            if (comments.getJSONObject(i) == comment) {
                comments.remove(i);
            }
        }
        return BackendState.ok(new JSONObject().put("message", "Comment deleted"));
    }

    private BackendServer.Reply reportComment(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject comment = comment(path.group(1), params);
        if (comment == null) {
            return BackendState.reply(404, BackendState.message("No such comment"));
        }
        report(comment, state.sessionUser(params).getString("userId"));
        return BackendState.ok(new JSONObject().put("message", "Comment reported"));
    }

    private BackendServer.Reply image(Matcher path, Map<String, String> params) throws JSONException {
        byte[] bytes = images.get(path.group(1));
        if (bytes == null) {
            return BackendState.reply(404, BackendState.message("No such image"));
        }
        return new BackendServer.Reply(200, bytes, "image/jpeg");
    }

    /** The organisation's blog posts, newest first, of one category when one is asked for, with the count of each category. */
    private BackendServer.Reply blogs(Matcher path, Map<String, String> params) throws JSONException {
        String category = params.getOrDefault("category", "");
        JSONArray all = state.data.optJSONArray("blogs");
        List<JSONObject> blogs = new ArrayList<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject blog = all.getJSONObject(i);
            String filter = blog.getJSONObject("galridex:resource").optString("galridex:category");
            if (!filter.isEmpty()) {
                counts.merge(filter, 1, Integer::sum);
            }
            if (category.isEmpty() || category.equals(filter)) {
                blogs.add(blog);
            }
        }
        blogs.sort((a, b) -> b.optJSONObject("createdDate").optString("$date")
                .compareTo(a.optJSONObject("createdDate").optString("$date")));
        JSONArray categories = new JSONArray();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            categories.put(new JSONObject().put("_id", new JSONObject().put("filter", entry.getKey()))
                    .put("count", entry.getValue()));
        }
        return BackendState.ok(new JSONObject().put("blogs", new JSONObject().put("data", BackendState.page(blogs, params))
                .put("total", blogs.size())).put("categories", categories));
    }

    /** A blog post's page on the organisation's site, found by its url name or id. */
    private BackendServer.Reply blogPage(Matcher path, Map<String, String> params) throws JSONException {
        JSONArray all = state.data.optJSONArray("blogs");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject blog = all.getJSONObject(i);
            JSONObject resource = blog.getJSONObject("galridex:resource");
            if (path.group(1).equals(resource.optString("galridex:url")) || path.group(1).equals(blog.getString("_id"))) {
                String title = BackendState.escapeHtml(resource.optString("galridex:title"));
                return BackendState.reply(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                        + "</title></head><body><h1>" + title + "</h1><p>" + BackendState.escapeHtml(resource.optString("galridex:author"))
                        + "</p>" + resource.optString("galridex:html", "<p>" + BackendState.escapeHtml(resource.optString("galridex:text"))
                        + "</p>") + "</body></html>");
            }
        }
        return BackendState.reply(404, "<html><body><p>Page not found</p></body></html>");
    }
}
