package net.dorrilin.rewrite.util

/**
 * The state a Resource reports: loaded, failed, or still loading.
 */
enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}
