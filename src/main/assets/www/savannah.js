// The page's side of the bridge: native code calls these, and the page tells the app it is ready.
(function () {
    var events = { trigger: function () {} };
    window.nativePlugins = {
        callback: function () {},
        HybridNavigation: events,
        HybridBroadcast: events,
        HybridActions: events
    };
    window.addEventListener('load', function () {
        savannah.exec('com.mubaloo.prs.navigation', 'ready', '[]', 'ready');
    });
})();
