/*
 * Stand-in for the app's backend: the routes of the user's courses, their contents, players, live classes and downloads, registered on the
 * replacement's state (see BackendState), each answer computed from the request and that state.
 *
 * A course's sections and items are kept under "courseContents" by course id; each item may carry "details", the fields its
 * player asks for. Each learner's progress starts from "courseProgress" (by user id, then course id) and is kept here.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class CourseRoutes {

    private static final long DAY = 86400000L;

    private final BackendState state;
    /** Each learner's report of a course ("<userId>/<courseId>"), made from the seed on first use. */
    private final Map<String, JSONObject> reports = new HashMap<>();
    /** One-time links to item files handed out to a learner: token → {userId, courseId, itemId}. */
    private final Map<String, String[]> fileLinks = new HashMap<>();
    /** Standalone video sessions, oldest first: id → {userId, videoId, time}; time is added to the user's latest one of the video. */
    private final Map<String, JSONObject> videoSessions = new LinkedHashMap<>();

    CourseRoutes(BackendState state) {
        this.state = state;
        state.route("POST", "courses/([^/]+)/(archive|unarchive)", true, this::archive);
        state.route("GET", "courses/([^/]+)/get", true, this::course);
        state.route("GET", "courses/([^/]+)/report/get", true, this::report);
        state.route("POST", "courses/([^/]+)/report/update", true, this::updateReport);
        state.route("POST", "courses/offline/sync", true, this::offlineSync);
        state.route("POST", "courses/([^/]+)/time/update", true, this::timeUpdate);
        state.route("GET", "v1/courses/([^/]+)/pdfs/([^/]+)/get", true, this::pdf);
        state.route("GET", "courses/([^/]+)/pdfs/([^/]+)/download", true, this::pdfDownloadLink);
        state.webPage("GET", "/readerapi/courses/([^/]+)/pdfs/([^/]+)/file/([^/]+)", this::itemFile);
        state.route("GET", "courses/([^/]+)/pdfs/([^/]+)/download/zip", true, this::pdfPackage);
        state.route("GET", "courses/([^/]+)/(video|audio)s/([^/]+)/get", true, this::video);
        state.route("POST", "courses/([^/]+)/videos/([^/]+)/time/save", true, this::videoTimeSave);
        state.route("POST", "courses/([^/]+)/videos/([^/]+)/completed", true, this::videoCompleted);
        state.route("GET", "courses/([^/]+)/(video|audio)s/([^/]+)/download/v1", true, this::videoPackage);
        state.webPage("GET", "/readerapi/v1/courses/([^/]+)/videos/([^/]+)/index\\.m3u8", this::videoPlaylist);
        state.route("GET", "v1/courses/([^/]+)/articles/([^/]+)/get", true, this::article);
        state.route("POST", "courses/([^/]+)/activities/([^/]+)/submit", true, this::activitySubmit);
        state.webPage("GET", "/readerapi/courses/([^/]+)/scorms/([^/]+)/render/index\\.html", this::scormPage);
        state.route("GET", "courses/([^/]+)/assignments/([^/]+)/get", true, this::assignment);
        state.route("POST", "courses/([^/]+)/assignments/([^/]+)/file/mobile/upload", true, this::assignmentUpload);
        state.route("GET", "v1/courses/([^/]+)/certificate/details", true, this::certificateDetails);
        state.webPage("GET", "/readerapi/courses/([^/]+)/certificate", this::certificatePage);
        state.route("GET", "v1/courses/([^/]+)/liveclasses/([^/]+)/get", true, this::liveClass);
        state.route("GET", "courses/([^/]+)/liveclassrecordings/([^/]+)/get", true, this::liveClassRecording);
        state.webPage("GET", "/readerapi/courses/([^/]+)/liveclasses/([^/]+)/(live|recordings/([^/]+)/index\\.html)",
                this::liveClassPage);
        state.route("POST", "offline/courses/([^/]+)/downloaded", true, this::downloaded);
        state.route("POST", "offline/courses/([^/]+)/remove", true, this::removeDownload);
        state.route("POST", "users/videoSession/create", true, this::videoSessionCreate);
        state.route("POST", "users/videoSession/time/update", true, this::videoSessionTime);
    }

    /** The catalogue entry of a course the user owns, in the library or through a package there, or null. */
    private JSONObject ownedCourse(JSONObject user, String courseId) throws JSONException {
        JSONArray library = user.optJSONArray("library");
        boolean owned = BackendState.contains(library, courseId);
        for (int i = 0; !owned && library != null && i < library.length(); i++) {
            owned = BackendState.contains(state.packageCourses(library, library.getString(i)), courseId);
        }
        if (owned) {
            for (JSONObject course : state.catalogueItems("courses", null)) {
                if (course.getString("_id").equals(courseId)) {
                    return course;
                }
            }
        }
        return null;
    }

    /**
     * Why the user may not open the course's items (404 not owned, 424 validity over: the learner's own "courseValidity" of the
     * course, else the course's "validTill"), or null.
     */
    private BackendServer.Reply refusal(JSONObject user, String courseId) throws JSONException {
        JSONObject course = ownedCourse(user, courseId);
        if (course == null || contents(courseId) == null) {
            return BackendState.reply(404, BackendState.message("No such course"));
        }
        JSONObject ownValidity = user.optJSONObject("courseValidity");
        long validTill = millis(ownValidity != null && ownValidity.has(courseId) ? ownValidity.getString(courseId) : course.optString("validTill"));
        if (validTill > 0 && validTill < System.currentTimeMillis()) {
            return BackendState.reply(424, BackendState.message("Course validity is over"));
        }
        return null;
    }

    private JSONObject contents(String courseId) throws JSONException {
        JSONObject all = state.data.optJSONObject("courseContents");
        return all == null ? null : all.optJSONObject(courseId);
    }

    /** The items of a course in reading order, sections before their items. */
    private List<JSONObject> items(String courseId) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        collect(contents(courseId).getJSONArray("galridex:items"), items);
        return items;
    }

    private static void collect(JSONArray array, List<JSONObject> into) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            into.add(array.getJSONObject(i));
            if (array.getJSONObject(i).has("items")) {
                collect(array.getJSONObject(i).getJSONArray("items"), into);
            }
        }
    }

    private JSONObject item(String courseId, String itemId) throws JSONException {
        for (JSONObject item : items(courseId)) {
            if (item.getString("id").equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    /** The item of a type in a course the user may open, or the reason why not. */
    private Object openable(Map<String, String> params, String courseId, String itemId, String type) throws JSONException {
        JSONObject user = state.sessionUser(params);
        BackendServer.Reply refused = refusal(user, courseId);
        if (refused != null) {
            return refused;
        }
        JSONObject item = item(courseId, itemId);
        if (item == null || (type != null && !type.contains(item.getString("type")))) {
            return BackendState.reply(404, BackendState.message("No such item"));
        }
        if (locked(user, courseId, item)) {
            return BackendState.reply(403, BackendState.message("This item is not open yet"));
        }
        return item;
    }

    private static long millis(String iso) {
        if (iso == null || iso.isEmpty()) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(iso).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** The learner's report of a course: start date, time spent and a record per item. */
    private JSONObject learnerReport(JSONObject user, String courseId) throws JSONException {
        String key = user.getString("userId") + "/" + courseId;
        JSONObject report = reports.get(key);
        if (report == null) {
            JSONObject seeds = state.data.optJSONObject("courseProgress");
            JSONObject seed = seeds == null || seeds.optJSONObject(user.getString("userId")) == null ? null
                    : seeds.getJSONObject(user.getString("userId")).optJSONObject(courseId);
            report = new JSONObject();
            report.put("startDate", System.currentTimeMillis() - (seed == null ? 0 : seed.optInt("enrolledDaysAgo")) * DAY);
            JSONObject records = seed == null || seed.optJSONObject("courseItems") == null ? new JSONObject()
                    : new JSONObject(seed.getJSONObject("courseItems").toString());
            report.put("courseItems", records);
            reports.put(key, report);
        }
        return report;
    }

    private JSONObject record(JSONObject user, String courseId, String itemId) throws JSONException {
        JSONObject records = learnerReport(user, courseId).getJSONObject("courseItems");
        if (!records.has(itemId)) {
            records.put(itemId, new JSONObject().put("completed", false).put("totalTime", 0).put("seekTime", 0));
        }
        return records.getJSONObject(itemId);
    }

    /** Scheduled content (by days from enrolment or a fixed date) stays locked until its time. */
    private boolean locked(JSONObject user, String courseId, JSONObject item) throws JSONException {
        JSONObject course = contents(courseId);
        if (!course.optBoolean("galridex:contentScheduling")) {
            return false;
        }
        long now = System.currentTimeMillis();
        if ("fixedDates".equalsIgnoreCase(course.optString("galridex:contentSchedulingType"))) {
            return item.has("dripDate") && item.getLong("dripDate") > now;
        }
        return item.has("dripDays") && learnerReport(user, courseId).getLong("startDate") + item.getInt("dripDays") * DAY > now;
    }

    /**
     * The report as the app reads it: an entry per item (under controlled flow an item is enabled once every item before it is
     * completed), time spent in seconds and the share of items completed.
     */
    private JSONObject reportOf(JSONObject user, String courseId) throws JSONException {
        JSONObject report = learnerReport(user, courseId);
        JSONArray entries = new JSONArray();
        long totalTime = 0;
        int countable = 0;
        int completed = 0;
        boolean before = true;
        for (JSONObject item : items(courseId)) {
            if (item.getString("type").equals("label")) {
                continue;
            }
            JSONObject record = record(user, courseId, item.getString("id"));
            entries.put(new JSONObject(record.toString()).put("id", item.getString("id")).put("enabled", before)
                    .put("videoType", item.optString("videoType")));
            totalTime += record.optLong("totalTime");
            countable++;
            if (record.optBoolean("completed")) {
                completed++;
            } else {
                before = false;
            }
        }
        return new JSONObject().put("startDate", report.getLong("startDate")).put("totalTime", totalTime)
                .put("completed", countable > 0 && completed == countable)
                .put("progress", countable == 0 ? 0 : completed * 100 / countable)
                .put("preCoursePercent", 0).put("postCoursePercent", 0).put("courseItems", entries);
    }

    /** Status of a live class now: "upcoming", "live" or "ended". */
    private static String liveStatus(JSONObject details) {
        long start = millis(details.optString("galridex:startTime"));
        long end = start + details.optLong("galridex:durationMinutes", 60) * 60000L;
        long now = System.currentTimeMillis();
        return now < start ? "upcoming" : now < end ? "live" : "ended";
    }

    private BackendServer.Reply archive(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        if (ownedCourse(user, path.group(1)) == null) {
            return BackendState.reply(404, BackendState.message("No such course"));
        }
        JSONArray archived = user.optJSONArray("archivedCourses");
        JSONArray kept = new JSONArray();
        for (int i = 0; archived != null && i < archived.length(); i++) {
            if (!archived.getString(i).equals(path.group(1))) {
                kept.put(archived.getString(i));
            }
        }
        if (path.group(2).equals("archive")) {
            kept.put(path.group(1));
        }
        user.put("archivedCourses", kept);
        return BackendState.ok(new JSONObject().put("message", path.group(2).equals("archive") ? "Course archived" : "Course unarchived"));
    }

    /** The course with its items (without their player details), the learner's report and live class states. */
    private BackendServer.Reply course(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        String courseId = path.group(1);
        BackendServer.Reply refused = refusal(user, courseId);
        if (refused != null) {
            return refused;
        }
        JSONObject resource = new JSONObject(contents(courseId).toString());
        List<JSONObject> copies = new ArrayList<>();
        collect(resource.getJSONArray("galridex:items"), copies);
        JSONObject liveClasses = new JSONObject();
        for (JSONObject copy : copies) {
            JSONObject details = (JSONObject) copy.remove("details");
            if (copy.getString("type").equals("liveclass")) {
                liveClasses.put(copy.getString("id"), new JSONObject().put("status", liveStatus(details)));
            }
        }
        return BackendState.ok(new JSONObject().put("_id", courseId).put("galridex:resource", resource)
                .put("reports", reportOf(user, courseId)).put("liveclasses", liveClasses)
                .put("discussionCircles", new JSONArray()).put("nowDate", System.currentTimeMillis()));
    }

    private BackendServer.Reply report(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        BackendServer.Reply refused = refusal(user, path.group(1));
        return refused != null ? refused : BackendState.ok(reportOf(user, path.group(1)));
    }

    /** Progress kept on a device while offline: time is added, completion kept. */
    private BackendServer.Reply updateReport(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        String courseId = path.group(1);
        BackendServer.Reply refused = refusal(user, courseId);
        if (refused != null) {
            return refused;
        }
        Object items = new JSONObject(params.getOrDefault("data", "{}")).opt("courseItems");
        List<JSONObject> entries = new ArrayList<>();
        if (items instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) items).length(); i++) {
                entries.add(((JSONArray) items).getJSONObject(i));
            }
        } else if (items instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) items).keys(); keys.hasNext(); ) {
                String id = keys.next();
                entries.add(new JSONObject(((JSONObject) items).getJSONObject(id).toString()).put("id", id));
            }
        }
        for (JSONObject entry : entries) {
            if (item(courseId, entry.optString("id")) != null) {
                JSONObject record = record(user, courseId, entry.getString("id"));
                record.put("totalTime", Math.max(record.optLong("totalTime"), entry.optLong("totalTime")));
                record.put("completed", record.optBoolean("completed") || entry.optBoolean("completed"));
            }
        }
        return BackendState.ok(new JSONObject().put("message", "Report updated"));
    }

    /** Course analytics kept while offline: [{courseId, itemId, time}], each added to the item's time. */
    private BackendServer.Reply offlineSync(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        JSONArray sessions = new JSONArray(params.getOrDefault("data", "[]"));
        int kept = 0;
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.optJSONObject(i);
            if (session != null && ownedCourse(user, session.optString("courseId")) != null
                    && item(session.optString("courseId"), session.optString("itemId")) != null) {
                JSONObject record = record(user, session.getString("courseId"), session.getString("itemId"));
                record.put("totalTime", record.optLong("totalTime") + session.optLong("time"));
                kept++;
            }
        }
        return BackendState.ok(new JSONObject().put("synced", kept));
    }

    private BackendServer.Reply timeUpdate(Matcher path, Map<String, String> params) throws JSONException {
        Object item = openable(params, path.group(1), params.getOrDefault("itemId", ""), null);
        if (item instanceof BackendServer.Reply) {
            return (BackendServer.Reply) item;
        }
        JSONObject record = record(state.sessionUser(params), path.group(1), ((JSONObject) item).getString("id"));
        record.put("totalTime", record.optLong("totalTime") + Long.parseLong(params.getOrDefault("time", "0")));
        return BackendState.ok(new JSONObject().put("totalTime", record.getLong("totalTime")));
    }

    /** A link to the item's file that works once, for a downloader that sends no session. */
    private String fileLink(Map<String, String> params, String courseId, String itemId) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        fileLinks.put(token, new String[]{state.sessionUser(params).getString("userId"), courseId, itemId});
        return "https://learn.example/readerapi/courses/" + courseId + "/pdfs/" + itemId + "/file/" + token;
    }

    private BackendServer.Reply pdf(Matcher path, Map<String, String> params) throws JSONException {
        Object item = openable(params, path.group(1), path.group(2), "pdf");
        if (item instanceof BackendServer.Reply) {
            return (BackendServer.Reply) item;
        }
        JSONObject details = ((JSONObject) item).optJSONObject("details");
        return BackendState.ok(new JSONObject().put("availability", "always")
                .put("allowDownload", details != null && details.optBoolean("allowDownload"))
                .put("allowWatermark", details != null && details.optBoolean("allowWatermark"))
                .put("url", fileLink(params, path.group(1), path.group(2))));
    }

    private BackendServer.Reply pdfDownloadLink(Matcher path, Map<String, String> params) throws JSONException {
        Object item = openable(params, path.group(1), path.group(2), "pdf");
        if (item instanceof BackendServer.Reply) {
            return (BackendServer.Reply) item;
        }
        JSONObject details = ((JSONObject) item).optJSONObject("details");
        if (details == null || !details.optBoolean("allowDownload")) {
            return BackendState.reply(403, BackendState.message("This PDF may not be downloaded"));
        }
        return BackendState.ok(new JSONObject().put("url", fileLink(params, path.group(1), path.group(2))));
    }

    private BackendServer.Reply itemFile(Matcher path, Map<String, String> params) throws JSONException {
        String[] link = fileLinks.remove(path.group(3));
        if (link == null || !link[1].equals(path.group(1)) || !link[2].equals(path.group(2))) {
            return BackendState.reply(404, BackendState.message("No such file"));
        }
        JSONObject item = item(link[1], link[2]);
        return new BackendServer.Reply(200, pdfDocument(item.getString("title"), Math.max(1, Math.min(item.optInt("pages", 1), 3))),
                "application/pdf");
    }

    /** A small plain PDF with one line of text a page. */
    static byte[] pdfDocument(String title, int pages) {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        int objects = 3 + pages * 2;
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(4 + i * 2).append(" 0 R ");
        }
        String[] bodies = new String[objects];
        bodies[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        bodies[1] = "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>";
        bodies[2] = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>";
        for (int i = 0; i < pages; i++) {
            String text = "BT /F1 18 Tf 72 720 Td (" + title.replaceAll("[()\\\\]", "") + " - page " + (i + 1) + ") Tj ET";
            bodies[3 + i * 2] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + i * 2) + " 0 R >>";
            bodies[4 + i * 2] = "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream";
        }
        for (int i = 0; i < objects; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(bodies[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A zip as the downloader gets it. */
    private BackendServer.Reply itemPackage(Map<String, String> params, String courseId, Map<String, byte[]> entries) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                    zip.putNextEntry(new ZipEntry(entry.getKey()));
                    zip.write(entry.getValue());
                    zip.closeEntry();
                }
            }
            return new BackendServer.Reply(200, bytes.toByteArray(), "application/zip");
        } catch (IOException e) {
            return BackendState.reply(500, "{\"message\":\"zip\"}");
        }
    }

    /** Registration refused (412) when the device is not one of the course's registered devices and every slot is taken. */
    private BackendServer.Reply slotRefusal(Map<String, String> params, String courseId) throws JSONException {
        String deviceId = params.getOrDefault("deviceId", "");
        if (deviceId.isEmpty()) {
            return BackendState.reply(400, BackendState.message("No device"));
        }
        JSONArray registered = devices(state.sessionUser(params), courseId);
        if (BackendState.contains(registered, deviceId)) {
            return null;
        }
        if (registered.length() >= Integer.parseInt(state.organization().optString("downloadsPerCourse", "1"))) {
            return BackendState.reply(412, BackendState.message("Download limit for this course reached"));
        }
        return null;
    }

    /** The devices the learner registered the course on, kept on the learner's record under "courseDevices". */
    private JSONArray devices(JSONObject user, String courseId) throws JSONException {
        if (user.optJSONObject("courseDevices") == null) {
            user.put("courseDevices", new JSONObject());
        }
        if (user.getJSONObject("courseDevices").optJSONArray(courseId) == null) {
            user.getJSONObject("courseDevices").put(courseId, new JSONArray());
        }
        return user.getJSONObject("courseDevices").getJSONArray(courseId);
    }

    /** The item's file as served for per-item download: the item's own record (it is read back with the course key). */
    private BackendServer.Reply pdfPackage(Matcher path, Map<String, String> params) throws JSONException {
        Object item = openable(params, path.group(1), path.group(2), "pdf");
        if (item instanceof BackendServer.Reply) {
            return (BackendServer.Reply) item;
        }
        if (params.getOrDefault("deviceId", "").isEmpty()) {
            return BackendState.reply(400, BackendState.message("No device"));
        }
        Map<String, byte[]> entries = new HashMap<>();
        entries.put(path.group(2) + ".json", ((JSONObject) item).optJSONObject("details").toString().getBytes(StandardCharsets.UTF_8));
        return itemPackage(params, path.group(1), entries);
    }

    private BackendServer.Reply video(Matcher path, Map<String, String> params) throws JSONException {
        Object item = openable(params, path.group(1), path.group(3), "video audio");
        if (item instanceof BackendServer.Reply) {
            return (BackendServer.Reply) item;
        }
        JSONObject resource = new JSONObject(((JSONObject) item).optJSONObject("details").toString());
        resource.put("galridex:title", ((JSONObject) item).getString("title")).put("galridex:underProcess", false)
                .put("galridex:completed", true);
        return BackendState.ok(new JSONObject().put("_id", path.group(3)).put("galridex:resource", resource));
    }

    private BackendServer.Reply videoTimeSave(Matcher path, Map<String, String> params) throws JSONException {
        Object item = openable(params, path.group(1), path.group(2), "video audio");
        if (item instanceof BackendServer.Reply) {
            return (BackendServer.Reply) item;
        }
        record(state.sessionUser(params), path.group(1), path.group(2)).put("seekTime", Long.parseLong(params.getOrDefault("time", "0")));
        return BackendState.ok(new JSONObject().put("message", "Position saved"));
    }

    private BackendServer.Reply videoCompleted(Matcher path, Map<String, String> params) throws JSONException {
        Object item = openable(params, path.group(1), path.group(2), "video audio");
        if (item instanceof BackendServer.Reply) {
            return (BackendServer.Reply) item;
        }
        record(state.sessionUser(params), path.group(1), path.group(2)).put("completed", true);
        return BackendState.ok(new JSONObject().put("message", "Completed"));
    }

    /** The stream's playlist (the replacement serves no media segments' content beyond a placeholder). */
    private BackendServer.Reply videoPlaylist(Matcher path, Map<String, String> params) throws JSONException {
        if (state.sessionUser(params) == null) {
            return BackendState.reply(401, BackendState.message("Not signed in"));
        }
        Object item = openable(params, path.group(1), path.group(2), "video audio");
        if (item instanceof BackendServer.Reply) {
            return (BackendServer.Reply) item;
        }
        int seconds = ((JSONObject) item).optInt("duration", 1) * 60;
        return new BackendServer.Reply(200, ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + seconds + "\n#EXTINF:" + seconds
                + ",\nsegment0.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8), "application/vnd.apple.mpegurl");
    }

    private BackendServer.Reply videoPackage(Matcher path, Map<String, String> params) throws JSONException {
        Object item = openable(params, path.group(1), path.group(3), "video audio");
        if (item instanceof BackendServer.Reply) {
            return (BackendServer.Reply) item;
        }
        if (params.getOrDefault("deviceId", "").isEmpty()) {
            return BackendState.reply(400, BackendState.message("No device"));
        }
        String quality = params.getOrDefault("quality", "");
        JSONObject variants = ((JSONObject) item).getJSONObject("details").optJSONObject("galridex:downloadVariants");
        if (!quality.isEmpty() && (variants == null || !variants.has(quality))) {
            return BackendState.reply(400, BackendState.message("No such quality"));
        }
        Map<String, byte[]> entries = new HashMap<>();
        String media = path.group(2).equals("audio") ? "audio.mp3" : "index.m3u8";
        entries.put(path.group(3) + "/" + media, ("#EXTM3U\n#" + ((JSONObject) item).getString("title") + " " + quality + "\n")
                .getBytes(StandardCharsets.UTF_8));
        return itemPackage(params, path.group(1), entries);
    }

    private BackendServer.Reply article(Matcher path, Map<String, String> params) throws JSONException {
        Object item = openable(params, path.group(1), path.group(2), "article link activity form");
        if (item instanceof BackendServer.Reply) {
            return (BackendServer.Reply) item;
        }
        JSONObject details = ((JSONObject) item).optJSONObject("details");
        return BackendState.ok(new JSONObject().put("galridex:title", ((JSONObject) item).getString("title"))
                .put("galridex:content", details == null ? "" : details.optString("galridex:content"))
                .put("galridex:allowPrint", details != null && details.optBoolean("galridex:allowPrint")));
    }

    private BackendServer.Reply activitySubmit(Matcher path, Map<String, String> params) throws JSONException {
        Object item = openable(params, path.group(1), path.group(2), "activity form");
        if (item instanceof BackendServer.Reply) {
            return (BackendServer.Reply) item;
        }
        JSONObject record = record(state.sessionUser(params), path.group(1), path.group(2));
        record.put("activityData", new JSONObject(params.getOrDefault("data", "{}"))).put("completed", true);
        return BackendState.ok(new JSONObject().put("message", "Submitted"));
    }

    /** A web page of the course that the app opens with the session in its query. */
    private Object pageItem(Matcher path, Map<String, String> params, String type) throws JSONException {
        if (state.sessionUser(params) == null) {
            return BackendState.reply(401, "<html><body><p>Please sign in.</p></body></html>");
        }
        return openable(params, path.group(1), path.group(2), type);
    }

    private BackendServer.Reply scormPage(Matcher path, Map<String, String> params) throws JSONException {
        Object item = pageItem(path, params, "scorm");
        if (item instanceof BackendServer.Reply) {
            return (BackendServer.Reply) item;
        }
        JSONObject details = ((JSONObject) item).optJSONObject("details");
        return BackendState.reply(200, "<!DOCTYPE html><html><head><title>" + BackendState.escapeHtml(((JSONObject) item).getString("title"))
                + "</title></head><body>" + (details == null ? "" : details.optString("galridex:content")) + "</body></html>");
    }

    private BackendServer.Reply assignment(Matcher path, Map<String, String> params) throws JSONException {
        Object item = openable(params, path.group(1), path.group(2), "assignment");
        if (item instanceof BackendServer.Reply) {
            return (BackendServer.Reply) item;
        }
        JSONObject record = record(state.sessionUser(params), path.group(1), path.group(2));
        JSONArray uploads = record.optJSONArray("uploads");
        JSONObject report = new JSONObject().put("status", uploads == null ? "" : "submitted")
                .put("data", uploads == null ? new JSONArray() : uploads);
        return BackendState.ok(new JSONObject().put("galridex:resource", ((JSONObject) item).getJSONObject("details")).put("report", report));
    }

    private BackendServer.Reply assignmentUpload(Matcher path, Map<String, String> params) throws JSONException {
        Object item = openable(params, path.group(1), path.group(2), "assignment");
        if (item instanceof BackendServer.Reply) {
            return (BackendServer.Reply) item;
        }
        String file = params.getOrDefault("fileToUpload", "");
        if (file.isEmpty()) {
            return BackendState.reply(400, BackendState.message("No file sent"));
        }
        JSONObject metadata = new JSONObject(params.getOrDefault("metadata", "").isEmpty() ? "{}" : params.get("metadata"));
        JSONObject record = record(state.sessionUser(params), path.group(1), path.group(2));
        JSONArray uploads = record.optJSONArray("uploads") == null ? new JSONArray() : record.getJSONArray("uploads");
        String name = metadata.optString("fileName", params.getOrDefault("fileToUpload.filename", "upload"));
        uploads.put(new JSONObject().put("date", new JSONObject().put("time", System.currentTimeMillis())).put("fileName", name)
                .put("filePath", "assignments/" + path.group(2) + "/" + uploads.length() + "/" + name)
                .put("fileSize", file.length()).put("message", metadata.optString("message")).put("status", "submitted"));
        record.put("uploads", uploads).put("completed", true);
        return BackendState.ok(new JSONObject().put("message", "File uploaded"));
    }

    private BackendServer.Reply certificateDetails(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        BackendServer.Reply refused = refusal(user, path.group(1));
        if (refused != null) {
            return refused;
        }
        if (!contents(path.group(1)).optBoolean("galridex:certificate")) {
            return BackendState.ok(new JSONObject().put("response", "false").put("message", "This course gives no certificate"));
        }
        JSONObject report = reportOf(user, path.group(1));
        return BackendState.ok(new JSONObject().put("response", "true").put("certificateDetails", report.getBoolean("completed"))
                .put("message", report.getBoolean("completed") ? "Your certificate is ready"
                        : "Complete every item of the course to get the certificate (" + report.getInt("progress") + "% done)"));
    }

    private BackendServer.Reply certificatePage(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        if (user == null) {
            return BackendState.reply(401, "<html><body><p>Please sign in.</p></body></html>");
        }
        BackendServer.Reply refused = refusal(user, path.group(1));
        if (refused != null || !reportOf(user, path.group(1)).getBoolean("completed")) {
            return BackendState.reply(403, "<html><body><p>No certificate yet.</p></body></html>");
        }
        return BackendState.reply(200, "<!DOCTYPE html><html><body><h1>Certificate of completion</h1><p>"
                + BackendState.escapeHtml(user.optString("fname")) + " completed "
                + BackendState.escapeHtml(contents(path.group(1)).getString("galridex:title")) + ".</p></body></html>");
    }

    /** A live class: its state now, the seconds until it starts, where to join, and its recording once ended. */
    private BackendServer.Reply liveClass(Matcher path, Map<String, String> params) throws JSONException {
        Object item = openable(params, path.group(1), path.group(2), "liveclass");
        if (item instanceof BackendServer.Reply) {
            return (BackendServer.Reply) item;
        }
        JSONObject details = ((JSONObject) item).getJSONObject("details");
        String status = liveStatus(details);
        long start = millis(details.optString("galridex:startTime"));
        JSONObject resource = new JSONObject(details.toString());
        resource.put("galridex:liveclassId", path.group(2)).put("galridex:startTime", start)
                .put("galridex:isLive", status.equals("live")).put("galridex:streamEnded", status.equals("ended"));
        if (status.equals("upcoming")) {
            resource.put("error", "Live Class has not yet started.");
        }
        if (!status.equals("ended")) {
            resource.remove("galridex:recordingId");
        }
        if ("zoom".equals(details.optString("galridex:type"))) {
            resource.put("galridex:zoomJoinUrl", "https://zoom.example/j/" + details.optString("galridex:zoomMeetingId"));
        }
        String session = "?authToken=" + params.get("authToken") + "&userId=" + params.get("userId");
        return BackendState.ok(new JSONObject().put("galridex:resource", resource)
                .put("chatToken", "true".equals(params.get("chatToken")) ? UUID.randomUUID().toString() : "")
                .put("secondsTillLive", Math.max(0, (start - System.currentTimeMillis()) / 1000))
                .put("url", status.equals("live") ? "https://learn.example/readerapi/courses/" + path.group(1) + "/liveclasses/"
                        + path.group(2) + "/live" + session : ""));
    }

    private BackendServer.Reply liveClassRecording(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        BackendServer.Reply refused = refusal(user, path.group(1));
        if (refused != null) {
            return refused;
        }
        for (JSONObject item : items(path.group(1))) {
            JSONObject details = item.optJSONObject("details");
            if (details != null && path.group(2).equals(details.optString("galridex:recordingId")) && liveStatus(details).equals("ended")) {
                return BackendState.ok(new JSONObject().put("galridex:resource", new JSONObject()
                        .put("galridex:liveclassId", item.getString("id")).put("galridex:title", item.getString("title"))));
            }
        }
        return BackendState.reply(404, BackendState.message("No such recording"));
    }

    /** The class's live page while it runs, or its recording's page once it has ended. */
    private BackendServer.Reply liveClassPage(Matcher path, Map<String, String> params) throws JSONException {
        Object item = pageItem(path, params, "liveclass");
        if (item instanceof BackendServer.Reply) {
            return (BackendServer.Reply) item;
        }
        JSONObject details = ((JSONObject) item).getJSONObject("details");
        String title = BackendState.escapeHtml(((JSONObject) item).getString("title"));
        String status = liveStatus(details);
        if (path.group(4) == null) {
            return BackendState.reply(status.equals("live") ? 200 : 409, "<!DOCTYPE html><html><body><h1>" + title + "</h1><p>"
                    + (status.equals("live") ? "The class is live." : "The class is " + status + ": meetingEnded") + "</p></body></html>");
        }
        if (!status.equals("ended") || !path.group(4).equals(details.optString("galridex:recordingId"))) {
            return BackendState.reply(404, "<html><body><p>No such recording</p></body></html>");
        }
        return BackendState.reply(200, "<!DOCTYPE html><html><body><h1>" + title + " (recording)</h1></body></html>");
    }

    /** Registers the device for the downloaded course (412 when its slots are taken) and answers every course's devices. */
    private BackendServer.Reply downloaded(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        BackendServer.Reply refused = refusal(user, path.group(1));
        if (refused == null) {
            refused = slotRefusal(params, path.group(1));
        }
        if (refused != null) {
            return refused;
        }
        JSONArray registered = devices(user, path.group(1));
        String deviceId = params.get("deviceId");
        if (!BackendState.contains(registered, deviceId)) {
            registered.put(deviceId);
        }
        return BackendState.ok(new JSONObject().put("downloadedCourses", downloadedCourses(user)));
    }

    private BackendServer.Reply removeDownload(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        JSONArray registered = devices(user, path.group(1));
        JSONArray kept = new JSONArray();
        for (int i = 0; i < registered.length(); i++) {
            if (!registered.getString(i).equals(params.getOrDefault("deviceId", ""))) {
                kept.put(registered.getString(i));
            }
        }
        user.getJSONObject("courseDevices").put(path.group(1), kept);
        return BackendState.ok(new JSONObject().put("downloadedCourses", downloadedCourses(user)));
    }

    private JSONArray downloadedCourses(JSONObject user) throws JSONException {
        JSONArray courses = new JSONArray();
        JSONObject all = user.optJSONObject("courseDevices");
        for (Iterator<String> ids = all == null ? null : all.keys(); ids != null && ids.hasNext(); ) {
            String courseId = ids.next();
            if (all.getJSONArray(courseId).length() > 0) {
                courses.put(new JSONObject().put("courseId", courseId).put("deviceId", all.getJSONArray(courseId)));
            }
        }
        return courses;
    }

    private BackendServer.Reply videoSessionCreate(Matcher path, Map<String, String> params) throws JSONException {
        String videoId = params.getOrDefault("videoId", "");
        if (videoId.isEmpty()) {
            return BackendState.reply(400, BackendState.message("No video"));
        }
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        videoSessions.put(id, new JSONObject().put("userId", state.sessionUser(params).getString("userId")).put("videoId", videoId)
                .put("videoTitle", params.getOrDefault("videoTitle", "")).put("time", 0));
        return BackendState.ok(new JSONObject().put("sessionId", id).put("_id", id));
    }

    private BackendServer.Reply videoSessionTime(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject session = null;
        for (JSONObject each : videoSessions.values()) {
            if (each.getString("videoId").equals(params.getOrDefault("videoId", ""))
                    && each.getString("userId").equals(state.sessionUser(params).getString("userId"))) {
                session = each;
            }
        }
        if (session == null) {
            return BackendState.reply(404, BackendState.message("No such session"));
        }
        session.put("time", session.getLong("time") + Long.parseLong(params.getOrDefault("time", "0")));
        return BackendState.ok(new JSONObject().put("time", session.getLong("time")));
    }
}
