// Stand-in for the app's real backend, used for development and tests.
// The search, Bell notifications and list history.
package com.obbetro.stubs

fun Router.searchRoutes() {
}
