// Stand-in for the Swrve SDK's SwrveStack: the data centre the SDK would talk to.
package com.swrve.sdk.config

enum class SwrveStack { US, EU }
