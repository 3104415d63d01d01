// Stand-in for the Swrve SDK's SwrveConfig (settings handed to createInstance): holds the stack and sender id.
package com.swrve.sdk.config

class SwrveConfig {
    var selectedStack: SwrveStack = SwrveStack.US
    var senderId: String? = null
}
