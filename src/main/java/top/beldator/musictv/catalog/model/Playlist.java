/*
 * Gson maps all three JSON shapes onto the same fields. The server's names ("img", "author",
 * "total", "list") come first, and the alternate names accept the other spelling on reading. A
 * user's own list reuses id, name, source and songs, and adds sourceListId and locationUpdateTime.
 * Fields absent from the JSON keep Java defaults: null for objects and playCount, and 0 for
 * songCount and locationUpdateTime.
 */
package top.beldator.musictv.catalog.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A playlist: a user's own list (id, name, songs, and the source list it was collected or
 * imported from), a playlist detail page, or an entry of a playlist square.
 */
public class Playlist {
    private String id;
    private String name;
    private String source;
    private String sourceListId;
    /**
     * Reads "img" or "picUrl"; Gson writes it back as "img".
     */
    @SerializedName(value = "img", alternate = {"picUrl"})
    private String picUrl;
    private String desc;
    @SerializedName(value = "author", alternate = {"creator"})
    private String creator;
    /**
     * The field is an int, so a non-numeric "total" makes Gson fail the whole parse.
     */
    @SerializedName(value = "total", alternate = {"songCount"})
    private int songCount;
    /**
     * Accepts the songs under either "list" or "songs".
     */
    @SerializedName(value = "list", alternate = {"songs"})
    private List<MusicInfo> songs;
    /** Play count as the source writes it, e.g. "123456". */
    @SerializedName("play_count")
    private String playCountStr;
    /**
     * The numeric play count, under the name "playCount". It stays null when a source sends only
     * "play_count" or "info".
     */
    private Long playCount;
    private Info info;
    private long locationUpdateTime;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getSourceListId() { return sourceListId; }
    public void setSourceListId(String sourceListId) { this.sourceListId = sourceListId; }
    public String getPicUrl() { return picUrl; }
    public void setPicUrl(String picUrl) { this.picUrl = picUrl; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getCreator() { return creator; }
    public void setCreator(String creator) { this.creator = creator; }
    public int getSongCount() { return songCount; }
    public void setSongCount(int songCount) { this.songCount = songCount; }
    public List<MusicInfo> getSongs() { return songs; }
    public void setSongs(List<MusicInfo> songs) { this.songs = songs; }
    public String getPlayCountStr() { return playCountStr; }
    public Long getPlayCount() { return playCount; }
    public Info getInfo() { return info; }
    public long getLocationUpdateTime() { return locationUpdateTime; }
    public void setLocationUpdateTime(long locationUpdateTime) { this.locationUpdateTime = locationUpdateTime; }

    /** Extra display data some sources nest under "info". */
    public static class Info {
        /**
         * Text, like playCountStr, read from info.playCount.
         */
        private String playCount;

        public String getPlayCount() { return playCount; }
    }
}
