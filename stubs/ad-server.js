/*
 * Stand-in for the ad server's script, which can't be had here. It defines what the SDK's
 * preload part calls back in the JavaScript, and each callback only records what it received,
 * for a caller to read back with JsEngine.evaluate.
 */
function PreloadController(width, height) {
    this.width = width;
    this.height = height;
    this.directives = [];
    this.removed = [];
}

PreloadController.prototype.cachedVastOfferWithDirective = function (directive, cachedAd) {
    this.directives.push({ directive: directive, cachedAd: cachedAd });
};

PreloadController.prototype.nativePreloadDidRemove = function (viewModelIdentifier) {
    this.removed.push(viewModelIdentifier);
};

var HYPRRequestParameterManager = {
    vastCacheStates: [],
    updateVastCacheState: function (adState) {
        this.vastCacheStates.push(adState);
    }
};
