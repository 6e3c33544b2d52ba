// Stand-in for the app's real backend, used for development and tests.
// The people and household management, kids, stars and rewards, countdowns, invitations.
package com.obbetro.stubs

fun Router.peopleRoutes() {
}
