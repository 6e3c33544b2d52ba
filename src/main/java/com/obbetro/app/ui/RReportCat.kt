/*
 * One category row where planned is nullable but spent is always required.
 */
package com.obbetro.app.ui

data class RReportCat(val id: String, val name: String, val icon: String, val planned: Long?, val spent: Long)
