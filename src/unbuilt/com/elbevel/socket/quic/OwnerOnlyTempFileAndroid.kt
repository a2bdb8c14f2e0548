@file:JvmName("OwnerOnlyTempFile_androidKt")

package com.elbevel.socket.quic

import java.io.File

// Android variant: creates a `.pem` temp file with the platform's default permissions.
internal actual fun createOwnerOnlyTempFile(prefix: String): File {
    // Default permissions apply here, so the file is not restricted beyond what the platform
    // gives.
    return File.createTempFile(prefix, ".pem")
}
