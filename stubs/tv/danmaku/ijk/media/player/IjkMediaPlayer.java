// Stand-in for ijkplayer (tv.danmaku.ijk.media.player, not served): the app only constructs an
// IjkMediaPlayer for the side effect of loading the native player, which does not exist here, so
// the no-argument constructor does nothing.
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer {

    public IjkMediaPlayer() {
    }
}
