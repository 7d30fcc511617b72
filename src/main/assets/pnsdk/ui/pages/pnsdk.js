// The pages' side of the bridge: PnSDK.call(method, args) sends {method, promiseId, ...args} to
// PnSDKNative.Method; Java answers through PnSDK.resolvePromise({promiseId, result, error}).
var PnSDK = {
  seq: 0,
  pending: {},
  call: function (method, args) {
    var msg = args || {};
    msg.method = method;
    msg.promiseId = String(++PnSDK.seq);
    return new Promise(function (resolve, reject) {
      PnSDK.pending[msg.promiseId] = {resolve: resolve, reject: reject};
      PnSDKNative.Method(JSON.stringify(msg));
    });
  },
  resolvePromise: function (data) {
    var p = PnSDK.pending[data.promiseId];
    if (!p) return;
    delete PnSDK.pending[data.promiseId];
    if (data.error) p.reject(data.error); else p.resolve(data.result);
  },
  show: function (text) {
    document.getElementById('out').textContent = text;
  }
};
