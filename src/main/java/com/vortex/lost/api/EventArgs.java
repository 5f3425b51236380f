/*
 * An argument type with no fields, passed to the login and common callbacks.
 */
package com.vortex.lost.api;

public class EventArgs
{
}
