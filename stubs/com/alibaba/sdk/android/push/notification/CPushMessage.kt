/* Stand-in for Alibaba Cloud's push SDK (see README): a plain (not notification) push message. */
package com.alibaba.sdk.android.push.notification

class CPushMessage(val messageId: String?, val title: String?, val content: String?)
