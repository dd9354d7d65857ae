/*
 * Subclass of SRecorderService that adds no members and inherits everything unchanged.
 */
package me.weltator.android.service;

public class SRecorderServiceIndependent extends SRecorderService {
}
