/*
 * Builds the JavaScript injected at document start: an optional viewport meta tag, then the
 * window.NativeBridge shim. The shim's call sends a JSON message with a fresh id through the
 * AndroidNativeBridge interface and returns a Promise held in a pending map. Native code later
 * settles that Promise by calling _handleNativeResponse with the same id. post sends a message
 * with a null id and expects no answer.
 */
package com.renmetor.bczh.bridge

object NativeBridgeJs {
    /**
     * Must match the name the native interface is registered under, because both scripts call
     * AndroidNativeBridge.postMessage directly.
     */
    const val INTERFACE_NAME = "AndroidNativeBridge"

    /**
     * 页面缺少 viewport meta 时，在 head 开头插入一个默认的 viewport 标签；已有则不改动。
     * Injected at document start, before the head exists, it waits for DOMContentLoaded.
     */
    fun viewportStabilityIfMissingScript(): String = """
        (function add(){try{
          if(!document.head){document.addEventListener('DOMContentLoaded',add);return;}
          if(document.querySelector('meta[name="viewport"]'))return;
          var m=document.createElement('meta');
          m.setAttribute('name','viewport');
          m.setAttribute('content','width=device-width,initial-scale=1,minimum-scale=1,maximum-scale=1,user-scalable=no,viewport-fit=cover');
          var h=document.head;
          if(h)h.insertBefore(m,h.firstChild);
        }catch(e){}})();
    """.trimIndent()

    /** document-start 注入：viewport 脚本 + 桥接脚本 */
    fun fullDocumentStartScript(): String =
        viewportStabilityIfMissingScript() + "\n" + documentStartScript()

    /** 定义 window.NativeBridge，经 AndroidNativeBridge.postMessage 与原生通信。 */
    fun documentStartScript(): String = """
        (function(){
          var pending = {};
          var counter = 0;
          function send(type, method, params) {
            var id = 'r' + (++counter);
            return new Promise(function(resolve, reject) {
              pending[id] = { resolve: resolve, reject: reject };
              AndroidNativeBridge.postMessage(JSON.stringify({
                id: id,
                type: type,
                method: method,
                params: (params === undefined ? null : params)
              }));
            });
          }
          window.NativeBridge = {
            call: function(m, p) { return send('call', m, p); },
            post: function(m, p) {
              AndroidNativeBridge.postMessage(JSON.stringify({
                id: null,
                type: 'post',
                method: m,
                params: (p === undefined ? null : p)
              }));
            },
            onReady: function(cb) {
              if (window.__nativeBridgeReady) {
                try { cb(); } catch (e) {}
              } else {
                window.addEventListener('NativeBridgeReady', function once() {
                  window.removeEventListener('NativeBridgeReady', once);
                  try { cb(); } catch (e) {}
                });
              }
            },
            _handleNativeResponse: function(id, ok, data, error) {
              var item = pending[id];
              if (!item) return;
              delete pending[id];
              if (ok) item.resolve(data);
              else item.reject(new Error(error || 'native error'));
            },
            /** updateApp 下载进度（与 call 返回的 id 一致） */
            onUpdateAppProgress: null,
            _handleUpdateAppProgress: function(id, data) {
              if (typeof window.NativeBridge.onUpdateAppProgress === 'function') {
                try { window.NativeBridge.onUpdateAppProgress(id, data); } catch (e) {}
              }
            }
          };
        })();
    """.trimIndent()
}
