package net.dorrilin.common;

/**
 * Thrown when the server refuses a request because the login is no longer valid (HTTP 401), so
 * that the caller can send the user to log in again.
 */
public class HttpUnauthorizedException extends Exception
{
}
