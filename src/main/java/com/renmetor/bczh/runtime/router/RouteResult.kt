/*
 * Outcome of a routing attempt, with Unsupported carrying the rejected target.
 */
package com.renmetor.bczh.runtime.router

sealed interface RouteResult {
    data object Handled : RouteResult
    data object Ignored : RouteResult
    data class Unsupported(val target: String) : RouteResult
}
