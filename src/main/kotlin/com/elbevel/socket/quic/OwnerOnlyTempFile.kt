package com.elbevel.socket.quic

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

/** A `.pem` temp file only its owner may read or write. */
internal fun createOwnerOnlyTempFile(prefix: String): File =
    Files.createTempFile(
        prefix,
        ".pem",
        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
    ).toFile()
