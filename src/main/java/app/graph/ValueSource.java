/*
 * Two value-source choices; the volume profile view defaults to Previous.
 */
package app.graph;

public enum ValueSource
{
    Previous, Between
}
