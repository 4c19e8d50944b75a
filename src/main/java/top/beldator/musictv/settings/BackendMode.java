/*
 * Names three backends: none, an LXserver, or a direct source.
 */
package top.beldator.musictv.settings;

public enum BackendMode { NONE, LXSERVER, DIRECT_SOURCE }
