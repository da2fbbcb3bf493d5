/*
 * Enumerates four modifier states: none, shift, alt, and alt combined with shift.
 */
package de.t68.utils.keyboard;

public enum KeyboardModifier {
    normal,
    shift,
    alt,
    altshift
}
