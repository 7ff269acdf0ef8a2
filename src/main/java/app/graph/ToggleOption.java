/*
 * Two-valued yes/no switch, used for series label display.
 */
package app.graph;

public enum ToggleOption
{
    Yes, No
}
