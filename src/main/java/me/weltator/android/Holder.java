/*
 * Empty final class with no fields or methods beyond the implicit default constructor.
 */
package me.weltator.android;

public final class Holder {
}
