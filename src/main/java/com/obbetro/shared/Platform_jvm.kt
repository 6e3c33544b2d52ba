package com.obbetro.shared

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp

// JVM actual: OkHttp engine.
fun platformEngine(): HttpClientEngine = OkHttp.create()
