// Stands in for the site's API server: its TLS certificate, made at run time in a build directory
// with the JDK's keytool, so no key is committed.
package stubs.server

import java.io.File

internal const val STORE_PASS = "stand-in"

/** Makes dir/server.p12 (CN=localhost, SAN 127.0.0.1) and dir/trust.p12 if missing and makes the JVM trust them; call before the first TLS use. */
fun trustStandIn(dir: File = File("target/stand-in")): File {
    val keys = File(dir, "server.p12")
    val trust = File(dir, "trust.p12")
    if (!keys.exists() || !trust.exists()) {
        dir.mkdirs()
        keys.delete()
        trust.delete()
        val cert = File(dir, "server.crt")
        keytool("-genkeypair", "-keystore", keys.path, "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-keypass", STORE_PASS, "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost")
        keytool("-exportcert", "-keystore", keys.path, "-alias", "server", "-file", cert.path)
        keytool("-importcert", "-noprompt", "-keystore", trust.path, "-alias", "server", "-file", cert.path)
    }
    System.setProperty("javax.net.ssl.trustStore", trust.absolutePath)
    System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASS)
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    return keys
}

private fun keytool(vararg args: String) {
    val tool = File(System.getProperty("java.home"), "bin/keytool").path
    val process = ProcessBuilder(tool, *args, "-storetype", "PKCS12", "-storepass", STORE_PASS)
        .redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "keytool ${args[0]}: $output" }
}
