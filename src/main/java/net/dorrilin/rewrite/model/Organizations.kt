package net.dorrilin.rewrite.model

/**
 * One source group of a stream answer; no field of it is read.
 */
class Organizations
