/*
 * Player script of YouTubePlayerActivity. Starts Plyr on #player and reports its events to the
 * app through the VideoPlayerJSInterFace bridge: onPlayerReady, onPlayButtonClicked,
 * onStartPlayback, onPlaybackPaused, onPlaybackEnded, enterFullscreen, exitFullScreen.
 */
(function () {
    var bridge = window.VideoPlayerJSInterFace;
    if (!bridge) {
        return;
    }
    if (typeof Plyr === "undefined") {
        // The player library could not be loaded; the plain embed stays usable.
        bridge.onPlayerReady();
        return;
    }
    var player = new Plyr("#player", {
        fullscreen: { enabled: true, fallback: "force", iosNative: false }
    });
    player.on("ready", function () {
        bridge.onPlayerReady();
    });
    player.on("play", function () {
        bridge.onPlayButtonClicked();
    });
    player.on("playing", function () {
        bridge.onStartPlayback();
    });
    player.on("pause", function () {
        bridge.onPlaybackPaused();
    });
    player.on("ended", function () {
        bridge.onPlaybackEnded();
    });
    player.on("enterfullscreen", function () {
        bridge.enterFullscreen();
    });
    player.on("exitfullscreen", function () {
        bridge.exitFullScreen();
    });
})();
