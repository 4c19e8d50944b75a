/*
 * Holds a leaderboard's id and display name, both fixed at construction; either may be null.
 */
package top.beldator.musictv.catalog.model;

/** One leaderboard of a source. */
public class RankingBoard {
    private final String id;
    private final String name;

    public RankingBoard(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public String getName() { return name; }
}
