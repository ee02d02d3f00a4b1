/*
 * Stand-in for the app's backend: the routes of the store: catalogue pages, search, item pages, reviews, wishlist, offers and affiliate, registered on the
 * replacement's state (see BackendState), each answer computed from the request and that state.
 */
package backend;

final class StoreRoutes {

    private final BackendState state;

    StoreRoutes(BackendState state) {
        this.state = state;
    }
}
