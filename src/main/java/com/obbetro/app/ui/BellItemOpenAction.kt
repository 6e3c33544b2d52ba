/*
 * Click handler that passes a notification's url entry, run through s(), to onOpen, and passes "/"
 * when that yields null.
 */
package com.obbetro.app.ui

import com.obbetro.shared.s

class BellItemOpenAction(
    private val onOpen: (String) -> Unit,
    private val notification: Map<String, Any?>,
) : () -> Unit {
        override fun invoke() {
                openUrl()
            }
        
        private fun openUrl() {
            onOpen(
                (
                    notification["url"].s() ?: "/"
                )
            )
        }
    }
