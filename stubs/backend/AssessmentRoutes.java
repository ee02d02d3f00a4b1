/*
 * Stand-in for the app's backend: the routes of assessments: questions, attempts, scores, reports and ranks, registered on the
 * replacement's state (see BackendState), each answer computed from the request and that state.
 */
package backend;

final class AssessmentRoutes {

    private final BackendState state;

    AssessmentRoutes(BackendState state) {
        this.state = state;
    }
}
