// Stand-in of the HBS page script: the callbacks the app calls, each handing on to window.onHBS if set.
var HBS = (function () {
    function call(name) {
        return function () {
            if (window.onHBS) { window.onHBS(name, Array.prototype.slice.call(arguments)); }
        };
    }
    return {
        Event: {
            didEnterBackground: call("Event.didEnterBackground"),
            didEnterForeground: call("Event.didEnterForeground"),
            pushNotification: call("Event.pushNotification")
        },
        Menu: {
            updateCallback: call("Menu.updateCallback"),
            closeApplicationCallback: call("Menu.closeApplicationCallback")
        },
        File: { V2: { downloadCallback: call("File.V2.downloadCallback") } },
        BrotherPrint: { callback: call("BrotherPrint.callback") }
    };
})();
