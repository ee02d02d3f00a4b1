/*
 * Stand-in for the app's backend: the routes of the user's courses, their contents, players, live classes and downloads, registered on the
 * replacement's state (see BackendState), each answer computed from the request and that state.
 */
package backend;

final class CourseRoutes {

    private final BackendState state;

    CourseRoutes(BackendState state) {
        this.state = state;
    }
}
