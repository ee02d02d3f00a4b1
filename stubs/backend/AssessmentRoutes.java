/*
 * Stand-in for the app's backend: the routes of assessments: questions, attempts, scores, reports and ranks, registered on the
 * replacement's state (see BackendState), each answer computed from the request and that state.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

final class AssessmentRoutes {

    private final BackendState state;
    /** The answers saved during an attempt not yet submitted, by user id and assessment id. */
    private final Map<String, JSONObject> progress = new HashMap<>();

    AssessmentRoutes(BackendState state) {
        this.state = state;
        state.route("GET", "v1/users/assessments/subjects", true, this::subjects);
        state.route("GET", "v1/users/assessments/subjects/([^/]+)", true, this::subjectTests);
        state.route("GET", "assessments/goalName/report", true, this::goalReport);
        state.route("GET", "users/assessments/upcoming", true, this::upcoming);
        state.route("GET", "assessments/users/recent", true, this::recent);
        state.route("GET", "v1/assessments/([^/]+)", true, ofOwnTest(this::assessment));
        state.route("GET", "courses/([^/]+)/assessments/([^/]+)/isValid", true, this::isValid);
        state.route("POST", "assessments/([^/]+)/questions/attempted/update", true, ofOwnTest(this::saveAnswers));
        state.route("POST", "v1/assessments/([^/]+)/submit", true, ofOwnTest(this::submit));
        state.route("GET", "v1/assessments/([^/]+)/users", true, ofOwnTest(this::reports));
        state.route("GET", "assessments/([^/]+)/org/reports", true, ofOwnTest(this::ranks));
        state.route("GET", "assessments/([^/]+)/meta", true, ofOwnTest(this::meta));
        state.route("GET", "assessments/([^/]+)/info", true, ofOwnTest(this::info));
    }

    /** The stored assessment (with its questions and answers) of this id, or null. */
    private JSONObject test(String id) throws JSONException {
        return state.byId("assessments", id);
    }

    /** A test is the user's when they are one of its learners, have it in their library, or own its course. */
    private static boolean owns(JSONObject user, JSONObject test) throws JSONException {
        JSONArray library = user.optJSONArray("library");
        return BackendState.contains(test.optJSONArray("learners"), user.getString("userId"))
                || BackendState.contains(library, test.getString("_id"))
                || (!test.optString("courseId").isEmpty() && BackendState.contains(library, test.getString("courseId")));
    }

    /** The user's own tests, course quizzes left out unless asked for. */
    private List<JSONObject> ownTests(JSONObject user) throws JSONException {
        JSONArray all = state.data.optJSONArray("assessments");
        List<JSONObject> tests = new ArrayList<>();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject test = all.getJSONObject(i);
            if (test.optString("courseId").isEmpty() && owns(user, test)) {
                tests.add(test);
            }
        }
        return tests;
    }

    /** The attempts of one user (or all users when null) at one test (or all when null), newest first. */
    private List<JSONObject> attempts(String userId, String testId) throws JSONException {
        JSONArray all = state.data.optJSONArray("assessmentAttempts");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject attempt = all.getJSONObject(i);
            if ((userId == null || userId.equals(attempt.getString("userId")))
                    && (testId == null || testId.equals(attempt.getString("assessmentId")))) {
                found.add(attempt);
            }
        }
        found.sort((a, b) -> Long.compare(b.optLong("createdDate"), a.optLong("createdDate")));
        return found;
    }

    /** Live tests are preLive before their start, live until their end, then postLive; others are active. */
    private static String status(JSONObject resource) {
        if (!resource.optString("galridex:type").equals("live")) {
            return "active";
        }
        long now = System.currentTimeMillis();
        return now < resource.optLong("galridex:startTime") ? "preLive"
                : now <= resource.optLong("galridex:endTime") ? "live" : "postLive";
    }

    /** The questions of a test, members of question groups in their place. */
    private static List<JSONObject> questions(JSONObject resource) throws JSONException {
        JSONArray all = resource.getJSONObject("galridex:questions").getJSONArray("question");
        List<JSONObject> flat = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject question = all.getJSONObject(i);
            if ("true".equals(question.optString("questiongroup"))) {
                for (int j = 0; j < question.getJSONArray("question").length(); j++) {
                    flat.add(question.getJSONArray("question").getJSONObject(j));
                }
            } else {
                flat.add(question);
            }
        }
        return flat;
    }

    /** A value given as one string or as an array of them, as an array. */
    private static JSONArray asArray(Object value) {
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(String.valueOf(value));
    }

    private static Set<String> asSet(JSONArray array) {
        Set<String> set = new LinkedHashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            set.add(array.optString(i).trim());
        }
        return set;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Scores the options chosen: an exact answer earns the question's marks; a multichoice answer of correct options
     * only, but not all of them, earns its partial marks and counts incorrect; any other answer loses the penalty;
     * no answer is skipped. Subjective answers are not scored here. Also gives the counts of each goal.
     */
    private static JSONObject score(JSONObject test, JSONObject selected) throws JSONException {
        JSONObject resource = test.getJSONObject("galridex:resource");
        Map<String, JSONArray> correctOptions = new HashMap<>();
        JSONArray answers = resource.getJSONObject("galridex:answers").getJSONArray("answer");
        for (int i = 0; i < answers.length(); i++) {
            JSONObject answer = answers.getJSONObject(i);
            correctOptions.put(answer.getString("questionId"), asArray(answer.getJSONObject("correctOptions").get("option")));
        }
        JSONArray correct = new JSONArray();
        JSONArray incorrect = new JSONArray();
        JSONArray skipped = new JSONArray();
        Map<String, JSONObject> goals = new LinkedHashMap<>();
        double obtained = 0;
        double total = 0;
        for (JSONObject question : questions(resource)) {
            String id = question.getString("id");
            String type = question.optString("type");
            double mark = number(question.optString("mark", "0"));
            Set<String> chosen = asSet(selected.optJSONArray(id));
            chosen.remove("");
            Set<String> right = asSet(correctOptions.get(id));
            JSONObject goal = goals.computeIfAbsent(question.optString("galridex:objective"), name -> new JSONObject());
            goal.put("totalQuestions", goal.optInt("totalQuestions") + 1);
            goal.put("totalMarks", goal.optDouble("totalMarks", 0) + mark);
            total += mark;
            double earned;
            String outcome;
            if (chosen.isEmpty() || type.equals("subjective")) {
                earned = 0;
                outcome = "skipped";
            } else if (type.equals("numerical") ? number(chosen.iterator().next()) == number(right.iterator().next())
                    : chosen.equals(right)) {
                earned = mark;
                outcome = "correctQuestions";
            } else if (type.equals("multichoice") && right.containsAll(chosen)) {
                earned = number(question.optString("partialMark", "0"));
                outcome = "incorrectQuestions";
            } else {
                earned = -number(question.optString("penalty", "0"));
                outcome = "incorrectQuestions";
            }
            (outcome.equals("skipped") ? skipped : outcome.equals("correctQuestions") ? correct : incorrect).put(id);
            goal.put(outcome, goal.optInt(outcome) + 1);
            goal.put("marksObtained", goal.optDouble("marksObtained", 0) + earned);
            obtained += earned;
        }
        JSONArray goalList = new JSONArray();
        for (Map.Entry<String, JSONObject> goal : goals.entrySet()) {
            goalList.put(goal.getValue().put("goalName", goal.getKey()));
        }
        return new JSONObject().put("marksObtained", obtained).put("totalMarks", total).put("correct", correct)
                .put("incorrect", incorrect).put("skipped", skipped).put("goals", goalList);
    }

    /** The chapters of a test with their objectives, in the test's order. */
    private static JSONArray chapters(JSONObject resource) throws JSONException {
        return asChapterArray(resource.getJSONObject("galridex:chapters").get("galridex:chapter"));
    }

    private static JSONArray asChapterArray(Object chapters) {
        return chapters instanceof JSONArray ? (JSONArray) chapters : new JSONArray().put(chapters);
    }

    private static String title(JSONObject test) throws JSONException {
        return test.getJSONObject("galridex:resource").getString("galridex:title");
    }

    /** The user's tests by subject: how many, their distinct goals and chapters, and the goals of tests taken. */
    private BackendServer.Reply subjects(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        Map<String, JSONObject> subjects = new LinkedHashMap<>();
        Map<String, Set<String>[]> sets = new HashMap<>();
        for (JSONObject test : ownTests(user)) {
            JSONObject resource = test.getJSONObject("galridex:resource");
            String subject = resource.getString("galridex:subject-category");
            JSONObject entry = subjects.computeIfAbsent(subject, name -> new JSONObject());
            @SuppressWarnings("unchecked")
            Set<String>[] found = sets.computeIfAbsent(subject,
                    name -> new Set[]{new LinkedHashSet<>(), new LinkedHashSet<>(), new LinkedHashSet<>()});
            entry.put("assessment-count", entry.optInt("assessment-count") + 1);
            boolean taken = !attempts(user.getString("userId"), test.getString("_id")).isEmpty();
            JSONArray chapters = chapters(resource);
            for (int i = 0; i < chapters.length(); i++) {
                found[0].add(chapters.getJSONObject(i).getString("galridex:chapter-name"));
                Set<String> goals = asSet(asArray(chapters.getJSONObject(i).getJSONObject("galridex:objectives")
                        .get("galridex:objective")));
                found[1].addAll(goals);
                if (taken) {
                    found[2].addAll(goals);
                }
            }
        }
        JSONArray answer = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : subjects.entrySet()) {
            Set<String>[] found = sets.get(entry.getKey());
            answer.put(entry.getValue().put("_id", new JSONObject().put("subject", entry.getKey()))
                    .put("chapter-names", new JSONArray(found[0])).put("total-goals", found[1].size())
                    .put("goals-completed", found[2].size()));
        }
        return BackendState.reply(200, answer.toString());
    }

    /** The user's tests of one subject, each with whether it was taken and its chapters. */
    private BackendServer.Reply subjectTests(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        String subject = URLDecoder.decode(path.group(1), StandardCharsets.UTF_8);
        JSONArray answer = new JSONArray();
        for (JSONObject test : ownTests(user)) {
            JSONObject resource = test.getJSONObject("galridex:resource");
            if (resource.getString("galridex:subject-category").equals(subject)) {
                answer.put(new JSONObject().put("_id", test.getString("_id"))
                        .put("attempted", String.valueOf(!attempts(user.getString("userId"), test.getString("_id")).isEmpty()))
                        .put("title", title(test))
                        .put("totalQuestions", String.valueOf(questions(resource).size()))
                        .put("totalTime", resource.optString("galridex:totaltime"))
                        .put("type", resource.optString("galridex:type", "practice"))
                        .put("status", status(resource))
                        .put("startTime", resource.optString("galridex:startTime"))
                        .put("chapter-names", chapters(resource)));
            }
        }
        return BackendState.reply(200, answer.toString());
    }

    /** A goal's marks over the latest attempt at each of the user's tests of that subject and chapter holding it. */
    private BackendServer.Reply goalReport(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        String goalName = params.getOrDefault("goalName", "");
        double obtained = 0;
        double total = 0;
        int questions = 0;
        for (JSONObject test : ownTests(user)) {
            JSONObject resource = test.getJSONObject("galridex:resource");
            boolean holds = false;
            JSONArray chapters = chapters(resource);
            for (int i = 0; i < chapters.length(); i++) {
                holds |= chapters.getJSONObject(i).getString("galridex:chapter-name").equals(params.get("chapterName"))
                        && asSet(asArray(chapters.getJSONObject(i).getJSONObject("galridex:objectives")
                        .get("galridex:objective"))).contains(goalName);
            }
            List<JSONObject> taken = attempts(user.getString("userId"), test.getString("_id"));
            if (holds && resource.getString("galridex:subject-category").equals(params.get("subjectName")) && !taken.isEmpty()) {
                JSONArray goals = score(test, taken.get(0).getJSONObject("selectedOptions")).getJSONArray("goals");
                for (int i = 0; i < goals.length(); i++) {
                    if (goals.getJSONObject(i).getString("goalName").equals(goalName)) {
                        obtained += goals.getJSONObject(i).getDouble("marksObtained");
                        total += goals.getJSONObject(i).getDouble("totalMarks");
                        questions += goals.getJSONObject(i).getInt("totalQuestions");
                    }
                }
            }
        }
        JSONArray data = new JSONArray();
        if (questions > 0) {
            data.put(new JSONObject().put("goalName", goalName).put("marksObtained", obtained).put("totalMarks", total)
                    .put("totalQuestions", questions));
        }
        return BackendState.ok(new JSONObject().put("data", data));
    }

    /** The user's live tests that have not ended, soonest first. */
    private BackendServer.Reply upcoming(Matcher path, Map<String, String> params) throws JSONException {
        List<JSONObject> live = new ArrayList<>();
        for (JSONObject test : ownTests(state.sessionUser(params))) {
            JSONObject resource = test.getJSONObject("galridex:resource");
            if (resource.optString("galridex:type").equals("live") && !status(resource).equals("postLive")) {
                live.add(new JSONObject().put("_id", test.getString("_id")).put("galridex:resource", new JSONObject()
                        .put("galridex:title", title(test))
                        .put("galridex:subject-category", resource.getString("galridex:subject-category"))
                        .put("galridex:totaltime", resource.get("galridex:totaltime"))
                        .put("galridex:startTime", resource.getLong("galridex:startTime"))));
            }
        }
        live.sort((a, b) -> Long.compare(a.optJSONObject("galridex:resource").optLong("galridex:startTime"),
                b.optJSONObject("galridex:resource").optLong("galridex:startTime")));
        return BackendState.ok(new JSONObject().put("data", BackendState.page(live, params)).put("total", live.size()));
    }

    /** The user's attempts at their own (not course) tests, newest first, with the score of each. */
    private BackendServer.Reply recent(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject attempt : attempts(user.getString("userId"), null)) {
            JSONObject test = test(attempt.getString("assessmentId"));
            if (test != null && test.optString("courseId").isEmpty()) {
                JSONObject score = score(test, attempt.getJSONObject("selectedOptions"));
                rows.add(new JSONObject().put("_id", attempt.getString("_id")).put("assessmentId", test.getString("_id"))
                        .put("assessmentTitle", title(test))
                        .put("totalQuestions", questions(test.getJSONObject("galridex:resource")).size())
                        .put("assessmentTotalMarks", (int) score.getDouble("totalMarks"))
                        .put("marksObtained", score.getDouble("marksObtained"))
                        .put("assessmentType", test.getJSONObject("galridex:resource").optString("galridex:type", "practice")));
            }
        }
        return BackendState.ok(new JSONObject().put("data", BackendState.page(rows, params)).put("total", rows.size()));
    }

    /** The answer to a request for one test (the path's first group) of the signed-in user's. */
    private interface TestHandler {
        BackendServer.Reply answer(JSONObject user, JSONObject test, Map<String, String> params) throws JSONException;
    }

    /** A handler that answers 404 for no such test and 403 for a test not the user's, else asks the test's handler. */
    private BackendState.Handler ofOwnTest(TestHandler handler) {
        return (path, params) -> {
            JSONObject user = state.sessionUser(params);
            JSONObject test = test(path.group(1));
            if (test == null) {
                return BackendState.reply(404, BackendState.message("No such assessment"));
            }
            if (!owns(user, test)) {
                return BackendState.reply(403, BackendState.message("This assessment is not in your library"));
            }
            return handler.answer(user, test, params);
        };
    }

    /** A test to take: its questions without answers, its status, and the attempt saved but not submitted. */
    private BackendServer.Reply assessment(JSONObject user, JSONObject test, Map<String, String> params) throws JSONException {
        JSONObject resource = new JSONObject(test.getJSONObject("galridex:resource").toString());
        resource.remove("galridex:answers");
        String status = status(resource);
        JSONObject answer = new JSONObject().put("_id", test.getString("_id")).put("galridex:resource", resource)
                .put("status", status).put("attempted", !attempts(user.getString("userId"), test.getString("_id")).isEmpty())
                .put("resultDeclared", status.equals("postLive"));
        JSONObject saved = progress.get(user.getString("userId") + "/" + test.getString("_id"));
        if (saved != null) {
            answer.put("incompleteAttempt", saved);
        }
        return BackendState.ok(answer);
    }

    private BackendServer.Reply isValid(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject test = test(path.group(2));
        boolean valid = test != null && test.optString("courseId").equals(path.group(1)) && owns(state.sessionUser(params), test);
        return BackendState.ok(new JSONObject().put("valid", valid));
    }

    /** Keeps the answers chosen so far and the time spent, to resume or submit the attempt. */
    private BackendServer.Reply saveAnswers(JSONObject user, JSONObject test, Map<String, String> params) throws JSONException {
        JSONObject answers;
        try {
            answers = new JSONObject(params.getOrDefault("answers", ""));
        } catch (JSONException e) {
            return BackendState.reply(400, BackendState.message("The answers are not a JSON object"));
        }
        progress.put(user.getString("userId") + "/" + test.getString("_id"), new JSONObject()
                .put("selectedOptions", answers).put("totalTime", Long.parseLong(params.getOrDefault("totalTime", "0"))));
        return BackendState.ok(new JSONObject().put("message", "Answers saved"));
    }

    /**
     * Submits the attempt from the answers saved last: a live test taken in its window goes to the live report (once
     * only), any other attempt to the practice report.
     */
    private BackendServer.Reply submit(JSONObject user, JSONObject test, Map<String, String> params) throws JSONException {
        String key = user.getString("userId") + "/" + test.getString("_id");
        JSONObject saved = progress.get(key);
        if (saved == null) {
            return BackendState.reply(400, BackendState.message("No answers saved for this attempt"));
        }
        boolean live = status(test.getJSONObject("galridex:resource")).equals("live");
        if (live && !attempts(user.getString("userId"), test.getString("_id")).isEmpty()) {
            return BackendState.reply(409, BackendState.message("This live test was already submitted"));
        }
        JSONObject attempt = new JSONObject().put("_id", String.format("%024x", state.random.nextLong() & Long.MAX_VALUE))
                .put("userId", user.getString("userId")).put("fname", user.optString("fname"))
                .put("assessmentId", test.getString("_id")).put("report", live ? "liveReport" : "practiceReport")
                .put("selectedOptions", saved.getJSONObject("selectedOptions")).put("totalTime", saved.getLong("totalTime"))
                .put("createdDate", System.currentTimeMillis());
        if (!state.data.has("assessmentAttempts")) {
            state.data.put("assessmentAttempts", new JSONArray());
        }
        state.data.getJSONArray("assessmentAttempts").put(attempt);
        progress.remove(key);
        JSONObject score = score(test, attempt.getJSONObject("selectedOptions"));
        return BackendState.ok(new JSONObject().put("response", true).put("marksObtained", score.getDouble("marksObtained"))
                .put("totalMarks", score.getDouble("totalMarks")));
    }

    /**
     * The test with its answers and, for each kind of report the user has attempts in, every attempt's scores
     * (newest first), the latest attempt's questions and goals, and the user's rank among the latest attempts of all.
     */
    private BackendServer.Reply reports(JSONObject user, JSONObject test, Map<String, String> params) throws JSONException {
        JSONObject answer = new JSONObject().put("assessment", new JSONObject().put("_id", test.getString("_id"))
                .put("galridex:resource", test.getJSONObject("galridex:resource")));
        for (String kind : new String[]{"liveReport", "practiceReport"}) {
            List<JSONObject> own = new ArrayList<>();
            for (JSONObject attempt : attempts(user.getString("userId"), test.getString("_id"))) {
                if (attempt.getString("report").equals(kind)) {
                    own.add(attempt);
                }
            }
            if (own.isEmpty()) {
                continue;
            }
            JSONArray levels = new JSONArray();
            JSONObject latest = null;
            for (JSONObject attempt : own) {
                JSONObject score = score(test, attempt.getJSONObject("selectedOptions"));
                latest = latest == null ? score.put("_id", attempt.getString("_id"))
                        .put("selectedOptions", attempt.getJSONObject("selectedOptions")) : latest;
                levels.put(new JSONObject().put("_id", attempt.getString("_id"))
                        .put("marksObtained", score.getDouble("marksObtained"))
                        .put("assessmentTotalMarks", score.getDouble("totalMarks"))
                        .put("correctQuestions", score.getJSONArray("correct").length())
                        .put("incorrectQuestions", score.getJSONArray("incorrect").length())
                        .put("skippedQuestions", score.getJSONArray("skipped").length())
                        .put("totalQuestions", questions(test.getJSONObject("galridex:resource")).size())
                        .put("totalTime", attempt.getLong("totalTime"))
                        .put("createdDate", new JSONObject().put("time", attempt.getLong("createdDate"))));
            }
            JSONArray goals = latest.getJSONArray("goals");
            for (int i = 0; i < goals.length(); i++) {
                goals.getJSONObject(i).put("questionLevelId", latest.getString("_id"));
            }
            List<JSONObject> board = leaderboard(test.getString("_id"), kind);
            int rank = 0;
            int below = 0;
            for (JSONObject row : board) {
                if (row.getString("userId").equals(user.getString("userId"))) {
                    rank = row.getInt("rank");
                } else if (row.getDouble("marksObtained") < latest.getDouble("marksObtained")) {
                    below++;
                }
            }
            answer.put(kind, new JSONObject().put("userAssessmentLevelReport", levels)
                    .put("userQuestionLevelReport", new JSONArray().put(new JSONObject().put("_id", latest.getString("_id"))
                            .put("correctQuestionIds", latest.getJSONArray("correct"))
                            .put("incorrectQuestionIds", latest.getJSONArray("incorrect"))
                            .put("userSelectedOptions", latest.getJSONObject("selectedOptions"))))
                    .put("userGoalLevelReport", goals).put("rank", rank).put("totalStudents", board.size())
                    .put("percentile", board.size() > 1 ? Math.round(below * 10000.0 / (board.size() - 1)) / 100.0 : 100));
        }
        return BackendState.ok(answer);
    }

    /**
     * Each learner's latest attempt at a test (of one kind of report, or any when null), best marks first, ranked so
     * that equal marks share a rank.
     */
    private List<JSONObject> leaderboard(String testId, String kind) throws JSONException {
        JSONObject test = test(testId);
        Map<String, JSONObject> latest = new LinkedHashMap<>();
        for (JSONObject attempt : attempts(null, testId)) {
            if (kind == null || attempt.getString("report").equals(kind)) {
                latest.putIfAbsent(attempt.getString("userId"), attempt);
            }
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject attempt : latest.values()) {
            rows.add(new JSONObject().put("userId", attempt.getString("userId")).put("fname", attempt.optString("fname"))
                    .put("marksObtained", score(test, attempt.getJSONObject("selectedOptions")).getDouble("marksObtained")));
        }
        rows.sort((a, b) -> Double.compare(b.optDouble("marksObtained"), a.optDouble("marksObtained")));
        for (int i = 0; i < rows.size(); i++) {
            boolean tied = i > 0 && rows.get(i).getDouble("marksObtained") == rows.get(i - 1).getDouble("marksObtained");
            rows.get(i).put("rank", tied ? rows.get(i - 1).getInt("rank") : i + 1);
        }
        return rows;
    }

    /** The ranks of all learners of a test the user may see, a page at a time. */
    private BackendServer.Reply ranks(JSONObject user, JSONObject test, Map<String, String> params) throws JSONException {
        List<JSONObject> rows = leaderboard(test.getString("_id"), null);
        return BackendState.ok(new JSONObject().put("data", BackendState.page(rows, params)).put("total", rows.size()));
    }

    private BackendServer.Reply meta(JSONObject user, JSONObject test, Map<String, String> params) throws JSONException {
        JSONObject resource = test.getJSONObject("galridex:resource");
        return BackendState.ok(new JSONObject().put("data", new JSONArray().put(new JSONObject().put("_id", test.getString("_id"))
                .put("galridex:resource", new JSONObject().put("galridex:title", title(test))
                        .put("galridex:instruction", resource.optString("galridex:instruction"))))));
    }

    private BackendServer.Reply info(JSONObject user, JSONObject test, Map<String, String> params) throws JSONException {
        JSONObject resource = test.getJSONObject("galridex:resource");
        return BackendState.ok(new JSONObject().put("_id", test.getString("_id")).put("galridex:resource", new JSONObject()
                .put("galridex:showResult", resource.optBoolean("galridex:showResult", true))));
    }
}
