// Stand-in for the app's real backend, used for development and tests.
// The shopping trips and stores.
package com.obbetro.stubs

fun Router.shopRoutes() {
}
