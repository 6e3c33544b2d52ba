// Stand-in for the app's real backend, used for development and tests.
// The settings: profile photo, devices, export, feedback, help, title case, app lock, notification channels, list types, API tokens.
package com.obbetro.stubs

fun Router.accountRoutes() {
}
