/*
 * Stand-in for the app's backend: the routes of discussions, comments, trending, blogs and news, registered on the
 * replacement's state (see BackendState), each answer computed from the request and that state.
 */
package backend;

final class DiscussionRoutes {

    private final BackendState state;

    DiscussionRoutes(BackendState state) {
        this.state = state;
    }
}
