package com.dralerio.lagureggaebarat;

/**
 * How tracks are played: streamed from their source.
 */
public enum PlayerType {
    /**
     * The only value; no other way of playing tracks is defined.
     */
    STREAM
}
