/*
 * Declares an empty final class with no members.
 */
package com.qualetro.hybridplayer;

public final class DisplayRotation$$ExternalSyntheticBackport0 {}
