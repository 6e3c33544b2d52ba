// Stand-in for the app's real backend, used for development and tests.
// The crew pay: jobs, days, workers, ledger lines, materials, pay.
package com.obbetro.stubs

fun Router.crewRoutes() {
}
