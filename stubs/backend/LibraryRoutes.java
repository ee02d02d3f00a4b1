/*
 * Stand-in for the app's backend: the routes of the library of books and the readers, registered on the
 * replacement's state (see BackendState), each answer computed from the request and that state.
 */
package backend;

final class LibraryRoutes {

    private final BackendState state;

    LibraryRoutes(BackendState state) {
        this.state = state;
    }
}
