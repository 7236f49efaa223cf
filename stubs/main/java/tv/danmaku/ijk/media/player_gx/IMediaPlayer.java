/*
 * Stand-in for ijkplayer's IMediaPlayer (tv.danmaku.ijk.media.player_gx), which can't be had: the
 * prepared listener the video view calls, and nothing else.
 */
package tv.danmaku.ijk.media.player_gx;

public interface IMediaPlayer {
    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }
}
