/*
 * Pairs an integer id with a text label as an immutable value.
 */
package io.github.quatetix.messages

data class Sim(val id: Int, val label: String)
