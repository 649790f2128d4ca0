// Stand-in for the OneSignal push SDK's log levels: only the one the app sets.
package com.onesignal.debug

enum class LogLevel { WARN }
