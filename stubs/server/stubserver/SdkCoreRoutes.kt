// Stand-in server routes of one area of the app (see StubServer.kt).
package stubserver

object SdkCoreRoutes {
    fun register(server: StubServer) {
    }

    fun reset() {
    }
}
