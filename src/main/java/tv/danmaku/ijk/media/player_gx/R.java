package tv.danmaku.ijk.media.player_gx;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static final int ijkplayer_dummy = 0x7f0f0071;
    }
}
