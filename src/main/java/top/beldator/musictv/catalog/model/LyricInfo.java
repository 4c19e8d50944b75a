package top.beldator.musictv.catalog.model;

/** A song's lyrics: the timed lyric, its translation, and the word-timed form. */
public class LyricInfo {
    private String lyric;
    /** Some servers send the timed lyric as "lrc" instead of "lyric". */
    private String lrc;
    private String tlyric;
    private String lxlyric;

    public String getLyric() { return lyric; }
    public void setLyric(String lyric) { this.lyric = lyric; }
    public String getTlyric() { return tlyric; }
    public void setTlyric(String tlyric) { this.tlyric = tlyric; }
    public String getLxlyric() { return lxlyric; }

    /** The timed lyric the server sent: "lyric" when it has text, else "lrc". */
    public String getPrimaryLyric() {
        return lyric != null && !lyric.trim().isEmpty() ? lyric : lrc;
    }
}
