/* Stand-in for React Native's release levels (see README). */
package com.facebook.react.common

enum class ReleaseLevel {
  STABLE,
}
