package top.beldator.musictv.catalog.model;

import java.util.List;

/** The whole library of one account: the favourites ("我喜欢") and the user's playlists. */
public class ListData {
    private List<MusicInfo> loveList;
    private List<Playlist> userList;

    public List<MusicInfo> getLoveList() { return loveList; }
    public void setLoveList(List<MusicInfo> loveList) { this.loveList = loveList; }
    public List<Playlist> getUserList() { return userList; }
    public void setUserList(List<Playlist> userList) { this.userList = userList; }
}
