/**
 * @name 本机替身音源
 * @version 1.0.0
 * @author musictv
 * @description 把播放地址指向本机 LXserver 替身生成的音频
 * @homepage http://127.0.0.1:9090/
 */
// A stand-in source script of the kind users import (not a real one): it answers playback-address
// requests with the tones the LXserver stand-in (stubs/lxserver/server.py, here on port 9090)
// generates. Serve this folder over HTTP to import it, e.g.
//   python3 -m http.server 8000 --bind 127.0.0.1 --directory stubs/sources
// and import http://127.0.0.1:8000/source.js.
var BASE = 'http://127.0.0.1:9090';
var QUALITIES = ['128k', '320k', 'flac'];
// The stand-in's tracks of each platform with the best quality each one offers.
var TRACKS = {
  kg: [['4201', 'flac'], ['4202', 'flac'], ['4203', '320k'], ['4204', '320k'], ['4205', 'flac'], ['4206', '128k']],
  mg: [['5301', 'flac'], ['5302', 'flac'], ['5303', '320k'], ['5304', '320k'], ['5305', 'flac'], ['5306', '128k']]
};

// A song of the stand-in keeps its own track; any other song gets one picked by its id.
function trackFor(tracks, id) {
  var sum = 0;
  for (var i = 0; i < tracks.length; i++) if (tracks[i][0] === id) return tracks[i];
  for (var j = 0; j < id.length; j++) sum = (sum * 31 + id.charCodeAt(j)) % 65521;
  return tracks[sum % tracks.length];
}

host.onUrlRequest(function (request) {
  var tracks = TRACKS[request.source];
  if (!tracks) throw new Error('不支持的平台：' + request.source);
  var song = request.song;
  var track = trackFor(tracks, String(song.songmid || song.hash || song.copyrightId || ''));
  var wanted = Math.max(QUALITIES.indexOf(request.quality), 0);
  var quality = QUALITIES[Math.min(wanted, QUALITIES.indexOf(track[1]))];
  return BASE + '/audio/' + request.source + '/' + track[0] + '_' + quality + '.wav';
});

host.ready({ musicUrl: { sources: Object.keys(TRACKS), qualities: QUALITIES } });
