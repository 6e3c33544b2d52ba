// Stand-in for the app's real backend, used for development and tests.
// The road trips: stops, expenses, memories, photos, report.
package com.obbetro.stubs

fun Router.roadRoutes() {
}
