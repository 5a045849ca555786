/*
 * Runs the three stand-ins of this folder (realtime database, sign-in service, image host) in
 * one process and prints their base URLs. Optional arguments: their three ports, in that order
 * (none or 0 picks free ones).
 */
package stubs

fun main(args: Array<String>) {
    fun port(n: Int) = args.getOrNull(n)?.toInt() ?: 0
    println("rtdb  ${startRtdbStub(port(0)).baseUrl}")
    println("auth  ${startAuthStub(port(1)).baseUrl}")
    println("imgbb ${startImgBbStub(port(2)).baseUrl}")
}
