// Stand-in for the app's real backend, used for development and tests.
// The decisions and shifts.
package com.obbetro.stubs

fun Router.decideRoutes() {
}
