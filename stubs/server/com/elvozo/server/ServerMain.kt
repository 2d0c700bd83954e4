/*
 * SERVER REPLACEMENT: starts the stand-in server (ElvozoServer) on its own, on a loopback port
 * (first argument, default 8787), with empty state, and prints the URL to set as the app's
 * server_url. Runs until the process is stopped.
 */
package com.elvozo.server

object ServerMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = ElvozoServer().start(args.firstOrNull()?.toIntOrNull() ?: 8787)
        Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
        println("ElvoZo server replacement: ${server.appUrl}")
        Thread.currentThread().join()
    }
}
