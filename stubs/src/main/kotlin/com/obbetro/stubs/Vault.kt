// Stand-in for the app's real backend, used for development and tests.
// The the private vault and vault sharing.
package com.obbetro.stubs

fun Router.vaultRoutes() {
}
