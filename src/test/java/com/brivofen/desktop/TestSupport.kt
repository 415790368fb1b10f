package com.brivofen.desktop

import java.io.File
import java.nio.file.Files

/** Polls until [condition] gives a value other than null or false; fails after 20 seconds. */
fun <T : Any> waitFor(what: String, condition: () -> T?): T {
    val deadline = System.nanoTime() + 20_000_000_000
    while (System.nanoTime() < deadline) {
        condition()?.takeIf { it != false }?.let { return it }
        Thread.sleep(100)
    }
    error("timed out waiting for $what")
}

fun newHome(): File = Files.createTempDirectory("vaultvpn-home").toFile()

fun dataDir(home: File) = File(home, ".local/share/vaultvpn")

/** The program of this build as its own process, with its home in [home] and its output in [output]. */
class Program(home: File, vararg args: String, mainClass: String = "com.brivofen.desktop.MainKt", env: Map<String, String> = emptyMap()) {
    val output: File = File.createTempFile("output", ".txt", home)
    val process: Process = ProcessBuilder(
        listOf(ProcessHandle.current().info().command().get(), "-Duser.home=$home", "-cp", System.getProperty("java.class.path"), mainClass) + args,
    ).redirectErrorStream(true).redirectOutput(output).apply { environment().putAll(env) }.start()

    fun text(): String = output.readText()

    /** The log file of the run, once the first frame has been drawn. */
    fun logOnceRendered(): String = waitFor("the first frame") {
        dataDir(output.parentFile).resolve("logs").listFiles()?.singleOrNull()?.readText()?.takeIf { "VaultVPN: renderer" in it }
    }
}
