// Stand-in for the Instabug invocation events (the SDK is not served here): the gestures the app names when it
// builds the Instabug stand-in; nothing listens for them.
package com.instabug.library.invocation

enum class InstabugInvocationEvent { SHAKE, SCREENSHOT }
