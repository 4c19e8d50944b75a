package top.beldator.musictv.catalog.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * One song as the catalogs and the server describe it. The JSON names are the ones the platform
 * catalogs write and the server answers with.
 */
public class MusicInfo {
    private String id;
    private String name;
    private String singer;
    private String source;
    private String songmid;
    @SerializedName("img")
    private String picUrl;
    private String interval;
    @SerializedName("_interval")
    private long intervalSeconds;
    private String albumName;
    private String albumId;
    private String hash;
    private String copyrightId;
    private String lrcUrl;
    private String mrcUrl;
    private String trcUrl;
    /** Qualities in the catalog's order. */
    private List<Quality> types;
    /** The same qualities keyed by type ("128k", "320k", "flac", ...). */
    @SerializedName("_types")
    private Map<String, Quality> typeDetails;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSinger() { return singer; }
    public void setSinger(String singer) { this.singer = singer; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getSongmid() { return songmid; }
    public void setSongmid(String songmid) { this.songmid = songmid; }
    public String getPicUrl() { return picUrl; }
    public void setPicUrl(String picUrl) { this.picUrl = picUrl; }
    public String getInterval() { return interval; }
    public long getIntervalSeconds() { return intervalSeconds; }
    public String getAlbumName() { return albumName; }
    public String getAlbumId() { return albumId; }
    public String getHash() { return hash; }
    public String getCopyrightId() { return copyrightId; }
    public String getLrcUrl() { return lrcUrl; }
    public String getMrcUrl() { return mrcUrl; }
    public String getTrcUrl() { return trcUrl; }
    public List<Quality> getTypes() { return types; }

    /** One available quality: its type, its size text and, where the catalog gives one, its hash. */
    public static class Quality {
        private String type;
        private String size;
        private String hash;

        public String getType() { return type; }
        public String getHash() { return hash; }
    }
}
