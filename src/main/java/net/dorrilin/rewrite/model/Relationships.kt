package net.dorrilin.rewrite.model

/**
 * An account's relationships (its students); no field of it is read.
 */
class Relationships
