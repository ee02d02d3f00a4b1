/*
 * Stand-in for the app's backend: the routes of the cart, checkout and payments, coupons, purchases, transactions and the wallet, registered on the
 * replacement's state (see BackendState), each answer computed from the request and that state.
 */
package backend;

final class CartRoutes {

    private final BackendState state;

    CartRoutes(BackendState state) {
        this.state = state;
    }
}
