/* Stand-in for Expo's Promise (see README): how an AsyncFunction settles its JS call. */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/** The JS side's end of an AsyncFunction call: the first resolve or reject settles it. */
class JsPromise : Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  override fun resolve(value: Any?) {
    if (!settled) this.value = value
    settled = true
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (!settled) {
      this.code = code
      this.message = message
    }
    settled = true
  }
}
