/*
 * Stand-in for the app's backend: the routes of the library of books and the readers, registered on the
 * replacement's state (see BackendState), each answer computed from the request and that state.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A user's books are the catalogue items of type "books" in their "library"; each book's table of
 * contents, sections and sample sections are under "bookContents" by the book's id. The device
 * slots of downloaded books ("downloadedBooks"), the last-read locations and the highlights, notes
 * and bookmarks ("bookActivities") are kept on the user's record.
 */
final class LibraryRoutes {

    private final BackendState state;

    LibraryRoutes(BackendState state) {
        this.state = state;
        state.route("GET", "v1/users/books/circles", true, this::subjects);
        state.route("GET", "books/subjects/(.+)", true, this::booksOfSubject);
        state.route("GET", "books/description/(.+)", false, this::description);
        state.route("GET", "books/([^/]+)/toc", true, this::toc);
        state.route("GET", "free/books/([^/]+)/([^/]+)", true, this::sampleSection);
        state.route("GET", "free/pdf/books/([^/]+)/([^/]+)", true, this::samplePdfPage);
        state.route("GET", "books/([^/]+)/([^/]+)", true, this::section);
        state.route("GET", "v3/offline/book/([^/]+)/download", true, this::download);
        state.route("POST", "offline/bookId/([^/]+)/downloaded", true, this::deviceDownloaded);
        state.route("POST", "offline/bookId/([^/]+)/remove", true, this::deviceRemoved);
        state.route("POST", "users/([^/]+)/books/([^/]+)/lastreadlocation/update", true, this::lastRead);
        state.route("GET", "activities/books/([^/]+)", true, (path, params) -> activities(path, params, "highlight"));
        state.route("GET", "activities/bookmarks/([^/]+)", true, (path, params) -> activities(path, params, "bookmark"));
        state.route("POST", "activities/?", true, this::addActivity);
        state.route("POST", "activities/([^/]+)/delete", true, this::deleteActivity);
        state.webPage("GET", "/font/([^/]+)\\.ttf", this::font);
    }

    /** A font of the font host (reader and question pages in a font-encoded language), from "readerFonts" (base64). */
    private BackendServer.Reply font(Matcher path, Map<String, String> params) throws JSONException {
        String font = state.data.optJSONObject("readerFonts") == null ? null
                : state.data.getJSONObject("readerFonts").optString(path.group(1), null);
        if (font == null) {
            return BackendState.reply(404, BackendState.message("No such font"));
        }
        return new BackendServer.Reply(200, java.util.Base64.getDecoder().decode(font), "font/ttf");
    }

    /** The catalogue's book whose content id is given, or null. */
    private JSONObject book(String bookId) throws JSONException {
        for (JSONObject item : state.catalogueItems("books", null)) {
            if (item.getJSONObject("galridex:resource").optString("id").equals(bookId)) {
                return item;
            }
        }
        return null;
    }

    /** The signed-in user's books (in their library), in catalogue order. */
    private List<JSONObject> ownBooks(JSONObject user) throws JSONException {
        JSONArray library = user.optJSONArray("library");
        List<JSONObject> owned = new ArrayList<>();
        for (JSONObject item : state.catalogueItems("books", null)) {
            if (BackendState.contains(library, item.getString("_id"))) {
                owned.add(item);
            }
        }
        return owned;
    }

    private boolean owns(JSONObject user, String bookId) throws JSONException {
        for (JSONObject item : ownBooks(user)) {
            if (item.getJSONObject("galridex:resource").optString("id").equals(bookId)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject contents(String bookId) throws JSONException {
        JSONObject all = state.data.optJSONObject("bookContents");
        return all == null ? null : all.optJSONObject(bookId);
    }

    private static String subject(JSONObject item) throws JSONException {
        return item.getJSONObject("galridex:resource").optString("galridex:subject-category");
    }

    /** The subjects of the user's books, each once, in catalogue order. */
    private BackendServer.Reply subjects(Matcher path, Map<String, String> params) throws JSONException {
        List<String> seen = new ArrayList<>();
        JSONArray subjects = new JSONArray();
        for (JSONObject item : ownBooks(state.sessionUser(params))) {
            if (!subject(item).isEmpty() && !seen.contains(subject(item))) {
                seen.add(subject(item));
                subjects.put(new JSONObject().put("_id", new JSONObject().put("subject", subject(item))));
            }
        }
        return BackendState.reply(200, subjects.toString());
    }

    private BackendServer.Reply booksOfSubject(Matcher path, Map<String, String> params) throws JSONException {
        List<JSONObject> books = new ArrayList<>();
        for (JSONObject item : ownBooks(state.sessionUser(params))) {
            if (subject(item).equals(path.group(1))) {
                books.add(item);
            }
        }
        return BackendState.ok(new JSONObject().put("data", BackendState.page(books, params)).put("total", books.size()));
    }

    /** The store description of a book by its web URL id, with its sample section ids. */
    private BackendServer.Reply description(Matcher path, Map<String, String> params) throws JSONException {
        for (JSONObject item : state.catalogueItems("books", null)) {
            if (item.optString("webUrlId").equals(path.group(1))) {
                JSONObject contents = contents(item.getJSONObject("galridex:resource").getString("id"));
                JSONObject copy = new JSONObject(item.toString()).put("sampleSectionIds",
                        contents == null ? new JSONArray() : contents.getJSONArray("sampleSectionIds"));
                return BackendState.ok(new JSONObject().put("data", new JSONArray().put(copy)));
            }
        }
        return BackendState.reply(404, BackendState.message("No such book"));
    }

    private BackendServer.Reply toc(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject contents = contents(path.group(1));
        if (contents == null) {
            return BackendState.reply(404, BackendState.message("No such book"));
        }
        return BackendState.ok(new JSONObject().put("chapterIds", contents.getJSONArray("chapterIds"))
                .put("toc", contents.getJSONArray("toc")));
    }

    /** A section's text, or null when the book has no such section. */
    private String sectionText(String bookId, String sectionId) throws JSONException {
        JSONObject contents = contents(bookId);
        return contents == null ? null : contents.getJSONObject("sections").optString(sectionId, null);
    }

    private boolean inSample(String bookId, String sectionId) throws JSONException {
        return BackendState.contains(contents(bookId).getJSONArray("sampleSectionIds"), sectionId);
    }

    /** A section of one of the user's own books. */
    private BackendServer.Reply section(Matcher path, Map<String, String> params) throws JSONException {
        String text = sectionText(path.group(1), path.group(2));
        if (text == null) {
            return BackendState.reply(404, BackendState.message("No such section"));
        }
        if (!owns(state.sessionUser(params), path.group(1))) {
            return BackendState.reply(403, BackendState.message("This book is not in your library"));
        }
        return BackendState.ok(new JSONObject().put("content", text));
    }

    /** A section of any book that its sample holds. */
    private BackendServer.Reply sampleSection(Matcher path, Map<String, String> params) throws JSONException {
        String text = sectionText(path.group(1), path.group(2));
        if (text == null || !inSample(path.group(1), path.group(2))) {
            return BackendState.reply(text == null ? 404 : 403, BackendState.message("Not part of the sample"));
        }
        return BackendState.ok(new JSONObject().put("content", text));
    }

    /** A sample page of a PDF book, as a one-page PDF document holding the section's text. */
    private BackendServer.Reply samplePdfPage(Matcher path, Map<String, String> params) throws JSONException {
        String text = sectionText(path.group(1), path.group(2));
        if (text == null || !inSample(path.group(1), path.group(2))) {
            return BackendState.reply(text == null ? 404 : 403, BackendState.message("Not part of the sample"));
        }
        return new BackendServer.Reply(200, pdf(text), "application/pdf");
    }

    /** A minimal PDF of one page with one line of text, its cross-reference offsets computed. */
    static byte[] pdf(String text) {
        String line = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 14 Tf 40 780 Td (" + line + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The user's device slots: [{bookId, deviceId: [..]}]. */
    private static JSONArray slots(JSONObject user) throws JSONException {
        if (user.optJSONArray("downloadedBooks") == null) {
            user.put("downloadedBooks", new JSONArray());
        }
        return user.getJSONArray("downloadedBooks");
    }

    private static JSONArray devicesOf(JSONObject user, String bookId) throws JSONException {
        JSONArray slots = slots(user);
        for (int i = 0; i < slots.length(); i++) {
            if (slots.getJSONObject(i).getString("bookId").equals(bookId)) {
                return slots.getJSONObject(i).getJSONArray("deviceId");
            }
        }
        JSONArray devices = new JSONArray();
        slots.put(new JSONObject().put("bookId", bookId).put("deviceId", devices));
        return devices;
    }

    private static int indexOf(JSONArray values, String value) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            if (values.getString(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The organisation's number of devices one book may be downloaded on (1 when not set). */
    private int downloadsPerBook() throws JSONException {
        return Integer.parseInt(state.organization().optString("downloadsPerBook", "1"));
    }

    /**
     * The book's offline package (.spk): a zip of its table of contents, description and sections
     * (a PDF book holds its whole document). Only for a book of the user's on a device holding a
     * slot or while a slot is free.
     */
    private BackendServer.Reply download(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        String bookId = path.group(1);
        if (!owns(user, bookId)) {
            return BackendState.reply(403, BackendState.message("This book is not in your library"));
        }
        JSONArray devices = devicesOf(user, bookId);
        if (indexOf(devices, params.getOrDefault("deviceId", "")) < 0 && devices.length() >= downloadsPerBook()) {
            return BackendState.reply(412, BackendState.message("Device limit reached"));
        }
        JSONObject book = book(bookId);
        JSONObject contents = contents(bookId);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("toc.json"));
            zip.write(contents.getJSONArray("toc").toString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("meta.json"));
            zip.write(book.toString().getBytes(StandardCharsets.UTF_8));
            JSONArray ids = contents.getJSONArray("chapterIds");
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < ids.length(); i++) {
                String text = contents.getJSONObject("sections").getString(ids.getString(i));
                if (book.getJSONObject("galridex:resource").optString("galridex:format").equals("pdf")) {
                    all.append(text).append(' ');
                } else {
                    zip.putNextEntry(new ZipEntry("documents/" + ids.getString(i) + ".html"));
                    zip.write(text.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (all.length() > 0) {
                zip.putNextEntry(new ZipEntry("documents/book.pdf"));
                zip.write(pdf(all.toString().trim()));
            }
        } catch (IOException e) {
            return BackendState.reply(500, BackendState.message("Package not made"));
        }
        return new BackendServer.Reply(200, bytes.toByteArray(), "application/octet-stream");
    }

    /** Takes a device slot for the book (kept when the device holds one), or refuses past the limit. */
    private BackendServer.Reply deviceDownloaded(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        if (!owns(user, path.group(1))) {
            return BackendState.reply(403, BackendState.message("This book is not in your library"));
        }
        JSONArray devices = devicesOf(user, path.group(1));
        String device = params.getOrDefault("deviceId", "");
        if (indexOf(devices, device) < 0) {
            if (devices.length() >= downloadsPerBook()) {
                return BackendState.reply(412, BackendState.message("Device limit reached"));
            }
            devices.put(device);
        }
        return BackendState.ok(new JSONObject().put("downloadedBooks", slots(user)));
    }

    /** Frees this device's slot of the book. */
    private BackendServer.Reply deviceRemoved(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        JSONArray devices = devicesOf(user, path.group(1));
        int index = indexOf(devices, params.getOrDefault("deviceId", ""));
        if (index < 0) {
            return BackendState.reply(404, BackendState.message("The book is not downloaded on this device"));
        }
        devices.remove(index);
        return BackendState.ok(new JSONObject().put("downloadedBooks", slots(user)));
    }

    private BackendServer.Reply lastRead(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        if (!user.getString("userId").equals(path.group(1)) || !owns(user, path.group(2))) {
            return BackendState.reply(403, BackendState.message("Not your book"));
        }
        if (user.optJSONObject("lastReadLocations") == null) {
            user.put("lastReadLocations", new JSONObject());
        }
        user.getJSONObject("lastReadLocations").put(path.group(2), params.getOrDefault("sectionId", ""));
        return BackendState.ok(new JSONObject().put("message", "Location saved"));
    }

    private static JSONArray activitiesOf(JSONObject user) throws JSONException {
        if (user.optJSONArray("bookActivities") == null) {
            user.put("bookActivities", new JSONArray());
        }
        return user.getJSONArray("bookActivities");
    }

    /** The user's activities of one type for a book (and one section when documentId is given), newest first. */
    private BackendServer.Reply activities(Matcher path, Map<String, String> params, String type) throws JSONException {
        JSONArray all = activitiesOf(state.sessionUser(params));
        String documentId = params.getOrDefault("documentId", "");
        List<JSONObject> found = new ArrayList<>();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject activity = all.getJSONObject(i);
            if (activity.getString("activity-type").equals(type) && activity.optString("bookId").equals(path.group(1))
                    && (documentId.isEmpty() || activity.optString("documentId").equals(documentId))) {
                found.add(activity);
            }
        }
        return BackendState.ok(new JSONObject().put("data", BackendState.page(found, params)).put("total", found.size()));
    }

    /**
     * Saves a highlight, note or bookmark on a book of the user's; the answer is its new id. A
     * highlight needs its segments and selected text, a note (post-text) must not be blank.
     */
    private BackendServer.Reply addActivity(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        JSONObject activity = new JSONObject(params.getOrDefault("activityData", "{}"));
        String type = activity.optString("activity-type");
        if (!(type.equals("highlight") || type.equals("bookmark")) || !owns(user, activity.optString("bookId"))
                || activity.optString("documentId").isEmpty()) {
            return BackendState.reply(400, BackendState.message("Not a book activity of yours"));
        }
        if (type.equals("highlight") && (activity.optJSONArray("segments") == null
                || activity.optString("selected-text").isEmpty()
                || (activity.has("post-text") && activity.optString("post-text").trim().isEmpty()))) {
            return BackendState.reply(400, BackendState.message("A highlight needs its text and a note its words"));
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String id = Long.toHexString(System.currentTimeMillis()) + String.format("%08x", state.random.nextInt());
        activity.put("_id", id).put("createdDate", new JSONObject().put("$date", iso.format(new Date())));
        activitiesOf(user).put(activity);
        return BackendState.reply(200, id);
    }

    private BackendServer.Reply deleteActivity(Matcher path, Map<String, String> params) throws JSONException {
        JSONArray all = activitiesOf(state.sessionUser(params));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("_id").equals(path.group(1))) {
                all.remove(i);
                return BackendState.ok(new JSONObject().put("message", "Deleted"));
            }
        }
        return null; // no annotation of the user's: a discussion post, which DiscussionRoutes deletes
    }
}
