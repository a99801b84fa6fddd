/*
 * Names the player types; STREAM is the only one defined.
 */
package com.privoto.acc;

public enum PlayerType
{
    STREAM
}
