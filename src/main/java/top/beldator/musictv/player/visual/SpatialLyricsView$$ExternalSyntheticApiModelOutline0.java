/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package top.beldator.musictv.player.visual;

public final class SpatialLyricsView$$ExternalSyntheticApiModelOutline0 {
}
