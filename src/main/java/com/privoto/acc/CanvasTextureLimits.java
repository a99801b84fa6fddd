/*
 * Keeps two shared size limits that are visible across threads; each is 2048 pixels until
 * something replaces it.
 */
package com.privoto.acc;

/**
 * Largest bitmap the GPU can draw, as MaxTextureSizeLinearLayout reads it from a hardware canvas.
 * A value of 0 or less means unknown.
 */
final class CanvasTextureLimits
{
    static volatile int maxWidth = 2048;
    static volatile int maxHeight = 2048;
}
