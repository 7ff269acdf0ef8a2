/*
 * Lists three availability states; series settings default to Visible.
 */
package app.graph;

public enum Availability
{
    Visible, Usable, Disable
}
