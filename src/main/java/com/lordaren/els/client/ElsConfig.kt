package com.lordaren.els.client

class ElsConfig(urlString: String, httpPathString: String, udpPort: Int, wsPort: Int) {
    val url: String = urlString.removeSuffix("/").removePrefix("http://")
    /**
     * Strips one slash at each end, so "/api/" becomes "api".
     */
    val httpPath: String = httpPathString.removeSuffix("/").removePrefix("/")
    val udpPort: Int = udpPort
    val wsPort: Int = wsPort
}
